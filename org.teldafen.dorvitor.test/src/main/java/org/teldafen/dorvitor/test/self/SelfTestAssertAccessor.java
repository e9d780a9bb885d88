/*
 * Self-test endpoint that answers type checks on its arguments with a Boolean. With "result" it
 * answers whether the value is a binary stream or a response; with "literal" it answers whether it
 * is a DOM Document. Both checks run when both arguments are present.
 */
package org.teldafen.dorvitor.test.self;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;

public class SelfTestAssertAccessor extends StandardAccessorImpl
   {
   public void onSource(INKFRequestContext helper) throws Exception
      {
      if (helper.getThisRequest().argumentExists("result"))
         {
         Object result = helper.source("arg:result");
         Boolean isStreamOrResponse = ((result instanceof IReadableBinaryStreamRepresentation) | (result instanceof INKFResponseReadOnly));
         helper.createResponseFrom(isStreamOrResponse);
         }

      if (helper.getThisRequest().argumentExists("literal"))
         {
         Object result = helper.source("arg:literal");
         Boolean isDocument = (result instanceof Document);
         
         if(!isDocument)
             {
             // These sinks supply the expected and received class names; the outer self-test
             // expects "org.w3c.dom.Document" and "java.lang.String" for fail13.
             helper.sink("active:assert/Expected","org.w3c.dom.Document");
             helper.sink("active:assert/Received",result.getClass().getName());
             }
         helper.createResponseFrom(isDocument);
         }
      }
   }
