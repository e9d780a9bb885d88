// Stand-in for the kernel host: an exception with an id, a message and a cause.
package org.dorvitor.urii.impl;

import org.dorvitor.urii.IDorviTorException;

public class DorviTorException extends IDorviTorException
{
	private final String mId;

	public DorviTorException(String aId, String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
		mId = aId;
	}

	public String getId()
	{
		return mId;
	}

	public String getDeepestId()
	{
		String result = mId;
		for (Throwable t = getCause(); t != null; t = t.getCause())
		{
			if (t instanceof IDorviTorException)
			{
				result = ((IDorviTorException)t).getId();
			}
		}
		return result;
	}

	public String toString()
	{
		String m = getMessage();
		return mId + (m == null ? "" : ": " + m) + (getCause() == null ? "" : "\n caused by " + getCause());
	}

	public static int getTraceDepth()
	{
		return 64;
	}
}
