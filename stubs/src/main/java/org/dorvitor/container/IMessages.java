// Stand-in for the kernel host: message texts looked up by key.
package org.dorvitor.container;

public interface IMessages
{
	String format(String aKey, Object... aArgs);
}
