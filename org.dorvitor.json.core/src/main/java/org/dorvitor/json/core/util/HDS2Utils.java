package org.dorvitor.json.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;

import javax.json.Json;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonGeneratorFactory;
import javax.json.stream.JsonParser;
import javax.json.stream.JsonParser.Event;
import javax.json.stream.JsonParserFactory;

import org.dorvitor.mod.hds.HDSFactory;
import org.dorvitor.mod.hds.IHDSDocument;
import org.dorvitor.mod.hds.IHDSMutator;
import org.dorvitor.mod.hds.IHDSNode;

public class HDS2Utils
{
	public static final String ARRAY_INDICATOR_SUFFIX = "__A";

	private static JsonGeneratorFactory sFactory = Json.createGeneratorFactory(Collections.EMPTY_MAP);
	private static JsonParserFactory sParserFactory = Json.createParserFactory(Collections.EMPTY_MAP);
	
	public static void serializeHDS(OutputStream aOS, IHDSDocument aHDS, boolean aRemoveRootElement) throws IOException
	{
	    JsonGenerator jg = sFactory.createGenerator(aOS);
	    IHDSNode root = aHDS.getRootNode();
	    IHDSNode[] children = root.getChildren();
	    if (children.length == 1 && children[0].getName().startsWith("hds" + ARRAY_INDICATOR_SUFFIX))
	    {
	    	//  do array...
	    	serializeHDSArray(children[0], jg, true);
	    }
	    else
	    {
	    	//  serialize object...
	    	jg.writeStartObject();
	    	// When the caller asks to drop the root, a single wrapping child is skipped and its
	    	// children become the top-level keys.
	    	if (aRemoveRootElement && children.length == 1)
	    	{
	    		//If we have a root element we need to descend to the child and dump that also.
	    		children = children[0].getChildren();
	    	}
	    	for (IHDSNode child : children)
	    	{
	    		serializeHDSObject(child, jg);
	    	}
	    	jg.writeEnd();
	    }
	    // Closing the generator also closes the given output stream.
	    jg.close();
	 }

	private static void serializeHDSArray(IHDSNode aNode, JsonGenerator aJG, boolean aIsRoot)
	{
		String name = aNode.getName();
		name = name.substring(0, name.length() - ARRAY_INDICATOR_SUFFIX.length());
		
		//If we have an issue with nesting and multiple array indicators stripping off one layer won't take of all suffixes...
		//...however we don't care because when we write out the file it will get stripped.
		String actualName = name;
		// Only the written key needs every suffix removed; "name" keeps the inner suffixes so
		// nested-array children still match it.
		while (actualName.endsWith(ARRAY_INDICATOR_SUFFIX))
		{
			//Have to strip off one layer because we didn't remove all of the ARRAY_INDICATORS above since the last array remains as a child node
			actualName = actualName.substring(0, actualName.length() - ARRAY_INDICATOR_SUFFIX.length());
		}

		IHDSNode[] children = aNode.getChildren();
		if (aIsRoot)
		{
			aJG.writeStartArray();
		}
		else
		{
			aJG.writeStartArray(actualName);
		}
		for (IHDSNode child : children)
		{
			// Every element of an array node must share one name: the array's name minus one
			// suffix, e.g. "b__A" holds only "b" nodes.
			if (!child.getName().equals(name))
			{
				throw new IllegalArgumentException("array elements must be named correctly");
			}
			if (child.getName().endsWith(ARRAY_INDICATOR_SUFFIX))
			{
				serializeHDSArray(child, aJG, true);
			}
			else
			{
				IHDSNode[] grandchildren = child.getChildren();
				// An element with no children and a value is written as a bare value; an element
				// with neither is written as an empty object.
				if (grandchildren.length == 0 && child.getValue() != null)
				{
					serializeJSONValue(child.getValue(), null, aJG);
				}
				else //write as object
				{
					aJG.writeStartObject();
					for (IHDSNode grandchild :  child.getChildren())
					{
						serializeHDSObject(grandchild, aJG);
					}
					aJG.writeEnd();
				}
			}
		}
		aJG.writeEnd();
	}

