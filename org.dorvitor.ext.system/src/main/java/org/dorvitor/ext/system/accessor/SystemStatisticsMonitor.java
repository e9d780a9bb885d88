/*
 * Keeps a rolling history of per-period statistics. init records the current root request id and
 * starts a daemon Timer, whose task calls sample once at once and then every
 * dorvitor.statistics.period milliseconds. Each sample stores the requests issued since the
 * previous one and the heap peak and baseline in KiB, and getBuffer renders the kept samples as an
 * HDS tree. The buffer, the period and the last id are shared between the timer thread and
 * callers, and are guarded by the instance monitor.
 */
package org.dorvitor.ext.system.accessor;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Timer;
import java.util.TimerTask;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.scheduler.RootState;

/**
 * Samples, once per statistics period, the root requests issued in the period and the peak and
 * baseline heap in KiB, and keeps the most recent samples.
 */
public class SystemStatisticsMonitor
    {
    /**
     * At most 60 samples are kept; at a 60000 ms period that spans one hour.
     */
    private static final int BUFFER_SIZE = 60;
    private final Deque<long[]> mBuffer = new ArrayDeque<long[]>();
    private Timer mTimer;
    private long mPeriod;
    private long mLastNextId;

    public synchronized void init(INKFRequestContext aContext)
        {
        mLastNextId = RootState.getNextId();
        schedule(aContext.getKernelContext().getKernel().getConfiguration());
        }

    private synchronized void schedule(IConfiguration aConfiguration)
        {
        // Cancelling the previous timer before making a new one keeps a single thread sampling
        // when the period changes.
        if (mTimer != null)
            {
            mTimer.cancel();
            }
        mPeriod = aConfiguration.getLong("dorvitor.statistics.period");
        mTimer = new Timer("SystemStatisticsMonitor", true);
        mTimer.schedule(new TimerTask()
            {
            public void run()
                {
                sample();
                }
            }, 0, mPeriod);
        }

    private synchronized void sample()
        {
        long next = RootState.getNextId();
        long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        long peak = 0;
        long baseline = 0;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
            {
            if (pool.getType() == MemoryType.HEAP)
                {
                peak += pool.getPeakUsage().getUsed();
                MemoryUsage afterGC = pool.getCollectionUsage();
                baseline += afterGC == null ? 0 : afterGC.getUsed();
                // Resetting the pool peak makes the next sample report only the peak of its own
                // period.
                pool.resetPeakUsage();
                }
            }
        peak = Math.max(peak, used);
        // getCollectionUsage may be null, which leaves baseline at 0; the current used heap then
        // stands in, just as the peak is never reported below it.
        baseline = baseline > 0 ? baseline : used;
        // Each sample is requests, peak KiB, baseline KiB, 0; for example, a peak of 5242880 bytes
        // is stored as 5120.
        mBuffer.addLast(new long[] { next - mLastNextId, peak / 1024, baseline / 1024, 0 });
        mLastNextId = next;
        if (mBuffer.size() > BUFFER_SIZE)
            {
            mBuffer.removeFirst();
            }
        }

    public synchronized IHDSNode getBuffer()
        {
        HDSBuilder b = new HDSBuilder();
        b.pushNode("memory");
        for (long[] s : mBuffer)
            {
            b.pushNode("stat")
             .addNode("requests", s[0])
             .addNode("peak", s[1])
             .addNode("baseline", s[2])
             .addNode("cacheSize", s[3])
             .popNode();
            }
        // The current period is applied to every kept sample, so 60 samples at 60000 ms give 3600
        // seconds.
        b.addNode("totalDurationSeconds", mBuffer.size() * mPeriod / 1000);
        return b.getRoot();
        }

    public void configurationChanged(IConfiguration aConfiguration)
        {
        schedule(aConfiguration);
        }

    public synchronized void shutdown()
        {
        mTimer.cancel();
        }
    }
