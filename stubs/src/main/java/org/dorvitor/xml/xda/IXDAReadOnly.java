// Stand-in for the kernel host: read-only XPath access to an XML document.
package org.dorvitor.xml.xda;

public interface IXDAReadOnly
{
	String eval(String aXPath) throws XPathLocationException;

	String getText(String aXPath, boolean aTrim) throws XPathLocationException;
}
