/*
 * Draws the early loading screen one frame at a time onto a generic canvas. Each render call
 * builds a fresh layout from the frame's options, viewport and textures. It then paints the
 * background, logo, progress bar, watermarks, usage bars and startup log in that order, so later
 * elements cover earlier ones. Text rectangles measured while drawing are written back into the
 * returned layout. Across frames the renderer keeps the last frame time, the smoothed usage
 * values, cached texts and a lazily created usage sampler, which close releases.
 */
package de.ixlevia.drippyloadingscreen.earlyshared.render;

import de.ixlevia.drippyloadingscreen.earlyshared.indicator.SystemUsageSampler;
import de.ixlevia.drippyloadingscreen.earlyshared.indicator.UsageIndicatorType;
import de.ixlevia.drippyloadingscreen.earlyshared.options.EarlyLoadingOptions;
import de.ixlevia.drippyloadingscreen.earlyshared.options.WatermarkCorner;
import de.ixlevia.drippyloadingscreen.earlyshared.render.EarlyLoadingLayout.Rect;
import de.ixlevia.drippyloadingscreen.earlyshared.startup.StartupStatus;
import de.ixlevia.drippyloadingscreen.earlyshared.util.EarlyLoadingColors;
import de.ixlevia.drippyloadingscreen.earlyshared.util.EarlyLoadingText;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reuse one instance across frames: the usage-bar glide and the text caches depend on state left
 * by the previous render call.
 */
public final class EarlyLoadingRenderer<T extends EarlyLoadingCanvas.Texture> implements AutoCloseable {

    /**
     * Per-second glide rate: each frame closes min(1, dt * 6) of the gap to the target. At 60 fps
     * (dt ≈ 0.0167 s) that is about 10% of the gap, and any frame of 1/6 s or longer jumps
     * straight to the target.
     */
    private static final float USAGE_FOLLOW_SPEED = 6.0F;
    /**
     * Log lines whose computed opacity is at or below this value are skipped instead of drawn.
     */
    private static final float MIN_LOGGER_LINE_OPACITY = 0.01F;
    /**
     * Extra unscaled pixels between logger lines, added to the canvas line height before scaling.
     */
    private static final int LOGGER_LINE_SPACING = 1;
    /**
     * Overlap in texels; it is divided by the logo texture width to get a UV offset, so for a
     * 512-wide texture the offset is 0.0625 / 512.
     */
    private static final float MOJANG_LOGO_U_OVERLAP = 0.0625F;

    /**
     * Drawing order of the usage bars; only the types listed here are ever rendered, even though
     * state is created for every type.
     */
    private static final UsageIndicatorType[] USAGE_INDICATOR_ORDER = {
            UsageIndicatorType.MEMORY,
            UsageIndicatorType.CPU
    };

    /**
     * Filled for every enum constant in the constructor, so lookups during rendering never return
     * null.
     */
    private final EnumMap<UsageIndicatorType, UsageIndicatorState> usageIndicatorStates = new EnumMap<>(UsageIndicatorType.class);
    /**
     * Scratch list, cleared and refilled on every logger render to avoid a new allocation per
     * frame.
     */
    private final List<LoggerLine> loggerLines = new ArrayList<>(EarlyLoadingLayout.LOGGER_MAX_VISIBLE_LINES);
    private final BarText barText = new BarText();
    /**
     * Created on the first frame that shows a usage indicator and released by close.
     */
    @Nullable
    private SystemUsageSampler usageSampler;
    /**
     * Zero means no frame has been rendered yet.
     */
    private long lastFrameNanos;

    public EarlyLoadingRenderer() {
        for (UsageIndicatorType type : UsageIndicatorType.values()) {
            this.usageIndicatorStates.put(type, new UsageIndicatorState());
        }
    }

    /**
     * Renders one frame and returns the layout that was used.
     */
    @NotNull
    public EarlyLoadingLayout render(@NotNull EarlyLoadingCanvas<T> canvas, @NotNull Frame<T> frame) {
        return this.render(canvas, frame, null);
    }

