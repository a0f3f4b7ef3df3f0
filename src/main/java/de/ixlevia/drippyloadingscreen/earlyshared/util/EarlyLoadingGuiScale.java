package de.ixlevia.drippyloadingscreen.earlyshared.util;

public final class EarlyLoadingGuiScale {

    /**
     * The "auto" value for {@code options.txt guiScale}.
     */
    public static final int AUTO = 0;

    private EarlyLoadingGuiScale() {
    }

    /**
     * Picks the largest scale (up to {@code maxScale}) at which the framebuffer divided
     * by the scale is still at least 320x240, rounded up to an even value when Unicode
     * font forcing is enabled.
     *
     * @return the positive gui scale
     */
    public static int calculate(int framebufferWidth, int framebufferHeight, int maxScale, boolean enforceUnicode) {
        int scale = 1;
        // A maxScale of 0 or below never matches, so only the 320x240 limit applies. For 1920x1080
        // the loop stops at 4, because 1080 / 5 = 216 < 240.
        while (scale != maxScale && scale < framebufferWidth && scale < framebufferHeight
                && (framebufferWidth / (scale + 1)) >= 320 && (framebufferHeight / (scale + 1)) >= 240) {
            scale++;
        }
        // Rounding up to even can exceed maxScale.
        if (enforceUnicode && scale % 2 != 0) {
            scale++;
        }
        return scale;
    }

    /**
     * Converts a framebuffer size to a GUI size for the given scale, rounding up.
     */
    public static int scaledSize(int framebufferSize, int scale) {
        // Both inputs are floored at 1 to avoid dividing by zero. For example, 1921 at scale 2
        // gives 961.
        return (int) Math.ceil((double) Math.max(1, framebufferSize) / Math.max(1, scale));
    }

}
