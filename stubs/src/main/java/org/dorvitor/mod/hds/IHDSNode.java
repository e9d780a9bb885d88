// Stand-in for the kernel host: a node of the second hierarchical data structure API.
package org.dorvitor.mod.hds;

public interface IHDSNode
{
	String getName();

	Object getValue();

	IHDSNode[] getChildren();
}
