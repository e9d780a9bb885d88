// Stand-in for the kernel host: the deployed modules, their registrations and the run level.
package org.dorvitor.layer0.boot;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleManager
{
	private static ModuleManager sSingleton;
	private final List<IModule> mModules = new CopyOnWriteArrayList<IModule>();
	private final Map<URI, ModuleSourceWithLevel> mRegistered = new LinkedHashMap<URI, ModuleSourceWithLevel>();
	private final String mStemDeclaration;
	private volatile int mRunLevel;

	public ModuleManager(String aStemDeclaration)
	{
		mStemDeclaration = aStemDeclaration;
		sSingleton = this;
	}

	public static ModuleManager getSingleton()
	{
		return sSingleton;
	}

	public void register(URI aSource, ModuleSourceWithLevel aRegistration)
	{
		mRegistered.put(aSource, aRegistration);
	}

	public void addModule(IModule aModule)
	{
		mModules.add(aModule);
	}

	public List<IModule> getModules()
	{
		return mModules;
	}

	public Map<URI, ModuleSourceWithLevel> getRegisteredModules()
	{
		return mRegistered;
	}

	public String getDeclarationTypeFor(String aDeclaration)
	{
		return aDeclaration.equals(mStemDeclaration) ? "stem" : "modules";
	}

	public int getRunLevel()
	{
		return mRunLevel;
	}

	public void setRunLevel(int aLevel)
	{
		mRunLevel = aLevel;
	}

	public int getMaxRunLevel()
	{
		int max = 0;
		for (ModuleSourceWithLevel m : mRegistered.values())
		{
			max = Math.max(max, m.getLevel());
		}
		return max;
	}

	public boolean isResolvable(IModule aModule)
	{
		ModuleSourceWithLevel m = mRegistered.get(aModule.getSource());
		return m == null || m.getLevel() <= mRunLevel;
	}
}
