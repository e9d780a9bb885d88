// Stand-in for the kernel host: a request with its identifier, verb, arguments and headers.
package org.dorvitor.request.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.RequestContext;
import org.dorvitor.layer0.nkf.impl.Response;
import org.dorvitor.urii.ISpace;
import org.dorvitor.util.MultiMap;

public class Request implements INKFRequest
{
	private final String mIdentifier;
	private final RequestContext mContext;
	private int mVerb = VERB_SOURCE;
	private Class mRepresentationClass;
	private final MultiMap mHeaders = new MultiMap();
	private final List<Arg> mArguments = new ArrayList<Arg>();
	private List<Arg> mParsed = new ArrayList<Arg>();
	private Object mPrimary;

	public Request(String aIdentifier, RequestContext aContext)
	{
		mIdentifier = aIdentifier;
		mContext = aContext;
	}

	public static class Arg
	{
		public final String mName;
		public final String mIdentifier;
		public final Object mValue;

		public Arg(String aName, String aIdentifier, Object aValue)
		{
			mName = aName;
			mIdentifier = aIdentifier;
			mValue = aValue;
		}
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}

	public int getVerb()
	{
		return mVerb;
	}

	public void setVerb(int aVerb)
	{
		mVerb = aVerb;
	}

	public Class getRepresentationClass()
	{
		return mRepresentationClass;
	}

	public void setRepresentationClass(Class aClass)
	{
		mRepresentationClass = aClass;
	}

	public MultiMap getHeaders()
	{
		return mHeaders;
	}

	public int getPriority()
	{
		return 0;
	}

	public void setHeader(String aName, Object aValue)
	{
		mHeaders.put(aName, aValue);
	}

	public void setHeader(String aName, Object aValue, boolean aSticky)
	{
		mHeaders.put(aName, aValue);
	}

	public List<ISpace> getRequestScope()
	{
		return mContext.getKernel().getResolvableSpaces();
	}

	public void setParsedArguments(List<Arg> aParsed)
	{
		mParsed = aParsed;
	}

	private List<Arg> all()
	{
		List<Arg> l = new ArrayList<Arg>(mParsed);
		l.addAll(mArguments);
		return l;
	}

	public Arg getArgument(String aName)
	{
		for (Arg a : all())
		{
			if (a.mName.equals(aName))
			{
				return a;
			}
		}
		return null;
	}

	public int getArgumentCount()
	{
		return all().size();
	}

	public String getArgumentName(int aIndex)
	{
		return all().get(aIndex).mName;
	}

	public String getArgumentValue(int aIndex)
	{
		return all().get(aIndex).mIdentifier;
	}

	public String getArgumentValue(String aName)
	{
		Arg a = getArgument(aName);
		return a == null ? null : a.mIdentifier;
	}

	public boolean argumentExists(String aName)
	{
		return getArgument(aName) != null;
	}

	public void addArgument(String aName, String aIdentifier) throws NKFException
	{
		if (aIdentifier.startsWith("arg:"))
		{
			Arg a = mContext.getArgumentOfThisRequest(aIdentifier.substring(4));
			mArguments.add(new Arg(aName, a.mIdentifier, a.mValue));
		}
		else
		{
			addArgumentAsAbsolute(aName, aIdentifier);
		}
	}

	public void addArgumentAsAbsolute(String aName, String aIdentifier)
	{
		mArguments.add(new Arg(aName, aIdentifier, null));
	}

	public void addArgumentByValue(String aName, Object aRepresentation)
	{
		mArguments.add(new Arg(aName, "pbv:" + aName, aRepresentation == null ? new Response(null, null) : aRepresentation));
	}

	public void addArgumentByRequest(String aName, INKFRequest aRequest)
	{
		mArguments.add(new Arg(aName, aRequest.getIdentifier(), aRequest));
	}

	public void addArgumentFromResponse(String aName, INKFResponseReadOnly aResponse)
	{
		mArguments.add(new Arg(aName, "pbv:" + aName, aResponse));
	}

	public void addPrimaryArgument(Object aRepresentation)
	{
		mPrimary = aRepresentation;
	}

	public void addPrimaryArgumentFromResponse(INKFResponseReadOnly aResponse)
	{
		mPrimary = aResponse.getRepresentation();
	}

	public Object getPrimary()
	{
		return mPrimary;
	}

	public String toString()
	{
		return RequestFactory.toShortString(this);
	}
}
