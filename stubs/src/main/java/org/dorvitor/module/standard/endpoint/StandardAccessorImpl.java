// Stand-in for the kernel host: the base of accessors, called by verb.
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;

public abstract class StandardAccessorImpl extends StandardEndpointImpl
{
	public void onRequest(INKFRequestContext aContext) throws Exception
	{
		switch (aContext.getThisRequest().getVerb())
		{
		case INKFRequestReadOnly.VERB_SINK: onSink(aContext); break;
		case INKFRequestReadOnly.VERB_EXISTS: onExists(aContext); break;
		default: onSource(aContext);
		}
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		throw unsupported(aContext);
	}

	public void onSink(INKFRequestContext aContext) throws Exception
	{
		throw unsupported(aContext);
	}

	public void onExists(INKFRequestContext aContext) throws Exception
	{
		throw unsupported(aContext);
	}
}
