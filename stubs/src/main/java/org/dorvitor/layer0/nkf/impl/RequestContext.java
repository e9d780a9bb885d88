// Stand-in for the kernel host: the context that the kernel hands an endpoint for one request.
package org.dorvitor.layer0.nkf.impl;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.INKFKernelContext;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.request.impl.Request;

public class RequestContext implements INKFRequestContext, INKFKernelContext
{
	private final Kernel mKernel;
	private final Request mRequest;
	private final String mSourceIdentifier;
	private Response mResponse;

	public RequestContext(Kernel aKernel, Request aRequest, String aSourceIdentifier)
	{
		mKernel = aKernel;
		mRequest = aRequest;
		mSourceIdentifier = aSourceIdentifier;
	}

	public Kernel getKernel()
	{
		return mKernel;
	}

	public Request getThisKernelRequest()
	{
		return mRequest;
	}

	public Request getThisRequest()
	{
		return mRequest;
	}

	public INKFKernelContext getKernelContext()
	{
		return this;
	}

	public Response getResponse()
	{
		return mResponse;
	}

	public Request.Arg getArgumentOfThisRequest(String aName) throws NKFException
	{
		Request.Arg a = mRequest == null ? null : mRequest.getArgument(aName);
		if (a == null)
		{
			throw new NKFException(mKernel.getLogger().format("EX_NKF_REQ_NO_ARG"), mKernel.getLogger().format("MSG_NKF_REQ_NO_ARG", aName));
		}
		return a;
	}

	public INKFRequest createRequest(String aIdentifier)
	{
		return new Request(aIdentifier, this);
	}

	public Object issueRequest(INKFRequest aRequest) throws NKFException
	{
		return issueRequestForResponse(aRequest).getRepresentation();
	}

	public Response issueRequestForResponse(INKFRequest aRequest) throws NKFException
	{
		return mKernel.issue((Request)aRequest);
	}

	public Object source(String aIdentifier) throws NKFException
	{
		return source(aIdentifier, null);
	}

	public <T> T source(String aIdentifier, Class<T> aClass) throws NKFException
	{
		return (T)sourceForResponse(aIdentifier, aClass).getRepresentation();
	}

	public INKFResponseReadOnly sourceForResponse(String aIdentifier) throws NKFException
	{
		return sourceForResponse(aIdentifier, null);
	}

	public INKFResponseReadOnly sourceForResponse(String aIdentifier, Class aClass) throws NKFException
	{
		if (aIdentifier.startsWith("arg:"))
		{
			Request.Arg a = getArgumentOfThisRequest(aIdentifier.substring(4));
			Object v = a.mValue;
			if (v instanceof INKFRequest)
			{
				v = issueRequestForResponse((INKFRequest)v);
			}
			if (v instanceof Response)
			{
				Response r = (Response)v;
				return aClass == null || r.getRepresentation() == null ? r : r.withRepresentation(transrept(r.getRepresentation(), aClass));
			}
			if (v != null)
			{
				return new Response(aClass == null ? v : transrept(v, aClass), null);
			}
			aIdentifier = a.mIdentifier;
		}
		INKFRequest req = createRequest(aIdentifier);
		req.setRepresentationClass(aClass);
		return issueRequestForResponse(req);
	}

	public <T> T sourcePrimary(Class<T> aClass) throws NKFException
	{
		return transrept(mRequest.getPrimary(), aClass);
	}

	public void sink(String aIdentifier, Object aRepresentation) throws NKFException
	{
		INKFRequest req = createRequest(aIdentifier);
		req.setVerb(Request.VERB_SINK);
		req.addPrimaryArgument(aRepresentation);
		issueRequestForResponse(req);
	}

	public boolean exists(String aIdentifier) throws NKFException
	{
		INKFRequest req = createRequest(aIdentifier);
		req.setVerb(Request.VERB_EXISTS);
		req.setRepresentationClass(Boolean.class);
		return (Boolean)issueRequest(req);
	}

	public <T> T transrept(Object aRepresentation, Class<T> aClass) throws NKFException
	{
		return (T)mKernel.transrept(aRepresentation, aClass);
	}

	public INKFResponseReadOnly transreptForResponse(Object aRepresentation, Class aClass) throws NKFException
	{
		return new Response(transrept(aRepresentation, aClass), null);
	}

	public INKFResponse createResponseFrom(Object aRepresentation)
	{
		mResponse = new Response(aRepresentation, null);
		return mResponse;
	}

	public void setCWU(String aIdentifier)
	{
	}

	public String getRuntimeSourceIdentifier()
	{
		return mSourceIdentifier;
	}

	public NKFException createFormattedException(String aId, String aMessageKey, String aLocation, Throwable aCause, Object... aArgs)
	{
		String m = mKernel.getLogger().format(aMessageKey, aArgs);
		return new NKFException(mKernel.getLogger().format(aId), aLocation == null ? m : m + " at " + aLocation, aCause);
	}
}
