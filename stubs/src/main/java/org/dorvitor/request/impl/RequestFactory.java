// Stand-in for the kernel host: verb names and short descriptions of requests.
package org.dorvitor.request.impl;

import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.NKFException;

public class RequestFactory
{
	private static final String[] VERBS = { "SOURCE", "SINK", "EXISTS", "TRANSREPRESENT", "RESOLVE" };
	private static final int[] CODES = { INKFRequestReadOnly.VERB_SOURCE, INKFRequestReadOnly.VERB_SINK, INKFRequestReadOnly.VERB_EXISTS,
		INKFRequestReadOnly.VERB_TRANSREPRESENT, INKFRequestReadOnly.VERB_RESOLVE };

	public static int parseVerb(String aVerb) throws NKFException
	{
		for (int i = 0; i < VERBS.length; i++)
		{
			if (VERBS[i].equalsIgnoreCase(aVerb))
			{
				return CODES[i];
			}
		}
		throw new NKFException("Unknown verb", aVerb);
	}

	public static String verbString(int aVerb)
	{
		for (int i = 0; i < CODES.length; i++)
		{
			if (CODES[i] == aVerb)
			{
				return VERBS[i];
			}
		}
		return Integer.toString(aVerb);
	}

	public static String toShortString(INKFRequestReadOnly aRequest)
	{
		return verbString(aRequest.getVerb()) + " " + aRequest.getIdentifier();
	}

	public static String priorityString(int aPriority)
	{
		return aPriority == 0 ? "NORMAL" : Integer.toString(aPriority);
	}
}
