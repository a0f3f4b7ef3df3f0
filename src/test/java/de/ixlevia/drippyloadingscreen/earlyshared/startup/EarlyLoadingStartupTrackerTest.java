/*
 * Drives EarlyLoadingStartupTracker with phases, step meters and completion at times counted from
 * START, and checks that EarlyLoadingStartupProfile saves and loads. In these cases progress
 * equals a position in milliseconds on the profile's timeline divided by its total. Here the total
 * is 10000 ms, with milestones keyed by phase key.
 */
package de.ixlevia.drippyloadingscreen.earlyshared.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EarlyLoadingStartupTrackerTest {

    private static final long START = 5_000_000_000L;
    private static final EarlyLoadingStartupProfile PROFILE = new EarlyLoadingStartupProfile(10_000L,
            Map.of("launch", 0L, "loading # mods", 2_000L, "resources", 6_000L));

    @TempDir
    Path directory;

    private static long at(long millis) {
        // Converts a millisecond offset into a nanosecond timestamp after START.
        return START + millis * 1_000_000L;
    }

    @Test
    void firstStartFollowsTheCurve() {
        EarlyLoadingStartupTracker tracker = new EarlyLoadingStartupTracker(null, START);

        StartupStatus status = tracker.update(List.of(), at(8_000L));
        // Without a profile, 8 s gives 0.9 × (1 − e^−1) ≈ 0.569, and the ETA is −1.
        assertEquals(0.9F * (1.0F - (float) Math.exp(-1.0)), status.progress(), 1.0E-5F);
        assertEquals(-1, status.etaSeconds());
    }

    @Test
    void progressIsAnchoredOnMilestonesAndRefinedBySteps() {
        EarlyLoadingStartupTracker tracker = new EarlyLoadingStartupTracker(PROFILE, START);
        tracker.onPhase("Loading 12 mods", at(3_000L));

        // Halfway between the anchor at 2000 ms and the next milestone at 6000 ms.
        StartupStatus status = tracker.update(List.of(new EarlyLoadingStartupTracker.Meter("Loading 12 mods", 5, 10)), at(3_000L));
        // The meter's 5 of 10 puts the position at 2000 + 0.5 × 4000 = 4000 ms, which is 0.4; the
        // ETA of 6 is the remaining 6000 ms of the 10000 ms total.
        assertEquals(new StartupStatus(0.4F, "Loading 12 mods", 5, 10, 6), status);

        // Time alone would give a quarter of the phase, 0.3, but progress never moves back.
        assertEquals(0.4F, tracker.update(List.of(), at(4_000L)).progress());
    }

    @Test
    void elapsedTimeMovesAtMostMostOfTheWayToTheNextMilestone() {
        EarlyLoadingStartupTracker tracker = new EarlyLoadingStartupTracker(PROFILE, START);
        tracker.onPhase("Loading 3 mods", at(3_000L));

        // The phase counts from its 2000 ms milestone although it began at 3 s, so one second
        // later the position is 3000 ms, which is 0.3.
        assertEquals(0.3F, tracker.update(List.of(), at(4_000L)).progress(), 1.0E-6F);
        // After 57 s the position stops at 2000 + 0.95 × 4000 = 5800 ms, which is 0.58.
        assertEquals(0.58F, tracker.update(List.of(), at(60_000L)).progress(), 1.0E-6F);
    }

    @Test
    void completePinsProgressAndBlendsTheProfile() {
        EarlyLoadingStartupTracker tracker = new EarlyLoadingStartupTracker(PROFILE, START);
        assertNull(tracker.finishedProfile());
        tracker.onPhase("Loading 12 mods", at(3_000L));
        tracker.onPhase("Extra", at(4_500L));
        tracker.complete(at(9_000L));
        // The second complete has no effect: the blended total below uses 9000 ms, not 20000.
        tracker.complete(at(20_000L));

        StartupStatus status = tracker.update(List.of(), at(9_500L));
        assertEquals(1.0F, status.progress());
        assertEquals(0, status.etaSeconds());
        // Totals 10000 and 9000 blend to 9500; a new milestone is scaled by 9500 / 9000 and
        // milestones this start didn't reach are dropped.
        EarlyLoadingStartupProfile finished = tracker.finishedProfile();
        assertEquals(9_500L, finished.totalMillis());
        // The milestone already in the profile blends its old 2000 with this start's 3000 to give
        // 2500.
        assertEquals(Map.of("loading # mods", 2_500L, "extra", 4_750L), finished.milestones());
    }

    @Test
    void phaseKeysIgnoreNumbersCaseAndSpacing() {
        // The key is lower-cased, each number becomes #, runs of spaces collapse and the ends are
        // trimmed.
        assertEquals("loading # mods", EarlyLoadingStartupTracker.phaseKey("  Loading 12  Mods "));
        assertEquals(EarlyLoadingStartupTracker.phaseKey("Loading 7 mods"), EarlyLoadingStartupTracker.phaseKey("loading 1234 MODS"));
    }

    @Test
    void profileSavesAndLoadsBack() {
        assertNull(EarlyLoadingStartupProfile.load(this.directory));
        new EarlyLoadingStartupProfile(5_000L, Map.of("a", 1_000L, "b", 6_200L)).save(this.directory.resolve("drippy"));

        EarlyLoadingStartupProfile loaded = EarlyLoadingStartupProfile.load(this.directory.resolve("drippy"));
        assertEquals(5_000L, loaded.totalMillis());
        // Milestone b, saved at 6200, loads back capped at the 5000 total; nextMilestoneMillis(0)
        // gives a, at 1000.
        assertEquals(Map.of("a", 1_000L, "b", 5_000L), loaded.milestones());
        assertEquals(1_000L, loaded.nextMilestoneMillis(0L));
    }

    @Test
    void loadRefusesOtherVersionsAndSkipsNegativeMilestones() throws IOException {
        Path file = this.directory.resolve(EarlyLoadingStartupProfile.FILE_NAME);
        Files.writeString(file, "version=2\ntotal=100\n");
        assertNull(EarlyLoadingStartupProfile.load(this.directory));

        Files.writeString(file, "version=1\ntotal=100\nmilestone.a=-5\nmilestone.b=50\nmilestone.c=x\n");
        // Only b survives: a is negative and c isn't a number, while version 2 above makes load
        // give null.
        assertEquals(Map.of("b", 50L), EarlyLoadingStartupProfile.load(this.directory).milestones());
    }

}
