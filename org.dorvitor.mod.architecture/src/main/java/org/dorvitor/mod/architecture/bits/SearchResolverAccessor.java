/*
 * Resolves a documentID argument to an explorer path by prefixing "/tools/explore/", so "abc"
 * becomes "/tools/explore/abc", and returns that string as the response.
 */
package org.dorvitor.mod.architecture.bits;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class SearchResolverAccessor extends StandardAccessorImpl
  {

  public SearchResolverAccessor()
    {
    declareThreadSafe();
    }

  @Override
  public void onSource(INKFRequestContext aContext) throws Exception
    {
    String documentID = aContext.getThisRequest().getArgumentValue("documentID");
    String resolved = "/tools/explore/"+documentID;
    aContext.createResponseFrom(resolved);
    }

  }