    /**
     * Renders one frame. {@code afterBackground} runs once the background has been drawn, before
     * any loading-screen element.
     */
    @NotNull
    public EarlyLoadingLayout render(@NotNull EarlyLoadingCanvas<T> canvas, @NotNull Frame<T> frame,
                                     @Nullable Runnable afterBackground) {
        // The first frame gets a zero delta so the usage bars start from their initial value
        // instead of jumping. A backwards clock is clamped to zero. For example, frames 16_666_667
        // ns apart give about 0.0167 s.
        float deltaSeconds = this.lastFrameNanos == 0L ? 0.0F : Math.max(0.0F, (frame.frameNanos() - this.lastFrameNanos) / 1_000_000_000.0F);
        this.lastFrameNanos = frame.frameNanos();

        // The layout is rebuilt every frame; the draw steps below fill in its text and logger
        // rectangles before it is returned.
        EarlyLoadingLayout layout = new EarlyLoadingLayout(frame.options(), frame.viewport(), frame.textures());

        this.renderBackground(canvas, frame, layout);
        if (afterBackground != null) {
            afterBackground.run();
        }
        this.renderLogo(canvas, frame, layout);
        this.renderBar(canvas, frame, layout);
        this.renderWatermarks(canvas, frame, layout);
        this.renderUsageIndicators(canvas, frame, layout, deltaSeconds);
        this.renderLogger(canvas, frame, layout);
        return layout;
    }

    private void renderBackground(EarlyLoadingCanvas<T> canvas, Frame<T> frame, EarlyLoadingLayout layout) {
        // Alpha is forced to opaque so the full-screen fill always covers the previous frame. For
        // example, 0x202020 becomes 0xFF202020.
        canvas.fill(0.0F, 0.0F, layout.width(), layout.height(), frame.backgroundColor() | 0xFF000000);
        T background = frame.textures().background();
        Rect bounds = layout.background();
        // The layout may give no background rectangle, and the texture may be absent; the image is
        // drawn only when both exist.
        if (background != null && bounds != null) {
            canvas.texture(background, bounds.x(), bounds.y(), bounds.width(), bounds.height(), 0.0F, 0.0F, 1.0F, 1.0F);
        }
    }

    private void renderLogo(EarlyLoadingCanvas<T> canvas, Frame<T> frame, EarlyLoadingLayout layout) {
        T logo = frame.textures().logo();
        // && binds tighter than ||, so this returns when there is no logo texture at all, or when
        // the logo is hidden outside preview.
        if (logo == null || frame.options().logo().hidden() && !frame.preview()) {
            return;
        }
        Rect bounds = layout.logo();
        if (!frame.textures().isBundledMojangLogo()) {
            canvas.texture(logo, bounds.x(), bounds.y(), bounds.width(), bounds.height(), 0.0F, 0.0F, 1.0F, 1.0F);
            return;
        }
        // The bundled Mojang logo stores its two halves stacked vertically; draw them side by side
        // with slightly shifted horizontal UVs.
        int leftWidth = (int) bounds.width() / 2;
        // Converts the texel overlap into a UV fraction; Math.max keeps a zero-width texture from
        // dividing by zero.
        float margin = MOJANG_LOGO_U_OVERLAP / Math.max(1.0F, logo.width());
        // Top half of the texture (v 0 to 0.5), shifted left by the margin, goes into the left
        // part of the bounds.
        canvas.texture(logo, bounds.x(), bounds.y(), leftWidth, bounds.height(), -margin, 0.0F, 1.0F - margin, 0.5F);
        // The right part takes whatever width is left, so odd widths lose no pixel: a width of 101
        // splits into 50 and 51.
        canvas.texture(logo, bounds.x() + leftWidth, bounds.y(), bounds.width() - leftWidth, bounds.height(), margin, 0.5F, 1.0F + margin, 1.0F);
    }

    private void renderBar(EarlyLoadingCanvas<T> canvas, Frame<T> frame, EarlyLoadingLayout layout) {
        EarlyLoadingOptions.BarOptions options = frame.options().bar();
        if (options.hidden() && !frame.preview()) {
            return;
        }

        Rect bounds = layout.bar();
        // The same displayed value drives both the fill and the label, so they always agree.
        float displayedProgress = frame.progress().displayedProgress();
        drawBar(canvas, bounds, displayedProgress,
                frame.textures().barBackground(), frame.textures().barProgress(),
                options.frameColor(), options.fillColor());

        if (options.showText()) {
            // Returns a cached string unless the template, the whole percent or a status field
            // changed since the last frame.
            String label = this.barText.get(options.text(), displayedProgress, frame.status());
            // Null when the label is empty, which leaves the layout with no bar text rectangle.
            layout.barText = this.drawTextBelow(canvas, layout, bounds, label, options.textScale(), options.textColor());
        }
    }

