/*
 * Eases a displayed value toward the latest reported progress with exponential smoothing, clamped
 * to 0..1; complete jumps straight to 1.
 */
package de.ixlevia.drippyloadingscreen.earlyshared.render;

/**
 * Backend-independent progress smoothing matching vanilla's per-frame interpolation.
 */
public final class EarlyLoadingProgress {

	private static final double VANILLA_KEEP_PER_FRAME = 0.95;
	private static final float VANILLA_FRAMES_PER_SECOND = 60.0f;

	private float displayedProgress;

	/**
	 * Keeps 0.95 of the old value per 60 Hz frame of elapsed time, so at 30 fps keep is 0.95^2 =
	 * 0.9025; negative time counts as zero and leaves the value unchanged.
	 */
	public void update(float progress, float deltaSeconds) {
		float keep = (float) Math.pow(VANILLA_KEEP_PER_FRAME, Math.max(0.0f, deltaSeconds) * VANILLA_FRAMES_PER_SECOND);
		float target = Math.max(0.0f, Math.min(1.0f, progress));
		displayedProgress = Math.max(0.0f, Math.min(1.0f, displayedProgress * keep + target * (1.0f - keep)));
	}

	public void complete() {
		displayedProgress = 1.0f;
	}

	public float displayedProgress() {
		return displayedProgress;
	}

}
