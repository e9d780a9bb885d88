package org.dorvitor.mod.architecture.bits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SpaceExplorerTest
{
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
		assertEquals(sKernel.getConfiguration().getString("dorvitor.boot.time"), sContext.source("dorvitor:/config/dorvitor.boot.time", String.class));
		NKFException e = assertThrows(NKFException.class, () -> sContext.source("active:searchResolverX+documentID@abc"));
		assertTrue(e.getMessage().contains("active:searchResolverX+documentID@abc"), e.getMessage());
		e = assertThrows(NKFException.class, () -> sContext.source("arg:documentID"));
		assertEquals(sKernel.getLogger().format("EX_NKF_REQ_NO_ARG"), e.getId());
		IHDSNode views = sContext.source("res:/org/dorvitor/mod/architecture/seConfig.xml", IHDSNode.class);
		assertEquals("views", views.getFirstNode("/*").getName());
	}
}
