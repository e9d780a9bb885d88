// Stand-in for the kernel host: the metadata of a module.
package org.dorvitor.layer0.meta;

import java.net.URI;

import org.dorvitor.urii.IMetaRepresentation;

public interface IModuleMeta extends IMetaRepresentation
{
	String getIdentifier();

	String getVersion();

	URI getSource();
}
