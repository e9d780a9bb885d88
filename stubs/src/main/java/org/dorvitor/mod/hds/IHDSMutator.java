// Stand-in for the kernel host: a cursor-based editor of the second hierarchical data structure API.
package org.dorvitor.mod.hds;

public interface IHDSMutator
{
	IHDSMutator pushNode(String aName);

	IHDSMutator popNode();

	IHDSMutator addNode(String aName, Object aValue);

	IHDSMutator rename(String aName);

	IHDSDocument toDocument(boolean aReadOnly);
}
