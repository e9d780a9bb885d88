/*
 * Serves kernel status reports as hierarchical HDS trees. onSource picks a report from the second
 * request argument, builds it with an HDSBuilder and sets how long the response may be cached,
 * while onSink accepts a new run level. The thread report combines scheduler request trees, JMX
 * thread snapshots and a half-second CPU sample to give each root request a RootStatus. The
 * environment and deployment reports gather JVM, OS, module and statistics data, partly by
 * sourcing other resources through the request context. A SystemStatisticsMonitor created at
 * commissioning supplies the memory report, and each configuration change swaps the expiry
 * function shared by cached configuration responses.
 */
package org.dorvitor.ext.system.accessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.boot.IModule;
import org.dorvitor.layer0.boot.ModuleManager;
import org.dorvitor.layer0.boot.ModuleSourceWithLevel;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.GoldenThreadExpiryFunction;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.scheduler.IRequestState;
import org.dorvitor.scheduler.RequestState;
import org.dorvitor.scheduler.RootState;
import org.dorvitor.scheduler.Scheduler;
import org.dorvitor.scheduler.WorkerThread;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.urii.impl.DorviTorException;
import org.dorvitor.util.MultiMap;

public class KernelProcAccessor extends StandardAccessorImpl implements IConfigurationListener
    {
  
    /**
     * Created in postCommission and shut down in preDecommission; it is null until commissioning
     * has run.
     */
    private SystemStatisticsMonitor mStatisticsMonitor;
    /**
     * Attached to every config response and replaced, not reset, on each configuration change, so
     * responses cached under an old instance stay invalid while new ones get a fresh function.
     */
    private GoldenThreadExpiryFunction mConfigurationExpiry;
  
    public KernelProcAccessor()
        {
        declareThreadSafe();
        mConfigurationExpiry = new GoldenThreadExpiryFunction(IConfigurationListener.class.getSimpleName());
        }
    
    /**
     * The monitor is built and initialised before the listener is added, so no
     * configurationChanged call can arrive while mStatisticsMonitor is still null.
     */
    protected void postCommission(INKFRequestContext context) throws Exception
        {
        super.postCommission(context);
        mStatisticsMonitor = new SystemStatisticsMonitor();
        mStatisticsMonitor.init(context);
        IKernel k = context.getKernelContext().getKernel();
        k.addConfigurationListener(this);
        }
    
    /**
     * The listener is removed first, so no configuration change reaches the monitor during or
     * after its shutdown; the null check covers decommissioning when postCommission never assigned
     * the monitor.
     */
    protected void preDecommission(INKFRequestContext context) throws Exception
        {
        IKernel k = context.getKernelContext().getKernel();
        k.removeConfigurationListener(this);
        super.preDecommission(context);
        if(mStatisticsMonitor!=null)
            {
            mStatisticsMonitor.shutdown();
            }
        }


    /**
     * Order matters: the old function is invalidated before it is replaced, so every config
     * response issued so far expires, and responses created afterwards are tied to the new,
     * still-valid function.
     */
    @Override
    public void configurationChanged(IConfiguration aConfiguration)
        {
        mStatisticsMonitor.configurationChanged(aConfiguration);
        mConfigurationExpiry.invalidate();
        mConfigurationExpiry = new GoldenThreadExpiryFunction(IConfigurationListener.class.getSimpleName());
        }

    @Override
    public void onSource(INKFRequestContext context) throws Exception
        {
        
        // The count includes the base argument, so 1 means no sub-path, and argument 1 names the
        // report.
        int args = context.getThisRequest().getArgumentCount();
        
        // With only the base argument, returns a combined summary of run level, uptime,
        // configuration and threads. EXPIRY_ALWAYS means it is never served from cache.
        if(args==1)
            {
            //screen scrape for health and status simple lightweight report
            
            HDSBuilder b = new HDSBuilder();
            // Each helper returns a root holding one named node, and getFirstNode pulls it out so
            // uptime, config and k nest directly under dorvitor; because getThreads samples CPU
            // for half a second when supported, this summary takes at least that long.
            b.pushNode("dorvitor", null)
            .addNode("runlevel", getRunLevel())
            .addNode("runlevelmax", getMaxRunLevel())
            .importNode(getUptime(context).getFirstNode("uptime"))
            .importNode(getConfigSet(context).getFirstNode("config"))
            .importNode(getThreads(context).getFirstNode("k"))
            ;
            b.popNode();
            
            INKFResponse resp = context.createResponseFrom(b.getRoot());
            resp.setExpiry(INKFResponse.EXPIRY_ALWAYS);
            }
        else
            {
            // A path value that matches none of the branches below creates no response here.
            final String path1 = context.getThisRequest().getArgumentValue(1);
            if (path1.equals("config"))
                {
                // A third argument returns the string value of that single configuration key
                // instead of the whole set; both forms expire through mConfigurationExpiry when
                // the configuration changes.
                if (args == 2)
                    {
                    INKFResponse resp = context.createResponseFrom(getConfigSet(context));
                    resp.setExpiry(INKFResponse.EXPIRY_FUNCTION, mConfigurationExpiry);
                    }
                else
                    {
                    final IConfiguration config = context.getKernelContext().getKernel().getConfiguration();
                    final INKFResponse resp = context.createResponseFrom(config.getString(context.getThisRequest().getArgumentValue(2)));
                    resp.setExpiry(INKFResponse.EXPIRY_FUNCTION, mConfigurationExpiry);
                    }
                }
            else if (path1.equals("uptime"))
                {
                final INKFResponse resp = context.createResponseFrom(getUptime(context));
                // Cached for a fixed 30 seconds, e.g. a response made at time t ms expires at
                // t+30000.
                resp.setExpiry(INKFResponse.EXPIRY_CONSTANT, System.currentTimeMillis() + 30000);
                }
            else if (path1.equals("memory"))
                {
                final INKFResponse resp = context.createResponseFrom(mStatisticsMonitor.getBuffer());
                // The statistics period is added to currentTimeMillis, so it is treated as
                // milliseconds and the memory report stays cached for one period.
                long statperiod = context.getKernelContext().getKernel().getConfiguration().getLong("dorvitor.statistics.period");
                resp.setExpiry(INKFResponse.EXPIRY_CONSTANT, System.currentTimeMillis()+statperiod);
                }
            else if (path1.equals("runlevel"))
                {
                final INKFResponse resp = context.createResponseFrom(getRunLevel());
                resp.setExpiry(INKFResponse.EXPIRY_ALWAYS);
                }
            else if (path1.equals("runlevelmax"))
                {
                final INKFResponse resp = context.createResponseFrom(getMaxRunLevel());
                resp.setExpiry(INKFResponse.EXPIRY_ALWAYS);
                }
            else if (path1.equals("k"))
                {
                final INKFResponse resp = context.createResponseFrom(getThreads(context));
                resp.setExpiry(INKFResponse.EXPIRY_ALWAYS);
                }
            else if(path1.equals("spaces"))
                {
                final INKFResponse resp = context.createResponseFrom(getKernelSpaces(context));
                resp.setExpiry(INKFResponse.EXPIRY_ALWAYS);
                }
            else if(path1.equals("environment"))
                {
                final INKFResponse resp = context.createResponseFrom(getEnvironment(context));
                resp.setExpiry(INKFResponse.EXPIRY_ALWAYS);
                }
            else if (path1.equals("deployment"))
                {
                final INKFResponse resp = context.createResponseFrom(getDeployment(context));
                // The deployment report is given EXPIRY_NEVER, unlike the other reports.
                resp.setExpiry(INKFResponse.EXPIRY_NEVER);
                }
        }
   }
    
    /**
     * Only the runlevel path is writable: the primary representation is parsed as an integer and
     * passed to the module manager; a non-numeric body throws NumberFormatException, and requests
     * with any other path, or no path, do nothing.
     */
    public void onSink(INKFRequestContext context) throws Exception
      {
      int args = context.getThisRequest().getArgumentCount();
      if(args > 1)
          {
          final String path1 = context.getThisRequest().getArgumentValue(1);
          if (path1.equals("runlevel"))
              {
             String levels = context.sourcePrimary(String.class);
             int level = Integer.parseInt(levels);
             ModuleManager.getSingleton().setRunLevel(level);
              }
          }
      }

    private String getRunLevel()
        {
        return Integer.toString(ModuleManager.getSingleton().getRunLevel());
        }
    
    private String getMaxRunLevel()
        {
        return Integer.toString(ModuleManager.getSingleton().getMaxRunLevel());
        }
    
    /**
     * Emits one item per configuration key, each with its name and string value, in the order the
     * configuration's key iterator yields them.
     */
    private IHDSNode getConfigSet(INKFRequestContext context) throws Exception
        {
        IConfiguration config = context.getKernelContext().getKernel().getConfiguration();
        HDSBuilder b = new HDSBuilder();
        b.pushNode("config", null);
        Iterator<String> i = config.getKeys();
        while(i.hasNext())
            {
            String key = i.next();
            b.pushNode("item");
                b.addNode("name", key);
                b.addNode("value",config.getString(key));
            b.popNode();
            }
        b.popNode();
        return b.getRoot();
        }
    
    private IHDSNode getUptime(INKFRequestContext context) throws Exception
        {
        IConfiguration config = context.getKernelContext().getKernel().getConfiguration();
        long end = System.currentTimeMillis();
        // dorvitor.boot.time holds the boot instant as epoch milliseconds in string form.
        long uptime = end - Long.parseLong(config.getString("dorvitor.boot.time"));
        HDSBuilder b = new HDSBuilder();
        Kernel k = (Kernel)context.getKernelContext().getKernel();
        List<RootState> states = k.getScheduler().getRootRequestStates();
        long requests = 0;
        // The root-request count is the id of the first RootState in the scheduler's list, and
        // stays 0 when no root request is active.
        if(states.size()>0)
            {
            requests = states.get(0).getId();
            }
        b.pushNode("uptime");
        b.addNode("totalMilliseconds", uptime);
        b.addNode("totalRootRequests",requests);
        b.addNode("displayString",Utils.formatPeriod(uptime, false));
        b.popNode();
        return b.getRoot();
        }
    
    /**
     * Synchronized so concurrent calls cannot interleave their enabling and restoring of thread
     * CPU timing or their 500 ms samples; when CPU time is supported, every call blocks for at
     * least that long.
     */
    private synchronized IHDSNode getThreads(INKFRequestContext context) throws Exception
        {
        IKernel k = context.getKernelContext().getKernel();
        // Requests whose latest state has been active longer than this many milliseconds (1000
        // when unset) become candidates for RUNAWAY, LONG_WAIT, LONG_IO_WAIT, THREAD_STARVED or
        // RESPONSELESS.
        long runawayPeriod = k.getConfiguration().getLong("dorvitor.scheduler.thread.timeout", 1000);
        
        Kernel kImpl = (Kernel) k; 
        Scheduler scheduler = kImpl.getScheduler();
        
        // Taken once up front; the rest of the method reads these results and does not query the
        // scheduler for endpoints or the request table again.
        MultiMap lockedEndpoints = scheduler.dumpBusyEndpoints();
        RequestState[] queue = scheduler.dumpRequestTable();
        
        List<RootState> rootStates = scheduler.getRootRequestStates();
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        Map<Long, RequestState> lastStateOnThread = new HashMap<Long, RequestState>();
        Map<RootState, RequestState> lastStateOnRoot = new HashMap<RootState, RequestState>();
        
        // Walks each root's state tree once, filling lastStateOnThread with the newest state per
        // execution thread, and records for each root the newest of its states that won such an
        // entry.
        for (RootState root : rootStates)
			{
			RequestState latestForRoot = recurseStateForThreads(root, lastStateOnThread);
			
			lastStateOnRoot.put(root, latestForRoot);
			}

        List<WorkerThread> workerThreads = scheduler.getActiveThreads();
        
        // Kernel threads are the scheduler's active workers plus every thread found executing a
        // request state; each id is added only once.
        List<Long> tidList = new ArrayList<Long>(workerThreads.size());
        
        for (WorkerThread wt : workerThreads)
			{
        	tidList.add(wt.getId());
			}
        
        for (Long tid : lastStateOnThread.keySet())
			{
			if (!tidList.contains(tid))
				{
				tidList.add(tid);
				}
			}
        
        // Info is fetched for every JVM thread, with stack depth capped at the exception trace
        // depth; an entry is null for a thread that ended between the two calls, and the frame
        // checks below only see their markers when the depth reaches those frames.
        final long[] ids = threadBean.getAllThreadIds();
        
        int maxDepth = DorviTorException.getTraceDepth();
        ThreadInfo[] threadInfo = threadBean.getThreadInfo(ids, maxDepth);

        long[] cpuTimes = new long[ids.length];
        
        // CPU timing is switched on just for the sample, and the previous setting is restored
        // afterwards.
        if (threadBean.isThreadCpuTimeSupported())
			{
			final boolean cpuTimeEnabled = threadBean.isThreadCpuTimeEnabled();
			threadBean.setThreadCpuTimeEnabled(true);
			
			final long DURATION = 500L;
			
			// We get the first CPU time, sleep a little, then get it again in order to calculate an approximate CPU usage percentage
			for (int i = 0; i < ids.length; i++)
				{
				cpuTimes[i] = threadBean.getThreadCpuTime(ids[i]);
				}
			
			Thread.sleep(DURATION);
			
			for (int i = 0; i < ids.length; i++)
				{
				long t = threadBean.getThreadCpuTime(ids[i]);
				
				// getThreadCpuTime returns -1 for a dead thread or when no time is available, so
				// any negative reading gives 0.
				if (cpuTimes[i] >= 0 && t >= 0)
					{
					// Nanoseconds divided by the 500 ms window: a thread using 250 ms of CPU gives
					// 250000000/500 = 500000, which the output step divides by 10000 and prints as
					// 50.00, a percentage.
					cpuTimes[i] = (t - cpuTimes[i]) / DURATION;
					}
				else
					{
					cpuTimes[i] = 0l;
					}
				}
			
			threadBean.setThreadCpuTimeEnabled(cpuTimeEnabled);
			}
        
        // Null when no thread is monitor-deadlocked, hence the null check in the thread loop.
        long[] deadlockedIds = threadBean.findMonitorDeadlockedThreads();
        
        // Status per root id, written in several passes; later writes override earlier ones, so
        // the order of the passes sets the precedence.
        Map<Long, RootStatus> rootStatus = new HashMap<Long, RootStatus>();    
	
        long now = System.currentTimeMillis();
        
        HDSBuilder b = new HDSBuilder();
        
        b.pushNode("k");
        // Each busy endpoint lists the requests queued on it, and every root owning such a request
        // is marked BUSY_ENDPOINT.
        b.pushNode("locked-endpoints");
        
        Iterator i = lockedEndpoints.keyIterator();
        while (i.hasNext())
			{
			Object endpoint = i.next();
			
			b.pushNode("endpoint");
			
			b.addNode("class", endpoint.getClass().getName());
			b.pushNode("queued");
			
			List<RequestState> lockedStates = lockedEndpoints.get(endpoint);
			
			for (RequestState rs : lockedStates)
				{
				IRequestState o = rs;
				// Climbs parent links to the top state, which the cast takes to be a RootState;
				// its id links the entry to the roots section.
				while (o.getParent() != null)
					{
					o = o.getParent();
					}
				
				long id = ((RootState) o).getId();
				
				b.pushNode("state");
				
				b.addNode("root-id", id);
				
				rootStatus.put(id, RootStatus.BUSY_ENDPOINT);
				
				b.addNode("request", RequestFactory.toShortString(rs.getRequestIn()));
				b.addNode("active", now - rs.getTimestamp());
				
				b.popNode();
				}
			
			b.popNode();
			b.popNode();
			}
        
        b.popNode();
        
        b.pushNode("queue");
        
        for (RequestState rs : queue)
			{
        	IRequestState parent;
			IRequestState o = rs;
			while ((parent = o.getParent()) != null)
				{
				o = parent;
				}
			
			long id = ((RootState) o).getId();
			// Overrides BUSY_ENDPOINT for the same root; QUEUED is reported as OK at the end
			// unless a later pass replaces it.
			rootStatus.put(id, RootStatus.QUEUED);
			
			b.pushNode("state");
			b.addNode("root-id", id);
			b.addNode("request", RequestFactory.toShortString(rs.getRequestIn()));
			
			long ts = rs.getTimestamp();
			
			// A state with no timestamp yet borrows its parent's timestamp, or now when it has no
			// parent, so active shows 0 rather than time since the epoch.
			if (ts == 0L)
				{
				if (rs.getParent() != null)
					{
					ts = ((RequestState) rs.getParent()).getTimestamp();
					}
				else
					{
					ts = now;
					}
				}
			
			b.addNode("active", now - ts);
			b.addNode("priority", RequestFactory.priorityString(rs.getRequestIn().getPriority()));
			b.addNode("state", rs.getState().toString());
			
			b.popNode();
			}
        
        b.popNode();
        
        // US locale with exactly two decimals, so cpu always prints in a form like 12.50 whatever
        // the default locale.
        NumberFormat df = NumberFormat.getInstance(Locale.US);
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        
        b.pushNode("threads");

        int idleCount = 0;
        
        // threadInfo and cpuTimes are indexed in parallel with ids, so j links a thread's info to
        // its CPU sample.
        for (int j = 0; j < ids.length; j++)
		{
		ThreadInfo ti = threadInfo[j];
		
		if (ti != null)
			{
			StackTraceElement[] stes = ti.getStackTrace();
        
			RequestState last = lastStateOnThread.get(ti.getThreadId());
			
			b.pushNode("thread");
			
			long id = ti.getThreadId();
			
			b.addNode("id", id);
			b.addNode("name", ti.getThreadName());
			
			b.addNode("cpu", df.format(((double)cpuTimes[j] / 10000.0)));
			
			b.addNode("isKernel", tidList.contains(id));
			
			boolean deadlocked = false;
			if (deadlockedIds != null)
				{
				for (int d = 0; d < deadlockedIds.length; d++)
					{
					if (deadlockedIds[d] == id)
						{
						deadlocked = true;
						break;
						}
					}
				}
			
			// The first matching rule wins: deadlock; then IDLE when frame index 5 is in a class
			// ending PriorityRequestTable; then SYNC_JOIN when frame index 6 is in a class ending
			// SynchronousRequestee; then IO_WAIT when the top frame is in java.net, java.io or
			// java.nio; otherwise the JVM thread state name.
			String state;
			if (deadlocked)
				{
				state = "DEADLOCK";
				}
			else if (stes.length > 5 && stes[5].getClassName().endsWith("PriorityRequestTable"))
				{
				state = "IDLE";
				idleCount++;
				}
			else if (stes.length > 6 && stes[6].getClassName().endsWith("SynchronousRequestee"))
				{
				state = "SYNC_JOIN";
				}
			else if (stes.length > 0 && (stes[0].getClassName().startsWith("java.net.") || stes[0].getClassName().startsWith("java.io.") || stes[0].getClassName().startsWith("java.nio.")))
				{
				state = "IO_WAIT";
				}
			else
				{
				state = ti.getThreadState().name();
				}
			
			b.addNode("state", state);
			
			// An IDLE thread gets no root, request or active nodes and cannot change any root's
			// status, even when lastStateOnThread holds an entry for it.
			if (state.equals("IDLE"))
				{
				last = null;
				}
			
			String lock = ti.getLockName();
			if (lock != null)
				{
				b.addNode("lock", lock);
				b.addNode("lock-owner", ti.getLockOwnerName());
				}
			
			if (last != null)
				{
				b.addNode("root", last.getRoot().getId());
				b.addNode("request", RequestFactory.toShortString(last.getRequestIn()));
				}
			
			b.pushNode("stack");
			
			for (int f = 0; f < stes.length; f++)
				{
				// Each frame reads like Class.method() line:42; the line number is negative when
				// the JVM does not know it.
				String frame = stes[f].getClassName() + "." + stes[f].getMethodName() + "() line:" + Integer.toString(stes[f].getLineNumber());
				b.addNode("frame", frame);
				}
			
			b.popNode();
			
			if (last != null)
				{
				b.addNode("active", now - last.getTimestamp());
		        
				Long rootId = last.getRoot().getId();
		        long active = now - last.getTimestamp();
		        // RUNAWAY and the wait states are checked first; DEADLOCKED overrides them below
		        if (active > runawayPeriod)
					{
		        	// A Long liveness header at least as large as the active time exempts the
		        	// request: at 5000 ms active, liveness 10000 sets nothing, while liveness 2000
		        	// lets a RUNNABLE thread mark its root RUNAWAY; a missing or non-Long header
		        	// gives no exemption.
		        	Object lt = last.getRequestIn().getHeaders().getValue("liveness");

		        	if (!(lt instanceof Long) || ((Long) lt) < active)
						{
						if (state.equals("RUNNABLE"))
							{
							rootStatus.put(rootId, RootStatus.RUNAWAY);
							}
						else if (state.contains("WAITING") || state.equals("BLOCKED"))
							{
							// Reached for WAITING, TIMED_WAITING and BLOCKED, since contains
							// matches both waiting states; IDLE, SYNC_JOIN and DEADLOCK match none
							// of these branches.
							rootStatus.put(rootId, RootStatus.LONG_WAIT);
							}
						else if (state.equals("IO_WAIT"))
							{
							rootStatus.put(rootId, RootStatus.LONG_IO_WAIT);
							}
						}
					}
		        
		        // Applied after the timeout checks, so a deadlock overrides them whatever the
		        // activity.
		        if (deadlocked)
					{
					rootStatus.put(rootId, RootStatus.DEADLOCKED);
					}
				}
			
			b.popNode();
			}
		}
        
        b.popNode();
        
        // Second pass over every root: classifies roots whose threads are all joined on
        // synchronous requests, or all idle.
        for (RootState root : rootStates)
			{
        	
        	Long rootId = root.getId();
        	Set<Long> threadsForRoot = new HashSet<Long>();
        	
        	recurseThreadsForRoot(root, threadsForRoot);
			
        	int syncCount = 0;
        	int rootIdleCount = 0;
        	
        	for (Long threadId : threadsForRoot)
				{
        		ThreadInfo ti = null;
        		
        		// Linear search of the JMX snapshot; a thread with no info counts toward neither
        		// tally.
        		for (int x = 0; x < threadInfo.length; x++)
					{
					ThreadInfo candidate =  threadInfo[x];
					
					if (candidate != null && candidate.getThreadId() == threadId)
						{
						ti = candidate;
						break;
						}
					}
        		
				if (ti != null)
					{
					StackTraceElement[] stes = ti.getStackTrace();
					
					if (stes.length > 6 && stes[6].getClassName().endsWith("SynchronousRequestee"))
						{
						syncCount++;
						}
					
					// Counts threads whose frame index 4 is in a class ending
					// PriorityRequestTable.
					if (stes.length > 4 && stes[4].getClassName().endsWith("PriorityRequestTable"))
						{
						rootIdleCount++;
						}
					}
				}
        	
        	// Also true for a root with no execution threads at all, since 0 equals 0: such a root
        	// with no last state has activity Long.MAX_VALUE and, with no idle thread anywhere,
        	// becomes THREAD_STARVED.
        	if (syncCount == threadsForRoot.size())
				{
				// The root only has threads waiting for synchronous requests
				
				RequestState last = lastStateOnRoot.get(root);
				
				long activity = Long.MAX_VALUE;
				if (last != null)
					{
					activity = now - last.getTimestamp();
					}

				// idleCount is the JVM-wide number of IDLE threads from the thread loop, not this
				// root's; with none idle, a sync-only root stalled past the period is reported as
				// THREAD_STARVED.
				if (idleCount == 0)
					{
					if (activity > runawayPeriod)
						{
						// This overrides any status set above, including DEADLOCKED
	        			rootStatus.put(rootId, RootStatus.THREAD_STARVED);
						}
					}
				else if (rootStatus.get(rootId) != RootStatus.BUSY_ENDPOINT)
					{
					// With idle threads available, a sync-only root keeps any status set by
					// earlier passes, and becomes RESPONSELESS only when it had none and has been
					// inactive past the period.
					if (rootStatus.get(rootId) == null)
						{
						if (activity > runawayPeriod)
							{
		        			rootStatus.put(rootId, RootStatus.RESPONSELESS);
							}
						}
					}
				}
        	else if (threadsForRoot.size() - rootIdleCount == 0)
        		{
        		// Roots with a queued request keep QUEUED, later shown as OK; any other all-idle
        		// root inactive past the period becomes RESPONSELESS, replacing earlier statuses.
        		if (rootStatus.get(rootId) != RootStatus.QUEUED)
					{
					// Every thread of this root is idle
					
	        		RequestState last = lastStateOnRoot.get(root);
					
					long activity = Long.MAX_VALUE;
					if (last != null)
						{
						activity = now - last.getTimestamp();
						}
					
	    			if (activity > runawayPeriod)
	    				{
		        		rootStatus.put(rootId, RootStatus.RESPONSELESS);
	    				}
					}
        		}
			}
        
        // Lists every root; a root with no finding and a QUEUED root are both reported as OK.
        b.pushNode("roots");
        for (RootState root : rootStates)
			{
        	Long rootId = root.getId();
        	
        	b.pushNode("state");
        	b.addNode("root-id", rootId);
        	
        	b.addNode("request", RequestFactory.toShortString(root.getRequestIn()));
        	long duration = now - root.getTimestamp();
        	
        	b.addNode("duration", duration);
        	
        	RootStatus status = rootStatus.get(rootId);
        	
        	if (status == null || status == RootStatus.QUEUED)
        		{
        		status = RootStatus.OK;
        		}
        	
        	// The status is added once as the enum value and once as its name string.
        	b.addNode("status", status);
        	b.addNode("statusString", status.toString());
        	
        	RequestState last = lastStateOnRoot.get(root);
        	if (last != null)
        		{
        		long activity = now - last.getTimestamp();
        		b.addNode("active", activity);
        		}
        	
        	b.popNode();
			}
        b.popNode();
        
        b.popNode();
        
        return b.getRoot();
        }
    
	/**
	 * Returns the newest state in this subtree that won its thread's entry in aLastStateOnThread,
	 * or null. A state wins when its thread has no entry yet or the recorded state is no newer;
	 * with <=, equal timestamps go to the later-visited state. The map is shared across roots, so
	 * a state at ts 100 on thread 7 is skipped when thread 7 already holds a state at ts 200 from
	 * an earlier root.
	 */
	private RequestState recurseStateForThreads(RequestState aState, Map<Long, RequestState> aLastStateOnThread)
		{
		RequestState result = null;
		
		Thread t = aState.getExecutionThread();
		if (t != null)
			{
			Long id = t.getId();

			RequestState latest = aLastStateOnThread.get(id);
			
			if (latest != null)
				{
				if (latest.getTimestamp() <= aState.getTimestamp())
					{
					aLastStateOnThread.put(id, aState);
					result = aState;
					}
				}
			else
				{
				aLastStateOnThread.put(id, aState);
				result = aState;
				}
			}
		
		List<RequestState> substates = aState.getSubStates();
		
		for (RequestState substate : substates)
			{
			RequestState rs = recurseStateForThreads(substate, aLastStateOnThread);
			
			if (rs != null)
				{
				if (result != null)
					{
					if (result.getTimestamp() <= rs.getTimestamp())
						{
						result = rs;
						}
					}
				else
					{
					result = rs;
					}
				}
			}
		
		
		return result;
		}
	
	/**
	 * Collects the id of every thread executing any state in the subtree; the set keeps a thread
	 * used by several states only once.
	 */
	private void recurseThreadsForRoot(RequestState aState, Set<Long> aThreadsForRoot)
		{
		Thread t = aState.getExecutionThread();
		if (t != null)
			{
			Long tid = t.getId();
			
			aThreadsForRoot.add(tid);
			}
		
		for (RequestState s : aState.getSubStates())
			{
			recurseThreadsForRoot(s, aThreadsForRoot);
			}
		}
	
    /**
     * Health values given to root requests in getThreads, where passes run in a fixed order and
     * later passes override earlier ones.
     */
    public enum RootStatus
    	{
    	OK,
    	/**
    	 * Never appears in output: the roots section reports it as OK.
    	 */
    	QUEUED,
    	BUSY_ENDPOINT,
    	RUNAWAY,
    	DEADLOCKED,
    	RESPONSELESS,
    	LONG_WAIT,
    	LONG_IO_WAIT,
    	THREAD_STARVED,
    	}
	
	//---------  
	private IHDSNode getKernelSpaces(INKFRequestContext aContext) throws Exception
		{
		//OK, scrape through the spaces collecting identification information....
		HDSBuilder b = new HDSBuilder();
		b.pushNode("spaces");
		// One sourced module list serves every space: it maps a space to a hash and the hash to
		// the metadata for name and description.
		IRepDeployedModules rep = aContext.source("active:moduleList", IRepDeployedModules.class);

		Iterator<ISpaceWithIdentity> i = getKernel().getSpaces();
		while(i.hasNext())
			{
            ISpaceWithIdentity space = i.next();
            b.pushNode("space");
            b.addNode("id", space.getIdentifier());
            b.addNode("version", space.getVersion());
            String spaceHash = rep.hashForComponent(space);
            b.addNode("hash", spaceHash);
            //this method looks up the hash and extracts just the metadata.
            IMetaRepresentation meta = rep.metadataForHash(spaceHash);
            b.addNode("name",meta.getName());
            b.addNode("desc",meta.getDescription());
            b.popNode();
			}
		return b.getRoot();
		}

	//------
	private IHDSNode getEnvironment(INKFRequestContext aContext) throws Exception
		{
		HDSBuilder b = new HDSBuilder();
		b.pushNode("environment");
			//System Properties
			{
			Properties p =  System.getProperties();
			b.pushNode("system-properties");
			for(Map.Entry e : p.entrySet())
				{
				b.pushNode("property")
				 .addNode("name", e.getKey())
				 .addNode("value", e.getValue())
				 .popNode();	
				}
			b.popNode();
			}

			{
			Runtime runtime = Runtime.getRuntime();
			b.addNode("processors", Integer.toString(runtime.availableProcessors()));
			b.addNode("max-memory", Long.toString(Runtime.getRuntime().maxMemory()));
			
			// getLocalHost throws UnknownHostException when the machine's own name cannot be
			// resolved, which ends the whole environment report with that exception.
			InetAddress localMachine = InetAddress.getLocalHost();
			b.addNode("hostname", localMachine.getHostName());
			b.addNode("ip", localMachine.getHostAddress());
			
			b.pushNode("memory-pools");
			
			List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
			
			Map<String, MemoryPoolMXBean> poolsByName = new HashMap<String, MemoryPoolMXBean>();
			for (MemoryPoolMXBean pool : pools)
				{
				poolsByName.put(pool.getName(), pool);
				}
			
			// This preferred order is used only when all five named pools exist; otherwise every
			// pool is printed in the JVM's order under its own name.
			String[] poolOrder = { "PS Eden Space", "PS Survivor Space", "PS Old Gen", "Code Cache", "PS Perm Gen" };
			
			int matchedPools = 0;
			for (int i = 0; i < poolOrder.length; i++)
				{
				if (poolsByName.containsKey(poolOrder[i]))
					{
					matchedPools++;
					}
				}
			
			if (matchedPools == poolOrder.length)
				{
				for (int i = 0; i < poolOrder.length; i++)
					{
					outputMemoryUsage(b, poolOrder[i], poolsByName.get(poolOrder[i]).getUsage());
					}				
				}
			else
				{
				// One or more preferred pool names are missing, output all pools in JVM order
				for (MemoryPoolMXBean pool : pools)
					{
					outputMemoryUsage(b, pool.getName(), pool.getUsage());
					}
				}
			b.popNode();
			}
			
			//MEMORY COLLECTORS
			{
			b.pushNode("garbage-collectors");
			List<GarbageCollectorMXBean> gcs = ManagementFactory.getGarbageCollectorMXBeans();
			for(GarbageCollectorMXBean bean : gcs)
				{
				b.pushNode("collector")
				 .addNode("name", bean.getName())
				 .addNode("count", bean.getCollectionCount())
				 .addNode("time", bean.getCollectionTime())
				 .popNode();	
				}
			b.popNode();
			}
			
			//Classpath
			{
			// Read from the class loader that loaded the kernel class, and only when it is a
			// URLClassLoader; otherwise no boot-classpath node is written.
			ClassLoader cl = aContext.getKernelContext().getKernel().getClass().getClassLoader();
			if (cl instanceof URLClassLoader)
				{
				URLClassLoader ucl = (URLClassLoader) cl;
				URL[] bootURLs = ucl.getURLs();
				b.pushNode("boot-classpath");
				for (URL url : bootURLs)
					{
					b.pushNode("element");
					String urlString = url.toString();
					b.addNode("url", urlString);

					if (urlString.endsWith(".jar"))
						{
						try
						{
						// A jar: URL ending in !/ opens the archive root to reach its manifest;
						// any failure, including a jar without a manifest, is swallowed and the
						// element keeps only its url.
						URL jarURL = new URL("jar:" + urlString + "!/");
						JarURLConnection con = (JarURLConnection) jarURL.openConnection();
						Manifest mf = con.getManifest();
						String title = getManifestValue(mf, "Implementation-Title");
						String version = getManifestValue(mf, "Implementation-Version");
						if (title != null)
							{
							b.addNode("title", title);
							}
						if (version != null)
							{
							b.addNode("version", version);
							}
						}catch(Exception e) {}
						}
					b.popNode();
					}
				b.popNode();
				}
			}
			
			//MODULES
			{
			b.pushNode("modules");
			ModuleManager mm = ModuleManager.getSingleton();
			// Registered modules are keyed by source URI, so the run level is found through the
			// module meta's source; a module missing from that map gets no runlevel node.
			Map<URI, ModuleSourceWithLevel> rm = mm.getRegisteredModules();
			for(IModule m : mm.getModules())
				{
				b.pushNode("module");
				IModuleMeta meta = m.getMeta();
				b.addNode("identifier",meta.getIdentifier());
				b.addNode("version",meta.getVersion());
				ModuleSourceWithLevel mswl = rm.get(meta.getSource());
				if(mswl != null)
					{
					b.addNode("runlevel", mswl.getLevel());
					}
				b.popNode();
				}
			b.popNode();
			}
			
			//System data
			{
			b.addNode("runlevel", ModuleManager.getSingleton().getRunLevel());
			
			try
				{
				// active:exec with the uptime command is only tried where File.separator is a
				// slash; elsewhere the thrown exception, like any failure of the request, leads to
				// the fallback text.
				if(File.separator.equals("/"))
					{
					INKFRequest req = aContext.createRequest("active:exec");
					req.addArgumentByValue("command", "uptime");
					req.setRepresentationClass(String.class);
					String uptimeString = (String)aContext.issueRequest(req);
					b.addNode("osuptime", uptimeString);
					}
				else
					{
					throw new Exception();
					}
				}
			catch(Exception e)
				{
				b.addNode("osuptime", "OS uptime not available");
				}

			String pid = "PID not available";
			try
				{
				ArrayList<String> commands = new ArrayList<String>();
				// In bash, $PPID is the pid of the process that started it, here the JVM, so the
				// output is this JVM's process id.
				commands.add("/bin/bash");
		        commands.add("-c");
				commands.add("echo $PPID");
		        ProcessBuilder pb = new ProcessBuilder(commands);
		        Process pr = pb.start();
		        
		        pr.waitFor();
		        if(pr.exitValue() == 0)
		        	{
		        	BufferedReader outReader = new BufferedReader(new InputStreamReader(pr.getInputStream()));
		        	pid = outReader.readLine().trim();
					// ProcessBuilder keeps the list it was given rather than a copy, so refilling
					// commands makes the second pb.start() run ps instead of bash.
					commands.clear();
					commands.add("ps");
					commands.add("o");
					commands.add("rss vsz pmem");
					commands.add("hp");
					commands.add(pid);
			        pr = pb.start();
			        pr.waitFor();
			        if(pr.exitValue() == 0)
			        	{
			        	outReader = new BufferedReader(new InputStreamReader(pr.getInputStream()));
			        	String mem = outReader.readLine().trim();
			        	// Skips the header line when ps prints one, recognised by RSS in it.
			        	if(mem.contains("RSS"))
			        		{
			        		mem = outReader.readLine().trim();
			        		}
			        	StringTokenizer st = new StringTokenizer(mem, " ");
			        	long resident = Long.parseLong(st.nextToken());
			        	resident *= 1024;
			        	long virtual = Long.parseLong(st.nextToken());
			        	virtual *= 1024;
			        	// rss and vsz are taken as kilobytes and turned into bytes; pmem, a
			        	// percentage of physical memory, is scaled by 10 so one decimal survives
			        	// in a long.
			        	long percent = (long)(10.0f*Float.parseFloat(st.nextToken()));
			      
			        	//(1000*resident)/percent == physical
			        	long physical = 1000 * resident;
						// rss 102400 gives resident 104857600, and pmem 2.5 gives percent 25, so
						// physical is 1000*104857600/25 = 4194304000 bytes; a pmem under 0.1 gives
						// percent 0, the division throws, and the catch drops all three nodes
						// while keeping the pid already read.
						physical /= percent;

			        	b.addNode("resident", resident);
			        	b.addNode("virtual", virtual);
			        	b.addNode("physical", physical);
			        	}
		        	}
				}
			catch(Exception e)
				{
				//ignore, not available
				}
			// pid stays "PID not available" when bash cannot run or exits non-zero.
			b.addNode("pid", pid);
			}
			
			//Stats
			{
			IHDSNode stats = aContext.source("dorvitor:/memory", IHDSNode.class);
			long totalReqInPeriod = 0;
			long peakMemory = 0;
			long baselineMemory = 0;
			long cacheSize = 0;
			long statCount = 0;
			long activeStatCount = 0;
			// Requests are summed over all stats, while peak, baseline and cache size are averaged
			// over only the stats with a positive peak; both counters are raised to 1 when zero,
			// so the divisions below never divide by zero.
			for(IHDSNode stat : stats.getNodes("/memory/stat"))
				{
				statCount++;
				long value = (Long)stat.getFirstValue("requests"); 
				totalReqInPeriod += value;
				value = (Long)stat.getFirstValue("peak");
				peakMemory += value;
				if(value>0)
					{
					activeStatCount++;
					}
				value = (Long)stat.getFirstValue("baseline");
				baselineMemory += value;
				value = (Long)stat.getFirstValue("cacheSize");
				cacheSize += value; 
				}
			if(activeStatCount == 0)
				{
				activeStatCount = 1;
				}
			if (statCount == 0)
				{
				statCount = 1;
				}
			peakMemory /= activeStatCount; 
			baselineMemory /= activeStatCount; 
			cacheSize /= activeStatCount;
			// 600 total seconds over 10 stats, 4 of them active, gives statPeriod 600*4/10 = 240,
			// so 1200 requests in the period show a rate of 5.0 per second; float division turns a
			// zero period into infinity or NaN rather than an exception.
			long period = (Long)stats.getFirstValue("/memory/totalDurationSeconds");
			period *= activeStatCount;
			period /= statCount;
			// totalRequests is the next root id from RootState, not the sum computed above.
			b.addNode("totalRequests", RootState.getNextId());
			b.addNode("statPeriod", period);
			b.addNode("requestsInPeriod", totalReqInPeriod);
			b.addNode("requestRateInPeriod",(float)totalReqInPeriod / (float)period);
			// Peak and baseline averages are multiplied by 1024; cache size is reported unscaled.
			b.addNode("avgPeakMemory",peakMemory*1024);
			b.addNode("avgBaselineMemory", baselineMemory*1024);
			b.addNode("avgCacheSize",cacheSize);
			}
			
			//OS Properties
			{
			Map<String,String> env = System.getenv();
			b.pushNode("os-properties");
			for(Map.Entry e : env.entrySet())
				{
				b.pushNode("property")
				.addNode("name", e.getKey())
				.addNode("value", e.getValue())
				.popNode();	
				}
			b.popNode();
			}
		
		return b.getRoot();
		}
	
	//--------------------------------------------------------------------
	private String getManifestValue(Manifest aManifest, String aName)
		{
		// Searches only the per-entry sections of the manifest; the break leaves just the inner
		// loop, so when several sections hold the name the last one's value is returned, and null
		// when none does.
		String result = null;
		for(Map.Entry<String, Attributes> e : aManifest.getEntries().entrySet())
			{
			Attributes a = e.getValue();
			for(Object k : a.keySet())
				{
				if (k.toString().equals(aName))
					{
					result = a.getValue(k.toString());
					break;
					}
				}
			}
		return result;
		}
	//--------------------------------------------------------------------
	private static void outputMemoryUsage(HDSBuilder b, String aName, MemoryUsage aUsage)
	{
		// MemoryUsage reports max as -1 when the pool has no defined maximum.
		b.pushNode("pool");
		
		b.addNode("name", aName);
		b.addNode("committed", aUsage.getCommitted());
		b.addNode("init", aUsage.getInit());
		b.addNode("max", aUsage.getMax());
		b.addNode("used", aUsage.getUsed());
		
		b.popNode();
	}

	/**
	 * Lists the stem modules from a classpath resource, each only when a loaded module has that
	 * source, and then every entry of the init modules document, loaded or not.
	 */
	private IHDSNode getDeployment(INKFRequestContext aContext) throws Exception
		{
		IConfiguration config = aContext.getKernelContext().getKernel().getConfiguration();
		
		String installPathS = config.getString("dorvitor.install.path");
		String initModulesS = config.getString("dorvitor.init.modules");
		String stemModulesS = config.getString("dorvitor.init.stem.modules");
		
		// The init modules path and every list entry are resolved against the install path, so
		// relative entries become URIs comparable with the sources of loaded modules.
		URI installPath = URI.create(installPathS);
		URI initModules = installPath.resolve(initModulesS);
		
		HDSBuilder b = new HDSBuilder();
		b.pushNode("modules");
		
		List<IModule> modules = ModuleManager.getSingleton().getModules();
		
		// The stem list is read through the class loader of IKernel; blank lines and lines
		// starting with # are skipped.
		InputStream is = IKernel.class.getClassLoader().getResourceAsStream(stemModulesS);
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		String line;
		while((line = r.readLine())!=null)
			{
			line = line.trim();
			if(!line.startsWith("#") && line.length() > 0)
				{
				URI source = installPath.resolve(line);
				IModule m = getModuleWithSource(source, modules);
				if(m != null)
					{
					b.pushNode("module");
					b.addNode("id",m.getMeta().getIdentifier());
					// Stem modules are always reported as run level 1 and enabled; jar is true
					// unless the source ends with a slash.
					b.addNode("runlevel","1");
					b.addNode("src", source.toString());
					b.addNode("jar", !source.toString().endsWith("/"));
					b.addNode("enabled",true);
					b.popNode();
					}
				}
			}
		r.close();
		IHDSNode modulesXML = aContext.source(initModules.toString(), IHDSNode.class);
		// Every child of modules is listed, but enabled is true only for elements named module; a
		// missing runlevel attribute is shown as *.
		for(IHDSNode n : modulesXML.getNodes("/modules/*"))
			{
			line = n.getValue().toString().trim();
			b.pushNode("module");
			URI source = installPath.resolve(line);
			IModule m = getModuleWithSource(source, modules);
			// Identity and metadata are added only when a loaded module matches; an unloaded entry
			// still gets src, runlevel, jar and enabled.
			if(m != null)
				{
				IModuleMeta meta = m.getMeta();
				b.addNode("id",meta.getIdentifier());
				b.addNode("version",meta.getVersion());
				b.addNode("name",meta.getName());
				b.addNode("desc",meta.getDescription());
				}
			
			b.addNode("src", source.toString());
			
			String runlevel = (String)n.getFirstValue("@runlevel");
			if(runlevel == null)
				{
				runlevel = "*";
				}
			b.addNode("runlevel",runlevel);
			b.addNode("jar", !source.toString().endsWith("/"));
			String name = n.getName();
			b.addNode("enabled", name.equals("module"));
			b.popNode();
			}
		return b.getRoot();
		}

	/**
	 * Returns the first module whose source equals aSrc, or null; URI.equals compares the written
	 * form, so a differently spelled URI for the same path does not match.
	 */
	private static IModule getModuleWithSource(URI aSrc, List<IModule> aModules)
		{
		IModule result = null;
		for(IModule m : aModules)
			{
			if(m.getSource().equals(aSrc))
				{
				result = m;
				break;
				}
			}
		return result;
		}
}
