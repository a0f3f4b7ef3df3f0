/*
 * Holds the textures one frame draws from. There are single slots for the background, logo, bar
 * background and bar progress, plus maps keyed by watermark corner and by usage indicator type for
 * the watermark and usage-bar layers. Callers fill the slots through the setters and pass the
 * object in a Frame; the renderer only reads them. Where a slot is empty, the renderer skips that
 * image, draws a frame for a missing bar background, or uses the fill color for a missing progress
 * layer.
 */
package de.ixlevia.drippyloadingscreen.earlyshared.render;

import de.ixlevia.drippyloadingscreen.earlyshared.indicator.UsageIndicatorType;
import de.ixlevia.drippyloadingscreen.earlyshared.options.WatermarkCorner;

import java.util.EnumMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Texture slots resolved for one frame. Any slot may be null.
 *
 * @param <T> canvas-specific texture type
 */
public final class EarlyLoadingTextures<T extends EarlyLoadingCanvas.Texture> {

    @Nullable
    private T background;
    @Nullable
    private T logo;
    /**
     * Only meaningful when a logo is set; setLogo clears it when the logo is null.
     */
    private boolean bundledMojangLogo;
    @Nullable
    private T barBackground;
    @Nullable
    private T barProgress;
    /**
     * A missing key and a key mapped to null both read back as null, meaning no texture.
     */
    private final EnumMap<WatermarkCorner, T> watermarks = new EnumMap<>(WatermarkCorner.class);
    private final EnumMap<UsageIndicatorType, T> usageIndicatorBackgrounds = new EnumMap<>(UsageIndicatorType.class);
    private final EnumMap<UsageIndicatorType, T> usageIndicatorFills = new EnumMap<>(UsageIndicatorType.class);

    @Nullable
    public T background() {
        return this.background;
    }

    public void setBackground(@Nullable T background) {
        this.background = background;
    }

    @Nullable
    public T logo() {
        return this.logo;
    }

    /** Stores the logo; {@code bundledMojangLogo} marks the bundled Mojang logo, which is drawn as two halves. */
    public void setLogo(@Nullable T logo, boolean bundledMojangLogo) {
        this.logo = logo;
        // Forced to false for a null logo, so the flag can never be set without an image.
        this.bundledMojangLogo = logo != null && bundledMojangLogo;
    }

    public boolean isBundledMojangLogo() {
        return this.bundledMojangLogo;
    }

    @Nullable
    public T barBackground() {
        return this.barBackground;
    }

    public void setBarBackground(@Nullable T barBackground) {
        this.barBackground = barBackground;
    }

    @Nullable
    public T barProgress() {
        return this.barProgress;
    }

    public void setBarProgress(@Nullable T barProgress) {
        this.barProgress = barProgress;
    }

    @Nullable
    public T watermark(@NotNull WatermarkCorner corner) {
        return this.watermarks.get(corner);
    }

    public void setWatermark(@NotNull WatermarkCorner corner, @Nullable T texture) {
        // Passing null keeps the key but stores null, which readers treat the same as an empty
        // slot.
        this.watermarks.put(corner, texture);
    }

    @Nullable
    public T usageIndicatorBackground(@NotNull UsageIndicatorType type) {
        return this.usageIndicatorBackgrounds.get(type);
    }

    public void setUsageIndicatorBackground(@NotNull UsageIndicatorType type, @Nullable T texture) {
        this.usageIndicatorBackgrounds.put(type, texture);
    }

    @Nullable
    public T usageIndicatorFill(@NotNull UsageIndicatorType type) {
        return this.usageIndicatorFills.get(type);
    }

    public void setUsageIndicatorFill(@NotNull UsageIndicatorType type, @Nullable T texture) {
        this.usageIndicatorFills.put(type, texture);
    }
}
