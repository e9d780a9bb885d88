package org.dorvitor.layer0.util;

import org.dorvitor.layer0.nkf.INKFExpiryFunction;

/** An expiry function that stays valid until it is explicitly invalidated. */
public class GoldenThreadExpiryFunction implements INKFExpiryFunction
{
	private final String mName;
	/**
	 * Volatile so that a call to invalidate on one thread is seen by isExpired on others. The flag
	 * is never cleared once set.
	 */
	private volatile boolean mInvalid;

	public GoldenThreadExpiryFunction(String aName)
	{
		mName = aName;
	}

	public void invalidate()
	{
		mInvalid = true;
	}

	@Override
	public boolean isExpired(long aNow)
	{
		// The time is ignored; expiry depends only on invalidate.
		return mInvalid;
	}
}
