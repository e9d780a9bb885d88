// Stand-in for the kernel host: a document of the second hierarchical data structure API.
package org.dorvitor.mod.hds;

public interface IHDSDocument
{
	IHDSNode getRootNode();

	String toString();
}
