// Stand-in for the kernel host: the base of transreptors, which convert one representation class to another.
package org.dorvitor.module.standard.endpoint;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.nkf.INKFRequestContext;

public abstract class StandardTransreptorImpl extends StandardEndpointImpl
{
	private final List<Class> mFrom = new ArrayList<Class>();
	private final List<Class> mTo = new ArrayList<Class>();

	protected void declareFromRepresentation(Class aClass)
	{
		mFrom.add(aClass);
	}

	protected void declareToRepresentation(Class aClass)
	{
		mTo.add(aClass);
	}

	public List<Class> getFromRepresentations()
	{
		return mFrom;
	}

	public List<Class> getToRepresentations()
	{
		return mTo;
	}

	public void onRequest(INKFRequestContext aContext) throws Exception
	{
		onTransrept(aContext);
	}

	public abstract void onTransrept(INKFRequestContext aContext) throws Exception;
}
