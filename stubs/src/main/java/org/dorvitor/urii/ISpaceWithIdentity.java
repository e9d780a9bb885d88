// Stand-in for the kernel host: a space with an identifier and a version.
package org.dorvitor.urii;

public interface ISpaceWithIdentity extends ISpace
{
	String getIdentifier();

	String getVersion();
}
