/*
 * Builds the explorer detail page for one deployed entity, named by an entityId hash of up to
 * three slash-separated parts: module, space, element. onSource splits the hash, looks up the
 * entity's metadata in the deployed-modules representation, turns it into a DOM and passes it to
 * an XSLT request. Depending on the metadata type and the "ref" argument, it adds documentation,
 * prototype, state-plugin, delegate-space and reference arguments. The XSLT result is used as an
 * xrl2 template, and a heading view with icon, title and subtitle travels in response headers. The
 * two private helpers build reference rows and pick the resource space hash used for icon paths.
 */
package org.dorvitor.mod.architecture.bits;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.ext.system.representation.impl.ProtoMap;
import org.dorvitor.ext.system.representation.impl.RepresentationReferences;
import org.dorvitor.ext.system.representation.impl.SpaceGraph;
import org.dorvitor.layer0.boot.IModule;
import org.dorvitor.layer0.boot.ModuleManager;
import org.dorvitor.layer0.boot.ModuleSourceWithLevel;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.layer0.meta.IPhysicalEndpointMeta;
import org.dorvitor.layer0.meta.IPrototypeMeta;
import org.dorvitor.layer0.meta.IRepresentationMeta;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSPredicateFactory;
import org.dorvitor.mod.architecture.ISERep;
import org.dorvitor.mod.architecture.Utils;
import org.dorvitor.module.standard.endpoint.IStandardOverlay;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.xml.xda.DOMXDA;
import org.dorvitor.xml.xda.XPathLocationException;
import org.w3c.dom.Document;

