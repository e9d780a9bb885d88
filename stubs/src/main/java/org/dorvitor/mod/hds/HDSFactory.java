// Stand-in for the kernel host: the factory for second HDS API documents.
package org.dorvitor.mod.hds;

public class HDSFactory
{
	public static IHDSMutator newDocument()
	{
		return new HDSMutatorImpl();
	}
}
