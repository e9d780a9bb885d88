// Stand-in for the kernel host: a mutable hierarchical data structure node.
package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;

public class HDSNode implements IHDSNode
{
	private final String mName;
	private final Object mValue;
	private HDSNode mParent;
	private final List<HDSNode> mChildren = new ArrayList<>();

	public HDSNode(String aName, Object aValue)
	{
		mName = aName;
		mValue = aValue;
	}

	void addChild(HDSNode aChild)
	{
		aChild.mParent = this;
		mChildren.add(aChild);
	}

	public String getName()
	{
		return mName;
	}

	public Object getValue()
	{
		return mValue;
	}

	public IHDSNode getParent()
	{
		return mParent;
	}

	public IHDSNode[] getChildren()
	{
		return mChildren.toArray(new IHDSNode[0]);
	}

	public IHDSNodeList getNodes(String aPath)
	{
		IHDSNode root = this;
		while (root.getParent() != null)
		{
			root = root.getParent();
		}
		String path = aPath.trim();
		IHDSNode start = this;
		if (path.startsWith("/"))
		{
			start = root;
			path = path.substring(1);
		}
		List<IHDSNode> current = new ArrayList<>();
		current.add(start);
		boolean descend = false;
		for (String step : path.split("/", -1))
		{
			if (step.isEmpty())
			{
				descend = true;
				continue;
			}
			Set<IHDSNode> next = new LinkedHashSet<>();
			for (IHDSNode n : current)
			{
				List<IHDSNode> context = new ArrayList<>();
				if (descend)
				{
					collect(n, context);
				}
				else
				{
					context.add(n);
				}
				for (IHDSNode c : context)
				{
					if (step.equals("."))
					{
						next.add(c);
					}
					else if (step.equals(".."))
					{
						if (c.getParent() != null)
						{
							next.add(c.getParent());
						}
					}
					else
					{
						for (IHDSNode child : c.getChildren())
						{
							if (matches(step, child.getName()))
							{
								next.add(child);
							}
						}
					}
				}
			}
			descend = false;
			current = new ArrayList<>(next);
		}
		if (current.size() > 1)
		{
			List<IHDSNode> ordered = new ArrayList<>();
			collect(root, ordered);
			ordered.retainAll(new HashSet<>(current));
			current = ordered;
		}
		return new HDSNodeList(current);
	}

	public IHDSNode getFirstNode(String aPath)
	{
		IHDSNodeList nodes = getNodes(aPath);
		return nodes.size() > 0 ? nodes.get(0) : null;
	}

	public Object getFirstValue(String aPath)
	{
		IHDSNode node = getFirstNode(aPath);
		return node != null ? node.getValue() : null;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		dump(this, sb, "");
		return sb.toString();
	}

	private static boolean matches(String aStep, String aName)
	{
		if (aName == null)
		{
			return false;
		}
		if (aStep.equals("*"))
		{
			return !aName.startsWith("@");
		}
		if (aStep.equals("@*"))
		{
			return aName.startsWith("@");
		}
		return aStep.equals(aName);
	}

	private static void collect(IHDSNode aNode, List<IHDSNode> aResult)
	{
		aResult.add(aNode);
		for (IHDSNode child : aNode.getChildren())
		{
			collect(child, aResult);
		}
	}

	private static void dump(IHDSNode aNode, StringBuilder aSB, String aIndent)
	{
		String indent = aIndent;
		if (aNode.getName() != null || aNode.getValue() != null)
		{
			aSB.append(aIndent).append(aNode.getName()).append('=').append(aNode.getValue() == null ? "" : aNode.getValue()).append('\n');
			indent = aIndent + "  ";
		}
		for (IHDSNode child : aNode.getChildren())
		{
			dump(child, aSB, indent);
		}
	}
}
