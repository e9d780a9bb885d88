// Stand-in for the kernel host: the kernel.
package org.dorvitor.container;

import java.util.Iterator;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.urii.ISpaceWithIdentity;

public interface IKernel
{
	IConfiguration getConfiguration();

	IMessages getLogger();

	Iterator<ISpaceWithIdentity> getSpaces();

	void addConfigurationListener(IConfigurationListener aListener);

	void removeConfigurationListener(IConfigurationListener aListener);
}
