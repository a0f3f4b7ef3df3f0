package de.ixlevia.drippyloadingscreen.earlyshared.util;

import de.ixlevia.drippyloadingscreen.earlyshared.startup.StartupStatus;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EarlyLoadingText {

    public static final String PROGRESS_PLACEHOLDER = "{progress}";
    public static final String PHASE_PLACEHOLDER = "{phase}";
    public static final String STEP_PLACEHOLDER = "{step}";
    public static final String STEPS_PLACEHOLDER = "{steps}";
    public static final String ETA_PLACEHOLDER = "{eta}";
    public static final String UNKNOWN_VALUE = "?";

    public static final int MAX_TEXT_LENGTH = 128;
    public static final int MAX_LOG_MESSAGE_LENGTH = 256;

    private EarlyLoadingText() {
    }

    @NotNull
    public static String sanitize(@Nullable String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // The input is cut to 128 characters before substitution and stripping, so the result can
        // be shorter than 128.
        int length = Math.min(text.length(), MAX_TEXT_LENGTH);
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            builder.append(ch >= 32 && ch <= 126 ? ch : '?');
        }
        return builder.toString().strip();
    }

    /**
     * Sanitizes a log message into a single, trimmed ASCII line of at most
     * {@link #MAX_LOG_MESSAGE_LENGTH} characters. Line breaks collapse into a single
     * space and non-printable or non-ASCII characters are replaced with '?'.
     *
     * @return the sanitized message, or an empty string for null or blank input
     */
    @NotNull
    public static String sanitizeLogMessage(@Nullable String raw) {
        if (raw == null) {
            return "";
        }
        String trimmed = raw.strip();
        if (trimmed.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(Math.min(MAX_LOG_MESSAGE_LENGTH, trimmed.length()));
        boolean truncated = false;
        for (int i = 0; i < trimmed.length(); i++) {
            // This is checked before each character, so it only marks truncation when input
            // remains after 256 characters are kept.
            if (builder.length() >= MAX_LOG_MESSAGE_LENGTH) {
                truncated = true;
                break;
            }
            char ch = trimmed.charAt(i);
            if (ch == '\r' || ch == '\n') {
                // Runs of line breaks, or a break after a space, collapse into one space. Leading
                // breaks cannot occur because of the strip above.
                if (!builder.isEmpty() && builder.charAt(builder.length() - 1) != ' ') {
                    builder.append(' ');
                }
                continue;
            }
            builder.append(ch >= 32 && ch <= 126 ? ch : '?');
        }
        if (truncated) {
            // The last three kept characters are replaced by "...", so the length stays at 256.
            builder.setLength(MAX_LOG_MESSAGE_LENGTH - 3);
            builder.append("...");
        }
        return builder.toString();
    }

    @NotNull
    public static String formatProgressText(@Nullable String template, float progress, @NotNull StartupStatus status) {
        if (template == null || template.isEmpty()) {
            return "";
        }
        // Templates without '{' cannot hold placeholders and are returned unchanged.
        if (template.indexOf('{') < 0) {
            return template;
        }
        String text = template;
        if (text.contains(PROGRESS_PLACEHOLDER)) {
            text = text.replace(PROGRESS_PLACEHOLDER, Integer.toString(progressPercent(progress)));
        }
        if (text.contains(PHASE_PLACEHOLDER)) {
            // An empty phase, or a negative step count, step or ETA, renders as "?".
            text = text.replace(PHASE_PLACEHOLDER, status.phase().isEmpty() ? UNKNOWN_VALUE : status.phase());
        }
        if (text.contains(STEPS_PLACEHOLDER)) {
            text = text.replace(STEPS_PLACEHOLDER, status.steps() < 0 ? UNKNOWN_VALUE : Integer.toString(status.steps()));
        }
        if (text.contains(STEP_PLACEHOLDER)) {
            text = text.replace(STEP_PLACEHOLDER, status.step() < 0 ? UNKNOWN_VALUE : Integer.toString(status.step()));
        }
        if (text.contains(ETA_PLACEHOLDER)) {
            text = text.replace(ETA_PLACEHOLDER, formatEta(status.etaSeconds()));
        }
        return text;
    }

    public static int progressPercent(float progress) {
        return Math.round(EarlyLoadingMath.clamp(progress, 0.0F, 1.0F) * 100.0F);
    }

    @NotNull
    public static String formatEta(int seconds) {
        if (seconds < 0) {
            return UNKNOWN_VALUE;
        }
        if (seconds < 60) {
            return seconds + "s";
        }
        // Locale.ROOT keeps the digits ASCII. For example, 125 seconds gives "2m 05s".
        return String.format(Locale.ROOT, "%dm %02ds", seconds / 60, seconds % 60);
    }

    /**
     * Opacity for one line of the startup logger overlay.
     *
     * @param ageMillis        time since the line was logged
     * @param indexFromNewest  zero-based position in the visible history, newest first
     * @return the line opacity in the range {@code [0.0, 1.0]}, decreasing with both the
     *         age of the line and its distance from the newest line
     */
    public static float loggerLineOpacity(int ageMillis, int indexFromNewest) {
        // This simplifies to (8000 - age - index * 1000) / 5000. The newest line stays fully
        // opaque until 3000 ms and is gone at 8000 ms. Each older position fades 1000 ms earlier.
        float fade = (4.0F * 1000.0F - ageMillis - (indexFromNewest - 4) * 1000.0F) / 5000.0F;
        return EarlyLoadingMath.clamp(fade, 0.0F, 1.0F);
    }

}
