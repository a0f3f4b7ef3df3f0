/*
 * Serves the renderer tests as a drawing target: each draw call appends one formatted line to the
 * public calls list, which the tests clear before a frame and compare afterwards.
 */
package de.ixlevia.drippyloadingscreen.earlyshared.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/** Records every draw call as a line of text; text is 6 units a character and 9 high. */
public final class RecordingCanvas implements EarlyLoadingCanvas<RecordingCanvas.TestTexture> {

    public final List<String> calls = new ArrayList<>();

    @Override
    public void fill(float x, float y, float width, float height, int argb) {
        // Locale.ROOT keeps the decimal point a dot. Floats print as Float.toString gives them,
        // such as 93.0, and %08x prints the colour as eight lowercase hex digits, so 0xFFFFFFFF
        // becomes ffffffff.
        this.calls.add(String.format(Locale.ROOT, "fill %s %s %s %s %08x", x, y, width, height, argb));
    }

    @Override
    public void texture(@NotNull TestTexture texture, float x, float y, float width, float height, float u, float v, float uEnd, float vEnd) {
        this.calls.add(String.format(Locale.ROOT, "texture %s %s %s %s %s %s %s %s %s", texture.name(), x, y, width, height, u, v, uEnd, vEnd));
    }

    @Override
    public float textWidth(@NotNull String text) {
        // So "50% Loading" measures 66 units.
        return text.length() * 6.0F;
    }

    @Override
    public float lineHeight() {
        return 9.0F;
    }

    @Override
    public void text(@NotNull String text, float x, float y, float scale, int argb) {
        this.calls.add(String.format(Locale.ROOT, "text %s %s %s %s %08x", text, x, y, scale, argb));
    }

    public record TestTexture(String name, int width, int height) implements EarlyLoadingCanvas.Texture {
    }

}
