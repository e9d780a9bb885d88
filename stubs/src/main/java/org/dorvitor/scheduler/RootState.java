// Stand-in for the kernel host: a root request in flight, numbered from a counter.
package org.dorvitor.scheduler;

import java.util.concurrent.atomic.AtomicLong;

import org.dorvitor.request.impl.Request;

public class RootState extends RequestState
{
	private static final AtomicLong sNextId = new AtomicLong(1);
	private final long mId = sNextId.getAndIncrement();

	public RootState(Request aRequest)
	{
		super(aRequest, null);
	}

	public long getId()
	{
		return mId;
	}

	public static long getNextId()
	{
		return sNextId.get();
	}
}
