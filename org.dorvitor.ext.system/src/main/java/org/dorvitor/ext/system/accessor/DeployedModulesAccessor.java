/*
 * Answers source requests for the deployed-module views by testing the request identifier's
 * prefix. Each call builds a fresh DeployedModules snapshot from the ModuleManager singleton, a
 * ProtoMap or a SpaceGraph, and returns it as the response. The XML form is the snapshot's HDS
 * tree transrepresented into a DOM Document.
 */
package org.dorvitor.ext.system.accessor;

import org.dorvitor.ext.system.representation.impl.DeployedModules;
import org.dorvitor.ext.system.representation.impl.ProtoMap;
import org.dorvitor.ext.system.representation.impl.RepresentationReferences;
import org.dorvitor.ext.system.representation.impl.SpaceGraph;
import org.dorvitor.layer0.boot.ModuleManager;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;

/**
 * Serves the deployed modules (active:moduleList), the same as XML (active:moduleListDoc), and the
 * prototype map, representation references and space graph computed from them.
 */
public class DeployedModulesAccessor extends StandardAccessorImpl
    {
    public DeployedModulesAccessor()
        {
        // The accessor has no fields, so concurrent onSource calls share no state inside it.
        declareThreadSafe();
        }

    @Override
    public void onSource(INKFRequestContext aContext) throws Exception
        {
        String id = aContext.getThisRequest().getIdentifier();
        // Every identifier handled here begins with active:moduleList, so the longer prefixes are
        // tested first and anything else falls through to the plain module list.
        if (id.startsWith("active:moduleListDoc"))
            {
            aContext.createResponseFrom(aContext.transrept(new DeployedModules(ModuleManager.getSingleton()).toHDS(), Document.class));
            }
        else if (id.startsWith("active:moduleListProtoMap"))
            {
            aContext.createResponseFrom(new ProtoMap());
            }
        else if (id.startsWith("active:moduleListRepMap"))
            {
            aContext.createResponseFrom(new RepresentationReferences(new DeployedModules(ModuleManager.getSingleton())));
            }
        else if (id.startsWith("active:moduleListSpaceGraph"))
            {
            aContext.createResponseFrom(new SpaceGraph());
            }
        else
            {
            aContext.createResponseFrom(new DeployedModules(ModuleManager.getSingleton()));
            }
        }
    }
