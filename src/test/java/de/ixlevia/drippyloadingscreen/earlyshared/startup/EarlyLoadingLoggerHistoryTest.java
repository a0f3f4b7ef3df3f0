/*
 * Checks that EarlyLoadingLoggerHistory keeps at most its capacity, one message per key, and that
 * collect replaces a list's contents with them, newest first.
 */
package de.ixlevia.drippyloadingscreen.earlyshared.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ixlevia.drippyloadingscreen.earlyshared.render.EarlyLoadingRenderer.LoggerMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EarlyLoadingLoggerHistoryTest {

    private static final long MILLI = 1_000_000L;

    @Test
    void keepsTheNewestDistinctMessagesInTimestampOrder() {
        EarlyLoadingLoggerHistory history = new EarlyLoadingLoggerHistory(3);
        Object a = new Object();
        history.offer(a, "a", 3 * MILLI);
        history.offer(new Object(), "b", MILLI);
        // This offer reuses the first offer's key, yet the output still shows "a" from 3 ms, so
        // the later text and time are not kept.
        history.offer(a, "a again", 5 * MILLI);
        history.offer(new Object(), "c", 2 * MILLI);
        // Past capacity the oldest, b, is dropped, and so is one older than all that are kept.
        history.offer(new Object(), "d", 4 * MILLI);
        history.offer(new Object(), "e", 0L);

        List<LoggerMessage> out = new ArrayList<>(List.of(new LoggerMessage("stale", 0)));
        history.collect(10 * MILLI + 500_000L, out);
        // Collected at 10.5 ms: d from 4 ms is 6.5 ms old and shows as 6, a shows as 7 and c as 8.
        assertEquals(List.of(new LoggerMessage("d", 6), new LoggerMessage("a", 7), new LoggerMessage("c", 8)), out);
    }

}
