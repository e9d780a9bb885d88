// Stand-in for the kernel host: a node of the hierarchical data structure.
package org.dorvitor.layer0.representation;

public interface IHDSNode
{
	String getName();

	Object getValue();

	IHDSNode getParent();

	IHDSNode[] getChildren();

	IHDSNodeList getNodes(String aPath);

	IHDSNode getFirstNode(String aPath);

	Object getFirstValue(String aPath);
}
