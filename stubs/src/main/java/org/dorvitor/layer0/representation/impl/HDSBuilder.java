// Stand-in for the kernel host: a cursor-based builder of hierarchical data structure trees.
package org.dorvitor.layer0.representation.impl;

import org.dorvitor.layer0.representation.IHDSNode;

public class HDSBuilder
{
	private final HDSNode mRoot = new HDSNode(null, null);
	private HDSNode mCursor = mRoot;

	public HDSBuilder pushNode(String aName)
	{
		return pushNode(aName, null);
	}

	public HDSBuilder pushNode(String aName, Object aValue)
	{
		HDSNode node = new HDSNode(aName, aValue);
		mCursor.addChild(node);
		mCursor = node;
		return this;
	}

	public HDSBuilder addNode(String aName, Object aValue)
	{
		mCursor.addChild(new HDSNode(aName, aValue));
		return this;
	}

	public HDSBuilder popNode()
	{
		if (mCursor == mRoot)
		{
			throw new IllegalStateException("popNode at root");
		}
		mCursor = (HDSNode)mCursor.getParent();
		return this;
	}

	public HDSBuilder importNode(IHDSNode aNode)
	{
		if (aNode != null)
		{
			mCursor.addChild(copy(aNode));
		}
		return this;
	}

	public HDSBuilder importChildren(IHDSNode aNode)
	{
		for (IHDSNode child : aNode.getChildren())
		{
			mCursor.addChild(copy(child));
		}
		return this;
	}

	public IHDSNode getRoot()
	{
		return mRoot;
	}

	private static HDSNode copy(IHDSNode aNode)
	{
		HDSNode result = new HDSNode(aNode.getName(), aNode.getValue());
		for (IHDSNode child : aNode.getChildren())
		{
			result.addChild(copy(child));
		}
		return result;
	}
}
