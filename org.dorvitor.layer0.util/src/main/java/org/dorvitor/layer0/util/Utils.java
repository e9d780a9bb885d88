/*
 * Static helpers that build DorviTor and NKF exceptions whose id and text come from IMessages,
 * URL-decode tokens, write a binary representation as a base64 data URI, and format arrays and
 * millisecond periods as readable text.
 */
package org.dorvitor.layer0.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.dorvitor.container.IMessages;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.urii.impl.DorviTorException;

/** Static helpers for exceptions, decoding and formatting. */
public class Utils
{
	private static final long[] UNITS = { 86400000L, 3600000L, 60000L, 1000L };
	private static final String[] UNIT_NAMES = { "day", "hour", "minute", "second" };

	public static DorviTorException createFormattedException(String aId, String aMessageKey, IMessages aMessages, Object... aArgs)
	{
		return new DorviTorException(aMessages.format(aId), aMessages.format(aMessageKey, aArgs), null);
	}

	public static NKFException createFormattedNKFException(String aId, String aMessageKey, String aLocation, Throwable aCause, IMessages aMessages, Object... aArgs)
	{
		String m = aMessages.format(aMessageKey, aArgs);
		// A non-null location is appended to the formatted text after the word at.
		return new NKFException(aMessages.format(aId), aLocation == null ? m : m + " at " + aLocation, aCause);
	}

	public static String decode(String aToken)
	{
		// URLDecoder turns + into a space, so + is escaped first to keep a literal plus: a+b%20c
		// decodes to a+b c.
		return URLDecoder.decode(aToken.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	public static String toDataURI(IBinaryStreamRepresentation aRep, String aMimeType) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		aRep.write(baos);
		// A null MIME type leaves the type empty, giving data:;base64, followed by the data.
		return "data:" + (aMimeType == null ? "" : aMimeType) + ";base64," + Base64.getEncoder().encodeToString(baos.toByteArray());
	}

	public static String arrayToString(Object[] aArray, int aMaxLength)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < aArray.length; i++)
		{
			Object o = aArray[i];
			sb.append(i > 0 ? ", " : "").append(o instanceof Class ? ((Class<?>)o).getName() : String.valueOf(o));
		}
		// Truncation keeps the first aMaxLength characters and appends three dots, so the result
		// can exceed the limit by three.
		return sb.length() > aMaxLength ? sb.substring(0, aMaxLength) + "..." : sb.toString();
	}

	public static String formatPeriod(long aMillis, boolean aShowMillis)
	{
		StringBuilder sb = new StringBuilder();
		long rest = aMillis;
		for (int i = 0; i < UNITS.length; i++)
		{
			long v = rest / UNITS[i];
			rest %= UNITS[i];
			if (v != 0)
			{
				// Zero units are skipped and plurals are added; 90061001 ms gives 1 day 1 hour 1
				// minute 1 second, with 1 ms left over.
				sb.append(sb.length() > 0 ? " " : "").append(v).append(' ').append(UNIT_NAMES[i]).append(v == 1 ? "" : "s");
			}
		}
		if (aShowMillis && rest != 0)
		{
			sb.append(sb.length() > 0 ? " " : "").append(rest).append(" ms");
		}
		// For less than a second with milliseconds hidden, such as 500 ms, nothing is written and
		// 0 seconds is returned.
		return sb.length() == 0 ? "0 seconds" : sb.toString();
	}
}
