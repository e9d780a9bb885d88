// Stand-in for the kernel host: a list of hierarchical data structure nodes.
package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;

public class HDSNodeList implements IHDSNodeList
{
	private final List<IHDSNode> mNodes;

	public HDSNodeList(List<IHDSNode> aNodes)
	{
		mNodes = aNodes;
	}

	public int size()
	{
		return mNodes.size();
	}

	public IHDSNode get(int aIndex)
	{
		return mNodes.get(aIndex);
	}

	public Iterator<IHDSNode> iterator()
	{
		return mNodes.iterator();
	}

	public IHDSNodeList filter(Predicate<IHDSNode> aPredicate)
	{
		List<IHDSNode> result = new ArrayList<>();
		for (IHDSNode n : mNodes)
		{
			if (aPredicate.test(n))
			{
				result.add(n);
			}
		}
		return new HDSNodeList(result);
	}

	public Object getFirstValue(String aPath)
	{
		IHDSNode node = getFirstNode(aPath);
		return node != null ? node.getValue() : null;
	}

	public IHDSNode getFirstNode(String aPath)
	{
		for (IHDSNode n : mNodes)
		{
			IHDSNode found = n.getFirstNode(aPath);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
