/*
 * Runs one early loading screen from start to finish. The constructor reads the options under
 * config, Minecraft's own options file and the saved startup profile. It then loads every
 * configured texture once through the backend's loader. After that the host calls onPhase and
 * onLog as events arrive, viewport and render once per frame, complete when the game start ends,
 * and close last. The tracker, the smoothed progress and the logger history carry state between
 * these calls, and lastFrameNanos links one render to the next so the progress moves by real
 * elapsed time.
 */
package de.ixlevia.drippyloadingscreen.earlyshared;

import de.ixlevia.drippyloadingscreen.earlyshared.indicator.UsageIndicatorType;
import de.ixlevia.drippyloadingscreen.earlyshared.options.EarlyLoadingOptions;
import de.ixlevia.drippyloadingscreen.earlyshared.options.EarlyLoadingOptionsParser;
import de.ixlevia.drippyloadingscreen.earlyshared.options.WatermarkCorner;
import de.ixlevia.drippyloadingscreen.earlyshared.render.EarlyLoadingCanvas;
import de.ixlevia.drippyloadingscreen.earlyshared.render.EarlyLoadingLayout;
import de.ixlevia.drippyloadingscreen.earlyshared.render.EarlyLoadingProgress;
import de.ixlevia.drippyloadingscreen.earlyshared.render.EarlyLoadingRenderer;
import de.ixlevia.drippyloadingscreen.earlyshared.render.EarlyLoadingTextures;
import de.ixlevia.drippyloadingscreen.earlyshared.startup.EarlyLoadingLoggerHistory;
import de.ixlevia.drippyloadingscreen.earlyshared.startup.EarlyLoadingStartupProfile;
import de.ixlevia.drippyloadingscreen.earlyshared.startup.EarlyLoadingStartupTracker;
import de.ixlevia.drippyloadingscreen.earlyshared.startup.StartupStatus;
import de.ixlevia.drippyloadingscreen.earlyshared.util.EarlyLoadingGuiScale;
import de.ixlevia.drippyloadingscreen.earlyshared.util.MinecraftOptionsFile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The early loading screen of one game start: the host backend opens it, feeds it startup events
 * and lets it render frames on its canvas until the start completes.
 *
 * @param <T> the backend's texture type
 */
public final class EarlyLoadingScreen<T extends EarlyLoadingCanvas.Texture> implements AutoCloseable {

    /**
     * The mod's own folder, config/drippyloadingscreen under the game directory; the startup
     * profile is read from it here and written back to it in complete.
     */
    private final Path drippyConfigDirectory;
    private final EarlyLoadingOptions options;
    private final MinecraftOptionsFile minecraftOptions;
    private final EarlyLoadingStartupTracker tracker;
    private final EarlyLoadingTextures<T> textures = new EarlyLoadingTextures<>();
    private final EarlyLoadingProgress progress = new EarlyLoadingProgress();
    private final EarlyLoadingLoggerHistory loggerHistory = new EarlyLoadingLoggerHistory(EarlyLoadingLayout.LOGGER_MAX_VISIBLE_LINES);
    /**
     * Reused for every frame: render fills it from the logger history and hands this same list to
     * the renderer, so its capacity matches the most lines the logger shows.
     */
    private final List<EarlyLoadingRenderer.LoggerMessage> loggerMessages = new ArrayList<>(EarlyLoadingLayout.LOGGER_MAX_VISIBLE_LINES);
    private final EarlyLoadingRenderer<T> renderer = new EarlyLoadingRenderer<>();
    /**
     * Time of the previous render, seeded with startNanos so the first frame's elapsed time counts
     * from the game start.
     */
    private long lastFrameNanos;

