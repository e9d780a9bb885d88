/*
 * Wraps one element with its own XPath object and evaluates paths relative to that element. select
 * runs a path as a node set, getNodes copies that set into a List, getFirstNode takes its first
 * node, and getText reads that node's text.
 */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Reads nodes and text from an element through XPath expressions relative to it. */
public class XMLReadable
{
	private static final XPathFactory sFactory = XPathFactory.newInstance();
	private final Element mElement;
	private final XPath mXPath;

	public XMLReadable(Element aElement)
	{
		mElement = aElement;
		synchronized (sFactory)
		{
			mXPath = sFactory.newXPath();
		}
	}

	public Node getFirstNode(String aPath)
	{
		NodeList nl = select(aPath);
		// A path that matches nothing gives null here and an empty string from getText.
		return nl.getLength() == 0 ? null : nl.item(0);
	}

	public String getText(String aPath)
	{
		Node n = getFirstNode(aPath);
		return n == null ? "" : XMLUtils.getText(n);
	}

	public List<Node> getNodes(String aPath)
	{
		NodeList nl = select(aPath);
		List<Node> result = new ArrayList<Node>(nl.getLength());
		for (int i = 0; i < nl.getLength(); i++)
		{
			result.add(nl.item(i));
		}
		return result;
	}

	private NodeList select(String aPath)
	{
		try
		{
			return (NodeList)mXPath.evaluate(aPath, mElement, XPathConstants.NODESET);
		}
		catch (XPathExpressionException e)
		{
			// A malformed path surfaces as an IllegalArgumentException naming the path.
			throw new IllegalArgumentException("Invalid path " + aPath, e);
		}
	}
}
