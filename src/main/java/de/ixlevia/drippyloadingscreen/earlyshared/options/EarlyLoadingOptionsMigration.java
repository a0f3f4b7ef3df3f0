/*
 * Converts early loading layout options stored in reference-window pixels into GUI pixel values.
 * migrate copies the entry map and derives a GUI scale from a LegacyReference. That reference is
 * resolved, in order of preference, from a window size option, a cached properties file, the FML
 * toml, and finally 854x480. A Converter then reads each setting group from the original map:
 * untouched groups get the new defaults, and changed values are divided by the scale. Logo and bar
 * rerun the legacy placement math to get absolute rectangles, which become offsets from GUI
 * anchors. The result gains the layout version key, so isLegacy is false for it afterwards.
 */
package de.ixlevia.drippyloadingscreen.earlyshared.options;

import de.ixlevia.drippyloadingscreen.earlyshared.indicator.UsageIndicatorType;
import de.ixlevia.drippyloadingscreen.earlyshared.render.EarlyLoadingLayout;
import de.ixlevia.drippyloadingscreen.earlyshared.util.EarlyLoadingGuiScale;
import de.ixlevia.drippyloadingscreen.earlyshared.util.EarlyLoadingMath;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts legacy early loading layout options, which were relative to a
 * reference window size, into GUI pixel values.
 *
 * <p>The old values are re-calculated so that every layout element keeps
 * its visual position and size on the reference window.</p>
 */
public final class EarlyLoadingOptionsMigration {

    /**
     * Used for the single info line after a migration and for debug messages when a reference file
     * cannot be read.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /** Legacy cache file storing the window size used as reference. */
    public static final String LEGACY_REFERENCE_FILE = "early_window_reference.properties";

    /** Fallback reference window size. */
    static final int DEFAULT_REFERENCE_WIDTH = 854;
    static final int DEFAULT_REFERENCE_HEIGHT = 480;

    /**
     * Multiline mode lets ^ match at each line start, so only a line beginning (after whitespace)
     * with the key matches, and only an unsigned digit run is captured; "earlyWindowWidth = 1280"
     * yields 1280, while a negative value does not match.
     */
    private static final Pattern FML_WIDTH = Pattern.compile("(?m)^\\s*earlyWindowWidth\\s*=\\s*(\\d+)");
    private static final Pattern FML_HEIGHT = Pattern.compile("(?m)^\\s*earlyWindowHeight\\s*=\\s*(\\d+)");

    // Legacy positions and sizes of the layout elements (reference window coordinates)
    private static final float LEGACY_LOGO_BASELINE = 0.35F;
    /**
     * These reproduce the legacy bar placement: 32 below the logo bottom, or 20 below the window
     * middle when that bottom is not positive, with the bar kept 10 from every edge and at least
     * 32x6.
     */
    private static final int LEGACY_BAR_SPACING_BELOW_LOGO = 32;
    private static final int LEGACY_BAR_SPACING_WITHOUT_LOGO = 20;
    private static final int LEGACY_BAR_MIN_EDGE_DISTANCE = 10;
    private static final int LEGACY_MIN_BAR_WIDTH = 32;
    private static final int LEGACY_MIN_BAR_HEIGHT = 6;
    /** Legacy size of the bundled default logo. */
    private static final int LEGACY_BUNDLED_LOGO_SIZE = 512;

    // Legacy defaults of the layout settings ({width, height, offsetX, offsetY})
    private static final int[] LEGACY_LOGO_DEFAULTS = {480, 120, 0, -50};
    /**
     * Each array is index-aligned with the order read() receives settings (width, height, offsetX,
     * offsetY); a group whose parsed values equal its array counts as untouched and is written
     * with the new defaults instead of being converted.
     */
    private static final int[] LEGACY_BAR_DEFAULTS = {400, 40, 0, 50};
    private static final int[] LEGACY_WATERMARK_DEFAULTS = {100, 100, 0, 0};

    /**
     * The X offset default is used as is for CPU and negated for every other indicator type, see
     * migrateUsageIndicator.
     */
    private static final int LEGACY_INDICATOR_WIDTH = 200;
    private static final int LEGACY_INDICATOR_HEIGHT = 12;
    private static final int LEGACY_INDICATOR_OFFSET_X = 110;
    private static final int LEGACY_INDICATOR_OFFSET_Y = 24;

