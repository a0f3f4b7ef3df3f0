/*
 * Computes in its constructor the logical-coordinate rectangles that the early-loading elements
 * are drawn in. The background, logo, bar, each watermark corner and each usage indicator are
 * resolved from configured sizes and offsets. A size that is zero or negative falls back to
 * vanilla-derived geometry, texture sizes or a placeholder. The bar-text, usage-label and logger
 * rectangles are left for code in this package to assign after construction. The placement methods
 * reverse this math, turning a rectangle back into a size plus an offset from the element's
 * default anchor.
 */
package de.ixlevia.drippyloadingscreen.earlyshared.render;

import de.ixlevia.drippyloadingscreen.earlyshared.indicator.UsageIndicatorType;
import de.ixlevia.drippyloadingscreen.earlyshared.options.EarlyLoadingOptions;
import de.ixlevia.drippyloadingscreen.earlyshared.options.WatermarkCorner;
import de.ixlevia.drippyloadingscreen.earlyshared.util.EarlyLoadingGuiScale;

import java.util.EnumMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Backend-independent geometry for the logical GUI-size coordinate system used by every backend.
 */
public final class EarlyLoadingLayout {

	/**
	 * Vertical center of the bar as a fraction of GUI height; vanillaBarCenterY truncates the
	 * product, so 480 * 0.8325 = 399.6 gives 399.
	 */
	static final double VANILLA_BAR_CENTER = 0.8325;
	static final int VANILLA_BAR_HEIGHT = 10;
	/**
	 * Width-to-height ratio matching the 4.0 factor in vanillaLogo; computeLogo also falls back to
	 * it when no usable custom texture exists.
	 */
	static final float VANILLA_LOGO_ASPECT_RATIO = 4.0f;
	static final int TEXT_SPACING = 2;
	static final int LOGGER_MARGIN = 4;
	public static final int LOGGER_MAX_VISIBLE_LINES = 6;
	/**
	 * Used for a watermark dimension when neither the options nor the texture give a positive
	 * size.
	 */
	static final int WATERMARK_PLACEHOLDER_SIZE = 64;

	private final EarlyLoadingOptions options;
	private final int width;
	private final int height;
	private final int guiScale;
	/**
	 * Null when the textures supply no background.
	 */
	@Nullable private final Rect background;
	private final Rect logo;
	private final Rect bar;
	/**
	 * Both maps get an entry for every enum constant in the constructor, so watermark and
	 * usageIndicator lookups find a rectangle for each constant.
	 */
	private final EnumMap<WatermarkCorner, Rect> watermarks = new EnumMap<>(WatermarkCorner.class);
	private final EnumMap<UsageIndicatorType, Rect> usageIndicators = new EnumMap<>(UsageIndicatorType.class);
	private final int loggerX;
	private final int loggerBottom;
	/**
	 * These three are package-private and not set by the constructor, so they stay null or empty
	 * until other code in this package assigns them.
	 */
	@Nullable Rect barText;
	final EnumMap<UsageIndicatorType, Rect> usageIndicatorTexts = new EnumMap<>(UsageIndicatorType.class);
	@Nullable Rect logger;

	/**
	 * Sizes and scale are clamped to at least 1 so that later divisions by height and by guiScale
	 * cannot divide by zero; they are assigned before the compute helpers that read them.
	 */
	EarlyLoadingLayout(@NotNull EarlyLoadingOptions options, @NotNull Viewport viewport, @NotNull EarlyLoadingTextures<?> textures) {
		this.options = options;
		this.width = Math.max(1, viewport.width());
		this.height = Math.max(1, viewport.height());
		this.guiScale = Math.max(1, viewport.guiScale());
		this.background = computeBackground(textures.background());
		this.logo = computeLogo(options.logo(), textures.logo(), textures.isBundledMojangLogo());
		this.bar = computeBar(options.bar());
		for (WatermarkCorner corner : WatermarkCorner.values()) {
			watermarks.put(corner, computeWatermark(corner, options.watermark(corner), textures.watermark(corner)));
		}
		for (UsageIndicatorType type : UsageIndicatorType.values()) {
			EarlyLoadingOptions.UsageIndicatorOptions indicator = options.usageIndicator(type);
			// Indicators are centered horizontally on the GUI plus offsetX, while offsetY is used
			// directly as the top edge measured from the top of the GUI.
			usageIndicators.put(type, new Rect(
					this.width / 2 + indicator.offsetX() - indicator.width() / 2,
					indicator.offsetY(),
					indicator.width(),
					indicator.height()));
		}
		// The logger is anchored bottom-left: x starts at the margin and the bottom edge sits one
		// margin above the GUI bottom, both shifted by the configured offsets.
		this.loggerX = LOGGER_MARGIN + options.logger().offsetX();
		this.loggerBottom = this.height - LOGGER_MARGIN + options.logger().offsetY();
	}

