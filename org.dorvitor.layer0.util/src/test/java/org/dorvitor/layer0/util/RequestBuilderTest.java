/*
 * Drives RequestBuilder from both its XML declaration form and its abbreviated text form. Each
 * built request is issued from inside the Host endpoint to active:echo, whose recorded request and
 * arguments are then checked. Malformed declarations must fail with the expected message keys.
 */
package org.dorvitor.layer0.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.dorvitor.container.IMessages;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.urii.IDorviTorException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class RequestBuilderTest
{
	private static Kernel sKernel;
	private static IMessages sMessages;

	@BeforeAll
	static void boot() throws Exception
	{
		System.setProperty("dorvitor.init.modules", "org.dorvitor.layer0.util/src/test/resources/rb-modules.xml");
		sKernel = Kernel.boot();
		// The kernel's logger serves as the IMessages for builder errors and for formatting the
		// expected messages.
		sMessages = sKernel.getLogger();
	}

	@AfterAll
	static void stop() throws Exception
	{
		sKernel.stop();
	}

	private static Object host(String aHostId, Host.Body aBody) throws Exception
	{
		Host.sBody = aBody;
		return sKernel.createContext().source(aHostId);
	}

	private static Object build(RequestBuilder aBuilder, RequestBuilder.Arguments aArguments) throws Exception
	{
		// The host identifier carries id and extra arguments, so arg:id in a declaration resolves
		// to res:/module.xml and varargs can forward extra.
		return host("active:host+id@res:/module.xml+extra@res:/x", c -> c.issueRequest(aBuilder.buildRequest(c, aArguments, null)));
	}

	private static Document xml(String aText) throws Exception
	{
		return XMLUtils.parse(new ByteArrayInputStream(aText.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void buildsAndIssuesAFullDeclaration() throws Exception
	{
		RequestBuilder b = new RequestBuilder(xml("<request><identifier>active:echo</identifier><verb>SOURCE</verb>"
			+ "<representation>java.lang.String</representation><argument name='ref'>arg:id</argument>"
			+ "<argument name='val' method='value'>res:/module.xml</argument>"
			+ "<argument name='nested'><request><identifier>res:/module.xml</identifier><representation>java.lang.String</representation></request></argument>"
			+ "<argument name='num'><literal type='integer'>5</literal></argument><header name='h'>hv</header></request>"), sMessages);
		assertEquals("echo", build(b, null));
		// arg:id is forwarded by reference, so echo records the identifier it stands for.
		assertEquals("res:/module.xml", Host.sReceived.get("ref"));
		// The value method sends the sourced resource, which arrives as a binary stream.
		assertTrue(Host.sReceived.get("val") instanceof IReadableBinaryStreamRepresentation);
		assertTrue(((String)Host.sReceived.get("nested")).startsWith("<module>"));
		// A literal of type integer arrives as the Integer 5.
		assertEquals(5, Host.sReceived.get("num"));
		assertEquals("hv", Host.sRequest.getHeaders().getValue("h"));
		assertEquals(String.class, Host.sRequest.getRepresentationClass());
	}

	@Test
	void abbreviatedFormArgumentsAndMethods() throws Exception
	{
		// The abbreviated form gives the identifier, then name and value pairs, with options after
		// a semicolon on a name and keywords such as representation and header.
		build(new RequestBuilder("active:echo in [[arg:id]] representation java.lang.String header;name=h,sticky=true x", sMessages), null);
		assertEquals("res:/module.xml", Host.sReceived.get("in"));
		assertEquals("x", Host.sRequest.getHeaders().getValue("h"));
		RequestBuilder.Arguments a = new RequestBuilder.Arguments();
		a.addArgumentByValue("arg:v", 42);
		a.addArgument("arg:r", "res:/r");
		a.addArgumentFromResponse("arg:p", sKernel.createContext().sourceForResponse("res:/module.xml"));
		// The by-value arguments supplied here are looked up through the arg: names used in the
		// declaration below.
		a.addArgumentByValue("arg:fs", "res:/fs");
		build(new RequestBuilder("active:echo v arg:v r arg:r p arg:p f;method=from-string arg:fs s;method=as-string arg:id"
			+ " d;method=data-uri res:/module.xml t;tolerant=true arg:missing varargs true", sMessages), a);
		assertEquals(42, Host.sReceived.get("v"));
		assertEquals("res:/r", Host.sReceived.get("r"));
		assertTrue(Host.sReceived.get("p") instanceof IReadableBinaryStreamRepresentation);
		assertEquals("res:/fs", Host.sReceived.get("f"));
		assertEquals("res:/module.xml", Host.sReceived.get("s"));
		// The data-uri method encodes the resource with its text/xml MIME type.
		assertTrue(((String)Host.sReceived.get("d")).startsWith("data:text/xml;base64,PG1vZHVsZT4"));
		// A tolerant argument whose source is missing is left out instead of failing.
		assertFalse(Host.sReceived.containsKey("t"));
		// varargs true forwards the host's extra argument unchanged.
		assertEquals("res:/x", Host.sReceived.get("extra"));
		HDSBuilder hds = new HDSBuilder();
		new RequestBuilder("active:echo v arg:v n;tolerant=true res:/n", sMessages).writeHDS(hds);
		IHDSNode r = hds.getRoot();
		assertEquals("active:echo", r.getFirstValue("/request/identifier"));
		// writeHDS records the tolerant option as an attribute of the second argument.
		assertEquals("true", r.getNodes("/request/arguments/arg").get(1).getFirstValue("@tolerant").toString());
	}

	@Test
	void reportsDeclarationErrorsWithTheirTexts() throws Exception
	{
		// The declaration holds several errors at once: a second identifier, an unknown element,
		// an unnamed argument, an unknown method and an empty verb. All of them are reported in
		// one exception.
		IDorviTorException e = assertThrows(IDorviTorException.class, () -> new RequestBuilder(xml("<request><identifier>a</identifier>"
			+ "<identifier>b</identifier><foo>x</foo><argument>x</argument><argument name='a' method='bogus'>x</argument>"
			+ "<verb/></request>"), sMessages));
		for (String key : new String[] { "MSG_RQT_BUILDER1", "MSG_RQT_BUILDER2", "MSG_RQT_BUILDER3", "MSG_RQT_BUILDER4", "MSG_RQT_BUILDER6" })
		{
			assertTrue(e.getMessage().contains(sMessages.format(key)), key + " in " + e.getMessage());
		}
		assertEquals(sMessages.format("EX_RQT_BUILDER_CONFIG"), e.getId());
		// A name with no value is an abbreviated syntax error that quotes the whole text.
		e = assertThrows(IDorviTorException.class, () -> new RequestBuilder("active:echo in", sMessages));
		assertEquals(sMessages.format("MSG_RQT_BUILDER_ABBREVIATED_SYNTAX_ERROR", "active:echo in"), e.getMessage());
		// The primary argument cannot take a method option.
		e = assertThrows(IDorviTorException.class, () -> new RequestBuilder("active:echo primary;method=value x", sMessages));
		assertEquals(sMessages.format("MSG_RQT_BUILDER_METHOD_ON_PRIMARY_ARG"), e.getMessage());
		// An unknown arg: reference passes construction and fails only when the request is built
		// and issued inside the host, with the name in the message.
		NKFException n = assertThrows(NKFException.class, () -> build(new RequestBuilder("active:echo in [[arg:nope]]", sMessages), null));
		assertEquals(sMessages.format("EX_NKF_REQ_NO_ARG"), n.getDeepestId());
		assertTrue(n.getMessage().contains("nope"), n.getMessage());
	}
}
