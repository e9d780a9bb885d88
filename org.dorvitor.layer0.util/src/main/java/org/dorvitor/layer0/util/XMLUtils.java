/*
 * DOM helpers for parsing and creating documents with builders made under a lock on the shared
 * factory, stepping over non-element children, and reading text. They also build an XPath-like
 * path for a node, which FastSchematron reports for rule matches.
 */
package org.dorvitor.layer0.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Static helpers for parsing and navigating DOM trees. */
public class XMLUtils
{
	private static final DocumentBuilderFactory sFactory = DocumentBuilderFactory.newInstance();

	private static DocumentBuilder newBuilder() throws ParserConfigurationException
	{
		synchronized (sFactory)
		{
			return sFactory.newDocumentBuilder();
		}
	}

	public static Document parse(InputStream aStream) throws Exception
	{
		return newBuilder().parse(aStream);
	}

	public static Document newDocument() throws ParserConfigurationException
	{
		return newBuilder().newDocument();
	}

	public static Element getFirstChildElement(Node aNode)
	{
		Node n = aNode.getFirstChild();
		// Text, comment and other non-element nodes are skipped, and null is returned when no
		// element follows.
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
		{
			n = n.getNextSibling();
		}
		return (Element)n;
	}

	public static Element getNextSiblingElement(Node aNode)
	{
		Node n = aNode.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
		{
			n = n.getNextSibling();
		}
		return (Element)n;
	}

	public static String getText(Node aNode)
	{
		// A Document has no text content of its own, so its document element is read instead; an
		// empty document gives an empty string.
		Node n = aNode instanceof Document ? ((Document)aNode).getDocumentElement() : aNode;
		String t = n == null ? null : n.getTextContent();
		return t == null ? "" : t;
	}

	public static String getPathFor(Node aNode)
	{
		switch (aNode.getNodeType())
		{
		case Node.DOCUMENT_NODE:
			return "/";
		case Node.ATTRIBUTE_NODE:
			Element owner = ((Attr)aNode).getOwnerElement();
			return (owner == null ? "" : getPathFor(owner)) + "/@" + aNode.getNodeName();
		case Node.ELEMENT_NODE:
			Node parent = aNode.getParentNode();
			String name = aNode.getNodeName();
			// index is the 1-based position among same-named element siblings and count is their
			// number; [index] is written only when count exceeds 1, so in a/b/b/c the second b is
			// /a/b[2] and c is /a/c.
			int index = 0, count = 0;
			for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
				{
					count++;
					if (n == aNode)
					{
						index = count;
					}
				}
			}
			// The document node adds no prefix, so the root element's path starts directly with
			// its name.
			String prefix = parent == null || parent.getNodeType() != Node.ELEMENT_NODE ? "" : getPathFor(parent);
			return prefix + "/" + name + (count > 1 ? "[" + index + "]" : "");
		default:
			Node p = aNode.getParentNode();
			boolean text = aNode.getNodeType() == Node.TEXT_NODE || aNode.getNodeType() == Node.CDATA_SECTION_NODE;
			// Text and CDATA paths end in /text(), while comments and other nodes take their
			// parent's path.
			return (p == null ? "" : getPathFor(p)) + (text ? "/text()" : "");
		}
	}
}