    /**
     * No instances; every entry point is static.
     */
    private EarlyLoadingOptionsMigration() {
    }

    /**
     * Returns true for legacy option entries (no layout version key, but a
     * logo width entry).
     */
    public static boolean isLegacy(@NotNull Map<String, String> values) {
        // A map that has the layout version key counts as migrated even if it still holds a logo
        // width; a map with neither key, such as an empty one, is not legacy.
        return !values.containsKey(EarlyLoadingSettings.LAYOUT_VERSION.key())
                && values.containsKey(EarlyLoadingSettings.LOGO.width().key());
    }

    /**
     * Converts legacy option entries into GUI pixel values and returns
     * the new entry set. Must only be called if {@link #isLegacy(Map)} returns true,
     * otherwise values are converted a second time.
     */
    @NotNull
    public static Map<String, String> migrate(@NotNull Map<String, String> values, @NotNull LegacyReference reference) {

        // Copy so that keys the converter never touches carry over unchanged, while all reads
        // still see the original values; the input map itself is not modified.
        Map<String, String> migrated = new HashMap<>(values);
        // Every converted size and offset below is divided by this scale, and the GUI window size
        // is derived from the reference size with it.
        int scale = EarlyLoadingGuiScale.calculate(reference.width(), reference.height(), 0, false);
        // The converter reads only from values and writes only into migrated.
        Converter converter = new Converter(values, migrated, reference, scale);

        converter.migrateLogoAndBar();
        for (WatermarkCorner corner : WatermarkCorner.values()) {
            converter.migrateWatermark(EarlyLoadingSettings.watermark(corner));
        }
        // Each indicator type is converted against its own defaults, since the default X offset
        // differs by type.
        for (UsageIndicatorType type : UsageIndicatorType.values()) {
            converter.migrateUsageIndicator(type, EarlyLoadingSettings.usageIndicator(type));
        }
        // Logger offsets are written even when absent, so the migrated map always gains both
        // offset keys (0 if they were missing).
        converter.migrateLogger(EarlyLoadingSettings.LOGGER);

        // Marks the entries as converted
        migrated.put(EarlyLoadingSettings.LAYOUT_VERSION.key(), Integer.toString(EarlyLoadingSettings.CURRENT_LAYOUT_VERSION));

        // Reports the reference size and scale so a surprising conversion can be traced back to
        // its inputs.
        LOGGER.info("[DRIPPY LOADING SCREEN] Converted the early loading layout options to GUI pixels (reference window {}x{}, GUI scale {})",
                reference.width(),
                reference.height(),
                scale);

        return migrated;
    }

    /**
     * The reference window size the legacy layout options were designed for.
     */
    public record LegacyReference(int width, int height) {

        /**
         * Best guess of the reference window size:
         * window size option > stored reference file > early window size of FML > 854x480.
         */
        @NotNull
        public static LegacyReference resolve(@NotNull Path configDirectory, @NotNull Map<String, String> values) {
            // Both files are read even when the options already hold a size; a missing or broken
            // file yields -1 values, which firstPositive skips.
            int[] stored = readStoredReference(configDirectory.resolve("drippyloadingscreen").resolve(LEGACY_REFERENCE_FILE));
            int[] fml = readFmlWindowSize(configDirectory.resolve("fml.toml"));
            // Width and height are chosen independently, so sources can mix: a width option of
            // 1280 with no height option, plus a stored file with height 720, resolves to
            // 1280x720.
            int width = firstPositive(
                    parsePositiveInt(values.get(EarlyLoadingSettings.WINDOW_WIDTH.key())),
                    stored[0],
                    fml[0],
                    DEFAULT_REFERENCE_WIDTH
            );
            int height = firstPositive(
                    parsePositiveInt(values.get(EarlyLoadingSettings.WINDOW_HEIGHT.key())),
                    stored[1],
                    fml[1],
                    DEFAULT_REFERENCE_HEIGHT
            );
            return new LegacyReference(width, height);
        }

