package org.dorvitor.layer0.util;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.dorvitor.container.IMessages;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.urii.IDorviTorException;
import org.dorvitor.urii.impl.DorviTorException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class constructs NKF requests from declarative request definitions.
 * The definition is either an XML &lt;request&gt; element or document, or an
 * abbreviated declarative request in text form.
 * <p>
 * To use:
 * <ol>
 * <li>Construct a {@link RequestBuilder} from the request declaration
 * <li>When you need to execute the request call
 * {@link #buildRequest(INKFRequestContext, Arguments, ClassLoader)},
 * optionally passing {@link Arguments} to provide variable arguments
 * </ol>
 * Variable arguments are ones whose value is the arg:myarg form. E.g. the
 * following argument is variable:<br>
 * &lt;argument name="in"&gt;arg:myarg&lt;/argument&gt;<br>
 * Values may also contain [[arg:myarg]] substitutions which are replaced by the
 * value of the named argument.
 */
public class RequestBuilder
{
	/**
	 * Each entry pairs an XPath over the request element with the message key reported when it
	 * matches. Two rules may share a key, as the argument name rules do.
	 */
	private static final PairList VALIDATION = new PairList(5);

	static
	{
		// rules for validating request declaration. It's better to warn the
		// deployer of any problems here rather than rely on the nkl validation.
		VALIDATION.put("./*[name()!='identifier' and name()!='argument' and name()!='verb' and name()!='representation' and name()!='varargs' and name()!='header']", "MSG_RQT_BUILDER1");
		// These rules only run once an identifier child exists, so in practice this one catches a
		// repeated identifier.
		VALIDATION.put("self::node()[count( identifier )!=1]", "MSG_RQT_BUILDER2");
		VALIDATION.put("./argument/attribute::*[name()!='name' and name()!='method' and name()!='tolerant']", "MSG_RQT_BUILDER3");
		VALIDATION.put("./argument[not(@name)]", "MSG_RQT_BUILDER3");
		// Identifier, verb and representation must carry text. Argument, varargs and header may be
		// empty or hold elements.
		VALIDATION.put("./*[string-length(text())=0 and name()!='argument' and name()!='varargs' and name()!='header']", "MSG_RQT_BUILDER4");
		VALIDATION.put("./argument[@name='primary' and @method]", "MSG_RQT_BUILDER5");
		// In XPath 1.0 a comparison with an absent attribute is false, so arguments without a
		// method attribute pass this rule and the data-uri rule below.
		VALIDATION.put("./argument[@method!='value' and @method!='data-uri' and @method!='as-string' and @method!='from-string']", "MSG_RQT_BUILDER6");
		VALIDATION.put("./argument[request and @method]", "MSG_RQT_BUILDER7");
		VALIDATION.put("./argument[* and @method!='data-uri']", "MSG_RQT_BUILDER8");
		VALIDATION.put("./header/attribute::*[name()!='name' and name()!='sticky' ]", "MSG_RQT_BUILDER9");
	}

	private static String sNoArgExceptionId;
	private int mVerb;
	private String mIdentifier;
	private String mRepClass;
	private boolean mVarargs;
	private Arg[] mArguments;
	private boolean mPassthroughRepresentation;
	
	private Header[] mHeaders = sNoHeaders;
	private final static Header[] sNoHeaders = new Header[0];
	
	private static class Arg
	{
		public String mName;
		public String mMethod;
		public Object mValue;
		public boolean mTolerant;

		public Arg(String aName, String aMethod, Object aValue, boolean aTolerant)
		{
			mName = aName;
			mMethod = aMethod;
			mValue = aValue;
			mTolerant = aTolerant;
		}
	}

	private static class Header
	{
		public String mName;
		public Object mValue;
		public boolean mSticky;

		public Header(String aName, Object aValue, boolean aSticky)
		{
			mName = aName;
			mValue = aValue;
			mSticky = aSticky;
		}
	}

	/**
	 * Constructs request builder for the provided abbreviated declarative request.
	 * 
	 * @param aAbbreviatedRequestDeclaration The abbreviated declarative request
	 * @param aMessages Messages for throwing nice exceptions
	 * @throws IDorviTorException If the abbreviated declarative request can't
	 * be understood
	 */
	public RequestBuilder(String aAbbreviatedRequestDeclaration, IMessages aMessages) throws IDorviTorException
	{
		this(null, aMessages, aAbbreviatedRequestDeclaration);
	}
	
	/**
	 * Constructs request builder for the provided configuration document.
	 *
 	 * @param aRequestDeclaration The request configuration, either a request DOM element or the DOM document
	 * @param aMessages Messages for throwing nice exceptions
	 * @throws IDorviTorException If the request configuration document can't be understood
	 */
	public RequestBuilder(Node aRequestDeclaration, IMessages aMessages) throws IDorviTorException
	{
		this(aRequestDeclaration, aMessages, null);
	}
	
	private RequestBuilder(Node aRequestDeclaration, IMessages aMessages, String aAbbreviatedDeclarativeRequest)	throws IDorviTorException
	{
		// Abbreviated text is wrapped in one request element so any XML it embeds becomes child
		// elements of a single root. UTF-8 bytes match what an XML parser assumes when there is no
		// declaration.
		if (aAbbreviatedDeclarativeRequest != null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("<request>");
			sb.append(aAbbreviatedDeclarativeRequest);
			sb.append("</request>");
			try
			{
				aRequestDeclaration = XMLUtils.parse(new ByteArrayInputStream(sb.toString().getBytes("UTF-8")));
			}
			catch (Exception e)
			{
				throw new DorviTorException("Abbreviated Declarative Request Parse Error", e.getMessage(), e);
			}
		}
		Element root;

		// Only an element or a whole document is accepted; a document is reduced to its root
		// element.
		switch (aRequestDeclaration.getNodeType())
		{
		case Node.ELEMENT_NODE : 
			root = (Element)aRequestDeclaration;
			break;
		case Node.DOCUMENT_NODE : 
			root = ((Document) aRequestDeclaration).getDocumentElement();
			break;
		default : 
			throw Utils.createFormattedException("EX_RQT_BUILDER_CONFIG", "MSG_RQT_BUILDER0", aMessages);
		}

		XMLReadable r = new XMLReadable(root);
                
                // A declaration without an identifier element is treated as abbreviated text, even
                // when it was passed in as a DOM node, and it then skips the validation rules.
                if(r.getFirstNode("identifier") == null){
                    //Not a full declaration lets check if it's an abbreviated request
                    parseAbbreviated(root,aMessages);
                    return;
                }

		PairList validation = FastSchematron.validate(root, VALIDATION);
		if (validation.size() > 0)
		{
			String m = FastSchematron.formatValidationError(validation, aMessages);
			throw Utils.createFormattedException("EX_RQT_BUILDER_CONFIG", "MSG_RAW", aMessages, m);
		}

		mIdentifier = r.getText("identifier").trim();
		// The verb stays 0 when empty, and buildRequest and writeHDS then leave the verb unset.
		String verbString = r.getText("verb").trim();
		if (verbString.length() > 0)
		{
			mVerb = RequestFactory.parseVerb(verbString);
		}
		// An empty representation means no class is requested. Only the abbreviated form defaults
		// to java.lang.Object.
		mRepClass = r.getText("representation").trim();
		mVarargs = r.getFirstNode("varargs") != null;
		List argNodes = r.getNodes("argument");
		mArguments = new Arg[argNodes.size()];

		int j = 0;
		// iterate over the arguments extracting their properties
		for (Iterator i = argNodes.iterator(); i.hasNext();)
		{
			Element argNode = (Element) i.next();

			// extract XML attributes and text or XML child.
			String name = argNode.getAttribute("name");
			String method = argNode.getAttribute("method");
			// Only the exact text "true" enables tolerance.
			boolean tolerant = argNode.getAttribute("tolerant").equals("true");
			Object value;
			// The first child element decides the value. A nested request becomes a RequestBuilder
			// now. Any other element is kept as a DOM node and parsed as a literal on each build.
			// With no element the trimmed text is used.
			Node literalRoot = XMLUtils.getFirstChildElement(argNode);
			if (literalRoot == null)
			{
				value = XMLUtils.getText(argNode).trim();
			}
			else
			{
				if (literalRoot.getNodeName().equals("request"))
				{
					value = new RequestBuilder(literalRoot, aMessages);
				}
				else
				{
					value = literalRoot;
				}
			}

			// build argument
			Arg arg = new Arg(name, method, value, tolerant);
			mArguments[j++] = arg;
		}
		
		// Headers
		List headerNodes = r.getNodes("header");
		// Without header elements the shared empty array is kept, so the build loop needs no null
		// check.
		if (headerNodes.size() > 0)
		{
			mHeaders = new Header[headerNodes.size()];

			j = 0;
			// iterate over the headers extracting their properties
			for (Iterator i = headerNodes.iterator(); i.hasNext();)
			{
				Element headerNode = (Element) i.next();

				// extract XML attributes and text or XML child.
				String name = headerNode.getAttribute("name");
				Object value;
				Node literalRoot = XMLUtils.getFirstChildElement(headerNode);
				if (literalRoot == null)
				{
					value = XMLUtils.getText(headerNode).trim();
				}
				else
				{
					value = literalRoot;
				}
				
				// Only "true" makes a header sticky here, while the abbreviated form accepts any
				// sticky value.
				boolean sticky = headerNode.getAttribute("sticky").equals("true");

				// build header
				Header header = new Header(name, value, sticky);
				mHeaders[j++] = header;
			}
		}
	}
	
        /**
	 * Parses and abbreviated declarative request and synthesises it into a request builder
	 * for the provided configuration document.
	 *
	 * @param root The abbreviated declarative request element
	 * @param aMessages Messages for throwing nice exceptions
	 * @throws IDorviTorException If the abbreviated declarative request can't be understood
	 */
        @SuppressWarnings("unchecked")
	private void parseAbbreviated(Node root, IMessages aMessages)	throws IDorviTorException
        {	
		// Child elements are swapped in place for unique "SUB"+UUID text tokens. This lets the
		// whole content be split on whitespace and each token mapped back to its element through
		// subs. The passed node is modified.
		StringBuilder sb = new StringBuilder();
		//work out what is text and what is an element
		NodeList nl= root.getChildNodes();
		HashMap subs = new HashMap();
		// Replacing one child with one node keeps the live NodeList length and positions, so the
		// index loop stays valid.
		for(int i=0;i<nl.getLength();i++)
		{
			Node n = nl.item(i);
			switch(n.getNodeType())
			{
				case Node.TEXT_NODE:
					sb.append(n.getNodeValue());
					break;
				case Node.ELEMENT_NODE:
					String guid = "SUB" + UUID.randomUUID().toString();
					subs.put(guid,n);
					Text t = root.getOwnerDocument().createTextNode(guid);
					n.getParentNode().replaceChild(t,n);
					break;
			}
		}
		
		// A placeholder only maps back to its element when whitespace separates it from the text
		// around it, because the lookups below need an exact token match.
		String text = root.getTextContent().trim();
		// Tokens are the identifier followed by name/value pairs. E.g. "res:/a in res:/b
		// representation java.lang.String" gives 5 tokens: the identifier plus two pairs.
		String[] tokens = text.split("(\\s+)");
		//decode any escaped (reserved) characters
		for(int i=0;i<tokens.length;i++)
		{
			// Decoding happens after splitting, so decoded characters never change token
			// boundaries.
			tokens[i] = Utils.decode(tokens[i]);
		}
		//populate the identifier
		mIdentifier = tokens[0];

                // parse the attributes and children elements of the abbreviated declarative request
                ArrayList args = new ArrayList();
                ArrayList headers = new ArrayList();
                if (tokens.length > 1)
                {		
			// Pairs make the token count odd. 4 tokens would leave a name without a value.
			if ((tokens.length % 2) != 1)
			{
				throw Utils.createFormattedException("EX_RQT_BUILDER_CONFIG_ABBR", "MSG_RQT_BUILDER_ABBREVIATED_SYNTAX_ERROR", aMessages, text);
			}

			//iterate through each of the attributes and elements that define the request
			for(int i=1;i<tokens.length;i+=2)
			{
				String name = tokens[i];
				// representation, varargs, verb and any name starting with "header" are taken
				// here, so they can never be argument names in this form.
				if(name.equals("representation"))
				{
					mRepClass = tokens[i+1];
				}
				else if(name.equals("varargs"))
				{
					if("true".equals(tokens[i+1]))
					{
						mVarargs = true;
					}
					else
					{
						throw Utils.createFormattedException("EX_RQT_BUILDER_CONFIG_ABBR", "MSG_RQT_BUILDER_VARARGS_MISSING", aMessages, text);
					}
				}
				else if(name.equals("verb"))
				{
					mVerb = RequestFactory.parseVerb(tokens[i+1]);
				}
				else if(name.startsWith("header"))
				{
					// Header tokens have the form header;name=N,sticky=true. Only the segment
					// after the first ';' is read.
					String[] header = name.split(";");
					
					String headername = null;
					boolean sticky = false;

					if(header.length == 1)
					{
						throw Utils.createFormattedException("EX_RQT_BUILDER_CONFIG_ABBR", "MSG_RQT_BUILDER_HEADER_WITH_NO_ATTRS", aMessages, text);
					}
					
					String[] attrs = header[1].split(",");
					for(String a : attrs)
					{
						// split drops trailing empty strings, so "name=" gives one part and is
						// rejected, as is "a=b=c" with three.
						String[] nvp = a.split("=");
						if(nvp.length !=2)
						{
							throw Utils.createFormattedException("EX_RQT_BUILDER_CONFIG_ABBR", "MSG_RQT_BUILDER_ATTRIBUTES_BROKEN", aMessages, name, a);
						}
						else
						{
							String n = nvp[0].trim();
							String v = nvp[1].trim();
							
							if(n.equals("name"))
							{
								//a name attribute is present so we know we have a header
								headername = v;
							}
							else if(n.equals("sticky"))
							{
								// Any sticky value, "false" included, sets the flag.
								sticky = true;
							}
							else
							{
								throw Utils.createFormattedException("EX_RQT_BUILDER_CONFIG_ABBR", "MSG_RQT_BUILDER_HEADER_ATTR_INVALID", aMessages, header[1], n);
							}
						}
					}
					
					Object value = tokens[i+1];
					//Does this value go into a sub document?
					if(subs.get(value) != null)
					{
						Node argNode = (Node)subs.get(value);
						if(argNode.getNodeName().equals("request"))
						{
							throw Utils.createFormattedException("EX_RQT_BUILDER_CONFIG_ABBR", "MSG_RQT_BUILDER_HEADER_RECURSIVE_REQUEST", aMessages, headername);
						}
						else
						{
							value = argNode;
						}
					}
					
					// A header with no name attribute is dropped without error.
					if(headername != null)
					{
						Header h = new Header(headername, value, sticky);
						headers.add(h);
					}
				}
				else
				{
					// we must have found the name of an argument grab the value
					Object value = tokens[i+1];
					// Does this value go into a sub document?
					if(subs.get(value) != null)
					{
						Node argNode = (Node)subs.get(value);
						if(argNode.getNodeName().equals("request"))
						{
							// its a recursive request
							// recursively parse the sub request
							value = new RequestBuilder(argNode,	aMessages);
						}
						else
						{
							// its a XML child node
							value = argNode;
						}
					}
					
					// is this well formed or just a plain old argument name (e.g. no attributes)? If it is well formed the name will contain a ; followed by the attributes.
					// these attributes will hold the argument method and tolerance if present
					String[] argument = name.split(";");
					// Argument tokens are name or name;method=M,tolerant=true, and the part before
					// ';' is the argument name.
					String argumentname = argument[0];
					boolean tolerant = false;
					String method = "";
					if(argument.length > 1)
					{
						// looks like we have attributes
						if (argumentname.equals("primary"))
						{
							// The primary argument takes no attributes at all, tolerant included.
							throw Utils.createFormattedException("EX_RQT_BUILDER_CONFIG_ABBR", "MSG_RQT_BUILDER_METHOD_ON_PRIMARY_ARG", aMessages);
						}
						
						String[] attrs = argument[1].split(",");
						for(String a : attrs)
						{
							String[] nvp = a.split("=");
							if(nvp.length != 2)
							{
								throw Utils.createFormattedException("EX_RQT_BUILDER_CONFIG_ABBR", "MSG_RQT_BUILDER_ATTRIBUTES_BROKEN", aMessages, argumentname, argument[1]);
							}
							else
							{
								String n = nvp[0].trim();
								String v = nvp[1].trim();
								if(n.equals("method"))
								{
									// A nested request may be tolerant but takes no method.
									if(value instanceof RequestBuilder)
									{
										throw Utils.createFormattedException("EX_RQT_BUILDER_CONFIG_ABBR", "MSG_RQT_BUILDER_METHOD_WITH_RECURSIVE_REQUEST", aMessages, name);
									}
									else if (v.equals("as-string") || v.equals("value") || v.equals("from-string") || v.equals("data-uri"))
									{
										method = v;
										// from-string needs a textual identifier, so an embedded
										// element value is rejected.
										if(method.equals("from-string") && !(value instanceof String))
										{
											throw Utils.createFormattedException("EX_RQT_BUILDER_CONFIG_ABBR", "MSG_RQT_BUILDER_ATTRIBUTES_FROM_STRING_ON_NONE_STRING", aMessages, argumentname, argument[1]);
										}
									}
									else
									{
										throw Utils.createFormattedException("EX_RQT_BUILDER_CONFIG_ABBR", "MSG_RQT_BUILDER_ATTRIBUTES_INVALID_METHOD", aMessages, name);
									}
								}
								else if(n.equals("tolerant"))
								{
									if (v.equals("true"))
									{
										tolerant = true;
									}
									else
									{
										throw Utils.createFormattedException("EX_RQT_BUILDER_CONFIG_ABBR", "MSG_RQT_BUILDER_ATTRIBUTES_INVALID_TOLERANT", aMessages, name);
									}
								}							
								else
								{
									throw Utils.createFormattedException("EX_RQT_BUILDER_CONFIG_ABBR", "MSG_RQT_BUILDER_ATTRIBUTES_INVALID", aMessages, name);
								}
							}
						}
					}
					
					// build and add the argument
					Arg arg = new Arg(argumentname, method, value, tolerant);
					args.add(arg);
				}
			}
                }
		
		if (headers.size() > 0)
		{
			mHeaders= new Header[headers.size()];
			int j = 0;
			for (Iterator i = headers.iterator(); i.hasNext();)
			{
				mHeaders[j++] = (Header)(i.next());
			}
		}
		
		mArguments = new Arg[args.size()];
		int j = 0;
		for (Iterator i = args.iterator(); i.hasNext();)
		{
			mArguments[j++] = (Arg)(i.next());
		}
		//  default rep class
		if (mRepClass == null)
		{
			// Abbreviated builders therefore always request a class, and passthrough never applies
			// to them.
			mRepClass = "java.lang.Object";
		}
        }
	

	/**
	 * If true the representation class of the INKFRequestReadOnly
	 * which called this request builder will be used as the requested
	 * representation for the built sub-request. The representation
	 * passthrough is overridden if a representation is explicitly specified
	 * in the configuration document passed to the builder.
	 * @param aPassthrough true if representation passthrough is desired
	 */
	public void setPassthroughRequestedRepresentation(boolean aPassthrough)
	{
		mPassthroughRepresentation = aPassthrough;
	}
	
        /**
	 * Serialize this RequestBuilder as HDS.
	 * @param b HDS builder
	 */
	public void writeHDS(HDSBuilder b)
	{
		// Headers and the passthrough flag are not written. Non-string argument values appear only
		// as a nested request or an empty literal node.
		b.pushNode("request");
		if (mVerb != 0)
		{
			b.addNode("verb", RequestFactory.verbString(mVerb)); 
		}
		b.addNode("identifier", mIdentifier);
		if (mArguments.length > 0)
		{
			b.pushNode("arguments");
			for (Arg arg:mArguments)
			{
				// node text is the String value
				String v = null;
				Object value = arg.mValue;
				if (value instanceof String)
				{		
					v = (String)value;
				}
				// v is null for nested requests and XML literals, giving an arg node without text.
				b.pushNode("arg", v);  
				b.addNode("@name", arg.mName); 
				if (arg.mMethod.length() > 0)
				{
					b.addNode("@method", arg.mMethod);
				}
				if (arg.mTolerant)
				{
					b.addNode("@tolerant", arg.mTolerant);
				}
				if (value instanceof RequestBuilder)
				{
					// recurse'm
					RequestBuilder builder = (RequestBuilder)value;
					builder.writeHDS(b);
				}
				else if (!(value instanceof String))
				{
					b.addNode("literal", null);
				}
				b.popNode(); // arg
			}
			b.popNode(); // arguments
		}
		if (mVarargs)
		{
			b.addNode("varargs", null);
		}
		if (mRepClass.length() > 0)
		{
			b.addNode("representation", mRepClass);
		}
		b.popNode(); // request
	}

	/**
	 * Construct a request that is equivalent to the configured declarative request declaration.				
	 * @param aContext The request context used to create the request
	 * @param aArguments Optional variable arguments, may be null
	 * @param aRepresentationClassLoader Class loader for representation classes, may be null
	 * @return The request that has been built.
	 * @throws Exception If the request can't be built for some reason.
	 */
	public INKFRequest buildRequest(INKFRequestContext aContext, Arguments aArguments, ClassLoader aRepresentationClassLoader) throws Exception
	{
		// Substitutions are resolved on every build, so one builder can serve many requests.
		String identifier = buildArgumentValueWithSubs(mIdentifier, aContext, aArguments);
		INKFRequest result = aContext.createRequest(identifier);
		if (mVerb != 0)
		{
			result.setVerb(mVerb); 
		}
		// add rep class
		// An explicit class wins over passthrough.
		if(mRepClass.length() > 0)
		{
			// A loader created here is also passed on to nested requests and literal classes
			// below.
			if(aRepresentationClassLoader == null)
			{
				// since the rep class can come from any module we create
				// a special class loader that can see all modules
				aRepresentationClassLoader = new RequestScopeClassLoader(aContext.getKernelContext().getThisKernelRequest().getRequestScope());
			}
			Class representationClass = aRepresentationClassLoader.loadClass(mRepClass);
			result.setRepresentationClass(representationClass);	
		}
		else if(mPassthroughRepresentation)
		{
			result.setRepresentationClass(aContext.getThisRequest().getRepresentationClass());	
		}
		
		// Sentinel compared by identity. While a value still holds it, the argument is added by
		// identifier rather than by representation.
		final String NOVAL = "ArgWithNoValueYet";
		//Add arguments to sub-request
		for (Arg arg:mArguments)
		{
			String name = arg.mName;
			String method = arg.mMethod;
			boolean isPrimaryArg = name.equals("primary");
			
			Object v = arg.mValue;
			if (v instanceof String)
			{
				String value = (String)v;
				
				// Any failure while building a string-valued argument drops just that argument
				// when it is tolerant; otherwise the build fails.
				try
				{
					// build the value replacing any [[arg:...]] substitutions
					value = buildArgumentValueWithSubs(value, aContext, aArguments);
					
					Object valueRepresentation = NOVAL;
					Arguments.ArgType valueType = null;
					// The whole substituted value, e.g. "arg:in", must equal a name given to
					// Arguments, and the first matching row wins. A reference replaces the
					// identifier text; other kinds supply the representation.
					if(aArguments != null)
					{
						TupleList argValues = aArguments.getData();
						for(int j=0;j<argValues.size();j++) 
						{
							if(value.equals(argValues.getValue(j, 0)))
							{
								// yes, its an argument hit defined in aArguments
								// so get the type and lookup the value accordingly
								valueType = (Arguments.ArgType)argValues.getValue(j, 1);
								if(valueType == Arguments.ArgType.REFERENCE)
								{
									value = (String)argValues.getValue(j, 2);
									break;
								}
								else
								{
									valueRepresentation = argValues.getValue(j,2);
									break;
								}
							}
						}
					}
					
					// With method value and nothing supplied, the identifier is sourced now and
					// its response passed on, so the sub-request depends on that response.
					if(method.equals("value") && valueRepresentation == NOVAL)
					{
						// keep the source operation outside the addArgumentByValue()
						// if this is a response it is a dependent node.
						
						valueRepresentation = aContext.sourceForResponse(value);
						valueType = Arguments.ArgType.RESPONSE;
					}
					else if(method.equals("data-uri"))
					{
						// keep the transrept outside the addArgument()
						// to allow the response to be matched against the request
						//			
						INKFResponseReadOnly<IBinaryStreamRepresentation> resp = null;
						// data-uri turns the resource into a data: URI string and resets the
						// sentinel, so the URI is then added as an ordinary identifier.
						if(valueRepresentation==NOVAL)
						{
							resp = aContext.sourceForResponse(value, IBinaryStreamRepresentation.class);
						}
						else
						{
							Object source;
																		
							if (valueType == Arguments.ArgType.RESPONSE)
							{
								source = ((INKFResponseReadOnly)valueRepresentation).getRepresentation();
							}
							else
							{
								source = valueRepresentation;
							}
							resp = aContext.transreptForResponse(source, IBinaryStreamRepresentation.class);
						}
						value = Utils.toDataURI(resp.getRepresentation(), resp.getMimeType());
						valueRepresentation = NOVAL;
					}
					else if(method.equals("as-string"))
					{
						// as-string passes text by value: for "arg:x" the incoming request's
						// argument x, else the identifier text itself. If x is absent and nothing
						// came through Arguments, the sentinel stays and "arg:x" is added as an
						// identifier.
						if(value.startsWith("arg:"))
						{
							// value of an argument
							String argName = value.substring(4);
							String argValue = aContext.getThisRequest().getArgumentValue(argName);
							if(argValue != null)
							{
								valueRepresentation = argValue;
							}
						}
						else
						{	valueRepresentation = value;
						}
						valueType = Arguments.ArgType.VALUE;
					}
					else if(method.equals("from-string"))
					{
						// from-string reads a string and uses it as the identifier. It comes from
						// a supplied representation when there is one, else from sourcing the
						// value.
						if(valueRepresentation != NOVAL)
						{
							if(valueRepresentation instanceof String)
							{
								value = (String)valueRepresentation;
							}
							else
							{
								value = aContext.transrept(valueRepresentation,String.class);
													
							}
						}
						else
						{
							value = aContext.source(value, String.class);							
						}
						valueRepresentation = NOVAL;	
					}
					
					// The remaining identifier is added as a reference. A primary argument is
					// sourced first and attached from its response.
					if(valueRepresentation == NOVAL)
					{
						// If adding an arg: identifier fails only because that argument is missing
						// from the incoming request, the argument is skipped. Any other failure
						// propagates.
						try
						{
							if(isPrimaryArg)
							{		
								INKFResponseReadOnly sourcedPrimary = aContext.sourceForResponse(value);
								result.addPrimaryArgumentFromResponse(sourcedPrimary);
							}
							else
							{
								result.addArgument(name, value);
							}							
						}
						catch (NKFException e)
						{
							// oops - lets see if it is a missing arg: argument identifier
							if(!value.startsWith("arg:"))
							{
								// Nope, not an arg: identifier.
								// we tried and failed to interpret this properly
								// throw the exception and give up
								throw e;
							}
							else
							{
								// The formatted id is cached in a static field shared by all
								// builders.
								if (sNoArgExceptionId == null)
								{
									sNoArgExceptionId = aContext.getKernelContext().getKernel().getLogger().format("EX_NKF_REQ_NO_ARG");
								}
								if(!e.getDeepestId().equals(sNoArgExceptionId))
								{
									// ...  its possible but not a missing argument
									throw e;
								}
							}
						}				
					}		
					else if(valueType == Arguments.ArgType.RESPONSE)
					{
						// we have the response so use it
						INKFResponseReadOnly valueResponse =  (INKFResponseReadOnly)valueRepresentation;
						if(isPrimaryArg)
						{
							result.addPrimaryArgumentFromResponse(valueResponse);
						}
						else
						{
							result.addArgumentFromResponse(name, valueResponse);
						}
					}
					else if(valueType == Arguments.ArgType.REFERENCE)
					{
						// if the value is an argument identifier add it as a reference
						if(isPrimaryArg)
						{ 
							result.addPrimaryArgument(valueRepresentation);
						}
						else
						{
							result.addArgument(name, (String)valueRepresentation);
						}
					}
					else
					{
						// pass the representation by value, bypassing
						// serialization and parsing
						if(isPrimaryArg)
						{
							result.addPrimaryArgument(valueRepresentation);
						}
						else
						{   
							result.addArgumentByValue(name, valueRepresentation);
						}
					}
				}	
				catch (Exception e)
				{
					// could not build the argument because of a missing sub or arg
					// throw pass the exception back up the stack if the argument 
					// is not tolerant. This will cause the request to fail if necessary
					if(!arg.mTolerant)
					{
						throw e;
					}
				}				
			}
			else if (v instanceof RequestBuilder)
			{
				// recurse'm
				RequestBuilder b = (RequestBuilder)v;
				// Nested requests get the same Arguments and class loader and are added by
				// request. They fall outside the tolerant handling.
				INKFRequest req = b.buildRequest(aContext, aArguments, aRepresentationClassLoader);
				result.addArgumentByRequest(name, req);
			}
			else
			{
				// bootstrap a document from the XML literal
				Node literalRoot = (Node)v;
				// parse literal
				Object[] argTypePair = parseLiteral(literalRoot, aRepresentationClassLoader, aContext);
				Object value = argTypePair[0];
				// add node argument
				if(method.equals("data-uri"))
				{
					// XML literals sent as data-uri always carry the text/xml MIME type.
					IBinaryStreamRepresentation rep = aContext.transrept(value,IBinaryStreamRepresentation.class);
					result.addArgument(name, Utils.toDataURI(rep, "text/xml"));
				}
				else
				{
					if(isPrimaryArg) // add primary arg
					{
						result.addPrimaryArgument(value);
					}
					else
					{
						result.addArgumentByValue(name, value);
					}
				}
			}
		}

		// varargs copies each incoming argument whose name is not declared here. A declared name,
		// even one dropped as tolerant, blocks the copy.
		if (mVarargs)
		{
			// enumerate the request arguments and add them to the param list
			INKFRequestReadOnly reqIn = aContext.getThisRequest();
			for (int i = 0; i < reqIn.getArgumentCount(); i++)
			{
				String name = reqIn.getArgumentName(i);
				// check if we have already implicitly copied this argument from the
				// configuration
				boolean found = false;
				for (int j = 0; j < mArguments.length; j++)
				{
					if (mArguments[j].mName.equals(name))
					{
						// do not retransfer argument already declared explicitly
						// in the configuration
						found = true;
						break;
					}
				}
				if (!found)
				{
					String value = reqIn.getArgumentValue(i);
					try
					{
						// Arguments that cannot be added as absolute identifiers are skipped.
						result.addArgumentAsAbsolute(name, value);
					}
					catch (Exception e)
					{
						// skip arguments that can't be added as absolute
					}
				}
			}
		}
		
		// Add any HTTP-style headers provided
		for (Header header:mHeaders)
		{
			// literal value handling
			Object v = header.mValue;
			// XML literal headers are parsed again on every build, giving a fresh value each time.
			Object rep;
			if (v instanceof String)
			{
				rep = v;
			}
			else
			{
				// bootstrap a document from the XML literal
				Node literalRoot = (Node)v;
				// parse literal configuration
				Object[] argTypePair = parseLiteral(literalRoot, aRepresentationClassLoader, aContext);
				rep = argTypePair[0];
			}
			result.setHeader(header.mName, rep, header.mSticky); 
		}
		
		return result;
	}
	
	/**
	 * Replaces each [[arg:name]] with a reference from aArguments or, failing that, the incoming
	 * request's argument. It fails with EX_NKF_REQ_NO_ARG when neither has one. E.g.
	 * "res:/doc/[[arg:id]].xml" with id = "42": p1 = 9, the name runs from index 15 up to "]]",
	 * and the result is "res:/doc/42.xml".
	 */
	private static String buildArgumentValueWithSubs(String aArgValue, INKFRequestContext aContext, Arguments aArguments)	throws Exception
	{
		int p2, p1;
		// The scan restarts from the beginning after each replacement, so a substituted value
		// containing "[[arg:" is expanded too. Without a closing "]]" the current text is
		// returned.
		while ((p1 = aArgValue.indexOf("[[arg:")) >= 0)
		{
			p2 = aArgValue.indexOf("]]", p1);
			if (p2 <= 0)
			{
				break;
			}
			String argName = aArgValue.substring(p1+6, p2);
			String argValue = null;
					
			if(aArguments != null)
			{
				TupleList argValues = aArguments.getData();
				String argURI = "arg:" + argName;
				for(int j=0;j<argValues.size();j++) 
				{
					if(argURI.equals(argValues.getValue(j, 0)))
					{
						// yes, its an argument hit defined in aArguments
						// only references are substituted
						Arguments.ArgType type = (Arguments.ArgType)argValues.getValue(j, 1);
						if(type == Arguments.ArgType.REFERENCE)
						{
							argValue = (String)argValues.getValue(j, 2);
							break;
						}
					}
				}	
			}
			if (argValue == null)
			{
				argValue = aContext.getThisRequest().getArgumentValue(argName);
			}
			if (argValue == null)
			{
				IMessages messages = aContext.getKernelContext().getKernel().getLogger();
				throw Utils.createFormattedNKFException("EX_NKF_REQ_NO_ARG", "MSG_NKF_REQ_NO_ARG", null, null, messages, argName);
			}
			aArgValue = aArgValue.substring(0,p1)+argValue+aArgValue.substring(p2+2);
		}
		return aArgValue;
	}

	/**
	 * Type attribute values match these names ignoring case; any other value is taken as a class
	 * name.
	 */
	private enum LiteralType
	{
		BYTE, SHORT, INTEGER, LONG, FLOAT, DOUBLE, BOOLEAN, CHAR,
		STRING, XML, HDS, OTHER
	}
	
	/**
	 * Parses a literal declaration into a value and its type
	 * 
	 * @param aNode The literal node to parse
	 * @param aRepresentationClassLoader The classloader used to parse the class;
	 * may be null if a custom classloader not being used
	 * @param aContext A context for creating resource exceptions
	 * @return a pair of the value for aNode and its type
	 */
	public static Object[] parseLiteral(Node aNode, ClassLoader aRepresentationClassLoader, INKFRequestContext aContext) throws Exception
	{
		// Returns {value, Class}. The Class selects a constructor when literals are nested.
		Object result;
		Class resultType;
		if (aNode.getNodeName().equals("literal") && aNode.getNodeType() == Node.ELEMENT_NODE
			&& ((Element)aNode).getAttributeNode("type") != null)
		{
			// typed literal
			
			Element e = (Element)aNode;
			String type = e.getAttribute("type");
			LiteralType lt;
			try
			{
				// "integer" and "Integer" both match; "int" does not and is then loaded as a
				// class.
				lt = LiteralType.valueOf(type.toUpperCase());
			}
			catch (IllegalArgumentException iae)
			{
				lt = LiteralType.OTHER;
			}
			
			// Scalar and string types take only text, so a child element is an error.
			if (lt != LiteralType.XML && lt != LiteralType.HDS && lt != LiteralType.OTHER &&
				XMLUtils.getFirstChildElement(e) != null)
			{
				throw aContext.createFormattedException("EX_RQT_BUILDER_CONFIG", "MSG_RQT_LITERAL_FRAG_UNEXPECTED", XMLUtils.getPathFor(aNode), null, type);
			}
			
			String textValue = XMLUtils.getText(e);
			switch (lt)
			{
			case STRING:
				result = textValue;
				resultType = String.class;
				break;
				
			case BYTE:
				// Unparseable or out-of-range text throws NumberFormatException, e.g. 300 as a
				// byte.
				result = Byte.parseByte(textValue);
				// Primitive classes are reported so an enclosing literal can match constructors
				// with primitive parameters. Constructor.newInstance unboxes the boxed value.
				resultType = Byte.TYPE;
				break;
				
			case SHORT:
				result = Short.parseShort(textValue);
				resultType = Short.TYPE;
				break;
				
			case INTEGER:
				result = Integer.parseInt(textValue);
				resultType = Integer.TYPE;
				break;
				
			case LONG:
				result = Long.parseLong(textValue);
				resultType = Long.TYPE;
				break;

			case FLOAT:
				result = Float.parseFloat(textValue);
				resultType = Float.TYPE;
				break;
				
			case DOUBLE:
				result = Double.parseDouble(textValue);
				resultType = Double.TYPE;
				break;

			case BOOLEAN:
				// Any text other than "true", ignoring case, parses as false.
				result = Boolean.parseBoolean(textValue);
				resultType = Boolean.TYPE;
				break;
				
			case CHAR:
				if (textValue.length() != 1)
				{
					throw aContext.createFormattedException("EX_RQT_BUILDER_CONFIG", "MSG_RQT_LITERAL_CHAR", XMLUtils.getPathFor(aNode), null);
				}
				result = textValue.charAt(0);
				resultType = Character.TYPE;
				break;
				
			case XML:
				Element fragmentRoot = XMLUtils.getFirstChildElement(e);
				// An XML literal needs exactly one child element. It is copied into a new document
				// so the value is detached from the declaration.
				if (fragmentRoot == null || XMLUtils.getNextSiblingElement(fragmentRoot) != null)
				{
					throw aContext.createFormattedException("EX_RQT_BUILDER_CONFIG", "MSG_RQT_LITERAL_XML", XMLUtils.getPathFor(aNode), null);
				}
				Document fragment = XMLUtils.newDocument();
				fragment.appendChild(fragment.importNode(fragmentRoot, true));
				result = fragment;
				resultType = Document.class;
				break;
			
			case HDS:
				fragmentRoot = XMLUtils.getFirstChildElement(e);
				if (fragmentRoot == null)
				{
					throw aContext.createFormattedException("EX_RQT_BUILDER_CONFIG", "MSG_RQT_LITERAL_HDS", XMLUtils.getPathFor(aNode), null);
				}
				result = HDSFactory.parseDOM(fragmentRoot);
				resultType = IHDSNode.class;
			
				// if this element has a subsequent sibling this is a forest and
				// we need to collect the java HDS nodes into the first node
				fragmentRoot = XMLUtils.getNextSiblingElement(fragmentRoot);
				// Several sibling elements form a forest. The children of each parsed root are
				// merged, in order, under one builder root.
				if (fragmentRoot != null)
				{
					HDSBuilder b = new HDSBuilder();
					b.importChildren((IHDSNode)result);
					do
					{
						IHDSNode n = HDSFactory.parseDOM(fragmentRoot);
						b.importChildren(n);
						fragmentRoot = XMLUtils.getNextSiblingElement(fragmentRoot);
					} while (fragmentRoot != null);
					result = b.getRoot();
				}
				break;
				
			default:
				// any other type is the name of a class to construct
				if(aRepresentationClassLoader == null)
				{
					// since the rep class can come from any module we create
					// a special class loader that can see all modules
					aRepresentationClassLoader = new RequestScopeClassLoader(aContext.getKernelContext().getThisKernelRequest().getRequestScope());
				}
				Class c;
				try
				{
					c = aRepresentationClassLoader.loadClass(type);
				}
				catch (ClassNotFoundException ex)
				{
					throw aContext.createFormattedException("EX_RQT_BUILDER_CONFIG", "MSG_RQT_LITERAL_CLASS", XMLUtils.getPathFor(aNode), null, type);
				}
			
				// recurse down the DOM assembling an array of parameters
				List<Object[]> args =  new ArrayList<Object[]>();
				// Every child element must itself be a literal, and each becomes one constructor
				// argument in document order.
				for (Element e2 = XMLUtils.getFirstChildElement(e); 
				     e2 != null; 
				     e2 = XMLUtils.getNextSiblingElement(e2))
				{
					if (!e2.getNodeName().equals("literal"))
					{
						throw aContext.createFormattedException("EX_RQT_BUILDER_CONFIG", "MSG_RQT_LITERAL_CONSTRUCTOR_ARG", XMLUtils.getPathFor(e2), null);
					}
					Object[] argTypePair = parseLiteral(e2, aRepresentationClassLoader, aContext);
					args.add(argTypePair);
				}
				
				// discover a constructor compatible with the parameters
				Class[] types = new Class[args.size()];
				for (int i = 0; i < types.length; i++)
				{
					Object[] argTypePair = args.get(i);
					types[i] = (Class)argTypePair[1];
				}
				
				Constructor constructor;
				try
				{
					// getConstructor needs an exact public match. An integer literal finds only an
					// int parameter, and an untyped XML child counts as Document.
					constructor = c.getConstructor(types);
				}
				catch (NoSuchMethodException ex)
				{
					throw aContext.createFormattedException("EX_RQT_BUILDER_CONFIG", "MSG_RQT_LITERAL_CONSTRUCTOR_NOT_FOUND",
						XMLUtils.getPathFor(aNode), null, c.getName(), Utils.arrayToString(types, 128));
				}
				
				// construct object
				Object[] argArray = new Object[args.size()];
				for (int i = 0; i < argArray.length; i++)
				{
					Object[] argTypePair = args.get(i);
					argArray[i] = argTypePair[0];
				}
				result = constructor.newInstance(argArray);
				resultType = c;
			}
		}
		else
		{
			// untyped literal
			if (aNode == aNode.getOwnerDocument().getDocumentElement())
			{
				// root node
				result = aNode.getOwnerDocument();
			}
			else
			{
				// non-root document fragments migrate to a freshly created document
				Document fragment = XMLUtils.newDocument();
				// A non-root element is copied into its own document. A root element's document is
				// used as it is, without copying.
				fragment.appendChild(fragment.importNode(aNode, true));
				result = fragment;
			}
			resultType = Document.class;
		}
		
		return new Object[]{result, resultType};
	}
	
	/**
	 * Values are keyed by the exact text used in the declaration, including the prefix, e.g.
	 * "arg:in".
	 */
	public static class Arguments
	{
		/**
		 * REFERENCE holds an identifier string, VALUE a representation, RESPONSE an
		 * INKFResponseReadOnly.
		 */
		enum ArgType {REFERENCE, VALUE, RESPONSE};
		/**
		 * Columns are name, type and value.
		 */
		private TupleList mArguments = new TupleList(3, 4);

		/**
		 * Adds an argument to a native NKF request. This method should be used if
		 * the argument serialization (e.g. if the argument name is
		 * "sometricky:value") or parsing is tricky
		 * 
		 * @param aName The argument to be asserted.
		 * @param aRepresentation The argument representation provided by value to
		 * the sub request.
		 */
		public void addArgumentByValue(String aName, Object aRepresentation)
		{
		 	mArguments.put(aName, ArgType.VALUE, aRepresentation);
		}

		/**
		 * Adds an argument to a native NKF request.
		 * 
		 * @param aName The argument to be asserted.
		 * @param aIdentifier The identifier of the resource to be used as the
		 * argument.
		 */
		public void addArgument(String aName, String aIdentifier)
		{
		 	mArguments.put(aName, ArgType.REFERENCE, aIdentifier);
		}

		/**
		 * Adds an argument to a native NKF request from the response of an existing request.
		 * @param aName The argument to be asserted.
		 * @param aResponse The response to be used that will be used as the argument.
		 */
		public void addArgumentFromResponse(String aName, INKFResponseReadOnly aResponse)
		{
		 	mArguments.put(aName, ArgType.RESPONSE, aResponse);
		}
		
		TupleList getData()
		{
			return mArguments;
		}
	}
}
