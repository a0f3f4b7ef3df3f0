/*
 * Checks the move of legacy options, which were sized in pixels of a reference window, to layout
 * version 2. The tests cover how a legacy map is recognized and the order in which the reference
 * window size is looked up. They also show that the old defaults come out as exactly the new
 * defaults. Custom sizes and offsets are halved into GUI units of the reference window so that
 * elements keep their centers, and a bundled logo of unknown size keeps its center too.
 */
package de.ixlevia.drippyloadingscreen.earlyshared.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixlevia.drippyloadingscreen.earlyshared.indicator.UsageIndicatorType;
import de.ixlevia.drippyloadingscreen.earlyshared.options.EarlyLoadingOptionsMigration.LegacyReference;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EarlyLoadingOptionsMigrationTest {

    /**
     * The 854x480 window the migrate calls convert from; resolve also returns this size when
     * nothing else gives one.
     */
    private static final LegacyReference REFERENCE = new LegacyReference(854, 480);

    @TempDir
    Path configDirectory;

    @Test
    void legacyIsALogoWidthWithoutLayoutVersion() {
        // Legacy means a logo width without a layout version; a window size alone does not count.
        assertTrue(EarlyLoadingOptionsMigration.isLegacy(Map.of("early_loading_logo_width", "480")));
        assertFalse(EarlyLoadingOptionsMigration.isLegacy(Map.of("early_loading_logo_width", "480", "early_loading_layout_version", "2")));
        assertFalse(EarlyLoadingOptionsMigration.isLegacy(Map.of("early_loading_window_width", "854")));
    }

    @Test
    void referenceWindowSizeComesInItsOrder() throws IOException {
        assertEquals(REFERENCE, LegacyReference.resolve(this.configDirectory, Map.of()));

        // fml.toml's earlyWindow size is read whether or not a key is indented or has spaces
        // around '='.
        Files.writeString(this.configDirectory.resolve("fml.toml"), "[earlyWindow]\n  earlyWindowWidth = 1280\nearlyWindowHeight=720\n");
        assertEquals(new LegacyReference(1280, 720), LegacyReference.resolve(this.configDirectory, Map.of()));

        Path drippy = Files.createDirectories(this.configDirectory.resolve("drippyloadingscreen"));
        // The reference file is checked before fml.toml, value by value: its width of 1600 wins,
        // while its height of 0 is skipped and fml.toml's 720 stays.
        Files.writeString(drippy.resolve(EarlyLoadingOptionsMigration.LEGACY_REFERENCE_FILE), "width=1600\nheight=0\n");
        assertEquals(new LegacyReference(1600, 720), LegacyReference.resolve(this.configDirectory, Map.of()));

        // Option values come first of all, but again only when positive, so −1 falls through to
        // 720.
        assertEquals(new LegacyReference(1920, 720), LegacyReference.resolve(this.configDirectory,
                Map.of("early_loading_window_width", "1920", "early_loading_window_height", "-1")));
    }

    @Test
    void legacyDefaultsBecomeTheNewDefaults() {
        Map<String, String> migrated = EarlyLoadingOptionsMigration.migrate(Map.of(
                "early_loading_logo_width", "480",
                "early_loading_logo_position_offset_y", "-50",
                "early_loading_bar_height", "40",
                "early_loading_top_left_watermark_width", "100",
                "early_loading_memory_indicator_position_offset_x", "-110"), REFERENCE);

        EarlyLoadingOptions options = EarlyLoadingOptionsParser.parse(migrated);
        // Marking the map as version 2 makes isLegacy false for it, as the second isLegacy check
        // shows.
        assertEquals("2", migrated.get("early_loading_layout_version"));
        assertEquals(EarlyLoadingOptionsParser.parse(Map.of()), options);
    }

    @Test
    void customLayoutKeepsItsPlaceOnTheReferenceWindow() throws IOException {
        Path drippy = Files.createDirectories(this.configDirectory.resolve("drippyloadingscreen"));
        Files.writeString(drippy.resolve(EarlyLoadingOptionsMigration.LEGACY_REFERENCE_FILE), "width=854\nheight=480\n");
        Files.writeString(drippy.resolve("options.txt"), """
                string:early_loading_logo_texture_path = '/my/logo.png';
                integer:early_loading_logo_width = '200';
                integer:early_loading_logo_height = '100';
                integer:early_loading_logo_position_offset_x = '10';
                integer:early_loading_logo_position_offset_y = '-20';
                integer:early_loading_bar_width = '300';
                integer:early_loading_bar_height = '20';
                integer:early_loading_bar_position_offset_y = '0';
                integer:early_loading_top_right_watermark_width = '64';
                integer:early_loading_top_right_watermark_height = '32';
                integer:early_loading_top_right_watermark_position_offset_x = '-10';
                integer:early_loading_top_right_watermark_position_offset_y = '6';
                integer:early_loading_cpu_indicator_width = '300';
                integer:early_loading_cpu_indicator_height = '16';
                integer:early_loading_logger_position_offset_x = '9';
                integer:early_loading_logger_position_offset_y = '-7';
                """);

        // The reference window of 854x480 has GUI scale 2, so a GUI of 427x240.
        EarlyLoadingOptions options = EarlyLoadingOptionsParser.load(this.configDirectory);

        // Legacy logo 200x100 at (337, 148), center (437, 198).
        assertEquals(new EarlyLoadingOptions.ImageOptions("/my/logo.png", 100, 50, 6, -21, false), options.logo());
        // Legacy bar 300x20 at (277, 280), 32 px below the logo, center (427, 290).
        assertEquals(150, options.bar().width());
        assertEquals(10, options.bar().height());
        assertEquals(1, options.bar().offsetX());
        // The bar's legacy center y of 290 is 145 in GUI pixels, and 145 − 199 = −54, where 199 is
        // the center of the default bar at y 194 with height 10.
        assertEquals(-54, options.bar().offsetY());
        // Size and offsets are halved: 64x32 at (−10, 6) becomes 32x16 at (−5, 3).
        assertEquals(new EarlyLoadingOptions.ImageOptions(null, 32, 16, -5, 3, false), options.watermark(WatermarkCorner.TOP_RIGHT));
        EarlyLoadingOptions.UsageIndicatorOptions cpu = options.usageIndicator(UsageIndicatorType.CPU);
        // Only the CPU indicator's size was set, and 300x16 halves to 150x8; its offsets of 55 and
        // 12 were not in the file.
        assertEquals(List.of(150, 8, 55, 12), List.of(cpu.width(), cpu.height(), cpu.offsetX(), cpu.offsetY()));
        // Odd values halve with .5 rounded upward: 9 becomes 5 and −7 becomes −3.
        assertEquals(5, options.logger().offsetX());
        assertEquals(-3, options.logger().offsetY());
    }

    @Test
    void bundledLogoOfUnknownSizeKeepsItsCenter() {
        // A legacy size of 0 by 0 is the bundled logo and becomes −1 by −1. Its y offset follows
        // the stated center: 424 / 2 = 212 GUI pixels, and 212 − 120, the screen's middle row,
        // gives 92.
        Map<String, String> migrated = EarlyLoadingOptionsMigration.migrate(Map.of(
                "early_loading_logo_width", "0",
                "early_loading_logo_height", "0",
                "early_loading_logo_position_offset_x", "20",
                "early_loading_logo_position_offset_y", "0"), REFERENCE);

        // The bundled 512x512 logo was centered at (447, 424); the vanilla logo is 240x60.
        assertEquals(new EarlyLoadingOptions.ImageOptions(null, -1, -1, 11, 92, false), EarlyLoadingOptionsParser.parse(migrated).logo());
    }

}
