// Stand-in for the kernel host: the exception raised by requests.
package org.dorvitor.layer0.nkf;

import org.dorvitor.urii.impl.DorviTorException;

public class NKFException extends DorviTorException
{
	public NKFException(String aId, String aMessage)
	{
		super(aId, aMessage, null);
	}

	public NKFException(String aId, String aMessage, Throwable aCause)
	{
		super(aId, aMessage, aCause);
	}
}
