// Stand-in for the kernel host: the metadata of an endpoint prototype.
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IMetaRepresentation;

public interface IPrototypeMeta extends IMetaRepresentation
{
	String getIdentifier();

	Class<IEndpoint> getImplementation();
}
