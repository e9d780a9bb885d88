// Stand-in for the kernel host: the kernel side of a request context.
package org.dorvitor.layer0.nkf;

import org.dorvitor.container.IKernel;
import org.dorvitor.request.impl.Request;

public interface INKFKernelContext
{
	IKernel getKernel();

	Request getThisKernelRequest();
}
