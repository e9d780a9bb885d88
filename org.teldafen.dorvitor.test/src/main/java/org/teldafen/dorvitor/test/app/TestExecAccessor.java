/*
 * Runs one test, a chosen batch or every known test, and returns the results as XML or as HTML
 * styled by XSLT. A single id is looked up through active:testEntry and run through active:test,
 * either as one indexed case or as a full result document. "all" and "batch" walk the
 * active:testTree listing, run each test list, and merge its counters into one HDS tree that is
 * turned into a DOM. Clearing the CWU and setting EXPIRY_ALWAYS keep any of these results from
 * being reused from cache.
 */
package org.teldafen.dorvitor.test.app;

import java.util.HashMap;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;

/**
 * Holds no per-request state apart from the constant, which is what allows the constructor to
 * declare it thread safe.
 */
public class TestExecAccessor extends StandardAccessorImpl {


    /**
     * Id value that selects batch mode; the tests to run then come from the "uri" HTTP parameters
     * instead of the id.
     */
    private static final String BATCH = "batch";


    public TestExecAccessor() {
        this.declareThreadSafe();
        this.declareVerboseUnhandledExceptions(false);
    }

    public void onSource(INKFRequestContext context) throws Exception {

        // Retrieve Params
        String testid = context.getThisRequest().getArgumentValue("id");
        // Only the exact values "all" and "batch" take the aggregate path; any other id is treated
        // as one test entry.
        boolean all = testid.equals("all");
        boolean batch = testid.equals(BATCH);
        HashMap<String, String> batchSet = null;
        if (batch) {
            batchSet = new HashMap<String, String>();
            IHDSNode params = (IHDSNode) context.source("httpRequest:/params");
            // Each uri value is stored as both key and value, so the remove at the batch check
            // returns the id itself; repeated uris collapse into one entry.
            for (IHDSNode n : params.getNodes("//uri")) {
                String v = (String) n.getValue();
                batchSet.put(v, v);
            }
        }

        // Only "html" selects styled output; any other value yields the XML document.
        String format = context.getThisRequest().getArgumentValue("format");

        INKFResponse resp;

        // Dont cache results of this
        context.setCWU(null);

        // Run test
        if (!all && !batch) {
            // The entry's test/space, test/version and test/uri values, trimmed, become the
            // arguments of the active:test request below.
            INKFRequest req = context.createRequest("active:testEntry");
            req.addArgument("id", testid);
            IHDSNode test = (IHDSNode) context.issueRequest(req);
            String index = null;
            // Run One test
            req = context.createRequest("active:test");
            req.addArgument("space", test.getFirstValue("test/space").toString().trim());
            req.addArgument("version", test.getFirstValue("test/version").toString().trim());
            req.addArgument("tests", test.getFirstValue("test/uri").toString().trim());
            req.setHeader("forget-dependencies", Boolean.TRUE);

            // An index parameter asks for the raw output of one case in the test list rather than
            // a results document.
            if (context.exists("httpRequest:/param/index")) {
                // Call test
                index = (String) context.source("httpRequest:/param/index");

                req.addArgument("index", index);

                INKFResponseReadOnly response = context.issueRequestForResponse(req);

                Object result = response.getRepresentation();
                // A non-stream result is transrepresented to a binary stream; if that fails, its
                // toString text (or "<null>" for no representation) is sent as text/plain.
                if (!(result instanceof IReadableBinaryStreamRepresentation)) {
                    try {
                        // Convert the response representation to a binary stream
                        INKFRequest transReq = context.createRequest("dummy");
                        transReq.setVerb(INKFRequest.VERB_TRANSREPRESENT);
                        transReq.setRepresentationClass(IReadableBinaryStreamRepresentation.class);
                        transReq.addPrimaryArgumentFromResponse(response);
                        resp = context.createResponseFrom(context.issueRequestForResponse(transReq));
                    } catch (Exception e) {
                        if (result != null) result = result.toString();
                        else result = "<null>";
                        resp = context.createResponseFrom(result);
                        resp.setMimeType("text/plain");
                    }
                } else {
                    // Stream results pass through with the inner response's own metadata.
                    resp = context.createResponseFrom(response);
                }
            } else {

                // Call test
                req.setRepresentationClass(Document.class);
                // issue request to run tests
                Object result = context.issueRequest(req);

                // Format results
                if (format.equals("html")) {
                    // Style document
                    req = context.createRequest("active:xslt");
                    req.addArgumentByValue("operand", result);
                    req.addArgument("operator",
                            "res:/org/teldafen/dorvitor/test/app/style-results.xsl"
                    );
                    // The stylesheet gets the test entry as a "test" parameter alongside the
                    // result document.
                    req.addArgumentByValue("test", test);
                    req.setRepresentationClass(String.class);

                    result = context.issueRequest(req);

                    // Return response

                    resp = context.createResponseFrom(result);
                    String name = test.getFirstValue("/test/name").toString();
                    resp.setHeader("WrappedControlPanel", "Xunit Tests - " + name);
                    // For space "urn:x" and version "1.0" the subtitle reads "from urn:x v1.0".
                    String subtitle = "from " + test.getFirstValue("/test/space").toString() + " v" +
                            test.getFirstValue("/test/version").toString();
                    resp.setHeader("WrappedControlPanelSubtitle", subtitle);
                } else {
                    // The single-test XML path labels its output text/xml.
                    resp = context.createResponseFrom(result);
                    resp.setMimeType("text/xml");
                }
            }
        } else {
            // The listing is read as /spaces/space nodes, each with id, version and tests/test
            // children carrying id and uri.
            INKFRequest req = context.createRequest("active:testTree");
            req.setHeader("forget-dependencies", Boolean.TRUE);
            req.setRepresentationClass(IHDSNode.class);
            IHDSNode testlist = (IHDSNode) context.issueRequest(req);

            // Test total vars
            int testTotal = 0;
            // Each counter is the sum of the matching string field of every run test, parsed with
            // Integer.valueOf, so a non-numeric value throws NumberFormatException and aborts the
            // whole run.
            int testRun = 0;
            int testSuccess = 0;
            int testFailException = 0;
            int testFailAssert = 0;
            int testExecutionTime = 0;
            int testTotalTime = 0;

            // Stays empty until the first result supplies a date; only that first date is
            // reported.
            String testDate = "";

            HDSBuilder builder = new HDSBuilder();
            // Resulting tree shape: testResults, holding one test node (id plus its results
            // subtree) per run test, then a totalResults node.
            builder.pushNode("testResults");

            // For each test in each space
            for (IHDSNode space : testlist.getNodes("/spaces/space")) {
                String spaceid = space.getFirstValue("id").toString().trim();
                String version = space.getFirstValue("version").toString().trim();
                for (IHDSNode test : space.getNodes("tests/test")) {
                    String ltestid = (String) test.getFirstValue("id");
                    if (batch) {
                        // Removing the id means a test listed under several spaces runs only at
                        // its first occurrence; batch ids missing from the listing are ignored.
                        ltestid = batchSet.remove(ltestid);
                        if (ltestid == null) continue; // skip if not for this batch
                    }
                    builder.pushNode("test");
                    builder.addNode("id", ltestid);

                    req = context.createRequest("active:test");
                    req.setHeader("forget-dependencies", Boolean.TRUE);
                    req.addArgument("space", spaceid);
                    req.addArgument("version", version);
                    req.addArgument("tests", test.getFirstValue("uri").toString().trim());
                    req.setRepresentationClass(IHDSNode.class);
                    IHDSNode result = (IHDSNode) context.issueRequest(req);

                    // Merge results into one document
                    testTotal += Integer.valueOf((String) result.getFirstValue("/testlist/results/testTotal")).intValue();
                    // Example: two tests reporting testRun "3" and "5" leave testRun at 8.
                    testRun += Integer.valueOf((String) result.getFirstValue("/testlist/results/testRun")).intValue();
                    testSuccess += Integer.valueOf((String) result.getFirstValue("/testlist/results/testSuccess")).intValue();
                    testFailException += Integer.valueOf((String) result.getFirstValue("/testlist/results/testFailException")).intValue();
                    testFailAssert += Integer.valueOf((String) result.getFirstValue("/testlist/results/testFailAssert")).intValue();
                    testExecutionTime +=
                            Integer.valueOf((String) result.getFirstValue("/testlist/results/testExecutionTime")).intValue();
                    testTotalTime += Integer.valueOf((String) result.getFirstValue("/testlist/results/testTotalTime")).intValue();
                    if (testDate == null || testDate.equals("")) testDate = (String) result.getFirstValue("/testlist/results/testDate");

                    // Copies each test's own results subtree under its test node, so per-test
                    // figures appear next to the totals.
                    builder.importNode(result.getFirstNode("/testlist/results"));


                    // Closes the test node opened above; without it the next test would nest
                    // inside this one.
                    builder.popNode();

                }

            }

            // With a batch that matches nothing, every total is 0 and testDate is empty.
            builder.pushNode("totalResults");
            builder.addNode("testDate", testDate);
            builder.addNode("testTotal", testTotal);
            builder.addNode("testRun", testRun);
            builder.addNode("testSuccess", testSuccess);
            builder.addNode("testFailException", testFailException);
            builder.addNode("testFailAssert", testFailAssert);
            builder.addNode("testExecutionTime", testExecutionTime);
            builder.addNode("testTotalTime", testTotalTime);
            builder.popNode();

            // Closes testResults so getRoot returns the finished tree.
            builder.popNode();

            // Converted to a DOM so both the XSLT and the XML output receive a Document.
            Object result = context.transrept(builder.getRoot(), Document.class);

            // Format results
            if (format.equals("html")) {
                // Style document
                req = context.createRequest("active:xslt");
                req.addArgumentByValue("operand", result);
                req.addArgument("operator",
                        "res:/org/teldafen/dorvitor/test/app/style-all-results.xsl"
                );
                req.setRepresentationClass(String.class);

                result = context.issueRequest(req);

                // Return response

                resp = context.createResponseFrom(result);
                resp.setHeader("WrappedControlPanel", "Xunit Tests - Results");
            } else {
                // Unlike the single-test path, no MIME type is set here.
                resp = context.createResponseFrom(result);
            }
        }
        // Together with clearing the CWU above, EXPIRY_ALWAYS stops test results from being served
        // again from cache.
        resp.setExpiry(INKFResponse.EXPIRY_ALWAYS);
    }


} // end of class TestExecAccessor