public class EntityDetailsAccessor extends StandardAccessorImpl
  {
  @Override
  public void onSource(INKFRequestContext context) throws Exception
    {
    INKFRequestReadOnly reqIn = context.getThisRequest();

    String hash = reqIn.getArgumentValue("entityId");
    
    // Only the presence of "ref" matters; any value it carries is ignored.
    boolean references = reqIn.argumentExists("ref");
    
    Object rep = null;
    
    //parse the hash into the constituent parts so we can find things in the deployed modules rep
    String moduleHash = null;
    String spaceHash = null;
    String elementHash = null;
    
    // Examples: "m1" gives module "m1" only; "m1/s2" gives module "m1" and space "s2"; "m1/s2/e3"
    // also gives element "e3". Everything after the second slash becomes the element, so
    // "m1/s2/e3/x" gives element "e3/x".
    int slashIndex = hash.indexOf('/');
    
    if (slashIndex >= 0)
      {
      //three levels - module, space, endpoint
      moduleHash = hash.substring(0, slashIndex);
      
      int secondSlash = hash.indexOf('/', slashIndex+1);
      // The search starts at slashIndex+1, which is at least 1, so a positive result simply means
      // a second slash was found.
      if (secondSlash > 0)
        {
        //contains an element hash too...
        spaceHash = hash.substring(slashIndex+1, secondSlash);
        elementHash = hash.substring(secondSlash+1);
        }
      else
        {
        spaceHash = hash.substring(slashIndex+1);
        //no element hash
        }
      }
    else
      {
      //one level - module only
      moduleHash = hash;
      }
    
    // This one deployed-modules representation serves every hash and component lookup below.
    IRepDeployedModules deployedModules = context.source("active:moduleList", IRepDeployedModules.class);
    
    // Computed from the split parts rather than from metadata, so it does not depend on the lookup
    // below succeeding.
    String resourceSpaceHash = getResourceSpaceHash(moduleHash, spaceHash, deployedModules);
   
    // The lookup uses the full, unsplit hash; an unknown hash ends the request with an
    // NKFException carrying that hash.
    IMetaRepresentation meta = deployedModules.metadataForHash(hash);
    if (meta == null)
      {
      throw new NKFException("Explorer entity not found", hash);
      }
    
    //work out the parent hash
    int lastSlash = hash.lastIndexOf('/');
    // Example: "m1/s2/e3" gives parent "m1/s2", and "m1" gives the empty string.
    String parentHash = (lastSlash >= 0) ? hash.substring(0, lastSlash) : ""; //no parent if no '/'.
    
    Document metaDoc = context.transrept(meta, Document.class);

    String pageId = "ed" + Utils.getUniqueId(); // build a unique id for the page

    // The current working URI is set before the requests below are created, so relative resolution
    // starts from this endpoint's own source identifier.
    context.setCWU(context.getRuntimeSourceIdentifier());

    INKFRequest req = context.createRequest("active:xslt");
    req.addArgument("operator", "res:/org/dorvitor/mod/architecture/bits/styleEntityDetails.xsl");
    req.addArgumentByValue("resourceSpaceHash", resourceSpaceHash);
    req.addArgumentByValue("parentHash", parentHash);
    req.addArgumentByValue("hash", hash);
    req.addArgumentByValue("pageId", pageId);
    req.addArgumentByValue("operand", metaDoc);
    // Passed by reference, not by value, so the stylesheet receives an identifier for the module
    // list document rather than a representation.
    req.addArgument("deployed", "active:moduleListDoc");
    
    // Documentation is looked up only for element-level hashes, and never when references are
    // requested.
    if(elementHash !=null && !references)
    {

      // add the documentation if it exists
      INKFRequest searchReq = context.createRequest("active:nkseSearch");
      // The element hash is quoted as a phrase on the eid field, e.g. element "e3" gives the query
      // eid:"e3", and a whitespace analyzer is named for it.
      searchReq.addArgumentByValue("operand","eid:\"" + elementHash+"\"");
      searchReq.addArgumentByValue("analyzer","org.apache.lucene.analysis.WhitespaceAnalyzer");
      searchReq.setRepresentationClass(IHDSNode.class);
      IHDSNode searchResult = (IHDSNode) context.issueRequest(searchReq);
      // A null search result adds no "hrd" argument at all; otherwise one of the two branches
      // below always adds it.
      if (searchResult != null)
        {
        IHDSNodeList fields = searchResult.getNodes("/hits/hit/field");
        IHDSNodeList documentIDFields = fields.filter(HDSPredicateFactory.namedChildStringEquals("name", "documentID"));
        // Takes the value of the first hit field whose name child is "documentID"; null means no
        // indexed document matched the element.
        String documentID = (String)documentIDFields.getFirstValue("value");
        if(documentID!=null)
          {
          searchReq = context.createRequest("active:documentationEntry");
          searchReq.addArgument("id",documentID);
          Object docentry = context.issueRequest(searchReq);
          searchReq = context.createRequest("active:docRendererInner");
          searchReq.addArgumentByValue("docentry", docentry);
          searchReq.setRepresentationClass(String.class);
          String doc = (String) context.issueRequest(searchReq);
          req.addArgumentByValue("hrd",doc);  
          }
        else//let's try to get the raw documentation
          {
          // The fallback wraps the full hash, not just the element part, in endpoint markers for
          // the raw renderer.
          String docsrc = "{endpoint}"+hash+"{/endpoint}";
          searchReq = context.createRequest("active:rawDocRenderer");
          searchReq.addArgumentByValue("docsrc", docsrc);
          searchReq.setRepresentationClass(String.class);
          String doc = (String) context.issueRequest(searchReq);
          req.addArgumentByValue("hrd",doc);  
          }
        }
      }

    //If this is a physical endpoint then add in the prototype information so the renderer can see it.
    String protoHash = null;
    IPrototypeMeta protoMeta = null;
    // Physical endpoints are matched to their prototype through the ProtoMap by implementation
    // class; with no prototype hash found, none of the proto, statePlugin or delegateSpace
    // arguments is added.
    if (meta instanceof IPhysicalEndpointMeta) {
      Class<IEndpoint> impl = ((IPhysicalEndpointMeta)meta).getImplementation();
      // use proto map to find the prototype hash
      ProtoMap protoMap = context.source("active:moduleListProtoMap", ProtoMap.class);
      protoHash = protoMap.getPrototypeHashFor(impl);
      if (protoHash != null) {
        protoMeta = (IPrototypeMeta)deployedModules.metadataForHash(protoHash);
        HDSBuilder builder = new HDSBuilder();
        builder.pushNode("proto");
        builder.addNode("name", protoMeta.getName());
        builder.addNode("hash", protoHash);
        req.addArgumentByValue("proto", builder.getRoot());
        // find out if there is any specialist prototype info to help dig into the endpoint.
        ISERep config = context.source("active:seConfig", ISERep.class);
        String viewId = null;
        String implId = protoMeta.getIdentifier().toString();
        // Scans the "prototypeInstanceState" views and stops at the first whose prototype equals
        // this prototype's identifier, so only one view is ever used.
        IHDSNodeList views = config.getViewsFor("prototypeInstanceState");
        for (IHDSNode view : views) {
          String prototype = (String)view.getFirstValue("prototype");
          if (prototype.equals(implId)) {
            viewId = (String)view.getFirstValue("id");
            break;
          }
        }
        if (viewId != null) {
          // we can activate the view to dig into the endpoint deeper
          INKFResponseReadOnly viewResponse = config.generateView(viewId, hash, context);
          req.addArgumentFromResponse("statePlugin", viewResponse);
        }
        // Now, for overlays, add the delegate space reference from meta
        if (IStandardOverlay.class.isAssignableFrom(impl)) {
          ISpace delegateSpace = (ISpace)meta.getAdditionalFields().getValue("space");
          String delegateSpaceHash = deployedModules.hashForComponent(delegateSpace);
          HDSBuilder delegateBuilder = new HDSBuilder();
          delegateBuilder.pushNode("delegateSpace");
          delegateBuilder.addNode("name", delegateSpace.toString());
          delegateBuilder.addNode("hash", delegateSpaceHash);
          req.addArgumentByValue("delegateSpace", delegateBuilder.getRoot());
        }
      }
    }
    else if (references && meta instanceof IPrototypeMeta) {
      // get references to the prototype from the proto mapping.
      ProtoMap protoMap = context.source("active:moduleListProtoMap", ProtoMap.class);
      Class<IEndpoint> implClass = ((IPrototypeMeta)meta).getImplementation();
      String locatedHash = protoMap.getPrototypeHashFor(implClass);
      // Each endpoint instance hash is split twice below: before the first slash is the module,
      // before the last slash the space, e.g. "m1/s2/e3" gives "m1" and "m1/s2".
      String[] epInstanceHashes = protoMap.getEndpointInstancesOf(locatedHash);
      HDSBuilder builder = new HDSBuilder();
      builder.pushNode("refs");
      for (int i = 0; i < epInstanceHashes.length; i++) {
        String instHash = epInstanceHashes[i];         
        //create Module Hash
        int j = instHash.indexOf('/');
        String modHash = instHash.substring(0, j);
        //create Space Hash
        int j2 = instHash.lastIndexOf('/');
        String sHash = instHash.substring(0, j2);
        //ref Node
        builder.pushNode("ref");
        //module node
        builder.addNode("modHash", modHash);
        IMetaRepresentation modMeta = deployedModules.metadataForHash(modHash);
        builder.addNode("mod", modMeta.getName());
        //space node
        builder.addNode("spHash", sHash);
        IMetaRepresentation spaceMeta = deployedModules.metadataForHash(sHash);
        builder.addNode("sp", spaceMeta.getName());
        //endpoint node
        builder.addNode("epHash", instHash);
        Object instance = deployedModules.componentForHash(instHash);
        builder.addNode("ep", instance.toString());
        builder.popNode();
        // The "inst" node is opened after "ref" is closed, so each instance produces a ref node
        // followed by an inst node at the same level under "refs".
        builder.pushNode("inst");
        builder.addNode("hash", instHash);
        Object inst = deployedModules.componentForHash(instHash);
        builder.addNode("toString", inst.toString());
        builder.popNode();        
      }
      req.addArgumentByValue("refs", builder.getRoot());
    }
    
    if (references && meta instanceof IRepresentationMeta) {
      //find the endpoint that has a reference to this representation
      //start by finding the hash for the originating endpoint.
      String originPhysicalHash = Utils.findOriginatingPhysicalEndpoint(hash, deployedModules);
      //split at last / and append the local identifier.
      int j = originPhysicalHash.lastIndexOf('/');
      // Keeping j + 1 retains the trailing slash, so with origin "m1/s2/p4" and hash "m9/s8/r7"
      // the space part is "m1/s2/" and the query hash becomes "m1/s2/r7".
      String originSpaceHash = originPhysicalHash.substring(0, j + 1);
      j = hash.lastIndexOf('/');
      String originRepHash = originSpaceHash + hash.substring(j + 1);
      //so we should now have a hash to query the representation references with.
      RepresentationReferences repMap = context.source("active:moduleListRepMap", RepresentationReferences.class);
      String[] repInstanceHashes = repMap.getReferencesTo(originRepHash);
      //create HDS to show inner refs
      HDSBuilder builder = new HDSBuilder();
      builder.pushNode("refs");
      //create hds if there are some references
      if (repInstanceHashes != null) {
        for (int i = 0; i < repInstanceHashes.length; i++) {
          String instHash = repInstanceHashes[i];         
          //create Module Hash
          j = instHash.indexOf('/');
          String modHash = instHash.substring(0, j);
          //create Space Hash
          j = instHash.lastIndexOf('/');
          String sHash = instHash.substring(0, j);
          //ref Node
          builder.pushNode("ref");
          //module node
          builder.addNode("modHash", modHash);
          IMetaRepresentation modMeta = deployedModules.metadataForHash(modHash);
          builder.addNode("mod", modMeta.getName());
          //space node
          builder.addNode("spHash", sHash);
          IMetaRepresentation spaceMeta = deployedModules.metadataForHash(sHash);
          builder.addNode("sp", spaceMeta.getName());
          //lep node
          builder.addNode("lepHash", instHash);
          IMetaRepresentation epMeta = deployedModules.metadataForHash(instHash);
          builder.addNode("lep", epMeta.getName());
          builder.popNode();
        }
      }
      req.addArgumentByValue("refs", builder.getRoot());
    }
    
    if (references && meta instanceof ISpaceMeta) {
      //find references to this space
      HDSBuilder builder = new HDSBuilder();
      builder.pushNode("refs");
      SpaceGraph sg = context.source("active:moduleListSpaceGraph", SpaceGraph.class);
      // Incoming edges for this space hash; each edge becomes one ref row through
      // writeSpaceReferences.
      SpaceGraph.Edge[] edges = sg.getEdgesIn(hash);
      if (edges != null) {
        writeSpaceReferences(edges, builder, deployedModules);
      }
      req.addArgumentByValue("refs", builder.getRoot());
    }
    
    // Modules always get a "refs" node with registration details; public-space references are
    // added to it only when "ref" is present.
    if (meta instanceof IModuleMeta) {
      // show references to any public spaces it exposes and registration details
      IModule module = (IModule)deployedModules.componentForHash(hash);
      HDSBuilder builder = new HDSBuilder();
      builder.pushNode("refs");
      //Add the registration stuff.
      ModuleSourceWithLevel mswl = ModuleManager.getSingleton().getRegisteredModules().get(module.getSource());
      if (mswl != null) {
        builder.addNode("runlevel", mswl.getLevel());
        builder.addNode("declarationtype", ModuleManager.getSingleton().getDeclarationTypeFor(mswl.getDeclaration()));
        builder.addNode("declaration", mswl.getDeclaration());
      }
      if (references) {
        // add any public space references.
        SpaceGraph sg = context.source("active:moduleListSpaceGraph", SpaceGraph.class);
        if (module != null) {
          ISpaceWithIdentity[] publicSpaces = module.getPublicSpaces();
          // Edges into every public space are appended to the same "refs" node, so rows from
          // several spaces mix in one list.
          for (ISpaceWithIdentity identity : publicSpaces) {
            String sh = deployedModules.hashForComponent(identity);
            SpaceGraph.Edge[] edges = sg.getEdgesIn(sh);
            if (edges != null) {
              writeSpaceReferences(edges, builder, deployedModules);
            }
          }
        }
      }
      req.addArgumentByValue("refs", builder.getRoot());
    }
    
    // The XSLT output is not returned directly; it becomes the template of an xrl2 request.
    rep = context.issueRequest(req);

    //apply HTML template
    req = context.createRequest("active:xrl2");
    req.addArgumentByValue("template", rep);
    
    rep = context.issueRequest(req);

    HDSBuilder builder = new HDSBuilder();
    builder.pushNode("view");

    DOMXDA metaXDA = new DOMXDA(metaDoc, false);

    boolean hasSpecificIcon = false;
    try
      {
      // A declared icon is served below the resource space, e.g. space "m1/s2" and icon
      // "img/a.png" give "/tools/cr/m1/s2/img/a.png"; an empty or missing icon falls back to a
      // type icon.
      String iconPath = metaXDA.getText("/meta/icon", true);
      if (iconPath.length() > 0)
        {
        builder.addNode("icon", "/tools/cr/" + resourceSpaceHash + "/" + iconPath);
        hasSpecificIcon = true;
        }
      }
    catch (XPathLocationException e)
      {
      // undeclared icon
      }

    if (!hasSpecificIcon)
      {
      // The checks run in order and the first matching type wins; metadata matching none of them
      // keeps the folder icon.
      String faIcon = "fa-folder";

      if (meta instanceof IRepresentationMeta)
        faIcon = "fa-picture-o";
      else if (meta instanceof IPrototypeMeta)
        faIcon = "fnk-prototype";
      else if (meta instanceof IEndpointMeta)
        faIcon = "fnk-endpoint";
      else if (meta instanceof ISpaceMeta)
        faIcon = "fa-cloud";
      else if (meta instanceof IModuleMeta)
        faIcon = "fnk-cube";
      else if (meta instanceof IPhysicalEndpointMeta)
        faIcon = "fnk-component";
      builder.pushNode("icon", faIcon);
      // The icon type is "fa" for names starting with "fa" and "fnk" otherwise, so "fnk-cube"
      // gives type "fnk".
      builder.addNode("@type", faIcon.startsWith("fa") ? "fa" : "fnk");
      builder.popNode();
      }
    // Unlike the icon and subtitle, a missing name is not caught here and ends the request with
    // the XPath exception.
    builder.addNode("title", metaXDA.getText("/meta/name", true));
    
    //pick off the subtitle if declared
    try
      {
      builder.addNode("subtitle", metaXDA.getText("/meta/desc", true));
      }
    catch (XPathLocationException e) { }

    //Write the final response with no expiry
    INKFResponse resp = context.createResponseFrom(rep);
    resp.setExpiry(INKFResponse.EXPIRY_ALWAYS);
    // The page body is the xrl2 result, while the heading view built above reaches the surrounding
    // control panel only through these headers.
    resp.setHeader("WrappedControlPanel", true);
    resp.setHeader("WrappedControlHeading",builder.getRoot());
    }
  
  
  //Method for writing out references for spaces
  private void writeSpaceReferences(SpaceGraph.Edge[] edges, HDSBuilder builder, IRepDeployedModules deployedModules) {
    for (SpaceGraph.Edge edge : edges) {
      String epHash = edge.getPhysicalEndpointHash();
      String spHash = edge.getSpaceHash();
      String modHash = spHash.substring(0, spHash.indexOf('/'));
      Object ep = deployedModules.componentForHash(epHash);
      IMetaRepresentation sp = deployedModules.metadataForHash(spHash);
      IMetaRepresentation mod = deployedModules.metadataForHash(modHash);
      //write ref
      builder.pushNode("ref");
      //write endpoint
      builder.addNode("epHash", epHash);
      builder.addNode("ep", ep.toString());
      //write space
      builder.addNode("spHash", spHash);
      builder.addNode("sp", sp.getName());
      //write module
      builder.addNode("modHash", modHash);
      builder.addNode("mod", mod.getName());
      builder.popNode();
    }
  }

  /**
   * With a space, joins module and space, e.g. "m1" and "s2" give "m1/s2"; without one, uses the
   * hash of the module's first public space, or "none" if the module is not found or exposes no
   * public spaces.
   */
  private String getResourceSpaceHash(String aModule, String aSpace, IRepDeployedModules aDeployedModules)
    {
    //find the first public space for the space hash - or 'none' if we can't sort it out
    String result;
    if (aSpace != null)
      {
      result = aModule + "/" + aSpace;
      }
    else
      {
      result = "none";
      IModule module = (IModule)aDeployedModules.componentForHash(aModule);
      if (module != null)
        {
        ISpaceWithIdentity[] publicSpaces = module.getPublicSpaces();
        if (publicSpaces.length > 0)
          {
          result = aDeployedModules.hashForComponent(publicSpaces[0]);
          }
        }
      }
    return result;
    }
  }
