package org.dorvitor.ext.system.representation.impl;

/**
 * Maps endpoint implementations to the prototypes they were made from. The kernel deploys no
 * prototypes, so no implementation has one.
 */
public class ProtoMap
{
	public String getPrototypeHashFor(Class aImplementation)
	{
		return null;
	}

	/**
	 * Always an empty array, never null, so callers can iterate without a check.
	 */
	public String[] getEndpointInstancesOf(String aPrototypeHash)
	{
		return new String[0];
	}
}
