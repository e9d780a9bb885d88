// Stand-in for the kernel host: XPath access over a DOM document.
package org.dorvitor.xml.xda;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DOMXDA implements IXDAReadOnly
{
	private final Document mDocument;

	public DOMXDA(Document aDocument)
	{
		this(aDocument, false);
	}

	public DOMXDA(Document aDocument, boolean aCopy)
	{
		mDocument = aCopy ? (Document)aDocument.cloneNode(true) : aDocument;
	}

	public String eval(String aXPath) throws XPathLocationException
	{
		return (String)evaluate(aXPath, XPathConstants.STRING);
	}

	public String getText(String aXPath, boolean aTrim) throws XPathLocationException
	{
		Node node = (Node)evaluate(aXPath, XPathConstants.NODE);
		if (node == null)
		{
			throw new XPathLocationException("no node found at " + aXPath);
		}
		if (node instanceof Document)
		{
			node = ((Document)node).getDocumentElement();
		}
		String text = node == null || node.getTextContent() == null ? "" : node.getTextContent();
		return aTrim ? text.trim() : text;
	}

	private Object evaluate(String aXPath, QName aType) throws XPathLocationException
	{
		try
		{
			return XPathFactory.newInstance().newXPath().evaluate(aXPath, mDocument, aType);
		}
		catch (XPathExpressionException e)
		{
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			XPathLocationException ex = new XPathLocationException(cause.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}
}
