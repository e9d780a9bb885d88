/*
 * Runs a list of tests read from an XML document and answers a testlist document with one record
 * per test and a results summary. If an index is given, it runs just that one test and answers its
 * raw response. For each test it builds a request from the test's request child and issues it,
 * then evaluates every check under the test's assert elements. A check is one of three kinds:
 * stringEquals compares the result text, exception passes when the request threw, and any other
 * name is sent to the list's assertDefinition of that name. While a check runs, its record element
 * is held in a thread-local, so onSink can write the expected and received values onto that
 * record. Each test ends with status 0 to 3, which maps to the STATUS names, and the counts are
 * summed into the results.
 */
package org.teldafen.dorvitor.test.app;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dorvitor.layer0.boot.IModule;
import org.dorvitor.layer0.boot.ModuleManager;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.util.RequestBuilder;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs a test list (active:test) and records what the asserts it runs sink to
 * active:assert/Expected and active:assert/Received on the assert being run.
 */
public class TestRunAccessor extends StandardAccessorImpl
{
    /**
     * The index is the status code used below. Math.max takes the higher code, so an assertion
     * exception (2) outranks an assertion failure (1). Code 3 is set only when the test request
     * itself threw.
     */
    private static final String[] STATUS = { "success", "assertionFailure", "assertionException", "exception" };
    /**
     * Holds the record of the check now running on this thread. When it is null, no check is
     * running and onSink ignores the value.
     */
    private static final ThreadLocal<Element> sAssert = new ThreadLocal<Element>();

    public TestRunAccessor()
    {
        declareThreadSafe();
    }

    public void onSink(INKFRequestContext aContext) throws Exception
    {
        String id = aContext.getThisRequest().getIdentifier();
        Element e = sAssert.get();
        if (e != null)
        {
            // The attribute name is "assert" plus the last path segment of the sink identifier.
            // For example, a sink to active:assert/Expected sets assertExpected to the primary
            // value as a String.
            e.setAttribute("assert" + id.substring(id.lastIndexOf('/') + 1), aContext.sourcePrimary(String.class));
        }
    }

    public void onSource(INKFRequestContext aContext) throws Exception
    {
        INKFRequestReadOnly req = aContext.getThisRequest();
        String uri = req.getArgumentValue("tests");
        for (IModule m : ModuleManager.getSingleton().getModules())
        {
            ISpaceWithIdentity s = m.getPublicSpaces()[0];
            // Only res:/ test lists are mapped to a file. After the first match rewrites uri, it
            // no longer starts with res:/, so the first module whose first public space matches
            // both the space and version arguments wins.
            if (uri.startsWith("res:/") && s.getIdentifier().equals(req.getArgumentValue("space")) && s.getVersion().equals(req.getArgumentValue("version")))
            {
                // substring(5) drops "res:/". For example, res:/etc/t.xml becomes etc/t.xml,
                // resolved under the module's source folder.
                uri = new File(new File(m.getSource()), uri.substring(5)).toURI().toString();
            }
        }
        Element list = aContext.source(uri, Document.class).getDocumentElement();
        // Tests are taken in document order, which is also the order the index counts in.
        List<Element> tests = children(list, "test");
        String index = req.getArgumentValue("index");
        if (index != null)
        {
            // The index is 1-based and trimmed, so "4" selects the fourth test. No checks run, and
            // the test's own response is answered as it is. An index outside 1..n makes List.get
            // throw.
            aContext.createResponseFrom(aContext.issueRequestForResponse(build(aContext, tests.get(Integer.parseInt(index.trim()) - 1), null))).setExpiry(INKFResponse.EXPIRY_ALWAYS);
            return;
        }
        Document doc = XMLUtils.newDocument();
        Element root = add(doc, "testlist", null);
        int[] count = new int[4];
        // run is incremented before the request is built, so a test whose request fails to build
        // or throws still counts as run.
        int run = 0;
        long start = System.currentTimeMillis();
        // Only the time spent in test requests is summed here. Check time is counted only in
        // testTotalTime.
        long exec = 0;
        for (Element test : tests)
        {
            Element r = add(root, "test", null);
            r.setAttribute("id", test.getAttribute("id"));
            r.setAttribute("name", test.getAttribute("name"));
            Object result = null;
            Exception failure = null;
            long t0 = System.currentTimeMillis();
            run++;
            try
            {
                INKFRequest testRequest = build(aContext, test, null);
                result = aContext.issueRequest(testRequest);
            }
            catch (Exception e)
            {
                // A missing request child also lands here, so it is reported as a test exception.
                // String.valueOf writes "null" when the exception has no message.
                failure = e;
                r.setAttribute("message", String.valueOf(e.getMessage()));
            }
            exec += System.currentTimeMillis() - t0;
            int status = failure == null ? 0 : 3;
            Element ra = add(r, "assert", null);
            for (Element a : children(test, "assert"))
            {
                // A null name makes children return every child element, so each element under an
                // assert is one check.
                for (Element check : children(a, null))
                {
                    boolean exception = check.getNodeName().equals("exception");
                    // When the test request threw, only exception checks are evaluated. Every
                    // other check is skipped and gets no record.
                    if (failure != null && !exception)
                    {
                        continue;
                    }
                    Element record = add(ra, check.getNodeName(), null);
                    // The previous holder is restored in finally, so a check that runs a nested
                    // test list on this thread leaves the outer record in place afterwards.
                    Element previous = sAssert.get();
                    sAssert.set(record);
                    try
                    {
                        // An exception check passes exactly when the test request threw. If the
                        // request succeeded, the check is false and the test counts as an
                        // assertion failure.
                        boolean ok = exception ? failure != null : check(aContext, list, check, result);
                        record.setTextContent(Boolean.toString(ok));
                        if (exception && ok)
                        {
                            // Exception checks run alone only when the request threw, so this
                            // turns status 3 into 0. An expected failure therefore counts as
                            // success.
                            status = 0;
                        }
                        else if (!ok)
                        {
                            status = Math.max(status, 1);
                        }
                    }
                    catch (Exception e)
                    {
                        record.setAttribute("message", String.valueOf(e.getMessage()));
                        // An unknown assert name or a failing definition request is recorded on
                        // the check as a message and raises the status to at least 2.
                        status = Math.max(status, 2);
                    }
                    finally
                    {
                        sAssert.set(previous);
                    }
                }
            }
            r.setAttribute("testStatus", STATUS[status]);
            count[status]++;
        }
        Element results = add(root, "results", null);
        add(results, "testTotal", tests.size());
        add(results, "testRun", run);
        add(results, "testSuccess", count[0]);
        add(results, "testFailException", count[3]);
        // Assertion failures and assertion exceptions are reported together. testSuccess,
        // testFailException and testFailAssert therefore add up to the number of tests run.
        add(results, "testFailAssert", count[1] + count[2]);
        add(results, "testExecutionTime", exec);
        add(results, "testTotalTime", System.currentTimeMillis() - start);
        add(results, "testDate", new Date(start));
        aContext.createResponseFrom(doc).setExpiry(INKFResponse.EXPIRY_ALWAYS);
    }

