/*
 * Serves a configuration object for the space explorer, built from the seConfig.xml resource,
 * which is sourced as an HDS tree on each request. The answer is an ISERep whose two methods both
 * read that tree. getViewsFor returns the /views/view nodes whose type child equals the given
 * type. generateView takes the first view with the given id, builds a request from that view's
 * request value, passes the hash as the entityId argument and issues the request.
 */
package org.dorvitor.mod.architecture;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSPredicateFactory;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * Serves the space explorer's configuration (active:seConfig) from its views file.
 */
public class SEConfigAccessor extends StandardAccessorImpl
  {
  public SEConfigAccessor()
    {
    // The accessor keeps no fields. All per-call state lives in locals and in the anonymous ISERep
    // that captures them.
    declareThreadSafe();
    }

  @Override
  public void onSource(INKFRequestContext aContext) throws Exception
    {
    final IHDSNode views = aContext.source("res:/org/dorvitor/mod/architecture/seConfig.xml", IHDSNode.class);
    aContext.createResponseFrom(new ISERep()
      {
      public IHDSNodeList getViewsFor(String aType)
        {
        // A type that no view declares gives an empty filtered list, not null.
        return views.getNodes("/views/view").filter(HDSPredicateFactory.namedChildStringEquals("type", aType));
        }

      public INKFResponseReadOnly generateView(String aViewId, String aHash, INKFRequestContext aRequestContext) throws Exception
        {
        // When several views share an id, the one that comes first in the tree is used.
        IHDSNode view = views.getNodes("/views/view").filter(HDSPredicateFactory.namedChildStringEquals("id", aViewId)).get(0);
        INKFRequest req = aRequestContext.createRequest((String)view.getFirstValue("request"));
        req.addArgument("entityId", aHash);
        // The view request is issued through the context the caller passes in, not the one that
        // built this representation.
        return aRequestContext.issueRequestForResponse(req);
        }
      });
    }
  }
