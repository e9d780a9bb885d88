/*
 * Snapshots the module manager into maps keyed by hierarchical hash: module m, public space m/s,
 * endpoint m/s/e, and, for each transreptor, the distinct classes it converts from or to as m/s/r.
 * The constructor fills the maps once in nesting order, the lookups answer from them, and toHDS
 * walks that same order to rebuild the tree.
 */
package org.dorvitor.ext.system.representation.impl;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.boot.IModule;
import org.dorvitor.layer0.boot.ModuleManager;
import org.dorvitor.layer0.meta.Meta;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpaceWithIdentity;

public class DeployedModules implements IRepDeployedModules
{
	private final Map<String, Object> mComponents = new LinkedHashMap<String, Object>();
	/**
	 * The map is keyed by identity, so a representation class listed in several spaces maps to the
	 * hash of the last space that added it.
	 */
	private final Map<Object, String> mHashes = new IdentityHashMap<Object, String>();
	private final Map<String, IMetaRepresentation> mMetas = new LinkedHashMap<String, IMetaRepresentation>();

	public DeployedModules(ModuleManager aModuleManager)
	{
		List<IModule> modules = aModuleManager.getModules();
		for (int m = 0; m < modules.size(); m++)
		{
			String mh = add("m" + m, modules.get(m), modules.get(m).getMeta());
			ISpaceWithIdentity[] spaces = modules.get(m).getPublicSpaces();
			for (int s = 0; s < spaces.length; s++)
			{
				String sh = add(mh + "/s" + s, spaces[s], spaces[s].getMeta());
				// The list is per space, so r indexes restart at 0 in each space, and a class
				// named by several transreptors of one space gets one hash.
				List<Class> reps = new ArrayList<Class>();
				List<IEndpoint> endpoints = spaces[s].getEndpoints();
				for (int e = 0; e < endpoints.size(); e++)
				{
					add(sh + "/e" + e, endpoints.get(e), endpoints.get(e).getMeta());
					if (endpoints.get(e) instanceof StandardTransreptorImpl)
					{
						StandardTransreptorImpl t = (StandardTransreptorImpl)endpoints.get(e);
						for (Class c : concat(t.getFromRepresentations(), t.getToRepresentations()))
						{
							if (!reps.contains(c))
							{
								add(sh + "/r" + reps.size(), c, new Meta.Representation(c));
								reps.add(c);
							}
						}
					}
				}
			}
		}
	}

	static List<Class> concat(List<Class> aFrom, List<Class> aTo)
	{
		List<Class> all = new ArrayList<Class>(aFrom);
		all.addAll(aTo);
		return all;
	}

	private String add(String aHash, Object aComponent, IMetaRepresentation aMeta)
	{
		mComponents.put(aHash, aComponent);
		mHashes.put(aComponent, aHash);
		mMetas.put(aHash, aMeta);
		return aHash;
	}

	public String hashForComponent(Object aComponent)
	{
		return mHashes.get(aComponent);
	}

	public Object componentForHash(String aHash)
	{
		return mComponents.get(aHash);
	}

	public IMetaRepresentation metadataForHash(String aHash)
	{
		return mMetas.get(aHash);
	}

	public IHDSNode toHDS()
	{
		HDSBuilder b = new HDSBuilder();
		b.pushNode("modules");
		int depth = 0;
		for (Map.Entry<String, IMetaRepresentation> e : mMetas.entrySet())
		{
			// The segment count is the depth: m0 is 1 (module), m0/s0 is 2 (space), and m0/s0/e0
			// or m0/s0/r0 is 3 (element).
			int d = e.getKey().split("/").length;
			// Popping to the parent level relies on mMetas keeping insertion order; for example,
			// after m0/s0/e1 at depth 3, m1 pops three nodes before its module node is pushed.
			for (; depth >= d; depth--)
			{
				b.popNode();
			}
			b.pushNode(new String[] { "module", "space", "element" }[d - 1]);
			b.addNode("hash", e.getKey()).addNode("name", e.getValue().getName()).addNode("desc", e.getValue().getDescription());
			depth = d;
		}
		return b.getRoot();
	}
}