        /** Returns {width, height} of the old reference cache file, -1 if missing or broken. */
        private static int[] readStoredReference(Path file) {
            // A missing path, or a directory, falls back without logging.
            if (!Files.isRegularFile(file)) {
                return new int[]{-1, -1};
            }
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            } catch (IOException | IllegalArgumentException ex) {
                LOGGER.debug("[DRIPPY LOADING SCREEN] Failed to read the old early window reference size {}", file, ex);
                return new int[]{-1, -1};
            }
            // Each entry falls back on its own; a missing, zero, negative or non-numeric width
            // gives -1 while a valid height is still used.
            return new int[]{
                    parsePositiveInt(properties.getProperty("width")),
                    parsePositiveInt(properties.getProperty("height"))
            };
        }

        /** Reads the early window size from the FML config, -1 if missing or broken. */
        private static int[] readFmlWindowSize(Path file) {
            if (!Files.isRegularFile(file)) {
                return new int[]{-1, -1};
            }
            try {
                // No TOML parser is used; the whole file is read as text and only the regex
                // patterns are applied to it.
                String toml = Files.readString(file, StandardCharsets.UTF_8);
                return new int[]{matchPositiveInt(FML_WIDTH, toml), matchPositiveInt(FML_HEIGHT, toml)};
            } catch (IOException ex) {
                LOGGER.debug("[DRIPPY LOADING SCREEN] Failed to read the early window size of the mod loader from {}", file, ex);
                return new int[]{-1, -1};
            }
        }

        private static int matchPositiveInt(Pattern pattern, String text) {
            Matcher matcher = pattern.matcher(text);
            // find() takes the first matching line anywhere in the text; no match gives -1.
            return matcher.find() ? parsePositiveInt(matcher.group(1)) : -1;
        }

