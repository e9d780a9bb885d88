// Stand-in for the kernel host: an ordered list of hierarchical data structure nodes.
package org.dorvitor.layer0.representation;

import java.util.function.Predicate;

public interface IHDSNodeList extends Iterable<IHDSNode>
{
	int size();

	IHDSNode get(int aIndex);

	IHDSNodeList filter(Predicate<IHDSNode> aPredicate);

	Object getFirstValue(String aPath);

	IHDSNode getFirstNode(String aPath);
}
