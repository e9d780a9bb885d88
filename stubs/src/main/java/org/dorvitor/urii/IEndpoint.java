// Stand-in for the kernel host: an endpoint that a space holds.
package org.dorvitor.urii;

import org.dorvitor.layer0.meta.IPhysicalEndpointMeta;

public interface IEndpoint
{
	IPhysicalEndpointMeta getMeta();
}
