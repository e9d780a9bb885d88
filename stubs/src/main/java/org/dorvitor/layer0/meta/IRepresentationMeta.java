// Stand-in for the kernel host: the metadata of a representation class.
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IMetaRepresentation;

public interface IRepresentationMeta extends IMetaRepresentation
{
}
