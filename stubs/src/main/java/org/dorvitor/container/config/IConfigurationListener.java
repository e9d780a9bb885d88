// Stand-in for the kernel host: told when the configuration changes.
package org.dorvitor.container.config;

public interface IConfigurationListener
{
	void configurationChanged(IConfiguration aConfiguration);
}
