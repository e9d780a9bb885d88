// Stand-in for the kernel host: tracks the requests in flight; it runs them on the issuing thread, so it has no queue and no locked endpoints.
package org.dorvitor.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dorvitor.request.impl.Request;
import org.dorvitor.util.MultiMap;

public class Scheduler
{
	private final List<RootState> mRoots = new CopyOnWriteArrayList<RootState>();
	private final ThreadLocal<RequestState> mCurrent = new ThreadLocal<RequestState>();

	public RequestState begin(Request aRequest)
	{
		RequestState parent = mCurrent.get();
		RequestState state;
		if (parent == null)
		{
			state = new RootState(aRequest);
			mRoots.add((RootState)state);
		}
		else
		{
			state = new RequestState(aRequest, parent);
			parent.getSubStates().add(state);
		}
		mCurrent.set(state);
		return state;
	}

	public void end(RequestState aState)
	{
		RequestState parent = (RequestState)aState.getParent();
		if (parent == null)
		{
			mRoots.remove(aState);
		}
		else
		{
			parent.getSubStates().remove(aState);
		}
		mCurrent.set(parent);
	}

	public List<RootState> getRootRequestStates()
	{
		return new ArrayList<RootState>(mRoots);
	}

	public List<WorkerThread> getActiveThreads()
	{
		return new ArrayList<WorkerThread>(WorkerThread.sThreads);
	}

	public MultiMap dumpBusyEndpoints()
	{
		return new MultiMap();
	}

	public RequestState[] dumpRequestTable()
	{
		return new RequestState[0];
	}
}
