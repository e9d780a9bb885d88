// Stand-in for the kernel host: the services that other modules of the distribution would offer (XSLT, templates, search, documentation, exec, HTTP parameters, resources); the JDK's XSLT takes no DOM parameters, so a parameter that is not a String is passed as a URI for document().
package org.dorvitor.container.impl;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.dorvitor.layer0.meta.Meta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.impl.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;

public class KernelServices extends StandardAccessorImpl
{
	public void onSource(INKFRequestContext aContext) throws Exception
	{
		INKFRequestReadOnly req = aContext.getThisRequest();
		Kernel k = (Kernel)getKernel();
		switch (((Meta.Endpoint)getMeta()).getGrammar())
		{
		case "active:xslt":
			Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(aContext.source("arg:operator", String.class))));
			Map<String, Document> docs = new HashMap<String, Document>();
			t.setURIResolver((aHref, aBase) -> docs.containsKey(aHref) ? new DOMSource(docs.get(aHref)) : null);
			for (int i = 0; i < req.getArgumentCount(); i++)
			{
				String name = req.getArgumentName(i);
				if (!name.equals("operator") && !name.equals("operand"))
				{
					Object v = aContext.source("arg:" + name);
					if (!(v instanceof String))
					{
						docs.put("arg:" + name, aContext.transrept(v, Document.class));
						v = "arg:" + name;
					}
					t.setParameter(name, v);
				}
			}
			DOMResult result = new DOMResult();
			t.transform(new DOMSource(aContext.source("arg:operand", Document.class)), result);
			aContext.createResponseFrom(result.getNode());
			break;
		case "active:xrl2":
			aContext.createResponseFrom(aContext.source("arg:template"));
			break;
		case "active:nkseSearch":
			aContext.createResponseFrom(new HDSBuilder().pushNode("hits").popNode().getRoot());
			break;
		case "active:rawDocRenderer":
			String doc = aContext.source("arg:docsrc", String.class);
			aContext.createResponseFrom("<div class=\"doc\"><pre>" + doc.replace("&", "&amp;").replace("<", "&lt;") + "</pre></div>");
			break;
		case "active:exec":
			Process p = new ProcessBuilder(aContext.source("arg:command", String.class).trim().split("\\s+")).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			p.waitFor();
			aContext.createResponseFrom(out);
			break;
		case "httpRequest:/":
			if (req.getArgumentValue(1).equals("params"))
			{
				HDSBuilder b = new HDSBuilder().pushNode("params");
				for (String[] nv : k.getHttpParameters())
				{
					b.addNode(nv[0], nv[1]);
				}
				aContext.createResponseFrom(b.popNode().getRoot());
			}
			else
			{
				aContext.createResponseFrom(parameter(aContext));
			}
			break;
		default:
			File f = k.findResource(req.getIdentifier());
			if (f == null || !f.isFile())
			{
				throw new NKFException("Resource Not Found", req.getIdentifier());
			}
			String n = f.getName();
			aContext.createResponseFrom(new ByteArrayRepresentation(Files.readAllBytes(f.toPath())))
				.setMimeType(n.endsWith(".xml") || n.endsWith(".xsl") ? "text/xml" : n.endsWith(".txt") ? "text/plain" : "application/octet-stream");
		}
	}

	public void onExists(INKFRequestContext aContext) throws Exception
	{
		File f = ((Kernel)getKernel()).findResource(aContext.getThisRequest().getIdentifier());
		aContext.createResponseFrom(f == null ? parameter(aContext) != null : f.isFile());
	}

	private String parameter(INKFRequestContext aContext)
	{
		INKFRequestReadOnly req = aContext.getThisRequest();
		if (req.getIdentifier().startsWith("httpRequest:/param/"))
		{
			for (String[] nv : ((Kernel)getKernel()).getHttpParameters())
			{
				if (nv[0].equals(req.getArgumentValue(2)))
				{
					return nv[1];
				}
			}
		}
		return null;
	}
}
