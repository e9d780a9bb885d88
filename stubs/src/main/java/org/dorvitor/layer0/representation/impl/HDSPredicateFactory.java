// Stand-in for the kernel host: predicates for filtering hierarchical data structure nodes.
package org.dorvitor.layer0.representation.impl;

import java.util.function.Predicate;

import org.dorvitor.layer0.representation.IHDSNode;

public class HDSPredicateFactory
{
	public static Predicate<IHDSNode> namedChildStringEquals(String aChildName, String aValue)
	{
		return aNode ->
		{
			for (IHDSNode child : aNode.getChildren())
			{
				if (aChildName.equals(child.getName()) && child.getValue() != null && child.getValue().toString().equals(aValue))
				{
					return true;
				}
			}
			return false;
		};
	}
}
