// Stand-in for the kernel host: a space holding endpoints, tried in order when an identifier is resolved.
package org.dorvitor.urii.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dorvitor.layer0.boot.Module;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.meta.Meta;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpaceWithIdentity;

public class Space implements ISpaceWithIdentity
{
	private final String mIdentifier;
	private final String mVersion;
	private final ISpaceMeta mMeta;
	private final ClassLoader mClassLoader;
	private final List<IEndpoint> mEndpoints = new CopyOnWriteArrayList<IEndpoint>();
	private Module mModule;

	public Space(String aIdentifier, String aVersion, String aName, String aDescription, ClassLoader aClassLoader)
	{
		mIdentifier = aIdentifier;
		mVersion = aVersion;
		mMeta = new Meta.Space(aName, aDescription);
		mClassLoader = aClassLoader;
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}

	public String getVersion()
	{
		return mVersion;
	}

	public ISpaceMeta getMeta()
	{
		return mMeta;
	}

	public List<IEndpoint> getEndpoints()
	{
		return mEndpoints;
	}

	public ClassLoader getClassLoader()
	{
		return mClassLoader;
	}

	public Module getModule()
	{
		return mModule;
	}

	public void setModule(Module aModule)
	{
		mModule = aModule;
	}

	public String toString()
	{
		return mIdentifier;
	}
}
