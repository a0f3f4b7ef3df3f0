package de.ixlevia.drippyloadingscreen.earlyshared.startup;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The progress model of the early loading screen for exactly one game start. Pure input in,
 * {@link StartupStatus} out.
 *
 * <p>The primary source is the persisted {@link EarlyLoadingStartupProfile} of previous starts,
 * which stores every known phase as a millisecond since the start of the game. Every phase label
 * and every meter's first observation is recorded as a milestone of this start and looked up in
 * the profile. The latest reached milestone with a known expectation is the anchor; progress is
 * interpolated between the anchor's expected time and the profile's next milestone, either by the
 * elapsed time since the anchor or by the steps of the anchor's step meter. Progress never moves
 * backwards.
 *
 * <p>Without a previous profile (the first start), a slowly-approaching asymptote gives the
 * bar something to move with; the first finished start then becomes the first profile.
 */
public final class EarlyLoadingStartupTracker {

    /** Elapsed time alone moves progress at most this share of the way to the next milestone. */
    private static final float MAX_TIMED_PHASE_SHARE = 0.95F;
    /** The asymptotic fallback for when no profile from a previous start exists yet. */
    private static final float FIRST_START_TIME_CONSTANT_MILLIS = 8_000.0F;
    /**
     * This caps the first-start curve 0.9 * (1 - e^(-t / 8000)), which gives about 57% at 8 s and
     * about 78% at 16 s and never reaches 90% before complete.
     */
    private static final float FIRST_START_MAX_PROGRESS = 0.9F;
    /** Upper bound for recorded milestones and cached meter keys. */
    private static final int MAX_MILESTONES = 256;

    private final long startNanos;
    /** The previous start, or null when no profile has been recorded yet. */
    @Nullable
    private final EarlyLoadingStartupProfile profile;
    /** The milestones reached by THIS start: phase key → millis since start. */
    private final Map<String, Long> milestones = new LinkedHashMap<>();
    /**
     * Caches phaseKey per meter name, so a name is not normalized again every frame.
     */
    private final Map<String, String> meterKeys = new HashMap<>();
    /** The latest reached milestone with a known expectation. */
    @Nullable private String anchorKey;
    /**
     * This is when THIS start reached the anchor. anchorExpectedMillis is when the profile
     * expected it. Both stay 0 until a first anchor exists, so estimation starts from 0.
     */
    private long anchorMillis;
    private long anchorExpectedMillis;
    private String latestLabel = "";

    private float progress;
    /** The millis of the game start's completion, or -1 while it runs. */
    private long completedMillis = -1L;
    private StartupStatus status = StartupStatus.UNKNOWN;

    public EarlyLoadingStartupTracker(@Nullable EarlyLoadingStartupProfile profile, long startNanos) {
        this.profile = profile;
        this.startNanos = startNanos;
    }

    /** A phase label became active; records it as a milestone. */
    public void onPhase(@NotNull String label, long nowNanos) {
        String phase = label.strip();
        if (phase.isEmpty()) {
            return;
        }
        this.latestLabel = phase;
        this.recordMilestone(phaseKey(phase), this.elapsedMillis(nowNanos));
    }

    /**
     * Applies the meters of the current frame: every observed meter is a milestone, and the
     * last meter with steps refines the estimate within the phase which owns it.
     */
    @NotNull
    public StartupStatus update(@NotNull List<Meter> meters, long nowNanos) {
        long elapsed = this.elapsedMillis(nowNanos);
        Meter phaseMeter = null;
        Meter stepMeter = null;
        for (Meter meter : meters) {
            // Blank meters are neither recorded nor shown.
            if (meter.name().isBlank()) {
                continue;
            }
            this.recordMilestone(this.meterKey(meter.name()), elapsed);
            // The last non-blank meter is the shown phase, the last one with steps the step meter.
            phaseMeter = meter;
            if (meter.steps() > 0) {
                stepMeter = meter;
            }
        }
        // After complete, progress stays pinned at 1, but the phase and step are still refreshed.
        if (this.completedMillis < 0L) {
            float estimated = this.estimate(elapsed, stepMeter);
            // Progress never moves backwards.
            this.progress = Math.max(this.progress, Math.min(1.0F, estimated));
        }
        String phase = (phaseMeter != null) ? phaseMeter.name().strip() : this.latestLabel;
        int steps = (stepMeter != null) ? stepMeter.steps() : -1;
        // The shown step is clamped into [0, steps].
        int step = (stepMeter != null) ? Math.max(0, Math.min(stepMeter.current(), steps)) : -1;
        this.status = new StartupStatus(this.progress, phase, step, steps, this.etaSeconds());
        return this.status;
    }

    @NotNull
    public StartupStatus status() {
        return this.status;
    }

    /** Pins the completed state; the game start is over. */
    public void complete(long nowNanos) {
        // Later calls keep the first completion time.
        if (this.completedMillis >= 0L) {
            return;
        }
        this.completedMillis = this.elapsedMillis(nowNanos);
        this.progress = 1.0F;
        this.status = new StartupStatus(1.0F, this.status.phase(), this.status.step(), this.status.steps(), 0);
    }