	/**
	 * Height is a quarter of the smaller of 75% of width and the full height, and width is four
	 * times height; both are built from truncated halves so the rectangle stays centered. For
	 * 854x480: min(640.5, 480) * 0.25 = 120, halves 60 and 240, giving (187, 180, 480, 120).
	 */
	@NotNull
	public static Rect vanillaLogo(int guiWidth, int guiHeight) {
		double logoHeight = Math.min(guiWidth * 0.75, guiHeight) * 0.25;
		int logoHalfHeight = (int) (logoHeight * 0.5);
		int logoHalfWidth = (int) (logoHeight * 4.0 * 0.5);
		return new Rect(guiWidth / 2 - logoHalfWidth, guiHeight / 2 - logoHalfHeight,
				logoHalfWidth * 2, (int) logoHeight);
	}

	/**
	 * Takes the logo's width and x, with a 10-unit height centered on vanillaBarCenterY; for
	 * 854x480 this gives (187, 394, 480, 10).
	 */
	@NotNull
	public static Rect vanillaBar(int guiWidth, int guiHeight) {
		Rect logo = vanillaLogo(guiWidth, guiHeight);
		return new Rect(guiWidth / 2 - (int) logo.width() / 2,
				vanillaBarCenterY(guiHeight) - VANILLA_BAR_HEIGHT / 2,
				logo.width(), VANILLA_BAR_HEIGHT);
	}

	public static int vanillaBarCenterY(int guiHeight) {
		return (int) (guiHeight * VANILLA_BAR_CENTER);
	}

	/**
	 * With aspect preservation the texture covers the whole GUI, overflowing and centered on one
	 * axis. For example, a square texture on 854x480 gets height 854 at y = (480 - 854) / 2 =
	 * -187. Otherwise, or when the texture reports a zero size, it is stretched to the full GUI.
	 */
	@Nullable
	private Rect computeBackground(@Nullable EarlyLoadingCanvas.Texture texture) {
		if (texture == null) return null;
		if (options.backgroundPreserveAspectRatio() && texture.width() > 0 && texture.height() > 0) {
			float textureRatio = (float) texture.width() / texture.height();
			if ((float) width / height > textureRatio) {
				int drawHeight = Math.round(width / textureRatio);
				return new Rect(0, (height - drawHeight) / 2, width, drawHeight);
			}
			int drawWidth = Math.round(height * textureRatio);
			return new Rect((width - drawWidth) / 2, 0, drawWidth, height);
		}
		return new Rect(0, 0, width, height);
	}

	/**
	 * The ratio comes from the texture unless it is missing, zero-sized or the bundled Mojang
	 * logo, which use 4. Two positive configured sizes are used as given; a single one derives the
	 * other from the ratio, never below 1. With neither, ratio 4 takes the vanilla rectangle, and
	 * any other ratio is fit inside it: a 2:1 texture in a 480x120 box is height-limited to
	 * 240x120. The result is centered on the GUI center plus the offsets.
	 */
	private Rect computeLogo(EarlyLoadingOptions.ImageOptions logo, @Nullable EarlyLoadingCanvas.Texture texture, boolean bundledMojangLogo) {
		Rect vanilla = vanillaLogo(width, height);
		float aspectRatio = texture != null && !bundledMojangLogo && texture.width() > 0 && texture.height() > 0
				? (float) texture.width() / texture.height()
				: VANILLA_LOGO_ASPECT_RATIO;
		int resolvedWidth;
		int resolvedHeight;
		if (logo.width() > 0 && logo.height() > 0) {
			resolvedWidth = logo.width();
			resolvedHeight = logo.height();
		} else if (logo.width() > 0) {
			resolvedWidth = logo.width();
			resolvedHeight = Math.max(1, Math.round(resolvedWidth / aspectRatio));
		} else if (logo.height() > 0) {
			resolvedHeight = logo.height();
			resolvedWidth = Math.max(1, Math.round(resolvedHeight * aspectRatio));
		} else if (aspectRatio == VANILLA_LOGO_ASPECT_RATIO) {
			resolvedWidth = (int) vanilla.width();
			resolvedHeight = (int) vanilla.height();
		} else if (aspectRatio > vanilla.width() / vanilla.height()) {
			resolvedWidth = (int) vanilla.width();
			resolvedHeight = Math.max(1, Math.round(resolvedWidth / aspectRatio));
		} else {
			resolvedHeight = (int) vanilla.height();
			resolvedWidth = Math.max(1, Math.round(resolvedHeight * aspectRatio));
		}
		return new Rect(width / 2 + logo.offsetX() - resolvedWidth / 2,
				height / 2 + logo.offsetY() - resolvedHeight / 2,
				resolvedWidth, resolvedHeight);
	}

