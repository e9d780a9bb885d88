/*
 * Redirects from a module's hash to the test page filtered by that module. The deployed module
 * list maps the entityId argument to module metadata, and an empty response carries the redirect
 * header; for identifier "urn:a" the target is "/test/?filter=module:urn:a".
 */
package org.teldafen.dorvitor.test.endpoint;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class SpaceExplorerModuleFilterAccessor extends StandardAccessorImpl
   {
   public void onSource(INKFRequestContext aContext) throws Exception
      {
      IRepDeployedModules mods = aContext.source("active:moduleList", IRepDeployedModules.class);
      IModuleMeta meta = (IModuleMeta) mods.metadataForHash(aContext.getThisRequest().getArgumentValue("entityId"));
      INKFResponse resp = aContext.createResponseFrom("");
      resp.setHeader("httpResponse:/redirect", "/test/?filter=module:" + meta.getIdentifier());
      }
   }
