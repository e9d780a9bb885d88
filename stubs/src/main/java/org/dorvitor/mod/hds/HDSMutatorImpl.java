// Stand-in for the kernel host: the mutator and document of the second HDS API.
package org.dorvitor.mod.hds;

class HDSMutatorImpl implements IHDSMutator, IHDSDocument
{
	private final HDSNodeImpl mRoot = new HDSNodeImpl(null, null, null);
	private HDSNodeImpl mCurrent = mRoot;

	public IHDSMutator pushNode(String aName)
	{
		mCurrent = new HDSNodeImpl(mCurrent, aName, null);
		return this;
	}

	public IHDSMutator popNode()
	{
		if (mCurrent == mRoot)
		{
			throw new IllegalStateException("popNode at root");
		}
		mCurrent = mCurrent.mParent;
		return this;
	}

	public IHDSMutator addNode(String aName, Object aValue)
	{
		new HDSNodeImpl(mCurrent, aName, aValue);
		return this;
	}

	public IHDSMutator rename(String aName)
	{
		mCurrent.mName = aName;
		return this;
	}

	public IHDSDocument toDocument(boolean aReadOnly)
	{
		return this;
	}

	public IHDSNode getRootNode()
	{
		return mRoot;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (HDSNodeImpl child : mRoot.mChildren)
		{
			child.dump(sb, "");
		}
		return sb.toString();
	}
}
