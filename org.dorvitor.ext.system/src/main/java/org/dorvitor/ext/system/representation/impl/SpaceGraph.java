package org.dorvitor.ext.system.representation.impl;

/**
 * The imports between spaces, as edges from an importing endpoint into a space. The kernel's spaces
 * import none, so no space has incoming edges.
 */
public class SpaceGraph
{
	/**
	 * Always null rather than an empty array, so callers must check for null.
	 */
	public Edge[] getEdgesIn(String aSpaceHash)
	{
		return null;
	}

	public static class Edge
	{
		/**
		 * An edge runs from this physical endpoint hash into the space hash.
		 */
		private final String mPhysicalEndpointHash;
		private final String mSpaceHash;

		public Edge(String aPhysicalEndpointHash, String aSpaceHash)
		{
			mPhysicalEndpointHash = aPhysicalEndpointHash;
			mSpaceHash = aSpaceHash;
		}

		public String getPhysicalEndpointHash()
		{
			return mPhysicalEndpointHash;
		}

		public String getSpaceHash()
		{
			return mSpaceHash;
		}
	}
}