    /**
     * @param textureLoader loads a texture file, or returns null when it can't be loaded
     * @param bundledLogo   the bundled logo, used when no custom logo is set
     */
    public EarlyLoadingScreen(@NotNull Path gameDirectory, @NotNull Function<Path, T> textureLoader,
                              @Nullable T bundledLogo, long startNanos) {
        Path configDirectory = gameDirectory.resolve("config");
        this.drippyConfigDirectory = configDirectory.resolve("drippyloadingscreen");
        this.options = EarlyLoadingOptionsParser.load(configDirectory);
        this.minecraftOptions = MinecraftOptionsFile.read(gameDirectory);
        // The tracker starts from the timing saved by the previous start; in the test, a first
        // start that took 2 s gives an ETA of 2 s on the next one.
        this.tracker = new EarlyLoadingStartupTracker(EarlyLoadingStartupProfile.load(this.drippyConfigDirectory), startNanos);
        this.lastFrameNanos = startNanos;

        // Option paths are relative to the game directory, also with a leading "/".
        Function<String, T> load = path -> path == null ? null
                : textureLoader.apply(gameDirectory.resolve(path.startsWith("/") ? path.substring(1) : path));
        this.textures.setBackground(load.apply(this.options.backgroundTexturePath()));
        T logo = load.apply(this.options.logo().texturePath());
        // A custom logo that is unset or fails to load falls back to the bundled one, and the flag
        // records this; the layout keeps a bundled logo at 4:1 whatever its texture's size.
        this.textures.setLogo(logo != null ? logo : bundledLogo, logo == null);
        this.textures.setBarBackground(load.apply(this.options.bar().backgroundTexturePath()));
        this.textures.setBarProgress(load.apply(this.options.bar().progressTexturePath()));
        for (WatermarkCorner corner : WatermarkCorner.values()) {
            this.textures.setWatermark(corner, load.apply(this.options.watermark(corner).texturePath()));
        }
        for (UsageIndicatorType type : UsageIndicatorType.values()) {
            EarlyLoadingOptions.UsageIndicatorOptions indicator = this.options.usageIndicator(type);
            this.textures.setUsageIndicatorBackground(type, load.apply(indicator.backgroundTexturePath()));
            this.textures.setUsageIndicatorFill(type, load.apply(indicator.fillTexturePath()));
        }
    }

    /** The window title and size overrides come from here. */
    @NotNull
    public EarlyLoadingOptions options() {
        return this.options;
    }

    @NotNull
    public EarlyLoadingLayout.Viewport viewport(int framebufferWidth, int framebufferHeight) {
        // The GUI scale comes from the framebuffer size and Minecraft's guiScale and
        // forceUnicodeFont settings; with guiScale:2, a 1920x1080 framebuffer gives a 960x540
        // viewport at scale 2.
        int guiScale = EarlyLoadingGuiScale.calculate(framebufferWidth, framebufferHeight,
                this.minecraftOptions.guiScale(), this.minecraftOptions.forceUnicodeFont());
        return EarlyLoadingLayout.Viewport.ofFramebuffer(framebufferWidth, framebufferHeight, guiScale);
    }

    public void onPhase(@NotNull String label, long nowNanos) {
        this.tracker.onPhase(label, nowNanos);
    }

    public void onLog(@NotNull Object message, @NotNull String text, long timestampNanos) {
        this.loggerHistory.offer(message, text, timestampNanos);
    }

    /** Renders one frame and returns the status it shows. */
    @NotNull
    public StartupStatus render(@NotNull EarlyLoadingCanvas<T> canvas, @NotNull EarlyLoadingLayout.Viewport viewport,
                                @NotNull List<EarlyLoadingStartupTracker.Meter> meters, long nowNanos) {
        // The tracker is updated first so the frame shows the status for this time. Progress then
        // moves by the seconds since the last frame: 16,666,667 ns between frames gives about
        // 0.0167 s.
        StartupStatus status = this.tracker.update(meters, nowNanos);
        this.progress.update(status.progress(), (nowNanos - this.lastFrameNanos) / 1_000_000_000.0F);
        this.lastFrameNanos = nowNanos;
        this.loggerHistory.collect(nowNanos, this.loggerMessages);
        // The background color depends on Minecraft's dark Mojang Studios background setting; an
        // option of '#112233' makes the first draw call a fill of ff112233.
        this.renderer.render(canvas, new EarlyLoadingRenderer.Frame<>(this.options, viewport, this.textures,
                this.options.backgroundColor(this.minecraftOptions.darkMojangStudiosBackground()),
                this.progress, status, this.loggerMessages, false, nowNanos));
        return status;
    }

    /** The game start is over; its timing is saved for the next start's estimate. */
    public void complete(long nowNanos) {
        // The tracker must complete before finishedProfile is asked for; when that returns null,
        // nothing is written.
        this.tracker.complete(nowNanos);
        this.progress.complete();
        EarlyLoadingStartupProfile profile = this.tracker.finishedProfile();
        if (profile != null) {
            profile.save(this.drippyConfigDirectory);
        }
    }

    @Override
    public void close() {
        // Only the renderer is closed here; this method does not release the loaded textures.
        this.renderer.close();
    }

}
