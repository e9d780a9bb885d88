/*
 * Checks that HDS2Utils turns JSON into an HDS document and back into identical text, and that it
 * rejects shapes HDS cannot hold.
 */
package org.dorvitor.json.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.dorvitor.mod.hds.IHDSDocument;
import org.dorvitor.mod.hds.IHDSNode;
import org.junit.jupiter.api.Test;

class HDS2UtilsTest
{
	/**
	 * The record components are named after the accessor methods, so the record serves as an
	 * IHDSNode with no body.
	 */
	record Node(String getName, Object getValue, IHDSNode... getChildren) implements IHDSNode
	{
	}

	private static String serialize(IHDSDocument aDocument) throws Exception
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		HDS2Utils.serializeHDS(os, aDocument, false);
		return os.toString(StandardCharsets.UTF_8);
	}

	private static String roundTrip(String aJSON) throws Exception
	{
		return serialize(HDS2Utils.parseHDS(new ByteArrayInputStream(aJSON.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	void roundTripsObjectsArraysAndValues() throws Exception
	{
		// 2.50 must come back with its trailing zero, and empty objects, nested empty arrays and
		// null must survive the round trip.
		String json = "{\"a\":\"abc\",\"b\":[{\"c\":2.50},{}],\"n\":[[],[]],\"d\":null,\"e\":false}";
		assertEquals(json, roundTrip(json));
		assertEquals("[{\"x\":{\"y\":1}}]", roundTrip("[{\"x\":{\"y\":1}}]"));
		assertEquals("{\"a\":[[[]],[[],[{}]]]}", roundTrip("{\"a\":[[[]],[[],[{}]]]}"));
	}

	@Test
	void rejectsWhatTheHDSFormCannotHold()
	{
		// An array of bare numbers has no HDS form, and the message names the parser event that
		// was met.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> roundTrip("[1,2]"));
		assertEquals("unexpected event: VALUE_NUMBER", e.getMessage());
		// The lambda acts as the document, and its root child a holds both the value 1 and the
		// child b.
		e = assertThrows(IllegalArgumentException.class, () -> serialize(() -> new Node(null, null, new Node("a", 1, new Node("b", 2)))));
		assertEquals("node with both value and children not supported in JSON", e.getMessage());
	}
}
