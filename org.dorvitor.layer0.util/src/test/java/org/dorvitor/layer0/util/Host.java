/*
 * Test endpoint whose static state is shared with the tests. active:host runs the Body set in
 * sBody with this endpoint's context, and any other identifier records the request and its
 * arguments and answers echo.
 */
package org.dorvitor.layer0.util;

import java.util.HashMap;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.impl.Request;

/** active:host runs the test's body inside an endpoint; active:echo keeps what it received. */
public class Host extends StandardAccessorImpl
{
	interface Body
	{
		Object run(INKFRequestContext aContext) throws Exception;
	}

	static Body sBody;
	static Request sRequest;
	static Map<String, Object> sReceived = new HashMap<String, Object>();

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		if (aContext.getThisRequest().getIdentifier().startsWith("active:host"))
		{
			aContext.createResponseFrom(sBody.run(aContext));
			return;
		}
		sRequest = (Request)aContext.getThisRequest();
		sReceived.clear();
		for (int i = 0; i < sRequest.getArgumentCount(); i++)
		{
			Request.Arg a = sRequest.getArgument(sRequest.getArgumentName(i));
			// By-identifier arguments are kept as their identifier, and by-value ones are sourced
			// through arg: to get the value itself.
			sReceived.put(a.mName, a.mValue == null ? a.mIdentifier : aContext.source("arg:" + a.mName));
		}
		aContext.createResponseFrom("echo");
	}
}
