/*
 * Boots a kernel with the module list named by the dorvitor.init.modules system property and
 * checks the test runner through active:testExec. The exec helper resets the kernel's HTTP
 * parameters before each call. The xml helper evaluates XPath expressions on the DOM result and
 * joins the answers with single spaces. The tests check the statuses and totals for the lists t1
 * and t2, batch and all runs, the HTML rendering, and the values recorded by self-test asserts.
 */
package org.teldafen.dorvitor.test.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.xml.xda.DOMXDA;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class TestRunnerTest
{
    private static Kernel sKernel;
    private static INKFRequestContext sContext;

    @BeforeAll
    static void boot() throws Exception
    {
        // Set before boot so the kernel is built with this module list, and cleared in stop so it
        // does not remain set after this class finishes.
        System.setProperty("dorvitor.init.modules", "org.teldafen.dorvitor.test/target/test-classes/mods.xml");
        sKernel = Kernel.boot();
        sContext = sKernel.createContext();
    }

    @AfterAll
    static void stop() throws Exception
    {
        sKernel.stop();
        System.clearProperty("dorvitor.init.modules");
    }

    private static INKFResponseReadOnly exec(String aId, String aFormat, String... aParams) throws Exception
    {
        // The parameter list belongs to the whole kernel, so it is cleared first. Otherwise uri=
        // values from an earlier call would carry into this one. Each "k=v" is split at the first
        // '=' only, so a value may itself contain '='.
        sKernel.getHttpParameters().clear();
        for (String p : aParams)
        {
            sKernel.getHttpParameters().add(p.split("=", 2));
        }
        return sContext.sourceForResponse("active:testExec+id@" + aId + "+format@" + aFormat);
    }

    private static String xml(String aId, String aBase, String[] aPaths, String... aParams) throws Exception
    {
        // With format xml the representation is a DOM Document.
        DOMXDA xda = new DOMXDA((Document)exec(aId, "xml", aParams).getRepresentation());
        StringBuilder sb = new StringBuilder();
        for (String p : aPaths)
        {
            // For example, paths "testTotal" and "testSuccess" on t1 evaluate to 7 and 4, which
            // join to "7 4".
            sb.append(sb.length() > 0 ? " " : "").append(xda.eval(aBase + p));
        }
        return sb.toString();
    }

    private static String[] paths(String... aPaths)
    {
        return aPaths;
    }

    @Test
    void oneTestAsXmlAndHtml() throws Exception
    {
        // t1 has 7 tests, of which 4 succeed.
        assertEquals("7 4", xml("t1", "/testlist/results/", paths("testTotal", "testSuccess")));
        INKFResponseReadOnly html = exec("t1", "html");
        assertEquals("Xunit Tests - One", html.getHeaderValue("WrappedControlPanel"));
        assertEquals("from urn:test:xunit v1.0.0", html.getHeaderValue("WrappedControlPanelSubtitle"));
        assertTrue(html.getRepresentation().toString().contains("<h2>One</h2>"));
        assertTrue(html.getRepresentation().toString().contains("<td>d</td><td>literal</td><td>assertionFailure</td>"));
    }

    @Test
    void oneEntryByIndexAnswersItsRawResponse() throws Exception
    {
        // With index=4, the fourth test's own response is answered instead of a testlist. It is a
        // binary stream whose text is /tools/explore/x.
        Object r = exec("t1", "xml", "index=4").getRepresentation();
        assertTrue(r instanceof IReadableBinaryStreamRepresentation);
        assertEquals("/tools/explore/x", r.toString());
    }

    @Test
    void batchRunsEachKnownIdOnce() throws Exception
    {
        // The unknown id "nope" is skipped, so only t2 and its 2 tests run. In the second call the
        // repeated t1 runs once, in first-seen order, giving 7 + 2 = 9 tests.
        assertEquals("1 t2 2", xml("batch", "", paths("count(//test)", "//test/id", "//totalResults/testTotal"), "uri=t2", "uri=nope"));
        assertEquals("2 t1 t2 9", xml("batch", "", paths("count(//test)", "//test[1]/id", "//test[2]/id", "//totalResults/testTotal"), "uri=t1", "uri=t2", "uri=t1"));
    }

    @Test
    void allSumsTheTotals() throws Exception
    {
        // The totals combine t1 and t2: 4 + 1 = 5 successes, 1 exception, and 2 + 1 = 3 assert
        // failures, which add up to 9 run.
        assertEquals("9 9 5 1 3", xml("all", "/testResults/totalResults/", paths("testTotal", "testRun", "testSuccess", "testFailException", "testFailAssert")));
        String html = exec("all", "html").getRepresentation().toString();
        assertTrue(html.contains("<th>total</th><td>9</td><td>9</td><td>5</td><td>1</td><td>3</td>"), html);
    }

    @Test
    void selfTestAssertRecordsWhatItExpectedAndReceived() throws Exception
    {
        // In test d, stringEquals passes but literalAssert fails, so the test is an
        // assertionFailure. The failing check's record carries the assertExpected and
        // assertReceived values that its sinks wrote while it ran.
        assertEquals("assertionFailure true false org.w3c.dom.Document java.lang.String", xml("t1", "/testlist/test[@id='d']/",
                paths("@testStatus", "assert/stringEquals", "assert/literalAssert", "assert/literalAssert/@assertExpected", "assert/literalAssert/@assertReceived")));
        assertEquals("success true", xml("t1", "/testlist/test[@id='e']/", paths("@testStatus", "assert/resultAssert")));
    }

    @Test
    void selfTestOuterAssertChecksTheNumbersOfAResultsDocument() throws Exception
    {
        // The outerAssert of test g accepts its results document. Test h's outerAssert rejects its
        // document, so h is an assertionFailure.
        assertEquals("success true assertionFailure false", xml("t2", "/testlist/test", paths("[@id='g']/@testStatus", "[@id='g']/assert/outerAssert",
                "[@id='h']/@testStatus", "[@id='h']/assert/outerAssert")));
    }

    @Test
    void spaceExplorerModuleFilterRedirectsToTheModulesTests() throws Exception
    {
        INKFResponseReadOnly r = sContext.sourceForResponse("active:spaceExplorerModuleFilter+entityId@m4");
        assertEquals("/test/?filter=module:urn:org:teldafen:dorvitor:test", r.getHeaderValue("httpResponse:/redirect"));
    }

    @Test
    void runnerRules() throws Exception
    {
        // The seven statuses of t1 in order: tests 2, 4 and 6 are the exception, the assertion
        // failure and the assertion exception, and the rest succeed.
        assertEquals("success exception success assertionFailure success assertionException success", xml("t1", "/testlist/test", paths("[1]/@testStatus", "[2]/@testStatus",
                "[3]/@testStatus", "[4]/@testStatus", "[5]/@testStatus", "[6]/@testStatus", "[7]/@testStatus")));
        // Tests 4 and 6 give testFailAssert 2. The XPath checks also require that run equals the
        // sum of the three outcome counts, that execution time does not exceed total time, and
        // that a date is written.
        assertEquals("7 1 2 true true", xml("t1", "/testlist/results/", paths("testRun", "testFailException", "testFailAssert",
                "testRun = /testlist/results/testSuccess + /testlist/results/testFailException + /testlist/results/testFailAssert",
                "testExecutionTime <= /testlist/results/testTotalTime and string-length(/testlist/results/testDate) > 0")));
        // An id that has no test makes the request fail with NKFException.
        assertThrows(NKFException.class, () -> exec("nope", "xml"));
    }
}
