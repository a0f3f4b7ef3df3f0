package de.ixlevia.drippyloadingscreen.earlyshared.options;

import de.ixlevia.drippyloadingscreen.earlyshared.indicator.UsageIndicatorType;
import de.ixlevia.drippyloadingscreen.earlyshared.util.EarlyLoadingColors;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable settings for the early loading screen.
 *
 * @param customBackgroundColor overrides the default background colors when set.
 * @param watermarks           one settings slot per {@link WatermarkCorner}.
 * @param usageIndicators      one settings slot per {@link UsageIndicatorType}.
 */
public record EarlyLoadingOptions(@NotNull String windowTitle,
                                  int windowWidthOverride,
                                  int windowHeightOverride,
                                  @Nullable String backgroundTexturePath,
                                  boolean backgroundPreserveAspectRatio,
                                  @Nullable Integer customBackgroundColor,
                                  @NotNull EarlyLoadingOptions.ImageOptions logo,
                                  @NotNull EarlyLoadingOptions.BarOptions bar,
                                  @NotNull Map<WatermarkCorner, EarlyLoadingOptions.ImageOptions> watermarks,
                                  @NotNull EarlyLoadingOptions.LoggerOptions logger,
                                  @NotNull Map<UsageIndicatorType, EarlyLoadingOptions.UsageIndicatorOptions> usageIndicators) {

    /**
     * Lower and upper bounds for configurable sizes and text scales. The canonical constructor
     * checks no field against these bounds.
     */
    public static final int MIN_BAR_WIDTH = 16;
    public static final int MIN_BAR_HEIGHT = 5;
    public static final int MIN_INDICATOR_WIDTH = 8;
    public static final int MIN_INDICATOR_HEIGHT = 5;
    public static final float MIN_TEXT_SCALE = 0.5F;
    public static final float MAX_TEXT_SCALE = 3.0F;

    /**
     * @return the slot for the requested watermark corner.
     */
    @NotNull
    public ImageOptions watermark(@NotNull WatermarkCorner corner) {
        // Expects an entry for every corner; a missing key returns null despite the annotation.
        return this.watermarks.get(corner);
    }

    /**
     * @return the slot for one built-in usage indicator.
     */
    @NotNull
    public UsageIndicatorOptions usageIndicator(@NotNull UsageIndicatorType type) {
        // Expects an entry for every indicator type; a missing key returns null.
        return this.usageIndicators.get(type);
    }

    /**
     * @param darkMojangBackground whether the dark loading background is active.
     * @return either the configured custom color, or black for the dark background and the Mojang red otherwise.
     */
    public int backgroundColor(boolean darkMojangBackground) {
        if (this.customBackgroundColor != null) {
            // Unboxed here, so a set custom color always wins over both defaults.
            return this.customBackgroundColor;
        }
        // ARGB values with full alpha.
        return darkMojangBackground ? EarlyLoadingColors.MOJANG_DARK : EarlyLoadingColors.MOJANG_RED;
    }

    public record ImageOptions(@Nullable String texturePath,
                               int width,
                               int height,
                               int offsetX,
                               int offsetY,
                               boolean hidden) {
    }

    public record BarOptions(@Nullable String backgroundTexturePath,
                             @Nullable String progressTexturePath,
                             int width,
                             int height,
                             int offsetX,
                             int offsetY,
                             boolean hidden,
                             int frameColor,
                             int fillColor,
                             boolean showText,
                             @NotNull String text,
                             int textColor,
                             float textScale) {
    }

    /**
     * Settings for the optional early-loading log renderer.
     */
    public record LoggerOptions(boolean hidden,
                                int textColor,
                                int offsetX,
                                int offsetY,
                                float textScale) {
    }

    /**
     * text is a label template whose placeholders are filled per indicator type; width and height
     * are sizes in their own units.
     */
    public record UsageIndicatorOptions(boolean hidden,
                                        int width,
                                        int height,
                                        int offsetX,
                                        int offsetY,
                                        @Nullable String backgroundTexturePath,
                                        @Nullable String fillTexturePath,
                                        int frameColor,
                                        int lowUsageColor,
                                        int highUsageColor,
                                        int textColor,
                                        @NotNull String text,
                                        float textScale) {

        /**
         * Interpolates between the low and high usage colors.
         */
        public int fillColor(float usage) {
            // usage is the fraction in the 0.0..1.0 range; the low color belongs to 0.0 and the
            // high color to 1.0.
            return EarlyLoadingColors.lerp(this.lowUsageColor, this.highUsageColor, usage);
        }
    }

}
