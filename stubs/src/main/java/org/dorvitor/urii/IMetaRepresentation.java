// Stand-in for the kernel host: the metadata of a kernel component.
package org.dorvitor.urii;

import org.dorvitor.util.MultiMap;

public interface IMetaRepresentation
{
	String getName();

	String getDescription();

	MultiMap getAdditionalFields();
}
