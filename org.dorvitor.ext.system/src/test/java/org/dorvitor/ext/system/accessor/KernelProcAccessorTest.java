/*
 * Boots one kernel from a test module list and checks the system endpoints through one shared
 * request context. The endpoints covered are the summary, configuration, uptime, memory
 * statistics, run level, in-flight threads and roots, spaces, environment, deployment, resolution
 * traces and the trace serializer. All tests share the kernel, so runLevelSink puts the run level
 * back before it ends.
 */
package org.dorvitor.ext.system.accessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.ext.system.transrepresentation.ResolutionDebugSerializer;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.Response;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.scheduler.TraceDebugCapture;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class KernelProcAccessorTest
{
	private static Kernel sKernel;
	private static INKFRequestContext sContext;

	@BeforeAll
	static void boot() throws Exception
	{
		// The property is set before Kernel.boot so that the kernel starts with this test module
		// list.
		System.setProperty("dorvitor.init.modules", "org.dorvitor.ext.system/src/test/resources/modules.xml");
		sKernel = Kernel.boot();
		sContext = sKernel.createContext();
	}

	@AfterAll
	static void stop() throws Exception
	{
		sKernel.stop();
	}

	private static IHDSNode hds(String aIdentifier) throws Exception
	{
		return sContext.source(aIdentifier, IHDSNode.class);
	}

	private static String text(IHDSNode aNode, String aPath)
	{
		return String.valueOf(aNode.getFirstValue(aPath));
	}

	private static IHDSNode withChild(IHDSNodeList aNodes, String aName, String aValue)
	{
		return aNodes.filter(n -> aValue.equals(text(n, aName))).get(0);
	}

	@Test
	void summaryConfigUptimeAndConfigurationListener() throws Exception
	{
		IHDSNode summary = hds("dorvitor:/");
		assertEquals("2", text(summary, "/dorvitor/runlevelmax"));
		assertEquals("1000", text(withChild(summary.getNodes("/dorvitor/config/item"), "name", "dorvitor.scheduler.thread.timeout"), "value"));
		long id = Long.parseLong(text(hds("dorvitor:/uptime"), "/uptime/totalRootRequests"));
		// Each uptime read is itself a root request, so the second read reports exactly one more.
		assertEquals(id + 1, Long.parseLong(text(hds("dorvitor:/uptime"), "/uptime/totalRootRequests")));
		Response config = (Response)sContext.sourceForResponse("dorvitor:/config/dorvitor.statistics.period");
		assertEquals("60000", config.getRepresentation());
		assertFalse(config.isExpired());
		// Changing the period must expire the cached configuration response, and the new 40 ms
		// period also speeds up the memory sampling checked below.
		sKernel.changeConfiguration("dorvitor.statistics.period", "40");
		assertTrue(config.isExpired());
		assertEquals("40", sContext.source("dorvitor:/config/dorvitor.statistics.period"));
		// At 40 ms, a 400 ms wait gives roughly ten samples, so requiring more than three leaves a
		// margin for timer start-up.
		Thread.sleep(400);
		IHDSNode memory = hds("dorvitor:/memory");
		assertTrue(memory.getNodes("/memory/stat").size() > 3);
		assertTrue((Long)memory.getFirstValue("/memory/stat/peak") > 0);
		// The cacheSize column is written as 0 in every sample.
		assertEquals(0L, memory.getFirstValue("/memory/stat/cacheSize"));
	}

	@Test
	void runLevelSink() throws Exception
	{
		assertEquals("2", sContext.source("dorvitor:/runlevel"));
		sContext.sink("dorvitor:/runlevel", "1");
		assertEquals("1", sContext.source("dorvitor:/runlevel"));
		// A non-numeric level is rejected and leaves the run level unchanged.
		assertThrows(NKFException.class, () -> sContext.sink("dorvitor:/runlevel", "one"));
		assertEquals("1", sContext.source("dorvitor:/runlevel"));
		// Restores run level 2 for the other tests that share the kernel.
		sContext.sink("dorvitor:/runlevel", "2");
	}

	@Test
	void threadsAndRootsInFlight() throws Exception
	{
		Thread slow = new Thread(() ->
		{
			// Any exception is swallowed, so a failed request still lets the thread end and be
			// joined.
			try
			{
				INKFRequest req = sContext.createRequest("active:exec");
				req.addArgumentByValue("command", "sleep 2");
				sContext.issueRequest(req);
			}
			catch (Exception e)
			{
			}
		});
		slow.start();
		// Waiting 1.2 s into the 2 s sleep catches the exec request still in flight, with the
		// thread's active time already at 1000 ms or more.
		Thread.sleep(1200);
		IHDSNode k = hds("dorvitor:/k");
		slow.join();
		assertEquals("LONG_IO_WAIT", text(withChild(k.getNodes("/k/roots/state"), "request", "SOURCE active:exec"), "statusString"));
		assertEquals("OK", text(withChild(k.getNodes("/k/roots/state"), "request", "SOURCE dorvitor:/k"), "statusString"));
		// The slow thread's own id is looked up, so the request is expected to run on the thread
		// that issued it.
		IHDSNode thread = withChild(k.getNodes("/k/threads/thread"), "id", Long.toString(slow.getId()));
		assertEquals("IO_WAIT", text(thread, "state"));
		assertEquals("true", text(thread, "isKernel"));
		assertTrue(Long.parseLong(text(thread, "active")) >= 1000);
	}

	@Test
	void spacesEnvironmentAndDeployment() throws Exception
	{
		IHDSNode spaces = hds("dorvitor:/spaces");
		assertEquals("System", text(withChild(spaces.getNodes("/spaces/space"), "hash", "m1/s0"), "name"));
		IHDSNode env = hds("dorvitor:/environment");
		assertEquals("2", text(withChild(env.getNodes("/environment/modules/module"), "identifier", "urn:test:level2"), "runlevel"));
		assertTrue(text(env, "/environment/osuptime").contains("load average"));
		assertTrue(text(env, "/environment/pid").matches("\\d+"));
		IHDSNodeList modules = hds("dorvitor:/deployment").getNodes("/modules/module");
		// Four modules are listed; the fourth is disabled and reports runlevel * and no id.
		assertEquals(4, modules.size());
		assertEquals("1", text(withChild(modules, "id", "urn:org:dorvitor:layer0:util"), "runlevel"));
		assertEquals("2.0.0", text(withChild(modules, "id", "urn:test:level2"), "version"));
		IHDSNode disabled = modules.get(3);
		assertEquals("false", text(disabled, "enabled"));
		assertEquals("*", text(disabled, "runlevel"));
		assertNull(disabled.getFirstValue("id"));
	}

	@Test
	void resolutionTraceAsXML() throws Exception
	{
		INKFRequest req = sContext.createRequest("dorvitor:/uptime");
		// A RESOLVE request asking for a Document returns the resolution trace rather than the
		// uptime itself.
		req.setVerb(INKFRequest.VERB_RESOLVE);
		req.setRepresentationClass(Document.class);
		Document trace = (Document)sContext.issueRequest(req);
		IHDSNode t = sContext.transrept(trace, IHDSNode.class);
		// Trace entities are named by hash: the physical endpoint as m1/s0/e0, and the logical one
		// as the space hash followed by dorvitor:/.
		assertEquals("m1/s0/e0", text(withChild(t.getNodes("//entity"), "@type", "physical"), "."));
		assertEquals("m1/s0/dorvitor:/", text(withChild(t.getNodes("//entity"), "@type", "logical"), "."));
	}

	@Test
	void serializerNestsEntriesByDepth() throws Exception
	{
		IRepDeployedModules modules = sContext.source("active:moduleList", IRepDeployedModules.class);
		TraceDebugCapture tdc = new TraceDebugCapture();
		// Levels 0, 1, 2, 1, 0 make b a child of a, c a child of b, d a second child of a, and e a
		// second top-level entry.
		tdc.add(0, "a", modules.componentForHash("m0/s0"));
		tdc.add(1, "b", null);
		tdc.add(2, "c", "x");
		tdc.add(1, "d", null);
		tdc.add(0, "e", null);
		IHDSNode t = ResolutionDebugSerializer.serializeResolutionDebug(tdc, modules);
		// The value x of c is joined to the hash of the space given on its ancestor a, giving
		// m0/s0/x.
		assertEquals("m0/s0/x", text(t, "/trace/n/n/n/entity"));
		assertEquals("d", t.getNodes("/trace/n/n").get(1).getValue());
		assertEquals("e", t.getNodes("/trace/n").get(1).getValue());
	}
}
