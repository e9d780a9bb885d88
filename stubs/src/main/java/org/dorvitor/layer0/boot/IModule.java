// Stand-in for the kernel host: a deployed module.
package org.dorvitor.layer0.boot;

import java.net.URI;

import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.urii.ISpaceWithIdentity;

public interface IModule
{
	IModuleMeta getMeta();

	URI getSource();

	ISpaceWithIdentity[] getPublicSpaces();
}
