// Stand-in for the kernel host: a module read from the module.xml in its folder, with one public space.
package org.dorvitor.layer0.boot;

import java.io.File;
import java.net.URI;

import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.urii.ISpaceWithIdentity;

public class Module implements IModule
{
	private final IModuleMeta mMeta;
	private final URI mSource;
	private final ISpaceWithIdentity[] mSpaces;

	public Module(IModuleMeta aMeta, URI aSource, ISpaceWithIdentity aSpace)
	{
		mMeta = aMeta;
		mSource = aSource;
		mSpaces = new ISpaceWithIdentity[] { aSpace };
	}

	public IModuleMeta getMeta()
	{
		return mMeta;
	}

	public URI getSource()
	{
		return mSource;
	}

	public File getFolder()
	{
		return new File(mSource);
	}

	public ISpaceWithIdentity[] getPublicSpaces()
	{
		return mSpaces;
	}
}
