// Stand-in for the kernel host: the failure to locate or evaluate an XPath.
package org.dorvitor.xml.xda;

public class XPathLocationException extends Exception
{
	public XPathLocationException(String aMessage)
	{
		super(aMessage);
	}
}