	/**
	 * Sizes that are not positive fall back to the vanilla logo width and the 10-unit vanilla
	 * height. The bar is centered horizontally and on vanillaBarCenterY, then shifted by the
	 * offsets.
	 */
	private Rect computeBar(EarlyLoadingOptions.BarOptions bar) {
		int resolvedWidth = bar.width() > 0 ? bar.width() : (int) vanillaLogo(width, height).width();
		int resolvedHeight = bar.height() > 0 ? bar.height() : VANILLA_BAR_HEIGHT;
		return new Rect(width / 2 + bar.offsetX() - resolvedWidth / 2,
				vanillaBarCenterY(height) + bar.offsetY() - resolvedHeight / 2,
				resolvedWidth, resolvedHeight);
	}

	/**
	 * Each dimension comes from the options, then the texture, then the 64-unit placeholder. Right
	 * and bottom corners push the rectangle flush to those edges before offsets apply, so a
	 * default bottom-right placeholder on 854x480 lands at (790, 416).
	 */
	private Rect computeWatermark(WatermarkCorner corner, EarlyLoadingOptions.ImageOptions options,
								  @Nullable EarlyLoadingCanvas.Texture texture) {
		int defaultWidth = texture != null && texture.width() > 0 ? texture.width() : WATERMARK_PLACEHOLDER_SIZE;
		int defaultHeight = texture != null && texture.height() > 0 ? texture.height() : WATERMARK_PLACEHOLDER_SIZE;
		int resolvedWidth = options.width() > 0 ? options.width() : defaultWidth;
		int resolvedHeight = options.height() > 0 ? options.height() : defaultHeight;
		int x = (corner.isRight() ? width - resolvedWidth : 0) + options.offsetX();
		int y = (corner.isBottom() ? height - resolvedHeight : 0) + options.offsetY();
		return new Rect(x, y, resolvedWidth, resolvedHeight);
	}

	/** Options used to compute the active layout. */
	@NotNull
	public EarlyLoadingOptions options() {
		return options;
	}

	/** Logical GUI width in backend coordinates. */
	public int width() {
		return width;
	}

	/** Logical GUI height in backend coordinates. */
	public int height() {
		return height;
	}

	/** Backend GUI-scale divisor. */
	public int guiScale() {
		return guiScale;
	}

	/** Background draw bounds, or {@code null} when no background texture is available. */
	@Nullable
	public Rect background() {
		return background;
	}

	/** Logo draw bounds, including configured placeholder and offset handling. */
	@NotNull
	public Rect logo() {
		return logo;
	}

	/** Load bar track bounds. */
	@NotNull
	public Rect bar() {
		return bar;
	}

	/** Watermark draw bounds for one corner. */
	@NotNull
	public Rect watermark(@NotNull WatermarkCorner corner) {
		return watermarks.get(corner);
	}

	/** Usage-indicator bounds for one indicator type. */
	@NotNull
	public Rect usageIndicator(@NotNull UsageIndicatorType type) {
		return usageIndicators.get(type);
	}

	/** Progress-label bounds, or {@code null} when not set. */
	@Nullable
	public Rect barText() {
		return barText;
	}

	/** CPU or RAM label bounds, or {@code null} when not set. */
	@Nullable
	public Rect usageIndicatorText(@NotNull UsageIndicatorType type) {
		return usageIndicatorTexts.get(type);
	}

	/** Logger bounds, or {@code null} when not set. */
	@Nullable
	public Rect logger() {
		return logger;
	}

	int loggerX() {
		return loggerX;
	}

	int loggerBottom() {
		return loggerBottom;
	}

	/**
	 * Rounds so that requestedScale * guiScale becomes a whole number of at least 1: with guiScale
	 * 3, 1.5 becomes 5/3 and 0.1 becomes 1/3.
	 */
	float textScale(float requestedScale) {
		return Math.max(1, Math.round(requestedScale * guiScale)) / (float) guiScale;
	}

	/**
	 * Rounds to the nearest multiple of 1/guiScale; with guiScale 2, 10.3 becomes 10.5.
	 */
	float snap(float value) {
		return Math.round(value * guiScale) / (float) guiScale;
	}

