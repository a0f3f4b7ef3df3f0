/*
 * Renders frames with EarlyLoadingRenderer onto a RecordingCanvas and checks the recorded draw
 * calls or the returned layout. Every test goes through render, which builds a frame on a fixed
 * 427 by 240 viewport at GUI scale 2 with a fixed startup status. The textures and progress fields
 * are set first and choose what is drawn. JUnit makes a new instance per test method, so those
 * fields start empty and each renderer is closed once.
 */
package de.ixlevia.drippyloadingscreen.earlyshared.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixlevia.drippyloadingscreen.earlyshared.indicator.UsageIndicatorType;
import de.ixlevia.drippyloadingscreen.earlyshared.options.EarlyLoadingOptionsParser;
import de.ixlevia.drippyloadingscreen.earlyshared.render.EarlyLoadingLayout.Rect;
import de.ixlevia.drippyloadingscreen.earlyshared.render.RecordingCanvas.TestTexture;
import de.ixlevia.drippyloadingscreen.earlyshared.startup.StartupStatus;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EarlyLoadingRendererTest {

    /**
     * Every frame in these tests starts with this fill over the whole 427 by 240 viewport in
     * opaque black.
     */
    private static final String BACKGROUND = "fill 0.0 0.0 427.0 240.0 ff000000";

    private final EarlyLoadingRenderer<TestTexture> renderer = new EarlyLoadingRenderer<>();
    private final RecordingCanvas canvas = new RecordingCanvas();
    private final EarlyLoadingTextures<TestTexture> textures = new EarlyLoadingTextures<>();
    private final EarlyLoadingProgress progress = new EarlyLoadingProgress();

    @AfterEach
    void closeRenderer() {
        this.renderer.close();
    }

    private EarlyLoadingLayout render(Map<String, String> values, List<EarlyLoadingRenderer.LoggerMessage> messages, boolean preview, long frameNanos) {
        // Cleared first because several tests render twice and then read the last call or a fixed
        // index.
        this.canvas.calls.clear();
        return this.renderer.render(this.canvas, new EarlyLoadingRenderer.Frame<>(EarlyLoadingOptionsParser.parse(values),
                new EarlyLoadingLayout.Viewport(427, 240, 2), this.textures, 0x00000000, this.progress,
                new StartupStatus(0.5F, "Loading", 1, 4, 10), messages, preview, frameNanos));
    }

    @Test
    void hiddenElementsAreDrawnInPreviewOnly() {
        // Not bundled, so the logo is drawn whole: 300 by 100 comes out 180 by 60, still 3:1, and
        // 123 and 90 match (427 − 180) / 2 = 123.5 rounded down and (240 − 60) / 2.
        this.textures.setLogo(new TestTexture("logo", 300, 100), false);
        Map<String, String> hidden = Map.of("early_loading_hide_logo", "true", "early_loading_hide_bar", "true",
                "early_loading_hide_logger", "true");
        List<EarlyLoadingRenderer.LoggerMessage> messages = List.of(new EarlyLoadingRenderer.LoggerMessage("line", 0));

        render(hidden, messages, false, 1L);
        // With preview off only the background is drawn; the usage indicators stay off too unless
        // an option enables them, as in the usage indicator test.
        assertEquals(List.of(BACKGROUND), this.canvas.calls);

        render(hidden, messages, true, 2L);
        assertTrue(this.canvas.calls.contains("texture logo 123.0 90.0 180.0 60.0 0.0 0.0 1.0 1.0"));
        // The bar's top edge, the memory and CPU indicators' top edges, then the logger line.
        assertTrue(this.canvas.calls.contains("fill 94.0 194.0 238.0 1.0 ffffffff"));
        assertTrue(this.canvas.calls.contains("fill 109.0 10.0 98.0 1.0 ffffffff"));
        assertTrue(this.canvas.calls.contains("fill 219.0 10.0 98.0 1.0 ffffffff"));
        assertEquals("text line 4.0 231.0 0.5 ffffffff", this.canvas.calls.get(this.canvas.calls.size() - 1));
    }

    @Test
    void barWithoutBackgroundTextureHasAFrame() {
        this.progress.update(0.5F, 10.0F);
        render(Map.of("early_loading_bar_fill_color", "#FF0000", "early_loading_hide_logger", "true"), List.of(), false, 1L);

        // With no bar background texture the fill sits inside a frame of one-unit white lines; the
        // side lines at x 93 and 332 make the bar span 93 to 333, 240 wide.
        assertEquals(List.of(BACKGROUND,
                "fill 95.0 196.0 117.0 6.0 ffff0000",
                "fill 94.0 194.0 238.0 1.0 ffffffff",
                "fill 94.0 203.0 238.0 1.0 ffffffff",
                "fill 93.0 194.0 1.0 10.0 ffffffff",
                "fill 332.0 194.0 1.0 10.0 ffffffff"), this.canvas.calls);
    }

    @Test
    void barWithBackgroundTextureCropsItsProgressAndShowsItsText() {
        this.progress.update(0.5F, 10.0F);
        this.textures.setBarBackground(new TestTexture("track", 64, 8));
        Map<String, String> values = Map.of("early_loading_bar_fill_color", "#FF0000", "early_loading_hide_logger", "true",
                "early_loading_bar_show_text", "true", "early_loading_bar_text", "{progress}% {phase}");

        render(values, List.of(), false, 1L);
        // The stretched track replaces the frame, and the fill takes the full 10-unit height. The
        // text is 11 characters of 6 units, 66 wide, centred on 93 + 240 / 2 = 213, so it starts
        // at 180. It sits at 206, two units below the bar's bottom at 204.
        assertEquals(List.of(BACKGROUND,
                "texture track 93.0 194.0 240.0 10.0 0.0 0.0 1.0 1.0",
                "fill 93.0 194.0 120.0 10.0 ffff0000",
                "text 50% Loading 180.0 206.0 1.0 ffffffff"), this.canvas.calls);

        this.textures.setBarProgress(new TestTexture("fill", 64, 8));
        EarlyLoadingLayout layout = render(values, List.of(), false, 2L);
        assertEquals("texture fill 93.0 194.0 120.0 10.0 0.0 0.0 0.5 1.0", this.canvas.calls.get(2));
        assertEquals(new Rect(180, 206, 66, 9), layout.barText());
    }

    @Test
    void bundledLogoIsDrawnAsTwoHalves() {
        this.textures.setLogo(new TestTexture("mojang", 512, 512), true);
        render(Map.of("early_loading_hide_bar", "true"), List.of(), false, 1L);

        // The expected coordinates use the same float arithmetic, so they print alike; the left
        // half's u range shifts left and the right half's shifts right by a sixteenth of a texel
        // of the 512-wide texture.
        float margin = 0.0625F / 512;
        assertEquals(List.of(BACKGROUND,
                "texture mojang 93.0 90.0 120.0 60.0 " + -margin + " 0.0 " + (1.0F - margin) + " 0.5",
                "texture mojang 213.0 90.0 120.0 60.0 " + margin + " 0.5 " + (1.0F + margin) + " 1.0"), this.canvas.calls);
    }

    @Test
    void loggerShowsNewestLowestAndSkipsFadedLines() {
        EarlyLoadingLayout layout = render(Map.of("early_loading_hide_bar", "true",
                "early_loading_logger_position_offset_x", "6", "early_loading_logger_position_offset_y", "-8"), List.of(
                new EarlyLoadingRenderer.LoggerMessage("newest", 0),
                new EarlyLoadingRenderer.LoggerMessage("faded", 9000),
                new EarlyLoadingRenderer.LoggerMessage("older\nline", 4000)), false, 1L);

        // The 9000 ms message is skipped, and the line break becomes a space. Newest is lowest:
        // the default y 231 moved by −8 gives 223, the older line sits 5 above it, and x is 4 + 6
        // = 10. The box is 30 wide, from "older line" at 10 × 6 × 0.5, and its bottom at 228 puts
        // its top at 198.
        assertEquals(List.of(BACKGROUND,
                "text older line 10.0 218.0 0.5 66ffffff",
                "text newest 10.0 223.0 0.5 ffffffff"), this.canvas.calls);
        // Always six lines of (9 + 1) * 0.5 high; as wide as the widest line.
        assertEquals(new Rect(10, 198, 30, 30), layout.logger());
        assertEquals(new EarlyLoadingLayout.Placement(0, 0, 6, -8), layout.loggerPlacement(layout.logger()));
    }

    @Test
    void usageIndicatorShowsItsTextOnceSampled() throws InterruptedException {
        Map<String, String> values = Map.of("early_loading_hide_bar", "true", "early_loading_hide_logger", "true",
                "early_loading_hide_memory_indicator", "false", "early_loading_memory_indicator_text", "RAM {used}/{max}\u00e9");
        // The first frame only asks the sampler for a snapshot, which comes in the background.
        EarlyLoadingLayout layout = render(values, List.of(), false, 1L);
        // Polls for up to about two seconds; if no snapshot arrives, text stays null and the test
        // fails at text.y().
        for (int frame = 2; layout.usageIndicatorText(UsageIndicatorType.MEMORY) == null && frame < 200; frame++) {
            Thread.sleep(10L);
            layout = render(values, List.of(), false, frame);
        }

        Rect text = layout.usageIndicatorText(UsageIndicatorType.MEMORY);
        String call = this.canvas.calls.get(this.canvas.calls.size() - 1);
        assertTrue(call.matches("text RAM \\d+/\\d+\\? [\\d.]+ 19\\.0 1\\.0 ffffffff"), call);
        assertEquals(19.0F, text.y());
        // In the preview test the memory indicator's top edge runs from 109 to 207, centred on
        // 158; the tolerance absorbs width changes from the measured numbers.
        assertEquals(158.0F, text.centerX(), 3.0F);
    }

    @Test
    void progressSmoothingFollowsElapsedTime() {
        EarlyLoadingProgress halfSecond = new EarlyLoadingProgress();
        halfSecond.update(1.0F, 0.5F);
        // From 0 toward 1, half a second leaves 0.95^30 of the gap, as if it shrank by 5% every
        // sixtieth of a second; two quarter-second updates match it, and a negative step changes
        // nothing.
        assertEquals(1.0F - (float) Math.pow(0.95, 30), halfSecond.displayedProgress(), 1.0E-5F);

        this.progress.update(1.0F, 0.25F);
        this.progress.update(1.0F, 0.25F);
        assertEquals(halfSecond.displayedProgress(), this.progress.displayedProgress(), 1.0E-5F);

        this.progress.update(0.0F, -1.0F);
        assertEquals(halfSecond.displayedProgress(), this.progress.displayedProgress(), 1.0E-5F);
        this.progress.complete();
        assertEquals(1.0F, this.progress.displayedProgress());
    }

}
