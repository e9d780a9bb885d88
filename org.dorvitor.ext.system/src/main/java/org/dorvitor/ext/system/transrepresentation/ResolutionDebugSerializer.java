/*
 * Turns a captured resolution trace into a hierarchical tree, nesting each entry under the nearest
 * earlier entry of smaller depth and tagging it with an entity hash taken from the deployed module
 * list. The transreptor sources the capture and the module list, builds the tree, and answers with
 * the tree or its DOM form, depending on the requested representation class.
 */
package org.dorvitor.ext.system.transrepresentation;

import java.util.List;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.scheduler.TraceDebugCapture;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;
import org.w3c.dom.Document;

public class ResolutionDebugSerializer extends StandardTransreptorImpl {

	   public ResolutionDebugSerializer()
	   {
	      declareThreadSafe();
		  declareFromRepresentation(TraceDebugCapture.class);
		  declareToRepresentation(IHDSNode.class);
		  declareToRepresentation(Document.class);
	   }
	   
	   @Override
	public void onTransrept(INKFRequestContext aContext) throws Exception {
		TraceDebugCapture tdc = aContext.sourcePrimary(TraceDebugCapture.class);
		IRepDeployedModules modules = aContext.source("active:moduleList",IRepDeployedModules.class);
		IHDSNode hds = serializeResolutionDebug(tdc, modules);
		Class to = aContext.getThisRequest().getRepresentationClass();
		if (to == IHDSNode.class)
		{
			aContext.createResponseFrom(hds);			
		} else {
		   Document d = HDSFactory.toDOM(hds);
		   if (to == Document.class)
		   {
		      aContext.createResponseFrom(d);
		   }
		}
	}

	   public static IHDSNode serializeResolutionDebug(TraceDebugCapture aTDC, IRepDeployedModules aDMR)
	   {
	      HDSBuilder b = new HDSBuilder();
	      b.pushNode("trace");
	      int j=0;
	      // Each call writes one entry plus all deeper entries that follow it, and returns the
	      // next unconsumed index, so the loop always advances.
	      while (j < aTDC.getEntries().size())
	      {
	         j = recurseWriteTDC(b,aTDC,aDMR,j,null);
	      }
	      return b.getRoot();
	   }
	   
	   // writes the entry at aIndex and its deeper children, returning the index of the next sibling
	   private static int recurseWriteTDC(HDSBuilder b, TraceDebugCapture aTDC, IRepDeployedModules aDMR, int aIndex, String aSpaceHash)
	   {
	      List<TraceDebugCapture.TraceEntry> entries = aTDC.getEntries();
	      int count = entries.size();
	      TraceDebugCapture.TraceEntry te = entries.get(aIndex);
	      int depth = te.getDepth();
	      b.pushNode("n",te.getMessage());
	      Object e = te.getEntity();
	      String hash = null;
	      String type = null;
	      if (e != null)
	      {
	         if (e instanceof ISpace)
	         {
	            hash = aDMR.hashForComponent(e);
	            // Logical names found in this entry's descendants are resolved against this
	            // space's hash.
	            aSpaceHash = hash;
	            type="space";
	         }else if (e instanceof IEndpoint)
	         {
	            hash = aDMR.hashForComponent(e);
	            if (hash != null)
	            {
	               int i = hash.lastIndexOf('/');
	               // The space hash is the endpoint hash up to its last slash, so "a/b/c" yields
	               // "a/b".
	               aSpaceHash = hash.substring(0,i);
	               type="physical";
	            }
	         }else if (e instanceof String && aSpaceHash != null) {
	        	 hash = aSpaceHash+"/"+e;
	        	 type = "logical";
	         }
	      }
	      if (hash != null)
	      {
	    	  b.pushNode("entity",hash);
	    	  b.addNode("@type",type);
	    	  b.popNode();
	      }
	      int j = aIndex+1;
	      while (j < count)
	      {
	         // For depths 0,1,1,0 the entry at index 0 takes indexes 1 and 2 as children and
	         // returns 3.
	         if (entries.get(j).getDepth() > depth)
	         {
	            j = recurseWriteTDC(b,aTDC,aDMR,j,aSpaceHash);
	         }else {
	            break;
	         }
	      }
	      // The node is popped only after its children, so they nest inside it.
	      b.popNode();
	      return j;
	   }
}
