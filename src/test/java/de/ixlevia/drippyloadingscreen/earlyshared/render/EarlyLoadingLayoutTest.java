/*
 * Builds layouts from parsed options and test textures on a fixed 427x240 GUI at scale 2, then
 * checks the rectangles they give. The cases are the default logo, bar and indicators, logo sizing
 * by texture aspect ratio, a background that covers the screen and watermarks anchored to their
 * corners. A last case checks placements that turn a rectangle back into the options that made it.
 */
package de.ixlevia.drippyloadingscreen.earlyshared.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ixlevia.drippyloadingscreen.earlyshared.indicator.UsageIndicatorType;
import de.ixlevia.drippyloadingscreen.earlyshared.options.EarlyLoadingOptionsParser;
import de.ixlevia.drippyloadingscreen.earlyshared.options.WatermarkCorner;
import de.ixlevia.drippyloadingscreen.earlyshared.render.EarlyLoadingLayout.Placement;
import de.ixlevia.drippyloadingscreen.earlyshared.render.EarlyLoadingLayout.Rect;
import de.ixlevia.drippyloadingscreen.earlyshared.render.RecordingCanvas.TestTexture;

import java.util.Map;

import org.junit.jupiter.api.Test;

class EarlyLoadingLayoutTest {

    /**
     * 427x240 at scale 2 is what an 854x480 framebuffer gives; its integer center (213, 120) is
     * what the expected positions below work out from.
     */
    private static final EarlyLoadingLayout.Viewport VIEWPORT = new EarlyLoadingLayout.Viewport(427, 240, 2);

    private static EarlyLoadingLayout layout(Map<String, String> values, EarlyLoadingTextures<TestTexture> textures) {
        return new EarlyLoadingLayout(EarlyLoadingOptionsParser.parse(values), VIEWPORT, textures);
    }

    /**
     * bundled marks the logo as the bundled one, which the layout keeps at 4:1.
     */
    private static EarlyLoadingTextures<TestTexture> logo(int width, int height, boolean bundled) {
        EarlyLoadingTextures<TestTexture> textures = new EarlyLoadingTextures<>();
        textures.setLogo(new TestTexture("logo", width, height), bundled);
        return textures;
    }

    @Test
    void vanillaLogoAndBarAndUsageIndicators() {
        EarlyLoadingLayout layout = layout(Map.of(), new EarlyLoadingTextures<>());

        // The logo sits at 213 − 240 / 2 = 93 and 120 − 60 / 2 = 90. The indicators are 100 wide
        // and offset by ±55, so CPU starts at 213 + 55 − 50 = 218 and memory at 213 − 55 − 50 =
        // 108.
        assertEquals(new Rect(93, 90, 240, 60), layout.logo());
        assertEquals(new Rect(93, 194, 240, 10), layout.bar());
        assertEquals(new Rect(218, 10, 100, 7), layout.usageIndicator(UsageIndicatorType.CPU));
        assertEquals(new Rect(108, 10, 100, 7), layout.usageIndicator(UsageIndicatorType.MEMORY));
    }

    @Test
    void logoSizeFollowsTheTextureAspectRatio() {
        // A set width takes its height from the 2:1 texture, and a set height takes its width: 100
        // wide gives 50 high, and 30 high gives 60 wide, both centered.
        assertEquals(new Rect(163, 95, 100, 50), layout(Map.of("early_loading_logo_width", "100"), logo(200, 100, false)).logo());
        assertEquals(new Rect(183, 105, 60, 30), layout(Map.of("early_loading_logo_height", "30"), logo(200, 100, false)).logo());
        // The box of the vanilla logo is 240x60.
        assertEquals(new Rect(153, 90, 120, 60), layout(Map.of(), logo(200, 100, false)).logo());
        // With no size set, the texture is fitted inside the 240x60 box, so the 800x100 texture is
        // limited by the width to 240x30.
        assertEquals(new Rect(93, 105, 240, 30), layout(Map.of(), logo(800, 100, false)).logo());
        // The bundled logo is always 4:1, whatever the texture's size.
        assertEquals(new Rect(163, 108, 100, 25), layout(Map.of("early_loading_logo_width", "100"), logo(512, 512, true)).logo());
    }

