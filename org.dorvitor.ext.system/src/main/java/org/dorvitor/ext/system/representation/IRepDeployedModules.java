package org.dorvitor.ext.system.representation;

import org.dorvitor.urii.IMetaRepresentation;

/**
 * The deployed modules, spaces, endpoints and representations, each known by a hash: module "m0",
 * space "m0/s0", endpoint "m0/s0/e0", representation "m0/s0/r0".
 */
public interface IRepDeployedModules
{
	/**
	 * Lookups go both ways: a component gives its hash, and a hash gives the component.
	 */
	String hashForComponent(Object aComponent);

	Object componentForHash(String aHash);

	IMetaRepresentation metadataForHash(String aHash);
}
