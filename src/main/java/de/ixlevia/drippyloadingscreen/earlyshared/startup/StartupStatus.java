package de.ixlevia.drippyloadingscreen.earlyshared.startup;

import org.jetbrains.annotations.NotNull;

/**
 * The latest startup progress the early loading screen should show.
 *
 * @param progress normalized progress in {@code [0, 1]}
 * @param phase label of the current startup phase
 * @param step current step within the current phase, or {@code -1} when unknown
 * @param steps total steps within the current phase, or {@code -1} when unknown
 * @param etaSeconds estimated remaining whole seconds, or {@code -1} when unknown
 */
public record StartupStatus(float progress, @NotNull String phase, int step, int steps, int etaSeconds) {

    /**
     * Placeholder before the first update: zero progress, empty phase, and unknown step, steps and
     * ETA. complete copies its phase and steps when called before any update.
     */
    public static final StartupStatus UNKNOWN = new StartupStatus(0.0F, "", -1, -1, -1);

}
