/*
 * Checks how the options file is found and read, that a missing file gives the same options as an
 * empty map, and what each kind of bad value falls back to.
 */
package de.ixlevia.drippyloadingscreen.earlyshared.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixlevia.drippyloadingscreen.earlyshared.indicator.UsageIndicatorType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EarlyLoadingOptionsParserTest {

    @TempDir
    Path configDirectory;

    @Test
    void loadsTheOptionsFileOfTheConfigDirectory() throws IOException {
        Path drippy = Files.createDirectories(this.configDirectory.resolve("drippyloadingscreen"));
        // Exercises the line syntax. Lines starting with '#', including the '##[window]' header,
        // are skipped, and so is a line without its 'type:' prefix. Surrounding spaces and a space
        // before ';' are allowed, and booleans ignore case.
        Files.writeString(drippy.resolve("options.txt"), """
                ##[window]
                string:early_loading_window_title = 'My Pack';
                integer:early_loading_window_width = '1280';
                # string:early_loading_window_title = 'Commented';
                early_loading_window_height = '720';
                  boolean:early_loading_hide_logo = 'TRUE' ;
                string:early_loading_bar_text = '  {progress} % ';
                string:early_loading_top_right_watermark_texture_path = ' /config/mark.png ';
                """);

        EarlyLoadingOptions options = EarlyLoadingOptionsParser.load(this.configDirectory);

        assertEquals("My Pack", options.windowTitle());
        assertEquals(1280, options.windowWidthOverride());
        // A line without a type is skipped.
        assertEquals(EarlyLoadingSettings.VANILLA_SIZE, options.windowHeightOverride());
        assertTrue(options.logo().hidden());
        // The bar text keeps its leading and trailing spaces, while the texture path on the next
        // line is trimmed.
        assertEquals("  {progress} % ", options.bar().text());
        assertEquals("/config/mark.png", options.watermark(WatermarkCorner.TOP_RIGHT).texturePath());
    }

    @Test
    void missingFileGivesEveryDefault() {
        EarlyLoadingOptions options = EarlyLoadingOptionsParser.load(this.configDirectory);

        assertEquals(EarlyLoadingOptionsParser.parse(Map.of()), options);
        assertEquals("Minecraft", options.windowTitle());
        assertNull(options.backgroundTexturePath());
        assertNull(options.customBackgroundColor());
        assertEquals(new EarlyLoadingOptions.ImageOptions(null, 50, 50, 0, 0, false), options.watermark(WatermarkCorner.BOTTOM_LEFT));
        assertTrue(options.usageIndicator(UsageIndicatorType.CPU).hidden());
        // Indicators start hidden and mirror each other about the center, CPU at +55 and memory at
        // −55.
        assertEquals(55, options.usageIndicator(UsageIndicatorType.CPU).offsetX());
        assertEquals(-55, options.usageIndicator(UsageIndicatorType.MEMORY).offsetX());
    }

    @Test
    void badValuesFallBack() {
        // Each entry is invalid or out of range in its own way; the assertions below show what
        // each one falls back to.
        EarlyLoadingOptions options = EarlyLoadingOptionsParser.parse(Map.ofEntries(
                Map.entry("early_loading_window_title", "   "),
                Map.entry("early_loading_window_width", "wide"),
                Map.entry("early_loading_bar_show_text", "yes"),
                Map.entry("early_loading_hide_bar", "false"),
                Map.entry("early_loading_background_preserve_aspect_ratio", "1"),
                Map.entry("early_loading_background_color", "FFF"),
                Map.entry("early_loading_bar_frame_color", "#FF000080"),
                Map.entry("early_loading_bar_fill_color", "00FF00"),
                Map.entry("early_loading_bar_text_color", "#GGGGGG"),
                Map.entry("early_loading_bar_text_scale", "5"),
                Map.entry("early_loading_logger_text_scale", "NaN"),
                Map.entry("early_loading_cpu_indicator_text_scale", "0.1"),
                Map.entry("early_loading_bar_width", "0"),
                Map.entry("early_loading_bar_height", "2"),
                Map.entry("early_loading_logo_width", "-3"),
                Map.entry("early_loading_logo_height", "1"),
                Map.entry("early_loading_memory_indicator_width", "3"),
                Map.entry("early_loading_background_texture_path", "/CONFIG/fancymenu/assets/some_image.png"),
                Map.entry("early_loading_bar_progress_texture_path", " ")));

        assertEquals("Minecraft", options.windowTitle());
        assertEquals(EarlyLoadingSettings.VANILLA_SIZE, options.windowWidthOverride());
        // Booleans take only 'true' or 'false': 'yes' and '1' are ignored, which leaves show-text
        // off and the background's aspect ratio preserved.
        assertFalse(options.bar().showText());
        assertFalse(options.bar().hidden());
        assertTrue(options.backgroundPreserveAspectRatio());
        assertNull(options.customBackgroundColor());
        // Eight hex digits are read as RRGGBBAA, so '#FF000080' is 0x80FF0000. Six digits get full
        // alpha with or without '#'. 'FFF' sets no custom color, and '#GGGGGG' leaves the text
        // white.
        assertEquals(0x80FF0000, options.bar().frameColor());
        assertEquals(0xFF00FF00, options.bar().fillColor());
        assertEquals(0xFFFFFFFF, options.bar().textColor());
        // Text scales are clamped to 0.5..3.0: 5 becomes 3.0 and 0.1 becomes 0.5, and NaN also
        // ends at 0.5.
        assertEquals(3.0F, options.bar().textScale());
        assertEquals(0.5F, options.logger().textScale());
        assertEquals(0.5F, options.usageIndicator(UsageIndicatorType.CPU).textScale());
        // Sizes that are too small fall back differently per element. A bar width of 0 and a logo
        // width of −3 give VANILLA_SIZE, a bar height of 2 becomes 5, a memory indicator width of
        // 3 becomes 8, and a logo height of 1 is kept.
        assertEquals(EarlyLoadingSettings.VANILLA_SIZE, options.bar().width());
        assertEquals(5, options.bar().height());
        assertEquals(EarlyLoadingSettings.VANILLA_SIZE, options.logo().width());
        assertEquals(1, options.logo().height());
        assertEquals(8, options.usageIndicator(UsageIndicatorType.MEMORY).width());
        // Both paths come back null: the blank one and the one starting with '/CONFIG/'.
        assertNull(options.backgroundTexturePath());
        assertNull(options.bar().progressTexturePath());
    }

}
