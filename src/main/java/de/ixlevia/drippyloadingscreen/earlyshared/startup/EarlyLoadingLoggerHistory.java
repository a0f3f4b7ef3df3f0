package de.ixlevia.drippyloadingscreen.earlyshared.startup;

import de.ixlevia.drippyloadingscreen.earlyshared.render.EarlyLoadingRenderer;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Small, timestamped and deduplicated recent-message cache for the loading-screen logger tray.
 *
 * <p>Keeps the newest {@code capacity} distinct messages, sorted by their timestamp. A message
 * object which is already cached is ignored. The retained list is tiny, so a linear insertion
 * is enough.</p>
 */
public final class EarlyLoadingLoggerHistory {

    private final int capacity;
    private final List<Entry> entries;

    public EarlyLoadingLoggerHistory(int capacity) {
        // Clamped to at least 1, because a capacity of zero or less would drop every message right
        // after inserting it.
        this.capacity = Math.max(1, capacity);
        this.entries = new ArrayList<>(this.capacity + 1);
    }

    /**
     * Inserts a message by timestamp, unless the same message object is already cached. When the
     * capacity is exceeded, the oldest entry is dropped.
     *
     * @param message the message object, compared by identity
     * @param text already parsed for the retainer
     * @param timestampNanos capture timestamp of the message
     */
    public void offer(@NotNull Object message, @NotNull String text, long timestampNanos) {
        // The scan goes newest to oldest over every entry, so the identity check sees the whole
        // cache. insertAt ends at the lowest index whose timestamp is strictly later, so a message
        // with an equal timestamp goes after the existing ones.
        int insertAt = entries.size();
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            if (entry.message() == message) {
                return;
            }
            if (entry.timestampNanos() > timestampNanos) {
                insertAt = i;
            }
        }
        entries.add(insertAt, new Entry(message, text, timestampNanos));
        if (entries.size() > this.capacity) {
            // Index 0 holds the oldest timestamp. When the cache is full, a message older than all
            // cached ones is inserted at 0 and dropped again at once.
            entries.remove(0);
        }
    }

    /**
     * Fills {@code out} with a newest-to-oldest display snapshot and millisecond ages.
     */
    public void collect(long nowNanos, @NotNull List<EarlyLoadingRenderer.LoggerMessage> out) {
        out.clear();
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            // The age is clamped to [0, Integer.MAX_VALUE] ms, so a timestamp after nowNanos shows
            // as 0.
            out.add(new EarlyLoadingRenderer.LoggerMessage(
                    entry.text(),
                    (int) Math.min(Integer.MAX_VALUE, Math.max(0L, (nowNanos - entry.timestampNanos()) / 1_000_000L))
            ));
        }
    }

    private record Entry(Object message, String text, long timestampNanos) {
    }
}
