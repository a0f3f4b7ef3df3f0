/*
 * Reads a game directory's options.txt into a record of five startup settings. read falls back to
 * DEFAULTS when the directory is null, the file is missing or reading fails, and otherwise passes
 * every line to parse. parse starts from the DEFAULTS values and splits each line at its first
 * colon. It normalizes the value by trimming it, removing one pair of matching quotes and
 * lowercasing it. A key that appears more than once keeps its last value, and unknown keys are
 * ignored.
 */
package de.ixlevia.drippyloadingscreen.earlyshared.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parser for the startup-relevant subset of Minecraft's {@code options.txt}.
 */
public record MinecraftOptionsFile(boolean darkMojangStudiosBackground,
                                   int guiScale,
                                   boolean forceUnicodeFont,
                                   @NotNull String preferredGraphicsBackend,
                                   boolean startedCleanly) {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These are the values used whenever a key or the whole file is absent: automatic GUI scale,
     * an empty backend name and a clean previous start.
     */
    public static final MinecraftOptionsFile DEFAULTS = new MinecraftOptionsFile(
            false,
            EarlyLoadingGuiScale.AUTO,
            false,
            "",
            true);

    @NotNull
    public static MinecraftOptionsFile read(@Nullable Path gameDirectory) {
        if (gameDirectory == null) {
            return DEFAULTS;
        }
        Path file = gameDirectory.resolve("options.txt");
        // isRegularFile is also false for a directory of that name, so that case falls back to
        // DEFAULTS as well.
        if (!Files.isRegularFile(file)) {
            return DEFAULTS;
        }
        try {
            return parse(Files.readAllLines(file, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            // The failure is only logged at debug level and never reaches the caller.
            LOGGER.debug("[DRIPPY LOADING SCREEN] Failed to read Minecraft options from {}", file, ex);
            return DEFAULTS;
        }
    }

    @NotNull
    public static MinecraftOptionsFile parse(@NotNull List<String> lines) {
        boolean dark = DEFAULTS.darkMojangStudiosBackground();
        int guiScale = DEFAULTS.guiScale();
        boolean forceUnicode = DEFAULTS.forceUnicodeFont();
        String backend = DEFAULTS.preferredGraphicsBackend();
        boolean startedCleanly = DEFAULTS.startedCleanly();
        for (String line : lines) {
            int separator = line.indexOf(':');
            // This skips lines that have no colon or start with one, since neither has a key.
            if (separator <= 0) {
                continue;
            }
            String value = normalizeValue(line.substring(separator + 1));
            switch (line.substring(0, separator).trim()) {
                // Because the value is already lowercased, only "true" enables this. Any other
                // text sets false instead of keeping the earlier value.
                case "darkMojangStudiosBackground" -> dark = Boolean.parseBoolean(value);
                // Unlike the boolean keys, a non-numeric guiScale keeps whatever value came before
                // it.
                case "guiScale" -> guiScale = parseGuiScale(value, guiScale);
                case "forceUnicodeFont" -> forceUnicode = Boolean.parseBoolean(value);
                case "preferredGraphicsBackend" -> backend = value;
                case "startedCleanly" -> startedCleanly = Boolean.parseBoolean(value);
                default -> {
                }
            }
        }
        return new MinecraftOptionsFile(dark, guiScale, forceUnicode, backend, startedCleanly);
    }

    private static int parseGuiScale(String value, int fallback) {
        try {
            // Negative numbers are raised to AUTO, so "-3" becomes 0.
            return Math.max(EarlyLoadingGuiScale.AUTO, Integer.parseInt(value));
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private static String normalizeValue(String raw) {
        String value = raw.trim();
        // The length check stops a lone quote character from being cut into an invalid substring.
        // For example, "\"Vulkan\"" becomes "vulkan".
        if (value.length() >= 2 && ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'")))) {
            value = value.substring(1, value.length() - 1).trim();
        }
        return value.toLowerCase(Locale.ROOT);
    }

}
