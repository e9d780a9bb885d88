// Stand-in for the kernel host: the kernel's configuration.
package org.dorvitor.container.config;

import java.util.Iterator;

public interface IConfiguration
{
	String getString(String aKey);

	long getLong(String aKey);

	long getLong(String aKey, long aDefault);

	Iterator<String> getKeys();
}
