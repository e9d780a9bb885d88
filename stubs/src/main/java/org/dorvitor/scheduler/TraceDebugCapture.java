// Stand-in for the kernel host: the steps that the resolver took for one identifier.
package org.dorvitor.scheduler;

import java.util.ArrayList;
import java.util.List;

public class TraceDebugCapture
{
	private final List<TraceEntry> mEntries = new ArrayList<TraceEntry>();

	public void add(int aDepth, String aMessage, Object aEntity)
	{
		mEntries.add(new TraceEntry(aDepth, aMessage, aEntity));
	}

	public List<TraceEntry> getEntries()
	{
		return mEntries;
	}

	public static class TraceEntry
	{
		private final int mDepth;
		private final String mMessage;
		private final Object mEntity;

		TraceEntry(int aDepth, String aMessage, Object aEntity)
		{
			mDepth = aDepth;
			mMessage = aMessage;
			mEntity = aEntity;
		}

		public int getDepth()
		{
			return mDepth;
		}

		public String getMessage()
		{
			return mMessage;
		}

		public Object getEntity()
		{
			return mEntity;
		}
	}
}
