// Stand-in for the kernel host: the metadata of a logical endpoint.
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IMetaRepresentation;

public interface IEndpointMeta extends IMetaRepresentation
{
}