    /**
     * The assert element's text is the literal to compare against. stringEquals compares it
     * exactly, with no trimming, to the result transrepted to a String. Any other name uses the
     * first assertDefinition with that name attribute. Its request receives the result and the
     * literal as arg:test:result and arg:test:literal, and the check passes only if the answer
     * transrepts to Boolean TRUE. If no definition matches, an NKFException is thrown, which the
     * caller records as status 2.
     */
    private boolean check(INKFRequestContext aContext, Element aList, Element aAssert, Object aResult) throws Exception
    {
        String text = aAssert.getTextContent();
        if (aAssert.getNodeName().equals("stringEquals"))
        {
            return text.equals(aContext.transrept(aResult, String.class));
        }
        for (Element definition : children(aList, "assertDefinition"))
        {
            if (definition.getAttribute("name").equals(aAssert.getNodeName()))
            {
                RequestBuilder.Arguments arguments = new RequestBuilder.Arguments();
                arguments.addArgumentByValue("arg:test:result", aResult);
                arguments.addArgumentByValue("arg:test:literal", text);
                return Boolean.TRUE.equals(aContext.transrept(aContext.issueRequest(build(aContext, definition, arguments)), Boolean.class));
            }
        }
        throw new NKFException("Unknown Assert", "No assertDefinition named " + aAssert.getNodeName());
    }

    /**
     * Builds from the first request child of a test or assertDefinition. aArguments is null for
     * tests and carries the result and literal for checks. An element without a request child
     * throws NKFException.
     */
    private static INKFRequest build(INKFRequestContext aContext, Element aParent, RequestBuilder.Arguments aArguments) throws Exception
    {
        List<Element> request = children(aParent, "request");
        if (request.isEmpty())
        {
            throw new NKFException("No Request", "No request in " + aParent.getNodeName() + " " + aParent.getAttribute("name"));
        }
        return new RequestBuilder(request.get(0), aContext.getKernelContext().getKernel().getLogger()).buildRequest(aContext, aArguments, null);
    }

    /**
     * Looks only at direct child elements, in document order. A null name matches them all.
     */
    private static List<Element> children(Element aParent, String aName)
    {
        List<Element> result = new ArrayList<Element>();
        for (Element e = XMLUtils.getFirstChildElement(aParent); e != null; e = XMLUtils.getNextSiblingElement(e))
        {
            if (aName == null || e.getNodeName().equals(aName))
            {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Accepts either the Document itself or a node inside it. The text is written via toString, so
     * a long becomes decimal digits and a Date becomes Date.toString(). A null text adds no text
     * at all.
     */
    private static Element add(Node aParent, String aName, Object aText)
    {
        Document doc = aParent instanceof Document ? (Document)aParent : aParent.getOwnerDocument();
        Element e = (Element)aParent.appendChild(doc.createElement(aName));
        if (aText != null)
        {
            e.setTextContent(aText.toString());
        }
        return e;
    }
}
