/*
 * Clamps a float into min..max; when min exceeds max, min wins.
 */
package de.ixlevia.drippyloadingscreen.earlyshared.util;

public final class EarlyLoadingMath {

    private EarlyLoadingMath() {
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

}