    /**
     * Draws one horizontal progress bar. With a background image, the progress layer (image or
     * fill color) is cropped to the fill fraction; without one, a one-pixel frame is drawn and the
     * fill starts two pixels inside it.
     */
    private void drawBar(EarlyLoadingCanvas<T> canvas, Rect bounds, float progress,
                         @Nullable T background, @Nullable T progressTexture, int frameColor, int fillColor) {
        // Bounds are truncated to whole pixels so the one-pixel frame edges land exactly on pixel
        // rows and columns.
        int x0 = (int) bounds.x();
        int y0 = (int) bounds.y();
        int x1 = (int) bounds.right();
        int y1 = (int) bounds.bottom();
        int width = x1 - x0;

        if (background != null) {
            canvas.texture(background, x0, y0, width, y1 - y0, 0.0F, 0.0F, 1.0F, 1.0F);

            // The fill is rounded to whole pixels: a width of 200 at progress 0.333 gives 67.
            int filledWidth = Math.round(width * progress);
            if (filledWidth > 0 && progressTexture != null) {
                // The right U equals the filled fraction, so the progress image is cropped rather
                // than squeezed into the filled width.
                canvas.texture(progressTexture, x0, y0, filledWidth, y1 - y0,
                        0.0F, 0.0F, (float) filledWidth / width, 1.0F);
            } else if (filledWidth > 0) {
                canvas.fill(x0, y0, filledWidth, y1 - y0, fillColor);
            }
            return;
        }

        // The inner area is inset 2 px: one pixel for the frame and one for the gap.
        int innerLeft = x0 + 2;
        int innerRight = x1 - 2;
        // Measured from x0 over width - 2. With x0 = 0 and x1 = 100, progress 0.5 gives ceil(98 *
        // 0.5) = 49, and progress 1 gives 98, which equals innerRight.
        int fillRight = x0 + (int) Math.ceil((width - 2) * progress);
        if (progressTexture != null) {
            int fillWidth = fillRight - innerLeft;
            int innerWidth = innerRight - innerLeft;
            if (fillWidth > 0 && innerWidth > 0) {
                canvas.texture(progressTexture, innerLeft, y0 + 2, fillWidth, y1 - y0 - 4,
                        0.0F, 0.0F, Math.min(1.0F, (float) fillWidth / innerWidth), 1.0F);
            }
        } else {
            fillArea(canvas, innerLeft, y0 + 2, fillRight, y1 - 2, fillColor);
        }
        // Top and bottom edges span x0 + 1 to x1 - 1, so the corners are left undrawn.
        fillArea(canvas, x0 + 1, y0, x1 - 1, y0 + 1, frameColor);
        // Coordinates are given from y1 up to y1 - 1; fillArea orders them, so this paints the row
        // y1 - 1.
        fillArea(canvas, x0 + 1, y1, x1 - 1, y1 - 1, frameColor);
        fillArea(canvas, x0, y0, x0 + 1, y1, frameColor);
        // Likewise paints the column x1 - 1 as the right edge.
        fillArea(canvas, x1, y0, x1 - 1, y1, frameColor);
    }

    /**
     * Accepts the two corners in either order and draws nothing when the width or height is zero.
     */
    private void fillArea(EarlyLoadingCanvas<T> canvas, int xA, int yA, int xB, int yB, int color) {
        int left = Math.min(xA, xB);
        int top = Math.min(yA, yB);
        int right = Math.max(xA, xB);
        int bottom = Math.max(yA, yB);
        if (right > left && bottom > top) {
            canvas.fill(left, top, right - left, bottom - top, color);
        }
    }

    private void renderWatermarks(EarlyLoadingCanvas<T> canvas, Frame<T> frame, EarlyLoadingLayout layout) {
        // Every corner is checked; a corner with no texture is skipped.
        for (WatermarkCorner corner : WatermarkCorner.values()) {
            T texture = frame.textures().watermark(corner);
            if (texture == null) {
                continue;
            }
            Rect bounds = layout.watermark(corner);
            canvas.texture(texture, bounds.x(), bounds.y(), bounds.width(), bounds.height(), 0.0F, 0.0F, 1.0F, 1.0F);
        }
    }

    private void renderUsageIndicators(EarlyLoadingCanvas<T> canvas, Frame<T> frame, EarlyLoadingLayout layout, float deltaSeconds) {
        // One snapshot is shared by all indicators in a frame. It is sampled only if at least one
        // indicator is visible, and at most once.
        SystemUsageSampler.UsageSnapshot snapshot = null;
        for (UsageIndicatorType type : USAGE_INDICATOR_ORDER) {
            EarlyLoadingOptions.UsageIndicatorOptions options = frame.options().usageIndicator(type);
            if (options.hidden() && !frame.preview()) {
                continue;
            }
            if (snapshot == null) {
                if (this.usageSampler == null) {
                    this.usageSampler = new SystemUsageSampler();
                }
                snapshot = this.usageSampler.sample(frame.frameNanos());
            }
            this.renderUsageIndicator(canvas, frame, layout, type, options, snapshot, deltaSeconds);
        }
    }

