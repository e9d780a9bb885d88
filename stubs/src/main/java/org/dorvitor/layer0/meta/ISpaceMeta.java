// Stand-in for the kernel host: the metadata of a space.
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IMetaRepresentation;

public interface ISpaceMeta extends IMetaRepresentation
{
}
