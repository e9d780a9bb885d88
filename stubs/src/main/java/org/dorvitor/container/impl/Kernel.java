// Stand-in for the kernel host: boots the modules, resolves identifiers, runs requests, transrepts representations, and starts from the command line.
package org.dorvitor.container.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.IMessages;
import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.layer0.boot.Module;
import org.dorvitor.layer0.boot.ModuleManager;
import org.dorvitor.layer0.boot.ModuleSourceWithLevel;
import org.dorvitor.layer0.meta.Meta;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.RequestContext;
import org.dorvitor.layer0.nkf.impl.Response;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.request.impl.Request;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.scheduler.RequestState;
import org.dorvitor.scheduler.Scheduler;
import org.dorvitor.scheduler.TraceDebugCapture;
import org.dorvitor.scheduler.WorkerThread;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.urii.impl.Space;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class Kernel implements IKernel
{
	private static final String[] SERVICES = { "active:xslt", "active:xrl2", "active:nkseSearch", "active:rawDocRenderer", "active:exec", "httpRequest:/", "res:/", "file:" };
	private final Properties mConfig = new Properties();
	private final Properties mMessages = new Properties();
	private final Scheduler mScheduler = new Scheduler();
	private final List<IConfigurationListener> mListeners = new CopyOnWriteArrayList<IConfigurationListener>();
	private final List<Space> mSpaces = new ArrayList<Space>();
	private final List<StandardTransreptorImpl> mTransreptors = new ArrayList<StandardTransreptorImpl>();
	private final List<String[]> mHttpParameters = new CopyOnWriteArrayList<String[]>();
	private final Space mKernelSpace = new Space("urn:dorvitor:kernel", "1.0.0", "Kernel", "Services of the kernel", Kernel.class.getClassLoader());
	private ModuleManager mModuleManager;
	private URLClassLoader mLoader;

	private final IConfiguration mConfiguration = new IConfiguration()
	{
		public String getString(String aKey)
		{
			return mConfig.getProperty(aKey);
		}

		public long getLong(String aKey)
		{
			return Long.parseLong(getString(aKey).trim());
		}

		public long getLong(String aKey, long aDefault)
		{
			return getString(aKey) == null ? aDefault : getLong(aKey);
		}

		public Iterator<String> getKeys()
		{
			return new TreeSet<String>(mConfig.stringPropertyNames()).iterator();
		}
	};

	private final IMessages mLogger = (aKey, aArgs) ->
	{
		String text = mMessages.getProperty(aKey);
		return text == null ? aKey + (aArgs.length > 0 ? " " + Arrays.toString(aArgs) : "") : MessageFormat.format(text, aArgs);
	};

	public static Kernel boot() throws Exception
	{
		Kernel k = new Kernel();
		k.start();
		return k;
	}

	private void start() throws Exception
	{
		try (InputStream is = Kernel.class.getResourceAsStream("/etc/kernel.properties"))
		{
			mConfig.load(is);
		}
		for (String key : System.getProperties().stringPropertyNames())
		{
			if (key.startsWith("dorvitor."))
			{
				mConfig.setProperty(key, System.getProperty(key));
			}
		}
		mConfig.setProperty("dorvitor.boot.time", Long.toString(System.currentTimeMillis()));
		String modulesList = mConfig.getProperty("dorvitor.init.modules");
		if (mConfig.getProperty("dorvitor.install.path") == null)
		{
			File dir = new File(Kernel.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			while (dir != null && !new File(dir, "stubs").isDirectory())
			{
				dir = dir.getParentFile();
			}
			mConfig.setProperty("dorvitor.install.path", (dir == null ? new File(".").getAbsoluteFile() : dir).toURI().toString());
		}
		URI install = URI.create(mConfig.getProperty("dorvitor.install.path"));
		String stem = mConfig.getProperty("dorvitor.init.stem.modules");
		mModuleManager = new ModuleManager(stem);
		List<URI> sources = new ArrayList<URI>();
		try (InputStream is = IKernel.class.getClassLoader().getResourceAsStream(stem))
		{
			for (String line : new String(is.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
			{
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#"))
				{
					register(install.resolve(line), 1, stem, sources);
				}
			}
		}
		URI listURI = install.resolve(modulesList);
		Element list = parse(new FileInputStream(new File(listURI))).getDocumentElement();
		for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && n.getNodeName().equals("module"))
			{
				String level = ((Element)n).getAttribute("runlevel");
				register(install.resolve(n.getTextContent().trim()), level.isEmpty() ? 1 : Integer.parseInt(level), listURI.toString(), sources);
			}
		}
		URL[] urls = new URL[sources.size()];
		for (int i = 0; i < urls.length; i++)
		{
			urls[i] = sources.get(i).toURL();
		}
		mLoader = new URLClassLoader(urls, Kernel.class.getClassLoader());
		for (URI source : sources)
		{
			File folder = new File(source);
			Element m = parse(new FileInputStream(new File(folder, "module.xml"))).getDocumentElement();
			File messages = new File(folder, "etc/messages.properties");
			if (messages.exists())
			{
				try (InputStream is = new FileInputStream(messages))
				{
					mMessages.load(is);
				}
			}
			String name = text(m, "name");
			Space space = new Space(text(m, "uri"), text(m, "version"), name, "Public space of " + name, mLoader);
			Module module = new Module(new Meta.Module(text(m, "uri"), text(m, "version"), name, text(m, "description"), source), source, space);
			space.setModule(module);
			mSpaces.add(space);
			mModuleManager.addModule(module);
			for (Node n = m.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n.getNodeName().equals("accessor") || n.getNodeName().equals("transreptor"))
				{
					String grammar = ((Element)n).hasAttribute("grammar") ? ((Element)n).getAttribute("grammar") : null;
					Class c = mLoader.loadClass(n.getTextContent().trim());
					addEndpoint(space, (StandardEndpointImpl)c.getDeclaredConstructor().newInstance(), grammar);
				}
			}
		}
		for (String grammar : SERVICES)
		{
			addEndpoint(mKernelSpace, new KernelServices(), grammar);
		}
		mModuleManager.setRunLevel(mModuleManager.getMaxRunLevel());
		for (ISpace s : getResolvableSpaces())
		{
			for (IEndpoint e : s.getEndpoints())
			{
				((StandardEndpointImpl)e).commission(new RequestContext(this, null, sourceOf((Space)s)));
			}
		}
	}

	private void register(URI aSource, int aLevel, String aDeclaration, List<URI> aSources)
	{
		if (new File(new File(aSource), "module.xml").exists())
		{
			mModuleManager.register(aSource, new ModuleSourceWithLevel(aLevel, aDeclaration));
			aSources.add(aSource);
		}
		else
		{
			System.err.println("Kernel: no module at " + aSource + ", not deployed");
		}
	}

	private static String sourceOf(Space aSpace)
	{
		return aSpace.getModule() == null ? null : aSpace.getModule().getSource().toString();
	}

	private void addEndpoint(Space aSpace, StandardEndpointImpl aEndpoint, String aGrammar)
	{
		aEndpoint.setMeta(new Meta.Endpoint(aEndpoint.getClass(), aGrammar));
		aSpace.getEndpoints().add(aEndpoint);
		if (aEndpoint instanceof StandardTransreptorImpl)
		{
			mTransreptors.add((StandardTransreptorImpl)aEndpoint);
		}
	}

	private static String text(Element aElement, String aName)
	{
		Node n = aElement.getElementsByTagName(aName).item(0);
		return n == null ? "" : n.getTextContent().trim();
	}

	public void stop() throws Exception
	{
		for (Space s : mSpaces)
		{
			for (IEndpoint e : s.getEndpoints())
			{
				((StandardEndpointImpl)e).decommission(new RequestContext(this, null, sourceOf(s)));
			}
		}
		mLoader.close();
	}

	public IConfiguration getConfiguration()
	{
		return mConfiguration;
	}

	public void changeConfiguration(String aKey, String aValue)
	{
		mConfig.setProperty(aKey, aValue);
		for (IConfigurationListener l : mListeners)
		{
			l.configurationChanged(mConfiguration);
		}
	}

	public IMessages getLogger()
	{
		return mLogger;
	}

	public Scheduler getScheduler()
	{
		return mScheduler;
	}

	public List<String[]> getHttpParameters()
	{
		return mHttpParameters;
	}

	public Iterator<ISpaceWithIdentity> getSpaces()
	{
		return new ArrayList<ISpaceWithIdentity>(mSpaces).iterator();
	}

	public List<ISpace> getResolvableSpaces()
	{
		List<ISpace> result = new ArrayList<ISpace>();
		for (Space s : mSpaces)
		{
			if (mModuleManager.isResolvable(s.getModule()))
			{
				result.add(s);
			}
		}
		result.add(mKernelSpace);
		return result;
	}

	public void addConfigurationListener(IConfigurationListener aListener)
	{
		mListeners.add(aListener);
	}

	public void removeConfigurationListener(IConfigurationListener aListener)
	{
		mListeners.remove(aListener);
	}

	public RequestContext createContext()
	{
		return new RequestContext(this, null, null);
	}

	public File findResource(String aIdentifier)
	{
		if (aIdentifier.startsWith("file:"))
		{
			return new File(URI.create(aIdentifier));
		}
		for (ISpace s : aIdentifier.startsWith("res:/") ? getResolvableSpaces() : new ArrayList<ISpace>())
		{
			Module m = ((Space)s).getModule();
			File f = m == null ? null : new File(m.getFolder(), aIdentifier.substring(5));
			if (f != null && f.isFile())
			{
				return f;
			}
		}
		return null;
	}

	private Object[] resolve(Request aRequest, TraceDebugCapture aTrace) throws NKFException
	{
		String id = aRequest.getIdentifier();
		aTrace.add(0, "Resolve " + id, null);
		for (ISpace s : getResolvableSpaces())
		{
			aTrace.add(1, "Space " + s, s);
			for (IEndpoint e : s.getEndpoints())
			{
				String grammar = ((Meta.Endpoint)e.getMeta()).getGrammar();
				List<Request.Arg> args = grammar == null ? null : match(grammar, id);
				if (args != null)
				{
					aTrace.add(2, "Endpoint " + e.getMeta().getName() + " matches " + grammar, e);
					aTrace.add(3, "Logical endpoint " + grammar, grammar);
					aRequest.setParsedArguments(args);
					return new Object[] { s, e };
				}
			}
		}
		throw new NKFException("Request Resolution Failure", "Can not resolve " + id);
	}

	static List<Request.Arg> match(String aGrammar, String aIdentifier)
	{
		List<Request.Arg> args = new ArrayList<Request.Arg>();
		if (aGrammar.startsWith("active:"))
		{
			if (!aIdentifier.equals(aGrammar) && !aIdentifier.startsWith(aGrammar + "+"))
			{
				return null;
			}
			for (String part : aIdentifier.substring(aGrammar.length()).split("\\+"))
			{
				int at = part.indexOf('@');
				if (at > 0)
				{
					args.add(new Request.Arg(part.substring(0, at), part.substring(at + 1), null));
				}
			}
		}
		else
		{
			if (!aIdentifier.startsWith(aGrammar))
			{
				return null;
			}
			args.add(new Request.Arg("0", aGrammar, null));
			String rest = aIdentifier.substring(aGrammar.length());
			for (String part : rest.isEmpty() ? new String[0] : rest.split("/"))
			{
				args.add(new Request.Arg(Integer.toString(args.size()), part, null));
			}
		}
		return args;
	}

	public Response issue(Request aRequest) throws NKFException
	{
		if (aRequest.getVerb() == INKFRequestReadOnly.VERB_TRANSREPRESENT)
		{
			return new Response(transrept(aRequest.getPrimary(), aRequest.getRepresentationClass()), null);
		}
		TraceDebugCapture trace = new TraceDebugCapture();
		Object[] resolved = resolve(aRequest, trace);
		if (aRequest.getVerb() == INKFRequestReadOnly.VERB_RESOLVE)
		{
			return new Response(transrept(trace, aRequest.getRepresentationClass()), null);
		}
		return run((StandardEndpointImpl)resolved[1], aRequest, sourceOf((Space)resolved[0]));
	}

	private Response run(StandardEndpointImpl aEndpoint, Request aRequest, String aSource) throws NKFException
	{
		RequestState state = mScheduler.begin(aRequest);
		try
		{
			RequestContext c = new RequestContext(this, aRequest, aSource);
			aEndpoint.onRequest(c);
			Response r = c.getResponse() == null ? new Response(null, null) : c.getResponse();
			Class cls = aRequest.getRepresentationClass();
			return cls == null || r.getRepresentation() == null ? r : r.withRepresentation(transrept(r.getRepresentation(), cls));
		}
		catch (NKFException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new NKFException("Request Failure", RequestFactory.toShortString(aRequest), e);
		}
		finally
		{
			mScheduler.end(state);
		}
	}

	public Object transrept(Object aValue, Class aClass) throws NKFException
	{
		if (aValue == null || aClass == null || aClass.isInstance(aValue))
		{
			return aValue;
		}
		for (StandardTransreptorImpl t : mTransreptors)
		{
			for (Class from : t.getFromRepresentations())
			{
				if (from.isInstance(aValue))
				{
					Class to = t.getToRepresentations().get(0);
					for (Class c : t.getToRepresentations())
					{
						to = aClass.isAssignableFrom(c) ? c : to;
					}
					Request req = new Request("transrept:" + aClass.getName(), createContext());
					req.setVerb(INKFRequestReadOnly.VERB_TRANSREPRESENT);
					req.addPrimaryArgument(aValue);
					req.setRepresentationClass(to);
					return builtin(run(t, req, null).getRepresentation(), aClass);
				}
			}
		}
		return builtin(aValue, aClass);
	}

	private Object builtin(Object aValue, Class aClass) throws NKFException
	{
		Object v = aValue instanceof Meta ? ((Meta)aValue).toDocument() : aValue;
		try
		{
			if (v instanceof IHDSNode && aClass != IHDSNode.class)
			{
				v = HDSFactory.toDOM((IHDSNode)v);
			}
			if (aClass.isInstance(v))
			{
				return v;
			}
			if (aClass == IHDSNode.class)
			{
				return HDSFactory.parseDOM((Document)builtin(v, Document.class));
			}
			String s = null;
			if (v instanceof Document)
			{
				s = serialize((Document)v, false);
			}
			else if (v instanceof IBinaryStreamRepresentation)
			{
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				((IBinaryStreamRepresentation)v).write(os);
				s = os.toString(StandardCharsets.UTF_8);
			}
			else if (v instanceof String || v instanceof Boolean)
			{
				s = v.toString();
			}
			if (s != null)
			{
				if (aClass == String.class)
				{
					return s;
				}
				if (aClass == Boolean.class)
				{
					return Boolean.valueOf(s.trim());
				}
				if (aClass == Document.class)
				{
					return parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
				}
				if (aClass.isAssignableFrom(ByteArrayRepresentation.class))
				{
					return new ByteArrayRepresentation(s.getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		catch (Exception e)
		{
			throw new NKFException("Transreption Failure", aValue.getClass().getName() + " to " + aClass.getName() + ": " + e, e);
		}
		throw new NKFException("No Transreptor", aValue.getClass().getName() + " to " + aClass.getName());
	}

	public static Document parse(InputStream aStream) throws Exception
	{
		try (InputStream is = aStream)
		{
			DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			b.setErrorHandler(new DefaultHandler());
			return b.parse(is);
		}
	}

	public static String serialize(Node aNode, boolean aIndent) throws Exception
	{
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.setOutputProperty(OutputKeys.INDENT, aIndent ? "yes" : "no");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(aNode), new StreamResult(w));
		return w.toString();
	}

	private String print(Object aValue)
	{
		try
		{
			return aValue == null || aValue instanceof String ? String.valueOf(aValue) : serialize((Document)transrept(aValue, Document.class), true);
		}
		catch (Exception e)
		{
			return aValue instanceof IBinaryStreamRepresentation ? aValue.toString() : String.valueOf(aValue);
		}
	}

	public static void main(String[] aArgs) throws Exception
	{
		Kernel k = boot();
		List<String> words = new ArrayList<String>();
		for (String a : aArgs)
		{
			if (a.matches("[\\w.-]+=.*"))
			{
				k.mHttpParameters.add(a.split("=", 2));
			}
			else
			{
				words.add(a);
			}
		}
		Thread t = new WorkerThread(() ->
		{
			RequestContext c = k.createContext();
			for (int i = 0; i < words.size(); i++)
			{
				if (words.get(i).equals("CONFIG") && i + 2 < words.size())
				{
					System.out.println("== CONFIG " + words.get(++i) + "=" + words.get(i + 1));
					k.changeConfiguration(words.get(i), words.get(++i));
					continue;
				}
				String verb = words.get(i).matches("SOURCE|SINK|EXISTS|RESOLVE") && i + 1 < words.size() ? words.get(i++) : "SOURCE";
				Request req = (Request)c.createRequest(words.get(i));
				System.out.println("== " + verb + " " + req.getIdentifier());
				try
				{
					req.setVerb(RequestFactory.parseVerb(verb));
					if (verb.equals("SINK"))
					{
						req.addPrimaryArgument(i + 1 < words.size() ? words.get(++i) : "");
					}
					Response r = k.issue(req);
					if (r.getMimeType() != null)
					{
						System.out.println("mimetype: " + r.getMimeType());
					}
					for (Map.Entry<String, Object> h : r.getHeaders().entrySet())
					{
						System.out.println("header " + h.getKey() + ": " + k.print(h.getValue()));
					}
					System.out.println(k.print(r.getRepresentation()));
				}
				catch (Exception e)
				{
					System.out.println("ERROR " + e);
				}
			}
		});
		t.start();
		t.join();
		k.stop();
		System.exit(0);
	}
}
