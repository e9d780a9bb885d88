// Stand-in for the kernel host: a response with its representation, mime type, headers and expiry.
package org.dorvitor.layer0.nkf.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFExpiryFunction;
import org.dorvitor.layer0.nkf.INKFResponse;

public class Response implements INKFResponse
{
	private Object mRepresentation;
	private String mMimeType;
	private final Map<String, Object> mHeaders = new LinkedHashMap<String, Object>();
	private int mExpiryType = EXPIRY_NEVER;
	private Object mExpiry;

	public Response(Object aRepresentation, String aMimeType)
	{
		if (aRepresentation instanceof Response)
		{
			Response r = (Response)aRepresentation;
			mRepresentation = r.mRepresentation;
			mMimeType = r.mMimeType;
			mHeaders.putAll(r.mHeaders);
		}
		else
		{
			mRepresentation = aRepresentation;
			mMimeType = aMimeType;
		}
	}

	public Response withRepresentation(Object aRepresentation)
	{
		Response r = new Response(this, null);
		r.mRepresentation = aRepresentation;
		r.mExpiryType = mExpiryType;
		r.mExpiry = mExpiry;
		return r;
	}

	public Object getRepresentation()
	{
		return mRepresentation;
	}

	public String getMimeType()
	{
		return mMimeType;
	}

	public Object getHeaderValue(String aName)
	{
		return mHeaders.get(aName);
	}

	public Map<String, Object> getHeaders()
	{
		return mHeaders;
	}

	public void setExpiry(int aType)
	{
		mExpiryType = aType;
	}

	public void setExpiry(int aType, long aTime)
	{
		mExpiryType = aType;
		mExpiry = aTime;
	}

	public void setExpiry(int aType, INKFExpiryFunction aFunction)
	{
		mExpiryType = aType;
		mExpiry = aFunction;
	}

	public boolean isExpired()
	{
		long now = System.currentTimeMillis();
		switch (mExpiryType)
		{
		case EXPIRY_ALWAYS: return true;
		case EXPIRY_CONSTANT: return now > (Long)mExpiry;
		case EXPIRY_FUNCTION: return ((INKFExpiryFunction)mExpiry).isExpired(now);
		default: return false;
		}
	}

	public void setHeader(String aName, Object aValue)
	{
		mHeaders.put(aName, aValue);
	}

	public void setMimeType(String aMimeType)
	{
		mMimeType = aMimeType;
	}
}
