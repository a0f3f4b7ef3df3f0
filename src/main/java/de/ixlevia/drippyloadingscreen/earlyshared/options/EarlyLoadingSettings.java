/*
 * Declares every option key of the early loading screen with a typed default and groups them into
 * one record per screen element: logo, bar, a watermark per corner, logger and a usage indicator
 * per type. Each descriptor is made through setting(), which appends it to ALL, so all() lists
 * every descriptor in the order the static initializers create it. EarlyLoadingOptionsParser reads
 * values through these groups, so a key name changed here changes which line of the options file
 * is read.
 */
package de.ixlevia.drippyloadingscreen.earlyshared.options;

import de.ixlevia.drippyloadingscreen.earlyshared.indicator.UsageIndicatorType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class EarlyLoadingSettings {

    /**
     * These sample asset paths are used as texture defaults, and the parser maps them back to
     * null.
     */
    public static final String PLACEHOLDER_IMAGE = "/config/fancymenu/assets/some_image.png";
    public static final String PLACEHOLDER_BAR_BACKGROUND_IMAGE = "/config/fancymenu/assets/some_bar_background_image.png";
    public static final String PLACEHOLDER_BAR_PROGRESS_IMAGE = "/config/fancymenu/assets/some_bar_progress_image.png";
    public static final String AUTOMATIC_COLOR = "";
    public static final String WHITE = "#FFFFFF";
    /**
     * This sentinel for "use the vanilla size" is also what parseSize returns for any non-positive
     * size.
     */
    public static final int VANILLA_SIZE = -1;
    public static final int CURRENT_LAYOUT_VERSION = 2;

    /**
     * This must be declared above the setting fields. Static initializers run in textual order,
     * and setting() appends to this list, so declaring it later would leave it null on the first
     * call.
     */
    private static final List<Setting<?>> ALL = new ArrayList<>();

    public static final Setting<Integer> LAYOUT_VERSION = setting("early_loading_layout_version", CURRENT_LAYOUT_VERSION);
    public static final Setting<String> WINDOW_TITLE = setting("early_loading_window_title", "Minecraft");
    public static final Setting<Integer> WINDOW_WIDTH = setting("early_loading_window_width", VANILLA_SIZE);
    public static final Setting<Integer> WINDOW_HEIGHT = setting("early_loading_window_height", VANILLA_SIZE);
    public static final Setting<String> BACKGROUND_TEXTURE_PATH = setting("early_loading_background_texture_path", PLACEHOLDER_IMAGE);
    public static final Setting<Boolean> BACKGROUND_PRESERVE_ASPECT_RATIO = setting("early_loading_background_preserve_aspect_ratio", true);
    public static final Setting<String> BACKGROUND_COLOR = setting("early_loading_background_color", AUTOMATIC_COLOR);
    /**
     * The logo's hide key does not follow its key prefix. Its size defaults to vanilla and its
     * offset to 0, 0.
     */
    public static final ImageSettings LOGO = image("early_loading_logo_", "early_loading_hide_logo", VANILLA_SIZE, VANILLA_SIZE, 0, 0);
    public static final BarSettings BAR = bar();
    /**
     * Watermarks get no hide key and default to 50 by 50.
     */
    public static final Map<WatermarkCorner, ImageSettings> WATERMARKS = watermarks();
    public static final LoggerSettings LOGGER = logger();
    public static final Map<UsageIndicatorType, UsageIndicatorSettings> USAGE_INDICATORS = usageIndicators();

    private EarlyLoadingSettings() {
    }

    @NotNull
    public static List<Setting<?>> all() {
        // This is a read-only view of ALL. setting() is private and only called during static
        // initialization, so the list does not change after class loading.
        return Collections.unmodifiableList(ALL);
    }

    @NotNull
    public static ImageSettings watermark(@NotNull WatermarkCorner corner) {
        // This is never null, because watermarks() fills an entry for every corner; the same holds
        // for usageIndicator.
        return WATERMARKS.get(corner);
    }

    @NotNull
    public static UsageIndicatorSettings usageIndicator(@NotNull UsageIndicatorType type) {
        return USAGE_INDICATORS.get(type);
    }

    private static <T> Setting<T> setting(String key, T defaultValue) {
        Setting<T> setting = new Setting<>(key, defaultValue);
        ALL.add(setting);
        return setting;
    }

    /**
     * Keys are the prefix plus a suffix: "early_loading_logo_" gives
     * "early_loading_logo_texture_path" and "early_loading_logo_position_offset_x". A null
     * hiddenKey registers no hide setting and leaves hidden null.
     */
    private static ImageSettings image(String keyPrefix, String hiddenKey, int width, int height, int offsetX, int offsetY) {
        return new ImageSettings(
                setting(keyPrefix + "texture_path", PLACEHOLDER_IMAGE),
                setting(keyPrefix + "width", width),
                setting(keyPrefix + "height", height),
                setting(keyPrefix + "position_offset_x", offsetX),
                setting(keyPrefix + "position_offset_y", offsetY),
                hiddenKey != null ? setting(hiddenKey, false) : null);
    }

    private static BarSettings bar() {
        String prefix = "early_loading_bar_";
        // As with the logo, the hide key "early_loading_hide_bar" does not use the bar prefix.
        return new BarSettings(
                setting(prefix + "background_texture_path", PLACEHOLDER_BAR_BACKGROUND_IMAGE),
                setting(prefix + "progress_texture_path", PLACEHOLDER_BAR_PROGRESS_IMAGE),
                setting(prefix + "width", VANILLA_SIZE),
                setting(prefix + "height", VANILLA_SIZE),
                setting(prefix + "position_offset_x", 0),
                setting(prefix + "position_offset_y", 0),
                setting("early_loading_hide_bar", false),
                setting(prefix + "frame_color", WHITE),
                setting(prefix + "fill_color", WHITE),
                setting(prefix + "show_text", false),
                setting(prefix + "text", "{progress}%"),
                setting(prefix + "text_color", WHITE),
                setting(prefix + "text_scale", 1.0F));
    }

    private static Map<WatermarkCorner, ImageSettings> watermarks() {
        EnumMap<WatermarkCorner, ImageSettings> watermarks = new EnumMap<>(WatermarkCorner.class);
        for (WatermarkCorner corner : WatermarkCorner.values()) {
            // With an optionKey k, the keys read "early_loading_<k>_watermark_width" and so on.
            watermarks.put(corner, image("early_loading_" + corner.optionKey() + "_watermark_", null, 50, 50, 0, 0));
        }
        return Collections.unmodifiableMap(watermarks);
    }

    private static LoggerSettings logger() {
        return new LoggerSettings(
                setting("early_loading_hide_logger", false),
                setting("early_loading_logger_text_color", WHITE),
                setting("early_loading_logger_position_offset_x", 0),
                setting("early_loading_logger_position_offset_y", 0),
                setting("early_loading_logger_text_scale", 0.5F));
    }

    private static Map<UsageIndicatorType, UsageIndicatorSettings> usageIndicators() {
        EnumMap<UsageIndicatorType, UsageIndicatorSettings> indicators = new EnumMap<>(UsageIndicatorType.class);
        for (UsageIndicatorType type : UsageIndicatorType.values()) {
            String prefix = "early_loading_" + type.optionKey() + "_indicator_";
            // The CPU indicator defaults to +55 and every other type to -55.
            int offsetX = type == UsageIndicatorType.CPU ? 55 : -55;
            indicators.put(type, new UsageIndicatorSettings(
                    setting("early_loading_hide_" + type.optionKey() + "_indicator", true),
                    setting(prefix + "width", 100),
                    setting(prefix + "height", 7),
                    setting(prefix + "position_offset_x", offsetX),
                    setting(prefix + "position_offset_y", 10),
                    setting(prefix + "background_texture_path", PLACEHOLDER_BAR_BACKGROUND_IMAGE),
                    setting(prefix + "fill_texture_path", PLACEHOLDER_BAR_PROGRESS_IMAGE),
                    setting(prefix + "frame_color", WHITE),
                    setting(prefix + "low_usage_color", "#007F00"),
                    setting(prefix + "high_usage_color", "#FF7F00"),
                    setting(prefix + "text_color", WHITE),
                    setting(prefix + "text", type.defaultText()),
                    setting(prefix + "text_scale", 1.0F)));
        }
        return Collections.unmodifiableMap(indicators);
    }

    public record Setting<T>(@NotNull String key, @NotNull T defaultValue) {

        @Override
        @NotNull
        public String key() {
            return this.key;
        }

        @Override
        @NotNull
        public T defaultValue() {
            return this.defaultValue;
        }

    }

    /**
     * hidden is null for watermarks, so readers must check it before use, as parseImage does.
     */
    public record ImageSettings(Setting<String> texturePath, Setting<Integer> width, Setting<Integer> height,
                                Setting<Integer> offsetX, Setting<Integer> offsetY, Setting<Boolean> hidden) {
    }

    public record BarSettings(Setting<String> backgroundTexturePath, Setting<String> progressTexturePath,
                              Setting<Integer> width, Setting<Integer> height, Setting<Integer> offsetX,
                              Setting<Integer> offsetY, Setting<Boolean> hidden, Setting<String> frameColor,
                              Setting<String> fillColor, Setting<Boolean> showText, Setting<String> text,
                              Setting<String> textColor, Setting<Float> textScale) {
    }

    /**
     * The logger's text scale defaults to 0.5, half that of the bar and indicators.
     */
    public record LoggerSettings(Setting<Boolean> hidden, Setting<String> textColor, Setting<Integer> offsetX,
                                 Setting<Integer> offsetY, Setting<Float> textScale) {
    }

    /**
     * lowUsageColor and highUsageColor default to "#007F00" and "#FF7F00" and are read by the
     * parser like any other color.
     */
    public record UsageIndicatorSettings(Setting<Boolean> hidden, Setting<Integer> width, Setting<Integer> height,
                                         Setting<Integer> offsetX, Setting<Integer> offsetY,
                                         Setting<String> backgroundTexturePath, Setting<String> fillTexturePath,
                                         Setting<String> frameColor, Setting<String> lowUsageColor,
                                         Setting<String> highUsageColor, Setting<String> textColor,
                                         Setting<String> text, Setting<Float> textScale) {
    }

}
