/*
 * Boots one Kernel for the whole class and issues every request through a single root context. The
 * tests check the space explorer endpoints: a search hit that maps to an explore path, how
 * identifiers resolve and fail, and the entityDetails pages for a module, a space, an endpoint and
 * a representation. The page helper checks the headers that wrap every details page and returns
 * the page body as a String for content checks.
 */
package org.dorvitor.mod.architecture.bits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.Response;
import org.dorvitor.layer0.representation.IHDSNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SpaceExplorerTest
{
	/**
	 * Shared by all tests; created in boot and stopped in stop, so the tests must not stop or
	 * replace it.
	 */
	private static Kernel sKernel;
	private static INKFRequestContext sContext;

	@BeforeAll
	static void boot() throws Exception
	{
		sKernel = Kernel.boot();
		sContext = sKernel.createContext();
	}

	@AfterAll
	static void stop() throws Exception
	{
		sKernel.stop();
	}

	@Test
	void searchResolverMapsADocumentToTheExplorer() throws Exception
	{
		assertEquals("/tools/explore/abc", sContext.source("active:searchResolver+documentID@abc", String.class));
	}

	@Test
	void resolutionRules() throws Exception
	{
		// The config identifier must return the same boot time that the kernel configuration holds
		// for this run.
		assertEquals(sKernel.getConfiguration().getString("dorvitor.boot.time"), sContext.source("dorvitor:/config/dorvitor.boot.time", String.class));
		// A misspelt active name fails to resolve, and the error message must carry the full
		// identifier that failed.
		NKFException e = assertThrows(NKFException.class, () -> sContext.source("active:searchResolverX+documentID@abc"));
		assertTrue(e.getMessage().contains("active:searchResolverX+documentID@abc"), e.getMessage());
		// An arg: identifier sourced from the root context has no request to take the argument
		// from. The exception id must equal the message text registered under EX_NKF_REQ_NO_ARG.
		e = assertThrows(NKFException.class, () -> sContext.source("arg:documentID"));
		assertEquals(sKernel.getLogger().format("EX_NKF_REQ_NO_ARG"), e.getId());
		IHDSNode views = sContext.source("res:/org/dorvitor/mod/architecture/seConfig.xml", IHDSNode.class);
		assertEquals("views", views.getFirstNode("/*").getName());
	}

	/**
	 * Sources the details of one entity and requires the WrappedControlPanel header to be Boolean
	 * TRUE and the heading to carry the given icon and title. The body is then transrepted to a
	 * String.
	 */
	private static String page(String aHash, String aIcon, String aTitle) throws Exception
	{
		Response r = (Response)sContext.sourceForResponse("active:entityDetails+entityId@" + aHash);
		assertEquals(Boolean.TRUE, r.getHeaderValue("WrappedControlPanel"));
		IHDSNode heading = (IHDSNode)r.getHeaderValue("WrappedControlHeading");
		assertEquals(aIcon, heading.getFirstValue("/view/icon"));
		assertEquals(aTitle, heading.getFirstValue("/view/title"));
		return sContext.transrept(r.getRepresentation(), String.class);
	}

	@Test
	void entityDetailsOfModuleSpaceEndpointAndRepresentation() throws Exception
	{
		String module = page("m1", "fnk-cube", "System");
		// The module page lists its space m1/s0 and a runlevel row, and a module shows no Parent
		// row.
		assertTrue(module.contains("<td>m1/s0</td>") && module.contains("<th>runlevel</th>") && !module.contains("Parent"), module);
		// The space page links back to its module m1.
		assertTrue(page("m1/s0", "fa-cloud", "System").contains("<a href=\"/tools/explore/m1\">System</a>"));
		String endpoint = page("m1/s0/e0", "fnk-component", "KernelProcAccessor");
		// The endpoint page links to its space and shows the {endpoint} block with the entity id.
		assertTrue(endpoint.contains("<a href=\"/tools/explore/m1/s0\">") && endpoint.contains("<pre>{endpoint}m1/s0/e0{/endpoint}</pre>"), endpoint);
		// Adding ref@true to the entity id drops the {endpoint} block from the endpoint page.
		assertTrue(!page("m1/s0/e0+ref@true", "fnk-component", "KernelProcAccessor").contains("{endpoint}"));
		String rep = page("m1/s0/r0+ref@true", "fa-picture-o", "TraceDebugCapture");
		// The representation page names the endpoint it comes from, m1/s0/e6.
		assertTrue(rep.contains("<td>m1/s0/e6</td><td>ResolutionDebugSerializer</td>"), rep);
		// An endpoint index that does not exist fails, and the innermost cause carries the id
		// "Explorer entity not found".
		NKFException e = assertThrows(NKFException.class, () -> sContext.source("active:entityDetails+entityId@m1/s0/e99"));
		assertEquals("Explorer entity not found", e.getDeepestId());
	}
}
