/*
 * Checks a DOM node against rules given as a PairList of XPath expression and message key. Each
 * rule that selects any node adds one error: the path of its first match, paired with the key.
 * formatValidationError renders those pairs through IMessages, one per line.
 */
package org.dorvitor.layer0.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.dorvitor.container.IMessages;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Validates a DOM node against XPath rules that each select offending nodes. */
public class FastSchematron
{
	private static final XPathFactory sFactory = XPathFactory.newInstance();

	public static PairList validate(Node aNode, PairList aRules)
	{
		XPath xpath;
		synchronized (sFactory)
		{
			// The shared factory is used under a lock, and each call compiles its rules with its
			// own XPath object.
			xpath = sFactory.newXPath();
		}
		PairList result = new PairList(4);
		for (int i = 0; i < aRules.size(); i++)
		{
			String rule = (String)aRules.getValue1(i);
			try
			{
				XPathExpression e = xpath.compile(rule);
				NodeList nl = (NodeList)e.evaluate(aNode, XPathConstants.NODESET);
				if (nl.getLength() > 0)
				{
					result.put(XMLUtils.getPathFor(nl.item(0)), aRules.getValue2(i));
				}
			}
			catch (XPathExpressionException ex)
			{
				// A malformed rule aborts validation, and the rules after it are not evaluated.
				throw new IllegalArgumentException("Invalid validation rule " + rule, ex);
			}
		}
		return result;
	}

	public static String formatValidationError(PairList aErrors, IMessages aMessages)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < aErrors.size(); i++)
		{
			sb.append(i > 0 ? "\n" : "").append(aErrors.getValue1(i)).append(": ").append(aMessages.format((String)aErrors.getValue2(i)));
		}
		return sb.toString();
	}
}
