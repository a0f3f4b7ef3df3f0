/*
 * Runs two game starts against one temporary game directory. The first saves a startup profile on
 * complete. The second reads that profile back to estimate its ETA and draws a frame whose first
 * two draw calls are checked.
 */
package de.ixlevia.drippyloadingscreen.earlyshared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixlevia.drippyloadingscreen.earlyshared.render.EarlyLoadingLayout;
import de.ixlevia.drippyloadingscreen.earlyshared.render.RecordingCanvas;
import de.ixlevia.drippyloadingscreen.earlyshared.render.RecordingCanvas.TestTexture;
import de.ixlevia.drippyloadingscreen.earlyshared.startup.StartupStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EarlyLoadingScreenTest {

    private static final long SECOND = 1_000_000_000L;

    @TempDir
    Path gameDirectory;

    @Test
    void secondStartEstimatesFromTheProfileOfTheFirst() throws IOException {
        Path drippy = Files.createDirectories(this.gameDirectory.resolve("config/drippyloadingscreen"));
        Files.writeString(drippy.resolve("options.txt"), """
                string:early_loading_background_color = '#112233';
                string:early_loading_logo_texture_path = '/assets/logo.png';
                """);
        Files.writeString(this.gameDirectory.resolve("options.txt"), "guiScale:2\n");
        Path logoFile = this.gameDirectory.resolve("assets/logo.png");
        // Only the logo path gives a texture, so this also checks that the option's leading '/' is
        // resolved under the game directory.
        Function<Path, TestTexture> loader = path -> path.equals(logoFile) ? new TestTexture("logo", 200, 50) : null;

        try (EarlyLoadingScreen<TestTexture> first = new EarlyLoadingScreen<>(this.gameDirectory, loader, null, SECOND)) {
            first.onPhase("Loading mods", SECOND);
            // The first start runs from 1 s to 3 s, the 2 s that the second start's ETA is based
            // on.
            first.complete(3 * SECOND);
        }
        assertTrue(Files.isRegularFile(drippy.resolve("early_loading_startup_profile.properties")));

        try (EarlyLoadingScreen<TestTexture> second = new EarlyLoadingScreen<>(this.gameDirectory, loader, null, 10 * SECOND)) {
            EarlyLoadingLayout.Viewport viewport = second.viewport(1920, 1080);
            assertEquals(new EarlyLoadingLayout.Viewport(960, 540, 2), viewport);
            RecordingCanvas canvas = new RecordingCanvas();
            StartupStatus status = second.render(canvas, viewport, List.of(), 10 * SECOND);
            // The first start took 2 s, and nothing of the second one is done yet.
            assertEquals(2, status.etaSeconds());
            // The background fill covers the whole 960x540 viewport, with full alpha added to the
            // option's color.
            assertEquals("fill 0.0 0.0 960.0 540.0 ff112233", canvas.calls.get(0));
            // The 200x50 logo keeps its 4:1 ratio at 540x135 and is centered across, (960 − 540) /
            // 2 = 210; the last four numbers cover the full texture.
            assertEquals("texture logo 210.0 203.0 540.0 135.0 0.0 0.0 1.0 1.0", canvas.calls.get(1));
        }
    }

}
