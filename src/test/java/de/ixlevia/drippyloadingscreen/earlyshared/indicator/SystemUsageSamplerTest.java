/*
 * Drives SystemUsageSampler with a scripted supplier and an executor that runs tasks only when the
 * test says so, which makes each refresh a visible queued task. The tests cover the UNKNOWN
 * snapshot before the first refresh, one pending refresh at a time, the one-second interval,
 * retrying after a failure and no new work after close. They also check the text and ratio helpers
 * of UsageIndicatorType.
 */
package de.ixlevia.drippyloadingscreen.earlyshared.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.ixlevia.drippyloadingscreen.earlyshared.indicator.SystemUsageSampler.UsageSnapshot;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SystemUsageSamplerTest {

    private static final long SECOND = 1_000_000_000L;

    private final ManualExecutor executor = new ManualExecutor();
    private final Deque<Object> results = new ArrayDeque<>();
    private final SystemUsageSampler sampler = new SystemUsageSampler(() -> {
        Object result = this.results.poll();
        // A queued exception is thrown instead of returned, which makes that refresh fail.
        if (result instanceof RuntimeException ex) {
            throw ex;
        }
        return (UsageSnapshot) result;
    }, this.executor, SECOND);

    @Test
    void unknownUntilTheFirstRefreshThenTheRefreshedSnapshot() {
        UsageSnapshot snapshot = new UsageSnapshot(0.25F, 1L, 2L);
        this.results.add(snapshot);

        assertSame(UsageSnapshot.UNKNOWN, this.sampler.sample(0L));
        // While a refresh is pending, no other is asked for, however late it is.
        assertSame(UsageSnapshot.UNKNOWN, this.sampler.sample(5 * SECOND));
        assertEquals(1, this.executor.tasks.size());

        this.executor.runAll();
        assertSame(snapshot, this.sampler.sample(5 * SECOND));
    }

    @Test
    void refreshesOncePerIntervalAndAfterAFailure() {
        this.results.add(new IllegalStateException("no bean"));
        this.sampler.sample(0L);
        this.executor.runAll();

        this.sampler.sample(SECOND / 2);
        // Half a second after the failed refresh is too early for another one. At one second a new
        // refresh is queued, and the snapshot is still UNKNOWN because the failure stored none.
        assertEquals(0, this.executor.tasks.size());
        assertSame(UsageSnapshot.UNKNOWN, this.sampler.sample(SECOND));
        assertEquals(1, this.executor.tasks.size());

        this.sampler.close();
        // Shutting down leaves queued tasks in the deque, so this still runs any refresh queued
        // before close; the later sample must then queue nothing.
        this.executor.runAll();
        this.sampler.sample(3 * SECOND);
        assertEquals(0, this.executor.tasks.size());
    }

    @Test
    void textPlaceholdersAndUsage() {
        // CPU 1.5 shows as 100%, and 1,572,864 bytes is 1.5 MB shown as 1; 1.5 / 4 = 37.5%, which
        // shows as 38.
        UsageSnapshot snapshot = new UsageSnapshot(1.5F, 1_572_864L, 4L * 1024 * 1024);

        assertEquals("Memory: 1/4 MB (38%)", UsageIndicatorType.MEMORY.formatText(UsageIndicatorType.MEMORY.defaultText(), snapshot));
        // The CPU type fills in only {usage}, leaving {used} and {max} as written.
        assertEquals("CPU 100% {used} {max}", UsageIndicatorType.CPU.formatText("CPU {usage}% {used} {max}", snapshot));
        assertEquals("Memory: ?/? MB (?%)", UsageIndicatorType.MEMORY.formatText(UsageIndicatorType.MEMORY.defaultText(), UsageSnapshot.UNKNOWN));
        // Unknown values print as '?', and a null template gives an empty string. memoryUsage is
        // −1 for a zero maximum and capped at 1 when used exceeds the maximum.
        assertEquals("", UsageIndicatorType.CPU.formatText(null, snapshot));
        assertEquals(-1.0F, new UsageSnapshot(0.5F, 10L, 0L).memoryUsage());
        assertEquals(1.0F, new UsageSnapshot(0.5F, 20L, 10L).memoryUsage());
    }

    /** Runs its tasks when told to; refuses them once shut down. */
    private static final class ManualExecutor extends AbstractExecutorService {

        private final Deque<Runnable> tasks = new ArrayDeque<>();
        /**
         * Set by both shutdown methods; isTerminated just mirrors it.
         */
        private boolean shutdown;

        void runAll() {
            while (!this.tasks.isEmpty()) {
                this.tasks.poll().run();
            }
        }

        @Override
        public void execute(Runnable command) {
            if (this.shutdown) {
                throw new RejectedExecutionException();
            }
            this.tasks.add(command);
        }

        @Override
        public void shutdown() {
            this.shutdown = true;
        }

        @Override
        public List<Runnable> shutdownNow() {
            this.shutdown = true;
            return List.of();
        }

        @Override
        public boolean isShutdown() {
            return this.shutdown;
        }

        @Override
        public boolean isTerminated() {
            return this.shutdown;
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return true;
        }
    }

}
