package de.ixlevia.drippyloadingscreen.earlyshared.indicator;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Samples the CPU and memory usage of the main process for the early loading usage indicators.
 * <p>
 * {@link #sample(long)} never blocks the calling thread on the JVM management interface. It returns
 * the latest known snapshot and asks a private daemon worker for a fresh one at most once per
 * configured refresh interval. While a refresh is still pending, new refresh requests are skipped
 * instead of piling up.
 * <p>
 * CPU usage uses {@link com.sun.management.OperatingSystemMXBean#getProcessCpuLoad()}; if that reports
 * no value, {@link com.sun.management.OperatingSystemMXBean#getCpuLoad()} is accepted as a fallback.
 * If neither method is available, CPU remains {@code unknown}.
 */
public final class SystemUsageSampler implements AutoCloseable {

    /**
     * Debug level only, so a missing CPU reading or a failed sample does not add noise to the
     * normal log.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Default minimum delay between two CPU samples.
     */
    public static final long DEFAULT_REFRESH_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(1L);

    private static final long WORKER_KEEP_ALIVE_SECONDS = 10L;

    /**
     * Static, so it is shared by every sampler. Once set, readCpuLoad answers unknown without
     * querying the management interface again. It is volatile because the worker thread writes it.
     */
    private static volatile boolean extendedOsBeanUnavailable;

    /**
     * Point-in-time usage values. CPU and memory are in the range {@code 0.0..1.0}; negative values
     * mean that the corresponding measurement is currently unknown.
     */
    public record UsageSnapshot(float cpuLoad, long usedMemoryBytes, long maxMemoryBytes) {

        /**
         * This is the value of latest until the first refresh completes, so the first sample call
         * always returns it.
         */
        public static final UsageSnapshot UNKNOWN = new UsageSnapshot(-1.0F, -1L, -1L);

        /**
         * @return the used fraction of the memory limit, or {@code unknown} when no meaningful limit
         * is available.
         */
        public float memoryUsage() {
            // A max of zero or less would make the ratio meaningless or divide by zero, so it is
            // reported as unknown.
            if (this.usedMemoryBytes < 0L || this.maxMemoryBytes <= 0L) {
                return -1.0F;
            }
            // Clamp in case the used value exceeds the max.
            return (float) Math.min(1.0D, (double) this.usedMemoryBytes / this.maxMemoryBytes);
        }
    }

    private final Supplier<UsageSnapshot> source;
    private final ExecutorService executor;
    private final long refreshIntervalNanos;
    private final AtomicBoolean refreshing = new AtomicBoolean();

    /**
     * Written by the worker thread and read by the sampling thread, hence volatile.
     */
    private volatile UsageSnapshot latest = UsageSnapshot.UNKNOWN;

    /**
     * Update-thread state, only accessed by the thread calling {@link #sample(long)}.
     */
    private boolean refreshRequested;
    /**
     * Only compared once refreshRequested is true, so its initial zero never decides whether the
     * first request is due.
     */
    private long lastRefreshRequestNanos;

    public SystemUsageSampler() {
        this(SystemUsageSampler::captureProcessUsage, createWorkerExecutor(), DEFAULT_REFRESH_INTERVAL_NANOS);
    }

    SystemUsageSampler(@NotNull Supplier<UsageSnapshot> source, @NotNull ExecutorService executor, long refreshIntervalNanos) {
        this.source = source;
        this.executor = executor;
        // A negative interval becomes 0, so every call is due, though still limited to one pending
        // refresh.
        this.refreshIntervalNanos = Math.max(0L, refreshIntervalNanos);
    }

    /**
     * Returns the latest completed snapshot and, when due, schedules an asynchronous replacement.
     * The first request is prepared immediately; later requests obey the configured interval.
     */
    @NotNull
    public UsageSnapshot sample(long nowNanos) {
        // The difference is compared, not the raw timestamps, so wraparound of nanoTime-style
        // values is tolerated. With a 1 s interval, last 2_000_000_000 and now 2_500_000_000, only
        // 0.5 s have passed and the call is not due.
        boolean due = !this.refreshRequested || (nowNanos - this.lastRefreshRequestNanos) >= this.refreshIntervalNanos;
        // This fails while a refresh is still queued or running. The timestamp then stays
        // unchanged, so the next call tries again instead of waiting a full interval.
        if (due && this.refreshing.compareAndSet(false, true)) {
            this.refreshRequested = true;
            this.lastRefreshRequestNanos = nowNanos;
            // On rejection the request time is still recorded, so a later attempt waits a full
            // interval.
            try {
                this.executor.execute(this::refresh);
            } catch (RejectedExecutionException ex) {
                // The executor no longer accepts tasks, e.g. after close().
                this.refreshing.set(false);
            }
        }
        return this.latest;
    }

    private void refresh() {
        try {
            // Replace the previous value only after the whole snapshot has been produced.
            UsageSnapshot snapshot = this.source.get();
            // A null result keeps the previous snapshot instead of reverting to UNKNOWN.
            if (snapshot != null) {
                this.latest = snapshot;
            }
        } catch (Exception ex) {
            LOGGER.debug("[DRIPPY LOADING SCREEN] Failed to sample the system usage for the early loading usage indicators", ex);
        } finally {
            // Cleared even after a failure; otherwise no further refresh could ever be scheduled.
            this.refreshing.set(false);
        }
    }

    @Override
    public void close() {
        // Later sample calls are rejected by the executor and keep returning the last snapshot.
        this.executor.shutdownNow();
    }

    @NotNull
    static UsageSnapshot captureProcessUsage() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        // The heap max is -1 when no limit is defined, so the runtime's max memory is used
        // instead.
        long max = (heap.getMax() > 0L) ? heap.getMax() : Runtime.getRuntime().maxMemory();
        return new UsageSnapshot(readCpuLoad(), heap.getUsed(), max);
    }

    private static float readCpuLoad() {
        if (extendedOsBeanUnavailable) {
            return -1.0F;
        }
        try {
            OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
            if (osBean instanceof com.sun.management.OperatingSystemMXBean extendedBean) {
                double load = extendedBean.getProcessCpuLoad();
                if (load < 0.0D) {
                    // This is a system-wide load, accepted only when the process value is
                    // negative.
                    load = extendedBean.getCpuLoad();
                }
                return (load < 0.0D) ? -1.0F : (float) Math.min(1.0D, load);
            }
        } catch (LinkageError ex) {
            // The extended JMX interface may be missing at runtime.
            LOGGER.debug("[DRIPPY LOADING SCREEN] CPU load is unavailable for the early loading usage indicators", ex);
        }
        // Reached when the bean lacks the extended interface or linking failed; later calls skip
        // the lookup.
        extendedOsBeanUnavailable = true;
        return -1.0F;
    }

    @NotNull
    private static ExecutorService createWorkerExecutor() {
        // One worker with an unbounded queue; the refreshing flag keeps at most one task in it.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                1,
                1,
                WORKER_KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                runnable -> {
                    Thread thread = new Thread(runnable, "Drippy-EarlyLoading-UsageSampler");
                    // Daemon, so a pending sample never keeps the JVM alive.
                    thread.setDaemon(true);
                    return thread;
                });
        // The idle worker exits after 10 seconds, and a new thread is created on the next request.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

}
