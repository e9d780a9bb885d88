// Stand-in for the kernel host: a mutable node of the second hierarchical data structure API.
package org.dorvitor.mod.hds;

import java.util.ArrayList;
import java.util.List;

class HDSNodeImpl implements IHDSNode
{
	String mName;
	final Object mValue;
	final HDSNodeImpl mParent;
	final List<HDSNodeImpl> mChildren = new ArrayList<>();

	HDSNodeImpl(HDSNodeImpl aParent, String aName, Object aValue)
	{
		mParent = aParent;
		mName = aName;
		mValue = aValue;
		if (aParent != null)
		{
			aParent.mChildren.add(this);
		}
	}

	public String getName()
	{
		return mName;
	}

	public Object getValue()
	{
		return mValue;
	}

	public IHDSNode[] getChildren()
	{
		return mChildren.toArray(new IHDSNode[0]);
	}

	void dump(StringBuilder aSB, String aIndent)
	{
		aSB.append(aIndent).append(mName).append('=').append(mValue == null ? "" : mValue).append('\n');
		for (HDSNodeImpl child : mChildren)
		{
			child.dump(aSB, aIndent + "  ");
		}
	}
}