	/** Resolves a logo rectangle into a center-relative placement. */
	@NotNull
	public Placement logoPlacement(@NotNull Rect rect) {
		// Reverses computeLogo's x = width / 2 + offsetX - w / 2 with the same integer halves, so
		// the vanilla 854x480 logo at x 187 gives offset 187 - 427 + 240 = 0.
		int placementWidth = Math.max(1, Math.round(rect.width()));
		int placementHeight = Math.max(1, Math.round(rect.height()));
		return new Placement(placementWidth, placementHeight,
				Math.round(rect.x()) - width / 2 + placementWidth / 2,
				Math.round(rect.y()) - height / 2 + placementHeight / 2);
	}

	/** Resolves a configured load-bar rectangle into a centered compatibility placement. */
	@NotNull
	public Placement barPlacement(@NotNull Rect rect) {
		// Sizes are raised to the option minimums before the halves are taken, so offsets are
		// measured against the raised size. The vertical anchor is vanillaBarCenterY, as in
		// computeBar.
		int placementWidth = Math.max(EarlyLoadingOptions.MIN_BAR_WIDTH, Math.round(rect.width()));
		int placementHeight = Math.max(EarlyLoadingOptions.MIN_BAR_HEIGHT, Math.round(rect.height()));
		return new Placement(placementWidth, placementHeight,
				Math.round(rect.x()) - width / 2 + placementWidth / 2,
				Math.round(rect.y()) - vanillaBarCenterY(height) + placementHeight / 2);
	}

	/** Resolves a corner-relative watermark placement for integrations that expect it. */
	@NotNull
	public Placement watermarkPlacement(@NotNull WatermarkCorner corner, @NotNull Rect rect) {
		int placementWidth = Math.max(1, Math.round(rect.width()));
		int placementHeight = Math.max(1, Math.round(rect.height()));
		// Subtracts the same corner anchor that computeWatermark adds, so the offsets are relative
		// to the edges the corner touches.
		int anchorX = corner.isRight() ? width - placementWidth : 0;
		int anchorY = corner.isBottom() ? height - placementHeight : 0;
		return new Placement(placementWidth, placementHeight,
				Math.round(rect.x()) - anchorX,
				Math.round(rect.y()) - anchorY);
	}

	/** Resolves one centered usage-indicator placement for integrations that expect it. */
	@NotNull
	public Placement usageIndicatorPlacement(@NotNull Rect rect) {
		// Only x is center-relative; offsetY equals the top edge, matching how the constructor
		// places indicators.
		int placementWidth = Math.max(EarlyLoadingOptions.MIN_INDICATOR_WIDTH, Math.round(rect.width()));
		int placementHeight = Math.max(EarlyLoadingOptions.MIN_INDICATOR_HEIGHT, Math.round(rect.height()));
		return new Placement(placementWidth, placementHeight,
				Math.round(rect.x()) - width / 2 + placementWidth / 2,
				Math.round(rect.y()));
	}

	/** Resolves the logger's offset relative to its default bottom-left position. */
	@NotNull
	public Placement loggerPlacement(@NotNull Rect rect) {
		// Size is reported as zero and only the offsets from the default logger anchor are
		// returned: a rectangle whose bottom sits at height - 4 gives offsetY 0.
		return new Placement(0, 0,
				Math.round(rect.x()) - LOGGER_MARGIN,
				Math.round(rect.bottom()) - (height - LOGGER_MARGIN));
	}

	/** Axis-aligned logical-coordinate rectangle. */
	public record Rect(float x, float y, float width, float height) {
		public float right() {
			return x + width;
		}

		public float bottom() {
			return y + height;
		}

		public float centerX() {
			return x + width / 2.0F;
		}

		public float centerY() {
			return y + height / 2.0F;
		}

		/**
		 * Edges are inclusive, so a point exactly on right() or bottom() counts as inside.
		 */
		public boolean contains(double px, double py) {
			return px >= x && px <= right() && py >= y && py <= bottom();
		}
	}

	/** Drawn size plus offset from the element's default anchor position. */
	public record Placement(int width, int height, int offsetX, int offsetY) {
	}

	/** Logical GUI size and GUI scale. */
	public record Viewport(int width, int height, int guiScale) {

		/**
		 * Converts each framebuffer dimension with EarlyLoadingGuiScale.scaledSize and keeps the
		 * scale for snapping and text scaling.
		 */
		@NotNull
		public static Viewport ofFramebuffer(int framebufferWidth, int framebufferHeight, int guiScale) {
			return new Viewport(
					EarlyLoadingGuiScale.scaledSize(framebufferWidth, guiScale),
					EarlyLoadingGuiScale.scaledSize(framebufferHeight, guiScale),
					guiScale);
		}
	}

}
