/*
 * Finds the endpoints of a representation's space whose declarations name it, by looking the class
 * up through IRepDeployedModules and scanning that space's transreptors.
 */
package org.dorvitor.ext.system.representation.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;

/**
 * For each representation hash, the endpoints of its space whose declarations name that class.
 */
public class RepresentationReferences
{
	private final IRepDeployedModules mModules;

	public RepresentationReferences(IRepDeployedModules aModules)
	{
		mModules = aModules;
	}

	public String[] getReferencesTo(String aRepresentationHash)
	{
		Object rep = mModules.componentForHash(aRepresentationHash);
		String space = aRepresentationHash.substring(0, aRepresentationHash.lastIndexOf('/'));
		List<String> result = new ArrayList<String>();
		Object e;
		// Endpoint indexes are probed from e0 upward and the scan stops at the first missing hash,
		// so it depends on contiguous endpoint numbering as DeployedModules assigns it.
		for (int i = 0; (e = mModules.componentForHash(space + "/e" + i)) != null; i++)
		{
			if (e instanceof StandardTransreptorImpl && DeployedModules.concat(((StandardTransreptorImpl)e).getFromRepresentations(), ((StandardTransreptorImpl)e).getToRepresentations()).contains(rep))
			{
				result.add(space + "/e" + i);
			}
		}
		// No match yields null, not an empty array.
		return result.isEmpty() ? null : result.toArray(new String[0]);
	}
}
