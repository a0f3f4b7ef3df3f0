package de.ixlevia.drippyloadingscreen.earlyshared.startup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The persisted timing profile of previous game starts.
 *
 * <p>Every recorded milestone maps a startup phase key to the millisecond at which that phase
 * was reached, counted from the beginning of the game start, and {@link #totalMillis()} is the
 * time the start took to completely finish. Milestone times are clamped to {@code [0, total]}.</p>
 *
 * <p>Stored as a small key=value properties file. Every finished start is blended with the
 * running estimate (see {@link #blend}). A file with a different format version is ignored.</p>
 */
public final class EarlyLoadingStartupProfile {

    private static final Logger LOGGER = LogManager.getLogger();

    /** The name of the profile file within the Drippy config directory. */
    public static final String FILE_NAME = "early_loading_startup_profile.properties";

    private static final int FORMAT_VERSION = 1;
    private static final String VERSION_KEY = "version";
    private static final String TOTAL_KEY = "total";
    private static final String MILESTONE_PREFIX = "milestone.";

    /** The weight of a new start's timing within the blend. */
    private static final double NEW_START_WEIGHT = 0.5D;

    private final long total;
    private final Map<String, Long> milestones;
    /** All milestone times, sorted, to find the next milestone after a given time. */
    private final long[] sortedMilestones;

    public EarlyLoadingStartupProfile(long total, @NotNull Map<String, Long> milestones) {
        // The total is at least 1, so dividing by it here or in the tracker never divides by zero.
        this.total = Math.max(1L, total);
        Map<String, Long> cleaned = new LinkedHashMap<>();
        // Out-of-range times are pulled into [0, total]: with a total of 5000, a milestone at 6200
        // becomes 5000.
        milestones.forEach((phase, millis) -> cleaned.put(phase, Math.max(0L, Math.min(this.total, millis))));
        this.milestones = Collections.unmodifiableMap(cleaned);
        // This is a sorted copy for the binary search, and duplicate times are kept.
        this.sortedMilestones = this.milestones.values().stream().mapToLong(Long::longValue).sorted().toArray();
    }

    /** @return How many milliseconds the game start took to completely finish. */
    public long totalMillis() {
        return this.total;
    }

    /**
     * @param phase The phase key.
     * @return The millisecond at which the phase was reached counted from the beginning of the
     *         game start, or null when the profile has no such milestone.
     */
    @Nullable
    public Long milestoneMillis(@NotNull String phase) {
        return this.milestones.get(phase);
    }

    @NotNull
    public Map<String, Long> milestones() {
        return this.milestones;
    }

    /** @return The time of the next recorded milestone after {@code afterMillis}, or the total when there is none. */
    public long nextMilestoneMillis(long afterMillis) {
        // Searching for afterMillis + 1 finds the first time strictly greater than afterMillis.
        // With {1000, 3000, 3000, 7000} and afterMillis 3000, the insertion point is 3, so the
        // result is 7000.
        int index = Arrays.binarySearch(this.sortedMilestones, afterMillis + 1L);
        if (index < 0) {
            index = -index - 1;
        }
        return (index < this.sortedMilestones.length) ? Math.min(this.total, this.sortedMilestones[index]) : this.total;
    }

    /**
     * Folds a finished start into this estimate. The total and milestones present in this
     * estimate move halfway to the new measurement; milestones seen for the first time are
     * scaled by the ratio of the blended total to the new start's total. Milestones which the
     * new start did not reach are dropped.
     */
    @NotNull
    public EarlyLoadingStartupProfile blend(@NotNull EarlyLoadingStartupProfile newStart) {
        long total = blend(this.total, newStart.total);
        // Example: a running total of 10000 and a new total of 12000 blend to 11000, so a
        // first-seen milestone at 6000 is scaled to 5500.
        double totalScale = (double) total / newStart.total;
        Map<String, Long> milestones = new LinkedHashMap<>();
        newStart.milestones.forEach((phase, millis) -> {
            Long current = this.milestones.get(phase);
            // A known milestone is averaged: 4000 and a new 6000 give 5000.
            milestones.put(phase, (current != null) ? blend(current, millis) : Math.round(millis * totalScale));
        });
        return new EarlyLoadingStartupProfile(total, milestones);
    }

    private static long blend(long current, long newValue) {
        // With a weight of 0.5 this is the mean of both values, rounded half up.
        return Math.round(current * (1.0D - NEW_START_WEIGHT) + newValue * NEW_START_WEIGHT);
    }

    @Nullable
    public static EarlyLoadingStartupProfile load(@NotNull Path drippyConfigDirectory) {
        Path file = drippyConfigDirectory.resolve(FILE_NAME);
        // A missing file means no previous start has been recorded, and callers get null.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (IOException | IllegalArgumentException ex) {
            LOGGER.debug("[DRIPPY LOADING SCREEN] Failed to read the early loading startup profile {}", file, ex);
            return null;
        }
        // parseLong gives -1 for a missing or unparseable value, so a file without a version is
        // rejected too.
        if (parseLong(properties.getProperty(VERSION_KEY)) != FORMAT_VERSION) {
            return null;
        }
        long total = parseLong(properties.getProperty(TOTAL_KEY));
        if (total <= 0L) {
            return null;
        }
        Map<String, Long> milestones = new LinkedHashMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(MILESTONE_PREFIX)) {
                long millis = parseLong(properties.getProperty(key));
                // Negative or unparseable milestone values are skipped, and the rest of the file
                // is still used.
                if (millis >= 0L) {
                    milestones.put(key.substring(MILESTONE_PREFIX.length()), millis);
                }
            }
        }
        return new EarlyLoadingStartupProfile(total, milestones);
    }

    /**
     * Saves this profile, best-effort.
     */
    public void save(@NotNull Path drippyConfigDirectory) {
        Properties properties = new Properties();
        properties.setProperty(VERSION_KEY, Integer.toString(FORMAT_VERSION));
        properties.setProperty(TOTAL_KEY, Long.toString(this.total));
        this.milestones.forEach((phase, millis) -> properties.setProperty(MILESTONE_PREFIX + phase, Long.toString(millis)));
        Path file = drippyConfigDirectory.resolve(FILE_NAME);
        try {
            // Failures are only logged, so a failed save leaves the previous file, or none, in
            // place.
            Files.createDirectories(drippyConfigDirectory);
            try (OutputStream out = Files.newOutputStream(file)) {
                properties.store(out, "Drippy Loading Screen: how long the last game starts took, for the progress bar of the early loading screen");
            }
        } catch (IOException ex) {
            LOGGER.warn("[DRIPPY LOADING SCREEN] Failed to save the early loading startup profile to {}", file, ex);
        }
    }

    /**
     * Returns -1 for a missing or unparseable value, and callers treat any negative result as
     * invalid.
     */
    private static long parseLong(@Nullable String value) {
        if (value == null) {
            return -1L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            return -1L;
        }
    }

}
