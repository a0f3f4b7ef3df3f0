/*
 * Turns hex color strings into packed ARGB ints, and splits, fades or blends such ints one 8-bit
 * channel at a time. parse wraps parseOrNull and swaps a null result for the caller's fallback.
 * parseOrNull accepts six or eight hex digits with an optional leading '#'. lerp and multiplyAlpha
 * first clamp their factor to [0, 1] through EarlyLoadingMath.clamp, so out-of-range factors never
 * push a channel past 0..255.
 */
package de.ixlevia.drippyloadingscreen.earlyshared.util;

import java.util.HexFormat;

import org.jetbrains.annotations.Nullable;

public final class EarlyLoadingColors {

    public static final int MOJANG_RED = 0xFFEF323D;
    public static final int MOJANG_DARK = 0xFF000000;

    private EarlyLoadingColors() {
    }

    /**
     * @return the parsed color, or {@code fallback} when the input is not a valid hex color
     */
    public static int parse(@Nullable String raw, int fallback) {
        Integer parsed = parseOrNull(raw);
        return parsed != null ? parsed : fallback;
    }

    /**
     * @return the parsed color as ARGB, or {@code null} when the input is not a valid hex color
     */
    @Nullable
    public static Integer parseOrNull(@Nullable String raw) {
        if (raw == null) {
            return null;
        }
        // Spaces are removed anywhere in the string, so "# EF 32 3D" is read as "EF323D".
        String hex = raw.replace(" ", "");
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        if (hex.length() != 6 && hex.length() != 8) {
            return null;
        }
        try {
            // Any non-hex character throws IllegalArgumentException, which the catch below turns
            // into null.
            long parsed = HexFormat.fromHexDigitsToLong(hex);
            if (hex.length() == 6) {
                // Six digits always come out fully opaque, for example "EF323D" gives 0xFFEF323D.
                return (int) (0xFF000000L | parsed);
            }
            // Eight digits are read as RRGGBBAA and the alpha moves to the top byte: "11223380"
            // gives alpha 0x80 and rgb 0x112233, so the result is 0x80112233.
            int alpha = (int) (parsed & 0xFFL);
            int rgb = (int) (parsed >>> 8);
            return (alpha << 24) | rgb;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public static int lerp(int from, int to, float progress) {
        float t = EarlyLoadingMath.clamp(progress, 0.0F, 1.0F);
        // The unsigned shift keeps alpha in 0..255 even when its high bit makes the int negative.
        int a = lerpChannel(from >>> 24, to >>> 24, t);
        int r = lerpChannel((from >> 16) & 0xFF, (to >> 16) & 0xFF, t);
        int g = lerpChannel((from >> 8) & 0xFF, (to >> 8) & 0xFF, t);
        int b = lerpChannel(from & 0xFF, to & 0xFF, t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    public static int multiplyAlpha(int color, float opacity) {
        // The result is rounded, so opacity 0.5 on alpha 0xFF gives round(127.5) = 128, which is
        // 0x80.
        int alpha = Math.round((color >>> 24 & 0xFF) * EarlyLoadingMath.clamp(opacity, 0.0F, 1.0F));
        return alpha << 24 | (color & 0x00FFFFFF);
    }

    public static float alpha(int color) {
        return (color >>> 24 & 0xFF) / 255.0F;
    }

    public static float red(int color) {
        return ((color >> 16) & 0xFF) / 255.0F;
    }

    public static float green(int color) {
        return ((color >> 8) & 0xFF) / 255.0F;
    }

    public static float blue(int color) {
        return (color & 0xFF) / 255.0F;
    }

    private static int lerpChannel(int from, int to, float progress) {
        // Rounding is to nearest: halfway between 0 and 255 gives 128.
        return Math.round(from + (to - from) * progress);
    }

}
