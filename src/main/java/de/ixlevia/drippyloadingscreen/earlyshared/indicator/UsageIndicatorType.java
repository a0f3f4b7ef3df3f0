package de.ixlevia.drippyloadingscreen.earlyshared.indicator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The built-in early-loading usage indicators.
 */
public enum UsageIndicatorType {

    CPU("cpu", "CPU: {usage}%"),
    MEMORY("memory", "Memory: {used}/{max} MB ({usage}%)");

    public static final String USAGE_PLACEHOLDER = "{usage}";
    public static final String USED_PLACEHOLDER = "{used}";
    public static final String MAX_PLACEHOLDER = "{max}";

    private static final String UNKNOWN_VALUE = "?";
    private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;

    private final String optionKey;
    private final String defaultText;

    UsageIndicatorType(@NotNull String optionKey, @NotNull String defaultText) {
        this.optionKey = optionKey;
        this.defaultText = defaultText;
    }

    @NotNull
    public String optionKey() {
        return this.optionKey;
    }

    @NotNull
    public String defaultText() {
        return this.defaultText;
    }

    /**
     * @return the latest normalized value. Negative means that this value is currently unknown.
     */
    public float usage(@NotNull SystemUsageSampler.UsageSnapshot snapshot) {
        return switch (this) {
            // Negative means unknown and is passed on unchanged; anything above 1.0 is clamped.
            case CPU -> (snapshot.cpuLoad() < 0.0F) ? -1.0F : Math.min(1.0F, snapshot.cpuLoad());
            case MEMORY -> snapshot.memoryUsage();
        };
    }

    /**
     * Replaces this indicator's supported placeholders in the configured label. {@code {usage}} is
     * rounded to an integer percentage and falls back to {@code ?}; the two memory values are
     * available only for {@link #MEMORY}.
     */
    @NotNull
    public String formatText(@Nullable String template, @NotNull SystemUsageSampler.UsageSnapshot snapshot) {
        // A null or empty template yields an empty label, never the default text.
        if ((template == null) || template.isEmpty()) {
            return "";
        }
        String text = template;
        if (text.contains(USAGE_PLACEHOLDER)) {
            float usage = this.usage(snapshot);
            // Rounded to the nearest percent: 0.456 becomes 45.6 and then "46"; an unknown value
            // becomes "?".
            text = text.replace(USAGE_PLACEHOLDER, (usage < 0.0F) ? UNKNOWN_VALUE : Integer.toString(Math.round(usage * 100.0F)));
        }
        // For CPU, the {used} and {max} placeholders stay in the text literally.
        if (this == MEMORY) {
            if (text.contains(USED_PLACEHOLDER)) {
                text = text.replace(USED_PLACEHOLDER, formatMegabytes(snapshot.usedMemoryBytes()));
            }
            if (text.contains(MAX_PLACEHOLDER)) {
                text = text.replace(MAX_PLACEHOLDER, formatMegabytes(snapshot.maxMemoryBytes()));
            }
        }
        return text;
    }

    @NotNull
    private static String formatMegabytes(long bytes) {
        // Integer division floors: 1_572_864 bytes gives "1", and anything below 1 MB gives "0".
        // Zero or negative bytes give "?".
        return (bytes > 0L) ? Long.toString(bytes / BYTES_PER_MEGABYTE) : UNKNOWN_VALUE;
    }

}
