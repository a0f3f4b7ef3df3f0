package de.ixlevia.drippyloadingscreen.util.window;

/**
 * The offscreen test mode, in which the game window runs without a user in front of it.
 */
public final class OffscreenTestClient {

    /** Switched on with {@code -Ddrippyloadingscreen.offscreen_test=true}. */
    public static final String PROPERTY = "drippyloadingscreen.offscreen_test";

    private OffscreenTestClient() {
    }

    public static boolean isEnabled() {
        return Boolean.getBoolean(PROPERTY);
    }

}
