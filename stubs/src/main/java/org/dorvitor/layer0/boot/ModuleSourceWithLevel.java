// Stand-in for the kernel host: how a module was registered, its run level and the list that declared it.
package org.dorvitor.layer0.boot;

public class ModuleSourceWithLevel
{
	private final int mLevel;
	private final String mDeclaration;

	public ModuleSourceWithLevel(int aLevel, String aDeclaration)
	{
		mLevel = aLevel;
		mDeclaration = aDeclaration;
	}

	public int getLevel()
	{
		return mLevel;
	}

	public String getDeclaration()
	{
		return mDeclaration;
	}
}
