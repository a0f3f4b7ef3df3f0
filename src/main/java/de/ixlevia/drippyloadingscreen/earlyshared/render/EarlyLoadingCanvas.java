/*
 * Defines the drawing operations a backend offers for one frame: solid ARGB rectangles, textured
 * quads sampled from the u, v to uEnd, vEnd region, and scaled text with width and line-height
 * measurement.
 */
package de.ixlevia.drippyloadingscreen.earlyshared.render;

import org.jetbrains.annotations.NotNull;

/**
 * Render surface that backends draw one early-loading frame to.
 */
public interface EarlyLoadingCanvas<T extends EarlyLoadingCanvas.Texture> {

	void fill(float x, float y, float width, float height, int argb);

	void texture(@NotNull T texture, float x, float y, float width, float height, float u, float v, float uEnd, float vEnd);

	float textWidth(@NotNull String text);

	float lineHeight();

	void text(@NotNull String text, float x, float y, float scale, int argb);

	interface Texture {
		int width();

		int height();
	}

}
