/*
 * Frames are timestamped rather than waited for, 30 to a second, so the four phases of 30 frames
 * each cover four seconds. The screen gets onPhase at each phase's first frame, a log line every
 * 10th frame, and a render with a step meter from 0 to 9 of 10 every frame. The status prints
 * every 15th frame, then complete and one last render follow. Java2DCanvas scales GUI units by the
 * GUI scale and turns texture fractions into source pixels, and the try block closes the screen.
 */
package de.ixlevia.drippyloadingscreen.example;

import de.ixlevia.drippyloadingscreen.earlyshared.EarlyLoadingScreen;
import de.ixlevia.drippyloadingscreen.earlyshared.options.EarlyLoadingOptions;
import de.ixlevia.drippyloadingscreen.earlyshared.render.EarlyLoadingCanvas;
import de.ixlevia.drippyloadingscreen.earlyshared.render.EarlyLoadingLayout;
import de.ixlevia.drippyloadingscreen.earlyshared.startup.EarlyLoadingStartupTracker;
import de.ixlevia.drippyloadingscreen.earlyshared.startup.StartupStatus;
import de.ixlevia.drippyloadingscreen.earlyshared.util.EarlyLoadingText;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Host example: stands in for the game and its OpenGL backend, which can't run here. It opens the
 * early loading screen on a game directory, plays a short made-up game start with Java2D frames,
 * completes it and writes the last frame as a PNG.
 */
public final class ExampleHost {

    private static final int FRAMES_PER_SECOND = 30;
    private static final long FRAME_NANOS = 1_000_000_000L / FRAMES_PER_SECOND;
    private static final String[] PHASES = {"Launching the game", "Loading 42 mods", "Loading resource packs", "Building the texture atlas"};
    private static final int STEPS = 10;
    private static final String STATUS = "{progress}% | {phase} | step {step}/{steps} | eta {eta}";

    private ExampleHost() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: ExampleHost <game directory> <output.png>");
            System.exit(2);
        }
        long start = System.nanoTime();
        BufferedImage bundledLogo = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
        try (EarlyLoadingScreen<ImageTexture> screen = new EarlyLoadingScreen<>(Path.of(args[0]), ExampleHost::load, new ImageTexture(bundledLogo), start)) {
            EarlyLoadingOptions options = screen.options();
            int width = options.windowWidthOverride() > 0 ? options.windowWidthOverride() : 854;
            int height = options.windowHeightOverride() > 0 ? options.windowHeightOverride() : 480;
            System.out.println("Window title: " + options.windowTitle());
            BufferedImage window = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            EarlyLoadingLayout.Viewport viewport = screen.viewport(width, height);
            Java2DCanvas canvas = new Java2DCanvas(window, viewport.guiScale());

            int framesPerPhase = FRAMES_PER_SECOND;
            long now = start;
            for (int frame = 0; frame < PHASES.length * framesPerPhase; frame++) {
                now = start + frame * FRAME_NANOS;
                String phase = PHASES[frame / framesPerPhase];
                int step = (frame % framesPerPhase) * STEPS / framesPerPhase;
                if (frame % framesPerPhase == 0) {
                    screen.onPhase(phase, now);
                }
                if (frame % (framesPerPhase / 3) == 0) {
                    String line = "[main/INFO]: " + phase + ", step " + step;
                    screen.onLog(line, line, now);
                }
                StartupStatus status = screen.render(canvas, viewport, List.of(new EarlyLoadingStartupTracker.Meter(phase, step, STEPS)), now);
                if (frame % (framesPerPhase / 2) == 0) {
                    System.out.println(EarlyLoadingText.formatProgressText(STATUS, status.progress(), status));
                }
            }
            now += FRAME_NANOS;
            screen.complete(now);
            StartupStatus status = screen.render(canvas, viewport, List.of(), now);
            System.out.println(EarlyLoadingText.formatProgressText(STATUS, status.progress(), status));
            ImageIO.write(window, "png", Path.of(args[1]).toFile());
            System.out.println("Wrote " + args[1]);
        }
    }

    @Nullable
    private static ImageTexture load(Path file) {
        try {
            BufferedImage image = ImageIO.read(file.toFile());
            return image != null ? new ImageTexture(image) : null;
        } catch (IOException ex) {
            return null;
        }
    }

    record ImageTexture(BufferedImage image) implements EarlyLoadingCanvas.Texture {

        @Override
        public int width() {
            return this.image.getWidth();
        }

        @Override
        public int height() {
            return this.image.getHeight();
        }
    }

    /** Draws GUI coordinates into a window-sized image at the GUI scale. */
    static final class Java2DCanvas implements EarlyLoadingCanvas<ImageTexture> {

        private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 8);

        private final Graphics2D graphics;
        private final int scale;

        Java2DCanvas(BufferedImage target, int scale) {
            this.graphics = target.createGraphics();
            this.scale = scale;
        }

        @Override
        public void fill(float x, float y, float width, float height, int argb) {
            this.graphics.setColor(new Color(argb, true));
            this.graphics.fill(new Rectangle2D.Float(x * this.scale, y * this.scale, width * this.scale, height * this.scale));
        }

        /** The source area comes as start and end texture coordinates. */
        @Override
        public void texture(@NotNull ImageTexture texture, float x, float y, float width, float height, float u, float v, float uEnd, float vEnd) {
            this.graphics.drawImage(texture.image(),
                    Math.round(x * this.scale), Math.round(y * this.scale),
                    Math.round((x + width) * this.scale), Math.round((y + height) * this.scale),
                    Math.round(u * texture.width()), Math.round(v * texture.height()),
                    Math.round(uEnd * texture.width()), Math.round(vEnd * texture.height()), null);
        }

        @Override
        public float textWidth(@NotNull String text) {
            return (float) FONT.getStringBounds(text, this.graphics.getFontRenderContext()).getWidth();
        }

        @Override
        public float lineHeight() {
            return 9.0F;
        }

        @Override
        public void text(@NotNull String text, float x, float y, float scale, int argb) {
            this.graphics.setFont(FONT.deriveFont(FONT.getSize2D() * this.scale * scale));
            this.graphics.setColor(new Color(argb, true));
            this.graphics.drawString(text, x * this.scale, y * this.scale + this.graphics.getFontMetrics().getAscent());
        }
    }

}