	private static void serializeHDSObject(IHDSNode aNode, JsonGenerator aJG)
	{
		String name = aNode.getName();
		IHDSNode[] children = aNode.getChildren();
		Object value = aNode.getValue();
		// JSON cannot hold a node that is both a scalar and a container, so such a node is
		// rejected rather than losing one of them.
		if (value != null && children.length > 0)
		{
			throw new IllegalArgumentException("node with both value and children not supported in JSON");
		}
		else if (children.length > 0 || name.endsWith(ARRAY_INDICATOR_SUFFIX) && value == null)
		{
			if (name.endsWith(ARRAY_INDICATOR_SUFFIX))
			{
				serializeHDSArray(aNode, aJG, false);
			}
			else
			{
				aJG.writeStartObject(name);
				for (IHDSNode child : children)
				{
					serializeHDSObject(child, aJG);
				}
				aJG.writeEnd();
			}
		}
		else // no children - it is a value
		{
			serializeJSONValue(value, name, aJG);
		}
	}
	
	/**
	 * A null name means the value is an array element and is written without a key; values of any
	 * other type are silently skipped.
	 */
	private static void serializeJSONValue(Object value, String name, JsonGenerator aJG)
	{
		if (name != null)
		{	
			if (value == null)
			{
				aJG.writeNull(name);
			}
			else if (value instanceof String)
			{
				aJG.write(name, (String)value);
			}
			else if (value instanceof BigDecimal)
			{
				aJG.write(name, (BigDecimal)value);
			}
			else if (value instanceof BigInteger)
			{
				aJG.write(name, (BigInteger)value);
			}
			else if (value instanceof Boolean)
			{
				aJG.write(name, (Boolean)value);
			}
			else if (value instanceof Double)
			{
				aJG.write(name, (Double)value);
			}
			else if (value instanceof Integer)
			{
				aJG.write(name, (Integer)value);
			}
			else if (value instanceof Long)
			{
				aJG.write(name, (Long)value);
			}
		}
		else if (value != null)
		{
			if (value instanceof String)
			{
				aJG.write((String)value);
			}
			else if (value instanceof BigDecimal)
			{
				aJG.write((BigDecimal)value);
			}
			else if (value instanceof BigInteger)
			{
				aJG.write((BigInteger)value);
			}
			else if (value instanceof Boolean)
			{
				aJG.write((Boolean)value);
			}
			else if (value instanceof Double)
			{
				aJG.write((Double)value);
			}
			else if (value instanceof Integer)
			{
				aJG.write((Integer)value);
			}
			else if (value instanceof Long)
			{
				aJG.write((Long)value);
			}
		}
	}

	public static void parseHDS(IHDSMutator aMutator, InputStream aIS, boolean aToString) throws Exception
	{
		JsonParser jr = sParserFactory.createParser(aIS);
		Event event = null;
		while (jr.hasNext())
		{
			event = jr.next();
			if (event == Event.START_ARRAY)
			{
			    // A top-level array has no key, so its node is named "hds__A"; serializeHDS
			    // recognises that single child by this name as a root array.
			    parseHDSArray("hds", jr, aMutator, aToString);
			}
			else if (event == Event.START_OBJECT)
			{
				// A top-level object gets no node of its own; its keys become children of the
				// document root, so serializeHDS writes them back without descending.
				parseHDSObject(null, jr, aMutator, aToString);
			}
	    }
	}
	
	public static IHDSDocument parseHDS(InputStream aIS) throws Exception
	{
		IHDSMutator m = HDSFactory.newDocument();
		parseHDS(m, aIS, false);
		return m.toDocument(false);
	}

	private static String parseHDSArray(String aName, JsonParser aJR, IHDSMutator aMutator, boolean aToString)
	{
		String name = aName + ARRAY_INDICATOR_SUFFIX;
		aMutator.pushNode(name);
		
		while (aJR.hasNext())
		{
		
			Event event = aJR.next();
			if (event == Event.END_ARRAY)
			{
				break;
			}
			else if (event == Event.START_ARRAY)
			{
				// An array directly inside an array has no KEY_NAME, so once the inner call has
				// named its node (e.g. "x__A", or "x__A__A" when it holds arrays itself) this node
				// is renamed to carry one suffix more, which is what serializeHDSArray expects.
				String inner = parseHDSArray(aName, aJR, aMutator, aToString);
				fixNestedArrayNaming(aMutator, inner);
				name = inner + ARRAY_INDICATOR_SUFFIX;
			}
			else if (event == Event.START_OBJECT)
			{
				parseHDSObject(aName, aJR, aMutator, aToString);
			}
			else
			{
				//plain values directly inside an array are not supported
				throw new IllegalArgumentException("unexpected event: " + event);
			}
		}
		aMutator.popNode();
		return name;
	}