    /** Draws one usage bar with glide-smoothed fill and the optional configurable usage text below. */
    private void renderUsageIndicator(EarlyLoadingCanvas<T> canvas, Frame<T> frame, EarlyLoadingLayout layout,
                                      UsageIndicatorType type, EarlyLoadingOptions.UsageIndicatorOptions options,
                                      SystemUsageSampler.UsageSnapshot snapshot, float deltaSeconds) {
        UsageIndicatorState state = this.usageIndicatorStates.get(type);
        // A negative reading is treated as 0. The upper clamp happens only on the displayed value,
        // so the stored value may glide above 1.
        float target = Math.max(0.0F, type.usage(snapshot));
        // Exponential glide: with a displayed value of 0.2, a target of 0.8 and dt = 0.05, the
        // factor is 0.3, giving 0.2 + 0.6 * 0.3 = 0.38.
        state.displayedUsage += (target - state.displayedUsage) * Math.min(1.0F, deltaSeconds * USAGE_FOLLOW_SPEED);

        // The fill color is chosen from the clamped displayed value, so the color glides along
        // with the fill.
        float displayedUsage = Math.max(0.0F, Math.min(1.0F, state.displayedUsage));
        Rect bounds = layout.usageIndicator(type);
        this.drawBar(canvas, bounds, displayedUsage,
                frame.textures().usageIndicatorBackground(type), frame.textures().usageIndicatorFill(type),
                options.frameColor(), options.fillColor(displayedUsage));

        // With no usable sample, the bar is still drawn but no text is shown.
        if (snapshot == SystemUsageSampler.UsageSnapshot.UNKNOWN) {
            return;
        }

        // The snapshot is compared by reference, so any newly returned snapshot object rebuilds
        // the text; the template is compared by value.
        if (snapshot != state.textSnapshot || !options.text().equals(state.textTemplate)) {
            state.textSnapshot = snapshot;
            state.textTemplate = options.text();
            state.text = EarlyLoadingText.sanitize(type.formatText(options.text(), snapshot));
        }
        Rect textBounds = this.drawTextBelow(canvas, layout, bounds, state.text, options.textScale(), options.textColor());
        // Recorded only when the text was not empty.
        if (textBounds != null) {
            layout.usageIndicatorTexts.put(type, textBounds);
        }
    }

    /**
     * Draws the startup log, newest line at the bottom and older lines above it, faded by age.
     */
    private void renderLogger(EarlyLoadingCanvas<T> canvas, Frame<T> frame, EarlyLoadingLayout layout) {
        if (frame.options().logger().hidden() && !frame.preview()) {
            return;
        }

        this.loggerLines.clear();
        List<LoggerMessage> messages = frame.loggerMessages();
        // Index 0 is the newest message, and the index is passed on as the line's age. Faded or
        // empty messages are skipped without using up one of the visible slots.
        for (int age = 0; age < messages.size() && this.loggerLines.size() < EarlyLoadingLayout.LOGGER_MAX_VISIBLE_LINES; age++) {
            LoggerMessage message = messages.get(age);
            float opacity = EarlyLoadingText.loggerLineOpacity(message.ageMillis(), age);
            if (opacity <= MIN_LOGGER_LINE_OPACITY) {
                continue;
            }
            String text = EarlyLoadingText.sanitizeLogMessage(message.text());
            if (!text.isEmpty()) {
                this.loggerLines.add(new LoggerLine(text, opacity));
            }
        }
        if (this.loggerLines.isEmpty()) {
            return;
        }

        float scale = layout.textScale(frame.options().logger().textScale());
        float lineHeight = (canvas.lineHeight() + LOGGER_LINE_SPACING) * scale;
        float x = layout.loggerX();
        // y is the top of the block; the lines stack upward so the last one ends at loggerBottom.
        float y = layout.loggerBottom() - this.loggerLines.size() * lineHeight;

        float maxWidth = 0.0F;
        int textColor = frame.options().logger().textColor();
        for (int i = 0; i < this.loggerLines.size(); i++) {
            // Reads the list backwards so the oldest kept line is drawn at the top and index 0,
            // the newest, at the bottom.
            LoggerLine line = this.loggerLines.get(this.loggerLines.size() - 1 - i);
            canvas.text(line.text(), x, layout.snap(y + i * lineHeight), scale,
                    EarlyLoadingColors.multiplyAlpha(textColor, line.opacity()));
            maxWidth = Math.max(maxWidth, canvas.textWidth(line.text()) * scale);
        }

        // The reported rectangle is always as tall as the maximum number of lines, however many
        // were drawn, and as wide as the widest drawn line.
        float height = EarlyLoadingLayout.LOGGER_MAX_VISIBLE_LINES * lineHeight;
        layout.logger = new Rect(x, layout.loggerBottom() - height, maxWidth, height);
    }

