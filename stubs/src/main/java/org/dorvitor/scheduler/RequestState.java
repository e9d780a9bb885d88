// Stand-in for the kernel host: a request in flight, the thread running it and its sub-requests.
package org.dorvitor.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dorvitor.request.impl.Request;

public class RequestState implements IRequestState
{
	private final Request mRequest;
	private final RequestState mParent;
	private final Thread mThread = Thread.currentThread();
	private final long mTimestamp = System.currentTimeMillis();
	private final List<RequestState> mSubStates = new CopyOnWriteArrayList<RequestState>();

	public RequestState(Request aRequest, RequestState aParent)
	{
		mRequest = aRequest;
		mParent = aParent;
	}

	public IRequestState getParent()
	{
		return mParent;
	}

	public Request getRequestIn()
	{
		return mRequest;
	}

	public long getTimestamp()
	{
		return mTimestamp;
	}

	public Thread getExecutionThread()
	{
		return mThread;
	}

	public List<RequestState> getSubStates()
	{
		return mSubStates;
	}

	public RootState getRoot()
	{
		return mParent == null ? (RootState)this : mParent.getRoot();
	}

	public String getState()
	{
		return "RUNNING";
	}
}