	private static void fixNestedArrayNaming(IHDSMutator aMutator, String aName)
	{
		//Array in array hack - the naming isn't correct.  This is a work-around.  
		// as nested arrays won't register a KEY_NAME we'll get the wrong name, so although we push the correct name we then rename it here.
		aMutator.rename(aName + ARRAY_INDICATOR_SUFFIX);
	}
	
	private static void parseHDSObject(String aName, JsonParser aJR, IHDSMutator aMutator, boolean aToString)
	{
		if (aName != null)
		{
			aMutator.pushNode(aName);
		}
		while (aJR.hasNext())
		{
			Event event = aJR.next();
			if (event == Event.END_OBJECT)
			{
	        	break;
			}
	        else if (event != Event.KEY_NAME)
	        {
	        	throw new IllegalArgumentException("unexpected event: " + event);
	        }
			String name = aJR.getString();
	    	event = aJR.next();
	        if (event == Event.START_OBJECT)
	        {
	            parseHDSObject(name, aJR, aMutator, aToString);
	        }
	        else if (event == Event.START_ARRAY)
	        {
	        	parseHDSArray(name, aJR, aMutator, aToString);
	        }
	        else if (event == Event.VALUE_STRING)
	        {
	        	aMutator.addNode(name, aJR.getString());
	        }
	        else if (event == Event.VALUE_NULL)
	        {
	        	aMutator.addNode(name, (Object)null);
	        }
	        else if (event == Event.VALUE_NUMBER)
	        {
	        	// With aToString the number keeps its exact source text; otherwise it becomes a
	        	// BigDecimal, so "2" and "2.0" keep their scale.
	        	if (aToString)
	        	{
		        	aMutator.addNode(name, aJR.getString());
	        	}
	        	else
	        	{
		        	aMutator.addNode(name, aJR.getBigDecimal());
	        	}
	        }
	        else if (event == Event.VALUE_FALSE)
	        {
	        	aMutator.addNode(name, false);
	        }
	        else if (event == Event.VALUE_TRUE)
	        {
	        	aMutator.addNode(name, true);
	        }
	        else
	        {
	        	throw new IllegalArgumentException("unexpected event: " + event);
	        }
	    }
		if (aName != null)
		{
			aMutator.popNode();
		}
		
	}
	
	
	public static void main(String [] args)
	{
		try
		{
			test("{}");
			test("[]");
			test("[[],[]]");
			test("[{},{}]");
			test("{\"a\":[[],[]]}");
			test("[{\"a\":2},{}]");
			test("{\"a\":\"abc\",\"b\":[{\"a\":2},{}]}");
			test("{\"a\":\"abc\",\"b\":1,\"c\":2.2,\"d\":null,\"e\":true}");
			// A duplicate key is parsed into two sibling nodes, so the round trip either repeats
			// the key or fails here.
			test("{\"a\":\"abc\",\"a\":1}");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private static void test(String aJSON)
	{
		IHDSDocument hds = null;
		String json2 = null;
		Exception ex = null;
		try
		{
			hds = HDS2Utils.parseHDS(new ByteArrayInputStream(aJSON.getBytes()));
			ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
			HDS2Utils.serializeHDS(os, hds, false);
			json2 = new String(os.toByteArray());
		}
		catch (Exception e)
		{
			ex = e;
		}
		// A test passes only if re-serialising gives back the exact input text, so whitespace or
		// number formatting changes count as failures.
		if (json2 != null && json2.equals(aJSON))
		{
			System.out.println("PASS: " + aJSON);
			System.out.println(hds);
		}
		else if (hds == null && ex != null)
		{
			System.out.println("FAIL(1): " + aJSON);
			ex.printStackTrace();
		}
		else if (json2 == null && ex != null)
		{
			System.out.println("FAIL(2): " + aJSON);
			System.out.println(hds);
			ex.printStackTrace();
		}
		else
		{
			System.out.println("FAIL(3): " + aJSON + " -> " + json2);
			System.out.println(hds);
		}
		
	}

}
