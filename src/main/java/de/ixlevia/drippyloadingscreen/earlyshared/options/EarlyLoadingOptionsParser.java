/*
 * Reads the Drippy options text file into a flat key-to-string map and turns that map into an
 * EarlyLoadingOptions value. load finds the file in a "drippyloadingscreen" folder under the
 * config directory. It passes the raw map through EarlyLoadingOptionsMigration when that class
 * reports a legacy layout, then calls parse. parse walks the setting descriptors from
 * EarlyLoadingSettings, and each typed helper falls back to the descriptor's default when a key is
 * absent, blank or malformed. The class keeps no state besides constants, so every call reads and
 * parses the file again.
 */
package de.ixlevia.drippyloadingscreen.earlyshared.options;

import de.ixlevia.drippyloadingscreen.earlyshared.indicator.UsageIndicatorType;
import de.ixlevia.drippyloadingscreen.earlyshared.util.EarlyLoadingColors;
import de.ixlevia.drippyloadingscreen.earlyshared.util.EarlyLoadingMath;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EarlyLoadingOptionsParser {

    private static final Logger LOGGER = LogManager.getLogger();
    public static final String OPTIONS_FILE_NAME = "options.txt";
    private static final String SECTION_PREFIX = "##[";
    /**
     * parseTexture treats any value equal to one of these sample paths, ignoring case, as "no
     * texture" and returns null for it.
     */
    private static final String[] PLACEHOLDER_TEXTURE_VALUES = {
            EarlyLoadingSettings.PLACEHOLDER_IMAGE,
            EarlyLoadingSettings.PLACEHOLDER_BAR_BACKGROUND_IMAGE,
            EarlyLoadingSettings.PLACEHOLDER_BAR_PROGRESS_IMAGE
    };

    private EarlyLoadingOptionsParser() {
    }

    @NotNull
    public static EarlyLoadingOptions load(@NotNull Path configDirectory) {
        // For example, a config directory "config" gives the path
        // "config/drippyloadingscreen/options.txt".
        Path optionsFile = configDirectory.resolve("drippyloadingscreen").resolve(OPTIONS_FILE_NAME);
        Map<String, String> values = readValues(optionsFile);
        // Migration works on the raw string map before any typed parsing, so migrated values get
        // the same defaults, clamping and placeholder handling as current ones.
        if (EarlyLoadingOptionsMigration.isLegacy(values)) {
            EarlyLoadingOptionsMigration.LegacyReference legacy =
                    EarlyLoadingOptionsMigration.LegacyReference.resolve(configDirectory, values);
            values = EarlyLoadingOptionsMigration.migrate(values, legacy);
        }
        return parse(values);
    }

    @NotNull
    public static Map<String, String> readValues(@NotNull Path optionsFile) {
        Map<String, String> values = new HashMap<>();
        // A missing file or a directory gives an empty map, so every setting resolves to its
        // default.
        if (!Files.isRegularFile(optionsFile)) {
            LOGGER.debug("[DRIPPY LOADING SCREEN] Early loading options file {} not found, using defaults", optionsFile);
            return values;
        }

        try {
            // Values go into the map with put, so if a key appears more than once, the later line
            // wins.
            for (String rawLine : Files.readAllLines(optionsFile, StandardCharsets.UTF_8)) {
                parseLine(rawLine, values);
            }
        } catch (IOException ex) {
            LOGGER.warn("[DRIPPY LOADING SCREEN] Failed to read Drippy options from {}", optionsFile, ex);
            // After a read failure the map is cleared, so the caller gets all defaults.
            values.clear();
        }

        return values;
    }

    @NotNull
    public static EarlyLoadingOptions parse(@NotNull Map<String, String> values) {
        // Every constant of both enums gets an entry, so lookups into the resulting read-only maps
        // by any corner or indicator type always find one.
        EnumMap<WatermarkCorner, EarlyLoadingOptions.ImageOptions> watermarks =
                new EnumMap<>(WatermarkCorner.class);
        for (WatermarkCorner corner : WatermarkCorner.values()) {
            watermarks.put(corner, parseImage(values, EarlyLoadingSettings.watermark(corner)));
        }
        EnumMap<UsageIndicatorType, EarlyLoadingOptions.UsageIndicatorOptions> usageIndicators =
                new EnumMap<>(UsageIndicatorType.class);
        for (UsageIndicatorType type : UsageIndicatorType.values()) {
            usageIndicators.put(type, parseUsageIndicator(values, EarlyLoadingSettings.usageIndicator(type)));
        }
        // The arguments must follow the constructor's order. The background color alone goes
        // through parseOrNull instead of parseColor, so no white fallback is supplied for it.
        return new EarlyLoadingOptions(
                parseTitle(values, EarlyLoadingSettings.WINDOW_TITLE),
                parseInt(values, EarlyLoadingSettings.WINDOW_WIDTH),
                parseInt(values, EarlyLoadingSettings.WINDOW_HEIGHT),
                parseTexture(values, EarlyLoadingSettings.BACKGROUND_TEXTURE_PATH),
                parseBoolean(values, EarlyLoadingSettings.BACKGROUND_PRESERVE_ASPECT_RATIO),
                EarlyLoadingColors.parseOrNull(values.get(EarlyLoadingSettings.BACKGROUND_COLOR.key())),
                parseImage(values, EarlyLoadingSettings.LOGO),
                parseBar(values, EarlyLoadingSettings.BAR),
                Collections.unmodifiableMap(watermarks),
                parseLogger(values, EarlyLoadingSettings.LOGGER),
                Collections.unmodifiableMap(usageIndicators));
    }

    private static EarlyLoadingOptions.ImageOptions parseImage(
            Map<String, String> values,
            EarlyLoadingSettings.ImageSettings settings) {
        // Sizes are raised to at least 1 unless they are non-positive. The hidden flag is false
        // when the settings carry no hidden descriptor, as for watermarks, and the null check
        // keeps parseBoolean from being called with null.
        return new EarlyLoadingOptions.ImageOptions(
                parseTexture(values, settings.texturePath()),
                parseSize(values, settings.width(), 1),
                parseSize(values, settings.height(), 1),
                parseInt(values, settings.offsetX()),
                parseInt(values, settings.offsetY()),
                settings.hidden() != null && parseBoolean(values, settings.hidden()));
    }

    private static EarlyLoadingOptions.BarOptions parseBar(
            Map<String, String> values,
            EarlyLoadingSettings.BarSettings settings) {
        // Bar sizes are raised to MIN_BAR_WIDTH and MIN_BAR_HEIGHT, but a non-positive size still
        // becomes the vanilla-size sentinel through parseSize.
        return new EarlyLoadingOptions.BarOptions(
                parseTexture(values, settings.backgroundTexturePath()),
                parseTexture(values, settings.progressTexturePath()),
                parseSize(values, settings.width(), EarlyLoadingOptions.MIN_BAR_WIDTH),
                parseSize(values, settings.height(), EarlyLoadingOptions.MIN_BAR_HEIGHT),
                parseInt(values, settings.offsetX()),
                parseInt(values, settings.offsetY()),
                parseBoolean(values, settings.hidden()),
                parseColor(values, settings.frameColor()),
                parseColor(values, settings.fillColor()),
                parseBoolean(values, settings.showText()),
                parseText(values, settings.text()),
                parseColor(values, settings.textColor()),
                parseTextScale(values, settings.textScale()));
    }

    private static EarlyLoadingOptions.LoggerOptions parseLogger(
            Map<String, String> values,
            EarlyLoadingSettings.LoggerSettings settings) {
        return new EarlyLoadingOptions.LoggerOptions(
                parseBoolean(values, settings.hidden()),
                parseColor(values, settings.textColor()),
                parseInt(values, settings.offsetX()),
                parseInt(values, settings.offsetY()),
                parseTextScale(values, settings.textScale()));
    }

    private static EarlyLoadingOptions.UsageIndicatorOptions parseUsageIndicator(
            Map<String, String> values,
            EarlyLoadingSettings.UsageIndicatorSettings settings) {
        // Indicator sizes skip parseSize and have no vanilla sentinel, so a value of 0 or -1 is
        // raised to the indicator minimum.
        return new EarlyLoadingOptions.UsageIndicatorOptions(
                parseBoolean(values, settings.hidden()),
                Math.max(EarlyLoadingOptions.MIN_INDICATOR_WIDTH, parseInt(values, settings.width())),
                Math.max(EarlyLoadingOptions.MIN_INDICATOR_HEIGHT, parseInt(values, settings.height())),
                parseInt(values, settings.offsetX()),
                parseInt(values, settings.offsetY()),
                parseTexture(values, settings.backgroundTexturePath()),
                parseTexture(values, settings.fillTexturePath()),
                parseColor(values, settings.frameColor()),
                parseColor(values, settings.lowUsageColor()),
                parseColor(values, settings.highUsageColor()),
                parseColor(values, settings.textColor()),
                parseText(values, settings.text()),
                parseTextScale(values, settings.textScale()));
    }

    // Lines have the form "type:key = 'value';"; comments and section headers are skipped.
    private static void parseLine(String rawLine, Map<String, String> values) {
        // Trimming first lets indented lines and lines with trailing spaces parse, and lets the
        // comment check see a "#" that follows leading spaces.
        String line = rawLine.trim();
        if (line.isEmpty() || line.startsWith("#") || line.startsWith(SECTION_PREFIX)) {
            return;
        }
        int typeSeparator = line.indexOf(':');
        int assignmentIndex = line.indexOf('=');
        // A line needs a non-empty type prefix before the first ':' and an '=' after it. The first
        // '=' is the assignment, so '=' can still appear inside the value. The type text itself is
        // discarded, because the Setting descriptor decides the type.
        if (typeSeparator <= 0 || assignmentIndex <= typeSeparator) {
            return;
        }

        // Trace for "int:early_loading_window_width = '800';": the colon sits at index 3, so the
        // key is "early_loading_window_width". The value is "'800';", which becomes "'800'" once
        // the semicolon is removed and then "800" once the quotes are removed.
        String key = line.substring(typeSeparator + 1, assignmentIndex).trim();
        if (key.isEmpty()) {
            return;
        }

        String valuePortion = line.substring(assignmentIndex + 1).trim();
        // The semicolon comes off before the quotes, because it sits outside them.
        if (valuePortion.endsWith(";")) {
            valuePortion = valuePortion.substring(0, valuePortion.length() - 1).trim();
        }
        // The length check keeps a lone "'" from matching both ends, where substring(1, 0) would
        // throw. Text inside the quotes is not trimmed, so spaces there are kept. Unquoted values
        // are stored as they stand.
        if (valuePortion.length() >= 2 && valuePortion.startsWith("'") && valuePortion.endsWith("'")) {
            valuePortion = valuePortion.substring(1, valuePortion.length() - 1);
        }
        values.put(key, valuePortion);
    }

    /**
     * A missing, blank or non-numeric value gives the default. So does a number outside the int
     * range, because Integer.parseInt throws NumberFormatException for it.
     */
    private static int parseInt(Map<String, String> values, EarlyLoadingSettings.Setting<Integer> setting) {
        String raw = values.get(setting.key());
        if (raw == null || raw.isBlank()) {
            return setting.defaultValue();
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ex) {
            return setting.defaultValue();
        }
    }

    private static int parseSize(Map<String, String> values, EarlyLoadingSettings.Setting<Integer> setting, int min) {
        int size = parseInt(values, setting);
        // Any non-positive size means "vanilla" and skips the minimum: 0 becomes -1. A positive 3
        // with a minimum of 1 stays 3.
        if (size <= 0) {
            return EarlyLoadingSettings.VANILLA_SIZE;
        }
        return Math.max(min, size);
    }

    private static float parseTextScale(Map<String, String> values, EarlyLoadingSettings.Setting<Float> setting) {
        float scale = setting.defaultValue();
        String raw = values.get(setting.key());
        if (raw != null && !raw.isBlank()) {
            try {
                float parsed = Float.parseFloat(raw.trim());
                // Float.parseFloat accepts "NaN" and "Infinity", so this check keeps the default
                // for them. The clamp below applies to the default as well.
                if (Float.isFinite(parsed)) {
                    scale = parsed;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return EarlyLoadingMath.clamp(scale, EarlyLoadingOptions.MIN_TEXT_SCALE, EarlyLoadingOptions.MAX_TEXT_SCALE);
    }

    private static boolean parseBoolean(Map<String, String> values, EarlyLoadingSettings.Setting<Boolean> setting) {
        String raw = values.get(setting.key());
        if (raw == null || raw.isBlank()) {
            return setting.defaultValue();
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        // Only "true" or "false" in any case is accepted. Other text such as "yes" or "1" gives
        // the default instead of the false that Boolean.parseBoolean would return.
        if (!"true".equals(normalized) && !"false".equals(normalized)) {
            return setting.defaultValue();
        }
        return Boolean.parseBoolean(normalized);
    }

    private static int parseColor(Map<String, String> values, EarlyLoadingSettings.Setting<String> setting) {
        // The setting's default string is parsed first, with opaque white 0xFFFFFFFF as its
        // fallback. That result is then the fallback when the stored value is parsed.
        return EarlyLoadingColors.parse(values.get(setting.key()), EarlyLoadingColors.parse(setting.defaultValue(), 0xFFFFFFFF));
    }

    @NotNull
    private static String parseText(Map<String, String> values, EarlyLoadingSettings.Setting<String> setting) {
        String raw = values.get(setting.key());
        // Only an absent key uses the default. A present value, even an empty one, is returned
        // untrimmed.
        return raw != null ? raw : setting.defaultValue();
    }

    @Nullable
    private static String parseTexture(Map<String, String> values, EarlyLoadingSettings.Setting<String> setting) {
        // An absent key takes the descriptor's default. For textures this is usually a placeholder
        // path, which the loop below turns into null.
        String raw = values.getOrDefault(setting.key(), setting.defaultValue());
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        for (String placeholder : PLACEHOLDER_TEXTURE_VALUES) {
            if (placeholder.equalsIgnoreCase(trimmed)) {
                return null;
            }
        }
        return trimmed;
    }

    @NotNull
    private static String parseTitle(Map<String, String> values, EarlyLoadingSettings.Setting<String> setting) {
        String raw = values.get(setting.key());
        // A blank title falls back to the default. Any other title is trimmed.
        return raw == null || raw.isBlank() ? setting.defaultValue() : raw.trim();
    }

}