        /**
         * Returns the first value above zero, or 1 if none is, so the resolved size is always
         * positive.
         */
        private static int firstPositive(int... values) {
            for (int value : values) {
                if (value > 0) {
                    return value;
                }
            }
            return 1;
        }
    }

    /**
     * Holds both maps plus the reference and GUI sizes for a single migrate call; the migrate*
     * methods each handle one setting group.
     */
    private static final class Converter {

        private final Map<String, String> legacy;
        private final Map<String, String> migrated;
        private final int referenceWidth;
        private final int referenceHeight;
        private final int scale;
        /**
         * Reference size expressed in GUI pixels at the chosen scale; the halves serve as anchors
         * for centered elements.
         */
        private final int guiWidth;
        private final int guiHeight;

        private Converter(Map<String, String> legacy, Map<String, String> migrated, LegacyReference reference, int scale) {
            this.legacy = legacy;
            this.migrated = migrated;
            this.referenceWidth = reference.width();
            this.referenceHeight = reference.height();
            this.scale = scale;
            this.guiWidth = EarlyLoadingGuiScale.scaledSize(reference.width(), scale);
            this.guiHeight = EarlyLoadingGuiScale.scaledSize(reference.height(), scale);
        }

        /**
         * Logo and loading bar positions are interdependent in the legacy layout (the bar default
         * y position is derived from the logo bottom), so both get converted together.
         */
        void migrateLogoAndBar() {

            EarlyLoadingSettings.ImageSettings logo = EarlyLoadingSettings.LOGO;
            int[] logoValues = read(LEGACY_LOGO_DEFAULTS,
                    logo.width(), logo.height(), logo.offsetX(), logo.offsetY());
            // parseBoolean treats anything but "true" (any case), including a missing entry, as
            // false.
            boolean logoHidden = Boolean.parseBoolean(legacy.get(logo.hidden().key()));
            boolean customLogo = isCustomTexture(legacy.get(logo.texturePath().key()));
            // Use the stored logo size if set, otherwise the legacy default size of the custom or bundled logo
            boolean logoSizeKnown = logoValues[0] > 0 && logoValues[1] > 0;
            int logoWidth = logoSizeKnown ? logoValues[0] : customLogo ? LEGACY_LOGO_DEFAULTS[0] : LEGACY_BUNDLED_LOGO_SIZE;
            int logoHeight = logoSizeKnown ? logoValues[1] : customLogo ? LEGACY_LOGO_DEFAULTS[1] : LEGACY_BUNDLED_LOGO_SIZE;
            // Rebuilds the legacy rectangle; on 854x480 with size 300x100 and offsets 20,-50 this
            // gives x=(854-300)/2+20=297 and y=168-50=118.
            EarlyLoadingLayout.Rect legacyLogo = new EarlyLoadingLayout.Rect(
                    (referenceWidth - logoWidth) / 2.0F + logoValues[2],
                    referenceHeight * LEGACY_LOGO_BASELINE + logoValues[3],
                    logoWidth,
                    logoHeight
            );

            // The legacy rectangle is still built for an untouched logo, because the bar
            // conversion below needs its bottom edge.
            if (isDefault(logoValues, LEGACY_LOGO_DEFAULTS)) {
                writeDefaults(logo.width(), logo.height(), logo.offsetX(), logo.offsetY());
            } else {
                // When the size is unknown, the vanilla logo size at GUI dimensions is used for
                // centering, while writeSize=false stores VANILLA_SIZE so the size stays
                // automatic.
                EarlyLoadingLayout.Rect vanilla = EarlyLoadingLayout.vanillaLogo(guiWidth, guiHeight);
                int width = logoSizeKnown ? scaleSize(logoWidth) : (int) vanilla.width();
                int height = logoSizeKnown ? scaleSize(logoHeight) : (int) vanilla.height();
                writeCentered(legacyLogo, width, height, guiWidth / 2, guiHeight / 2, logo, logoSizeKnown);
            }

            EarlyLoadingSettings.BarSettings bar = EarlyLoadingSettings.BAR;
            int[] barValues = read(LEGACY_BAR_DEFAULTS,
                    bar.width(), bar.height(), bar.offsetX(), bar.offsetY());

            // An untouched bar returns early; the logo keys have already been written at this
            // point.
            if (isDefault(barValues, LEGACY_BAR_DEFAULTS)) {
                writeDefaults(bar.width(), bar.height(), bar.offsetX(), bar.offsetY());
                return;
            }

            // Reproduce the legacy bar position math for the reference window
            float logoBottom = logoHidden ? referenceHeight / 2.0F + logoValues[3] : legacyLogo.bottom();
            // With the rectangle above, the bottom is 118+100=218, so the default bar y is 250; a
            // logo pushed fully above the top falls back to 20 below the middle.
            float barDefaultY = logoBottom > 0.0F
                    ? logoBottom + LEGACY_BAR_SPACING_BELOW_LOGO
                    : referenceHeight / 2.0F + LEGACY_BAR_SPACING_WITHOUT_LOGO;
            // Width is limited to [32, referenceWidth-40], and the upper bound never drops below
            // 32; on an 854-wide window, 900 becomes 814.
            float barWidth = EarlyLoadingMath.clamp(Math.max(LEGACY_MIN_BAR_WIDTH, barValues[0]),
                    LEGACY_MIN_BAR_WIDTH,
                    Math.max(LEGACY_MIN_BAR_WIDTH, referenceWidth - LEGACY_BAR_MIN_EDGE_DISTANCE * 4.0F));
            // Height is limited to [6, referenceHeight/6]; on a 480-high window, the maximum is
            // 80.
            float barHeight = EarlyLoadingMath.clamp(Math.max(LEGACY_MIN_BAR_HEIGHT, barValues[1]),
                    LEGACY_MIN_BAR_HEIGHT,
                    Math.max(LEGACY_MIN_BAR_HEIGHT, referenceHeight / 6.0F));
            // Position is clamped so the bar keeps 10 pixels from the left/right and top/bottom
            // edges, matching legacy rendering.
            float x = EarlyLoadingMath.clamp((referenceWidth - barWidth) / 2.0F + barValues[2],
                    LEGACY_BAR_MIN_EDGE_DISTANCE,
                    Math.max(LEGACY_BAR_MIN_EDGE_DISTANCE, referenceWidth - barWidth - LEGACY_BAR_MIN_EDGE_DISTANCE));
            float y = EarlyLoadingMath.clamp(barDefaultY + barValues[3],
                    LEGACY_BAR_MIN_EDGE_DISTANCE,
                    Math.max(LEGACY_BAR_MIN_EDGE_DISTANCE, referenceHeight - barHeight - LEGACY_BAR_MIN_EDGE_DISTANCE));

            // After scaling, sizes are raised to the current minimum bar dimensions.
            int width = Math.max(EarlyLoadingOptions.MIN_BAR_WIDTH, scaleSize(barWidth));
            int height = Math.max(EarlyLoadingOptions.MIN_BAR_HEIGHT, scaleSize(barHeight));
            // The bar is anchored at the GUI center horizontally and at the vanilla bar center
            // vertically, and its size is always written.
            writeCentered(new EarlyLoadingLayout.Rect(x, y, barWidth, barHeight),
                    width,
                    height,
                    guiWidth / 2,
                    EarlyLoadingLayout.vanillaBarCenterY(guiHeight),
                    bar.width(),
                    bar.height(),
                    bar.offsetX(),
                    bar.offsetY(),
                    true);
        }

        void migrateWatermark(EarlyLoadingSettings.ImageSettings watermark) {
            int[] values = read(LEGACY_WATERMARK_DEFAULTS,
                    watermark.width(), watermark.height(), watermark.offsetX(), watermark.offsetY());
            if (isDefault(values, LEGACY_WATERMARK_DEFAULTS)) {
                writeDefaults(watermark.width(), watermark.height(), watermark.offsetX(), watermark.offsetY());
                return;
            }
            // Corner anchored, so the values are only scaled
            write(watermark.width(), values[0] > 0 ? scaleSize(values[0]) : EarlyLoadingSettings.VANILLA_SIZE);
            // A non-positive legacy size stores VANILLA_SIZE instead of scaling, because scaleSize
            // would turn it into 1.
            write(watermark.height(), values[1] > 0 ? scaleSize(values[1]) : EarlyLoadingSettings.VANILLA_SIZE);
            // For example, an offset of 25 at scale 2 becomes round(12.5)=13.
            write(watermark.offsetX(), scaleOffset(values[2]));
            write(watermark.offsetY(), scaleOffset(values[3]));
        }

        void migrateUsageIndicator(UsageIndicatorType type, EarlyLoadingSettings.UsageIndicatorSettings indicator) {
            // Rebuilt for each call because the default X offset depends on the type.
            int defaultOffsetX = type == UsageIndicatorType.CPU ? LEGACY_INDICATOR_OFFSET_X : -LEGACY_INDICATOR_OFFSET_X;
            int[] defaults = {LEGACY_INDICATOR_WIDTH, LEGACY_INDICATOR_HEIGHT, defaultOffsetX, LEGACY_INDICATOR_OFFSET_Y};
            int[] values = read(defaults, indicator.width(), indicator.height(), indicator.offsetX(), indicator.offsetY());
            if (isDefault(values, defaults)) {
                writeDefaults(indicator.width(), indicator.height(), indicator.offsetX(), indicator.offsetY());
                return;
            }
            // Scaled sizes are raised to the current indicator minimums.
            write(indicator.width(), Math.max(EarlyLoadingOptions.MIN_INDICATOR_WIDTH, scaleSize(values[0])));
            write(indicator.height(), Math.max(EarlyLoadingOptions.MIN_INDICATOR_HEIGHT, scaleSize(values[1])));
            write(indicator.offsetX(), scaleOffset(values[2]));
            write(indicator.offsetY(), scaleOffset(values[3]));
        }

        /**
         * There is no default check here; zero offsets scale to zero anyway.
         */
        void migrateLogger(EarlyLoadingSettings.LoggerSettings logger) {
            // Logger offsets default to 0 and are only scaled
            int[] values = read(new int[]{0, 0}, logger.offsetX(), logger.offsetY());
            write(logger.offsetX(), scaleOffset(values[0]));
            write(logger.offsetY(), scaleOffset(values[1]));
        }

        /**
         * Writes size and offset so that the element keeps the center of the legacy rectangle,
         * relative to the given GUI pixel anchor. Without writeSize, the size settings are set to -1.
         */
        private void writeCentered(EarlyLoadingLayout.Rect legacyRect, int width, int height, int anchorX, int anchorY,
                                   EarlyLoadingSettings.ImageSettings settings, boolean writeSize) {
            writeCentered(legacyRect, width, height, anchorX, anchorY,
                    settings.width(), settings.height(), settings.offsetX(), settings.offsetY(), writeSize);
        }

        private void writeCentered(EarlyLoadingLayout.Rect legacyRect, int width, int height, int anchorX, int anchorY,
                                   EarlyLoadingSettings.Setting<Integer> widthSetting,
                                   EarlyLoadingSettings.Setting<Integer> heightSetting,
                                   EarlyLoadingSettings.Setting<Integer> offsetXSetting,
                                   EarlyLoadingSettings.Setting<Integer> offsetYSetting,
                                   boolean writeSize) {
            // Converts the legacy center to GUI pixels and subtracts half the new size to get the
            // top-left; a center x of 447 at scale 2 with width 150 gives round(223.5-75)=149.
            int x = Math.round(legacyRect.centerX() / scale - width / 2.0F);
            int y = Math.round(legacyRect.centerY() / scale - height / 2.0F);
            write(widthSetting, writeSize ? width : EarlyLoadingSettings.VANILLA_SIZE);
            write(heightSetting, writeSize ? height : EarlyLoadingSettings.VANILLA_SIZE);
            // The stored offset is the new center relative to the anchor; continuing the example
            // with anchor 213, 149-213+75 gives 11. width/2 is integer division.
            write(offsetXSetting, x - anchorX + width / 2);
            write(offsetYSetting, y - anchorY + height / 2);
        }

        @SafeVarargs
        private void writeDefaults(EarlyLoadingSettings.Setting<Integer>... settings) {
            for (EarlyLoadingSettings.Setting<Integer> setting : settings) {
                write(setting, setting.defaultValue());
            }
        }

        private void write(EarlyLoadingSettings.Setting<Integer> setting, int value) {
            // Stored as a decimal string, overwriting the entry copied from the legacy map.
            migrated.put(setting.key(), Integer.toString(value));
        }

        @SafeVarargs
        private int[] read(int[] legacyDefaults, EarlyLoadingSettings.Setting<Integer>... settings) {
            // Produces one value per setting, index-aligned with legacyDefaults, which must be at
            // least as long. A missing or unparsable entry takes the legacy default, so a garbage
            // entry can make a group count as untouched.
            int[] values = new int[settings.length];
            for (int i = 0; i < settings.length; i++) {
                values[i] = legacyDefaults[i];
                String raw = legacy.get(settings[i].key());
                if (raw != null) {
                    try {
                        values[i] = Integer.parseInt(raw.trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            return values;
        }

        private int scaleSize(float legacySize) {
            // Divides by the scale and rounds, never below 1; 400 at scale 2 gives 200, and 1 at
            // scale 3 rounds to 0 and becomes 1.
            return Math.max(1, Math.round(legacySize / scale));
        }

        private int scaleOffset(int legacyOffset) {
            // Offsets may be zero or negative; Math.round rounds halves toward positive infinity,
            // so -25 at scale 2 gives -12.
            return Math.round(legacyOffset / (float) scale);
        }

        /**
         * Compares only the first values.length entries.
         */
        private static boolean isDefault(int[] values, int[] defaults) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] != defaults[i]) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A null, blank, or placeholder path (trimmed, case-insensitive) counts as the bundled
         * logo, which has its own legacy default size.
         */
        private static boolean isCustomTexture(@Nullable String path) {
            if (path == null || path.isBlank()) {
                return false;
            }
            String trimmed = path.trim();
            return !trimmed.equalsIgnoreCase(EarlyLoadingSettings.PLACEHOLDER_IMAGE);
        }
    }

    /**
     * Maps null, non-numeric, zero and negative input to -1, so firstPositive and the reference
     * readers treat all of them as absent.
     */
    private static int parsePositiveInt(@Nullable String raw) {
        if (raw == null) {
            return -1;
        }
        try {
            int value = Integer.parseInt(raw.trim());
            return value > 0 ? value : -1;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

}