    public boolean isComplete() {
        return this.completedMillis >= 0L;
    }

    /** @return The profile to persist after a COMPLETED start, blended with the previous profile; null while the start is not completed. */
    @Nullable
    public EarlyLoadingStartupProfile finishedProfile() {
        if (this.completedMillis < 0L) {
            return null;
        }
        // Only milestones this start reached are kept, and anything recorded after completedMillis
        // is clamped to it. blend then drops profile milestones this start never hit.
        EarlyLoadingStartupProfile thisStart = new EarlyLoadingStartupProfile(this.completedMillis, this.milestones);
        return (this.profile != null) ? this.profile.blend(thisStart) : thisStart;
    }

    private float estimate(long elapsedMillis, @Nullable Meter stepMeter) {
        if (this.profile == null) {
            return FIRST_START_MAX_PROGRESS * (1.0F - (float) Math.exp(-elapsedMillis / FIRST_START_TIME_CONSTANT_MILLIS));
        }
        long base = this.anchorExpectedMillis;
        long next = this.profile.nextMilestoneMillis(base);
        float share;
        // The step share applies only while the step meter is the anchor's own phase. update only
        // picks meters with steps > 0, so this never divides by zero.
        if (stepMeter != null && this.anchorKey != null && this.anchorKey.equals(this.meterKey(stepMeter.name()))) {
            // The step meter of the anchor phase refines the position within it.
            share = (float) stepMeter.current() / stepMeter.steps();
        } else {
            long expectedDuration = next - base;
            share = (expectedDuration <= 0L)
                    ? MAX_TIMED_PHASE_SHARE
                    : Math.min(MAX_TIMED_PHASE_SHARE, (float) (elapsedMillis - this.anchorMillis) / expectedDuration);
        }
        // Step counts past steps or below zero are clamped here.
        share = Math.max(0.0F, Math.min(1.0F, share));
        // Interpolate between the anchor's expected time and the next milestone's.
        return (base + (next - base) * share) / this.profile.totalMillis();
    }

    private int etaSeconds() {
        if (this.completedMillis >= 0L) {
            return 0;
        }
        if (this.profile == null) {
            return -1;
        }
        // ETA is the remaining share of the profile total: a total of 20000 at progress 0.75 gives
        // 5 s.
        return (int) Math.ceil(this.profile.totalMillis() * (1.0F - this.progress) / 1000.0D);
    }

    private void recordMilestone(String key, long elapsedMillis) {
        // The first occurrence of a key wins, and later ones keep the earliest time. Empty keys
        // and anything past 256 milestones are ignored.
        if (key.isEmpty() || this.milestones.containsKey(key) || this.milestones.size() >= MAX_MILESTONES) {
            return;
        }
        this.milestones.put(key, elapsedMillis);
        Long expected = (this.profile != null) ? this.profile.milestoneMillis(key) : null;
        // The anchor only moves forward in the profile's timeline.
        if (expected != null && expected >= this.anchorExpectedMillis) {
            this.anchorKey = key;
            this.anchorMillis = elapsedMillis;
            this.anchorExpectedMillis = expected;
        }
    }

    private String meterKey(String name) {
        // This bounds only the cache of normalized names. Clearing it just costs recomputing them,
        // and the recorded milestones stay.
        if (this.meterKeys.size() > MAX_MILESTONES) {
            this.meterKeys.clear();
        }
        return this.meterKeys.computeIfAbsent(name, EarlyLoadingStartupTracker::phaseKey);
    }

    private long elapsedMillis(long nowNanos) {
        // Nanoseconds become milliseconds, and a now before the start counts as 0.
        return Math.max(0L, (nowNanos - this.startNanos) / 1_000_000L);
    }

    /**
     * Normalizes a startup phase label so successive labels describing the same work, which
     * only differ by numbering, map to a single milestone: every number becomes {@code #},
     * letters are lowercased and whitespace is collapsed.
     */
    @NotNull
    static String phaseKey(@NotNull String label) {
        StringBuilder key = new StringBuilder(label.length());
        boolean lastWasDigit = false;
        boolean lastWasSpace = false;
        for (int i = 0; i < label.length(); i++) {
            char ch = label.charAt(i);
            if (Character.isDigit(ch)) {
                // A whole number becomes one marker: "collecting 12 mods" and "collecting 7 mods" both become "collecting # mods".
                if (!lastWasDigit) {
                    key.append('#');
                }
                lastWasDigit = true;
                lastWasSpace = false;
            } else if (Character.isWhitespace(ch)) {
                // Leading whitespace is dropped here and trailing whitespace by the final strip: "
                // Loading 12  Mods " becomes "loading # mods".
                if (!lastWasSpace && key.length() > 0) {
                    key.append(' ');
                }
                lastWasDigit = false;
                lastWasSpace = true;
            } else {
                key.append(Character.toLowerCase(ch));
                lastWasDigit = false;
                lastWasSpace = false;
            }
        }
        return key.toString().strip();
    }

    /** A copy of an early loading meter: its name, current step and total steps. */
    public record Meter(@NotNull String name, int current, int steps) {
    }

}
