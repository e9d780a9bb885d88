/*
 * Checks the results document of the self-test run against fixed counts and per-test statuses and
 * returns one Boolean. Each XPath comparison is evaluated through DOMXDA, whose eval yields the
 * string "true" or "false". The &= chain evaluates every check, and any single mismatch leaves the
 * answer false.
 */
package org.teldafen.dorvitor.test.self;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.xml.xda.DOMXDA;
import org.dorvitor.xml.xda.IXDAReadOnly;
import org.w3c.dom.Document;

public class SelfTestOuterAssertAccessor extends StandardAccessorImpl
   {
   public void onSource(INKFRequestContext helper) throws Exception
      {
      Object result = helper.source("arg:result");
      boolean valid = result instanceof Document;
      // The cast runs whatever instanceof returned, so a value that is not a Document raises
      // ClassCastException instead of producing false.
      IXDAReadOnly xda = new DOMXDA((Document) result);
      // Expected figures: 24 tests, 23 run, 11 successes plus 1 exception plus 11 assertion
      // failures, which accounts for all 23 run.
      valid &= xda.eval("/testlist/results/testTotal=24").equals("true");
      valid &= xda.eval("/testlist/results/testRun=23").equals("true");
      valid &= xda.eval("/testlist/results/testSuccess=11").equals("true");
      valid &= xda.eval("/testlist/results/testFailException=1").equals("true");
      valid &= xda.eval("/testlist/results/testFailAssert=11").equals("true");
      // test[1] is the first direct test child of testlist, which must have succeeded.
      valid &= (xda.eval("/testlist/test[1]/@testStatus='success'").equals("true"));
      /*
          if test Id does not equal fail0 then fail
          if test status is not exception then fail
      */
      valid &= xda.eval("/testlist/descendant::test[@id='fail0']/@testStatus='exception'").equals("true");
      // Setup and teardown failures carry their own statuses, distinct from an exception in the
      // test body.
      valid &= xda.eval("/testlist/descendant::test[@id='fail1']/@testStatus='setupException'").equals("true");
      valid &= xda.eval("/testlist/descendant::test[@id='fail2']/@testStatus='teardownException'").equals("true");
      valid &= xda.eval("/testlist/descendant::test[@id='fail3']/@testStatus='assertionFailure'").equals("true");
      valid &= xda.eval("/testlist/descendant::test[@id='fail4']/@testStatus='assertionFailure'").equals("true");
      valid &= xda.eval("/testlist/descendant::test[@id='fail5']/@testStatus='assertionFailure'").equals("true");
      valid &= xda.eval("/testlist/descendant::test[@id='fail6']/@testStatus='assertionFailure'").equals("true");
      // An exception raised inside an assertion is reported as assertionException, not
      // assertionFailure.
      valid &= xda.eval("/testlist/descendant::test[@id='fail7']/@testStatus='assertionException'").equals("true");
      valid &= xda.eval("/testlist/descendant::test[@id='fail8']/@testStatus='assertionException'").equals("true");
      valid &= xda.eval("/testlist/descendant::test[@id='fail9']/@testStatus='assertionFailure'").equals("true");
      valid &= xda.eval("/testlist/descendant::test[@id='fail10']/@testStatus='assertionFailure'").equals("true");
      valid &= xda.eval("/testlist/descendant::test[@id='fail11']/@testStatus='assertionFailure'").equals("true");
      valid &= xda.eval("/testlist/descendant::test[@id='fail12']/@testStatus='assertionFailure'").equals("true");
      valid &= xda.eval("/testlist/descendant::test[@id='fail13']/@testStatus='assertionFailure'").equals("true");
      // fail13 must record the class names sunk by the literal assertion when it receives a String
      // instead of a Document.
      valid &= xda.eval("/testlist/descendant::test[@id='fail13']/assert/literalAssert/@assertExpected='org.w3c.dom.Document'").equals("true");
      valid &= xda.eval("/testlist/descendant::test[@id='fail13']/assert/literalAssert/@assertReceived='java.lang.String'").equals("true");
      
      helper.createResponseFrom(valid);
      }
   }
