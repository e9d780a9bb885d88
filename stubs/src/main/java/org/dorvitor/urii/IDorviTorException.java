// Stand-in for the kernel host: the base type of kernel exceptions.
package org.dorvitor.urii;

public abstract class IDorviTorException extends Exception
{
	protected IDorviTorException(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}

	public abstract String getId();

	public abstract String getDeepestId();
}
