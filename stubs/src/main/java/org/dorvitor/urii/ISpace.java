// Stand-in for the kernel host: an address space of endpoints.
package org.dorvitor.urii;

import java.util.List;

import org.dorvitor.layer0.meta.ISpaceMeta;

public interface ISpace
{
	ISpaceMeta getMeta();

	List<IEndpoint> getEndpoints();

	ClassLoader getClassLoader();
}