    @Test
    void backgroundCoversTheScreen() {
        EarlyLoadingTextures<TestTexture> textures = new EarlyLoadingTextures<>();
        textures.setBackground(new TestTexture("square", 100, 100));
        // The background is scaled by the larger of 427 / width and 240 / height and centered, so
        // the square grows to 427x427 and the 10:1 image to 2400x240, both overhanging the edges
        // evenly. With the aspect ratio not preserved, it is stretched to the viewport.
        assertEquals(new Rect(0, -93, 427, 427), layout(Map.of(), textures).background());
        textures.setBackground(new TestTexture("wide", 1000, 100));
        assertEquals(new Rect(-986, 0, 2400, 240), layout(Map.of(), textures).background());
        assertEquals(new Rect(0, 0, 427, 240), layout(Map.of("early_loading_background_preserve_aspect_ratio", "false"), textures).background());
    }

    @Test
    void watermarksAnchorToTheirCorners() {
        EarlyLoadingTextures<TestTexture> textures = new EarlyLoadingTextures<>();
        textures.setWatermark(WatermarkCorner.BOTTOM_RIGHT, new TestTexture("mark", 32, 16));
        EarlyLoadingLayout layout = layout(Map.of(
                "early_loading_bottom_right_watermark_width", "0",
                "early_loading_bottom_right_watermark_height", "0",
                "early_loading_bottom_right_watermark_position_offset_x", "-4",
                "early_loading_bottom_right_watermark_position_offset_y", "-2",
                "early_loading_top_right_watermark_width", "-1",
                "early_loading_bottom_left_watermark_position_offset_x", "3"), textures);

        // Bottom-right with size 0 takes the texture's own 32x16, at 427 − 32 − 4 = 391 and 240 −
        // 16 − 2 = 222. Bottom-left is 50 high, so it starts at 240 − 50 = 190 and is moved right
        // by 3. Top-right with width −1 is 64 wide and ends at the right edge, 427 − 64 = 363.
        assertEquals(new Rect(0, 0, 50, 50), layout.watermark(WatermarkCorner.TOP_LEFT));
        assertEquals(new Rect(363, 0, 64, 50), layout.watermark(WatermarkCorner.TOP_RIGHT));
        assertEquals(new Rect(3, 190, 50, 50), layout.watermark(WatermarkCorner.BOTTOM_LEFT));
        assertEquals(new Rect(391, 222, 32, 16), layout.watermark(WatermarkCorner.BOTTOM_RIGHT));
    }

    @Test
    void placementsGiveBackTheOptionsOfTheirRectangle() {
        EarlyLoadingLayout layout = layout(Map.ofEntries(
                Map.entry("early_loading_logo_width", "101"),
                Map.entry("early_loading_logo_height", "51"),
                Map.entry("early_loading_logo_position_offset_x", "7"),
                Map.entry("early_loading_logo_position_offset_y", "-9"),
                Map.entry("early_loading_bar_width", "151"),
                Map.entry("early_loading_bar_height", "9"),
                Map.entry("early_loading_bar_position_offset_x", "3"),
                Map.entry("early_loading_bar_position_offset_y", "-20"),
                Map.entry("early_loading_bottom_right_watermark_width", "31"),
                Map.entry("early_loading_bottom_right_watermark_height", "21"),
                Map.entry("early_loading_bottom_right_watermark_position_offset_x", "-5"),
                Map.entry("early_loading_bottom_right_watermark_position_offset_y", "-6"),
                Map.entry("early_loading_cpu_indicator_width", "101"),
                Map.entry("early_loading_cpu_indicator_height", "9"),
                Map.entry("early_loading_cpu_indicator_position_offset_x", "40"),
                Map.entry("early_loading_cpu_indicator_position_offset_y", "12")), new EarlyLoadingTextures<>());

        // The odd sizes put the centering on half pixels, yet each placement still returns the
        // exact width, height and offsets that were set.
        assertEquals(new Placement(101, 51, 7, -9), layout.logoPlacement(layout.logo()));
        assertEquals(new Placement(151, 9, 3, -20), layout.barPlacement(layout.bar()));
        assertEquals(new Placement(31, 21, -5, -6),
                layout.watermarkPlacement(WatermarkCorner.BOTTOM_RIGHT, layout.watermark(WatermarkCorner.BOTTOM_RIGHT)));
        assertEquals(new Placement(101, 9, 40, 12), layout.usageIndicatorPlacement(layout.usageIndicator(UsageIndicatorType.CPU)));
        // The logger sits at x 4 and ends 4 above the bottom; this one was moved by (6, -8).
        assertEquals(new Placement(0, 0, 6, -8), layout.loggerPlacement(new Rect(10, 168, 80, 60)));
    }

}
