// Stand-in for the kernel host: the metadata of an endpoint instance.
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IMetaRepresentation;

public interface IPhysicalEndpointMeta extends IMetaRepresentation
{
	Class<IEndpoint> getImplementation();
}
