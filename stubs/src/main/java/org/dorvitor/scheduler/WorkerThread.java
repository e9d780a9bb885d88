// Stand-in for the kernel host: a thread on which the kernel runs requests.
package org.dorvitor.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WorkerThread extends Thread
{
	static final List<WorkerThread> sThreads = new CopyOnWriteArrayList<WorkerThread>();

	public WorkerThread(Runnable aRunnable)
	{
		super(aRunnable, "DorviTor Worker");
	}

	public void run()
	{
		sThreads.add(this);
		try
		{
			super.run();
		}
		finally
		{
			sThreads.remove(this);
		}
	}
}