    /**
     * Draws short status text below an element, centered on it with two pixels of spacing, and returns
     * the text rectangle - or null when there is nothing to draw.
     */
    @Nullable
    private Rect drawTextBelow(EarlyLoadingCanvas<T> canvas, EarlyLoadingLayout layout, Rect element, String text, float textScale, int color) {
        // An empty string draws nothing, so callers receive null and record no rectangle.
        if (text.isEmpty()) {
            return null;
        }
        float scale = layout.textScale(textScale);
        float textWidth = canvas.textWidth(text) * scale;
        // Only x is snapped to the layout's pixel grid; y is the element's bottom plus the
        // spacing.
        float textX = layout.snap(element.centerX() - textWidth / 2.0F);
        float textY = element.bottom() + EarlyLoadingLayout.TEXT_SPACING;
        canvas.text(text, textX, textY, scale, color);
        return new Rect(textX, textY, textWidth, canvas.lineHeight() * scale);
    }

    /**
     * Closes the renderer-owned system usage sampler.
     */
    @Override
    public void close() {
        // Calling close twice is harmless. A render after close would create a new sampler.
        if (this.usageSampler != null) {
            this.usageSampler.close();
            this.usageSampler = null;
        }
    }

    /** Everything needed to render one frame. Texture slots may be null. */
    public record Frame<T extends EarlyLoadingCanvas.Texture>(
            @NotNull EarlyLoadingOptions options,
            @NotNull EarlyLoadingLayout.Viewport viewport,
            @NotNull EarlyLoadingTextures<T> textures,
            int backgroundColor,
            @NotNull EarlyLoadingProgress progress,
            @NotNull StartupStatus status,
            @NotNull List<LoggerMessage> loggerMessages,
            boolean preview,
            long frameNanos) {
    }

    /**
     * One message of the startup log.
     */
    public record LoggerMessage(@NotNull String text, int ageMillis) {
    }

    /**
     * A message that passed the opacity and empty-text filters, holding its sanitized text.
     */
    private record LoggerLine(String text, float opacity) {
    }

    /** Draw-time cache for the bar text: rendered per frame, rebuilt only when a field it formats changes. */
    private static final class BarText {

        /**
         * Null, like percent -1 below, makes the first call always build the text.
         */
        @Nullable
        private String template;
        private int percent = -1;
        private String phase = "";
        private int step;
        private int steps;
        private int eta;
        private String text = "";

        private String get(String template, float progress, StartupStatus status) {
            int percent = EarlyLoadingText.progressPercent(progress);
            // Compares the whole percent rather than the raw progress, so the label is reformatted
            // only when the shown percent or a status field changes.
            if (!template.equals(this.template) || percent != this.percent
                    || !status.phase().equals(this.phase) || status.step() != this.step
                    || status.steps() != this.steps || status.etaSeconds() != this.eta) {
                this.template = template;
                this.percent = percent;
                this.phase = status.phase();
                this.step = status.step();
                this.steps = status.steps();
                this.eta = status.etaSeconds();
                this.text = EarlyLoadingText.sanitize(EarlyLoadingText.formatProgressText(template, progress, status));
            }
            return this.text;
        }
    }

    /**
     * Per-indicator state that survives between frames: the glide value and the cached text.
     */
    private static final class UsageIndicatorState {

        /** Smoothed fill fraction, glides toward the latest sample. */
        private float displayedUsage;
        /** Snapshot the cached text was built from; null forces a rebuild. */
        @Nullable
        private SystemUsageSampler.UsageSnapshot textSnapshot;
        /**
         * Template the cached text was built from.
         */
        @Nullable
        private String textTemplate;
        /**
         * Empty until the first build; drawTextBelow draws nothing for it.
         */
        private String text = "";
    }
}
