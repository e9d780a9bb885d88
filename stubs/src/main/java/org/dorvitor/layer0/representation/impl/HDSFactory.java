// Stand-in for the kernel host: conversion between hierarchical data structures and DOM.
package org.dorvitor.layer0.representation.impl;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.dorvitor.layer0.representation.IHDSNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class HDSFactory
{
	public static Document toDOM(IHDSNode aNode)
	{
		IHDSNode top = aNode;
		if (aNode.getName() == null)
		{
			top = null;
			for (IHDSNode child : aNode.getChildren())
			{
				if (!child.getName().startsWith("@"))
				{
					if (top != null)
					{
						throw new IllegalArgumentException("root has more than one child node");
					}
					top = child;
				}
			}
			if (top == null)
			{
				throw new IllegalArgumentException("root has no child node");
			}
		}
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(toElement(doc, top));
			return doc;
		}
		catch (ParserConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static IHDSNode parseDOM(Node aNode)
	{
		Node element = aNode instanceof Document ? ((Document)aNode).getDocumentElement() : aNode;
		if (!(element instanceof Element))
		{
			throw new IllegalArgumentException("expected a Document or Element");
		}
		HDSNode root = new HDSNode(null, null);
		root.addChild(fromElement((Element)element));
		return root;
	}

	private static Element toElement(Document aDoc, IHDSNode aNode)
	{
		Element e = aDoc.createElement(aNode.getName());
		if (aNode.getValue() != null)
		{
			e.appendChild(aDoc.createTextNode(aNode.getValue().toString()));
		}
		for (IHDSNode child : aNode.getChildren())
		{
			if (child.getName().startsWith("@"))
			{
				e.setAttribute(child.getName().substring(1), child.getValue() == null ? "" : child.getValue().toString());
			}
			else
			{
				e.appendChild(toElement(aDoc, child));
			}
		}
		return e;
	}

	private static HDSNode fromElement(Element aElement)
	{
		StringBuilder text = new StringBuilder();
		boolean hasElements = false;
		for (Node n = aElement.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				text.append(n.getNodeValue());
			}
			else if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				hasElements = true;
			}
		}
		String value = text.toString();
		boolean keep = !value.isBlank() || (!hasElements && !value.isEmpty());
		HDSNode result = new HDSNode(aElement.getNodeName(), keep ? value : null);
		NamedNodeMap attributes = aElement.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Node a = attributes.item(i);
			result.addChild(new HDSNode("@" + a.getNodeName(), a.getNodeValue()));
		}
		for (Node n = aElement.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				result.addChild(fromElement((Element)n));
			}
		}
		return result;
	}
}
