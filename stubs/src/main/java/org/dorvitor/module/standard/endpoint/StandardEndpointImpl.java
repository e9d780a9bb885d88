// Stand-in for the kernel host: the base of endpoints, commissioned and decommissioned by the kernel.
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.meta.IPhysicalEndpointMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.urii.IEndpoint;

public abstract class StandardEndpointImpl implements IEndpoint
{
	private IKernel mKernel;
	private IPhysicalEndpointMeta mMeta;

	protected void declareThreadSafe()
	{
	}

	protected void declareVerboseUnhandledExceptions(boolean aVerbose)
	{
	}

	public IPhysicalEndpointMeta getMeta()
	{
		return mMeta;
	}

	public IKernel getKernel()
	{
		return mKernel;
	}

	public void setMeta(IPhysicalEndpointMeta aMeta)
	{
		mMeta = aMeta;
	}

	public void commission(INKFRequestContext aContext) throws Exception
	{
		mKernel = aContext.getKernelContext().getKernel();
		postCommission(aContext);
	}

	public void decommission(INKFRequestContext aContext) throws Exception
	{
		preDecommission(aContext);
	}

	protected void postCommission(INKFRequestContext aContext) throws Exception
	{
	}

	protected void preDecommission(INKFRequestContext aContext) throws Exception
	{
	}

	public abstract void onRequest(INKFRequestContext aContext) throws Exception;

	protected NKFException unsupported(INKFRequestContext aContext)
	{
		return new NKFException("Verb not supported", getClass().getName() + " does not support " + aContext.getThisRequest());
	}
}
