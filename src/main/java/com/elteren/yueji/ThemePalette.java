/*
 * Holds a theme's seven source colors and derives the soft, muted and readable variants used
 * across the UI, all computed once in the constructor. Themes come from the preset constants or
 * from fromHex, and report() rebuilds any theme on a near-white background for the statistics
 * report. The static helpers implement color blending and the WCAG relative-luminance contrast
 * ratio, and the readable-color choices are tested against a 4.5:1 threshold.
 */
package com.elteren.yueji;

import android.content.Context;
import android.graphics.Color;

import com.elteren.yueji.entitlement.FeatureGate;

import java.util.Locale;

final class ThemePalette {
    static final String DEFAULT_ID = "blue_rose";

    static String availableId(Context context, String id) {
        // Custom theme ids fall back to the default when the custom_themes feature is not allowed;
        // other ids pass through unchecked.
        return id.startsWith("custom_") && !FeatureGate.allowed(context, "appearance.custom_themes")
                ? DEFAULT_ID : id;
    }

    final int primary;
    final int secondary;
    final int accent;
    final int atmosphere;
    final int text;
    final int background;
    final int surface;
    final int muted;
    final int faint;
    /** Readable variant of the secondary color. */
    final int secondaryText;
    final int primarySoft;
    final int secondarySoft;
    final int accentSoft;
    final int atmosphereSoft;
    final int border;

    private ThemePalette(int primary, int secondary, int accent, int atmosphere, int text,
                         int background, int surface) {
        this.primary = primary;
        this.secondary = secondary;
        this.accent = accent;
        this.atmosphere = atmosphere;
        this.text = text;
        this.background = background;
        this.surface = surface;
        // muted is 75% text over the surface and faint is 58%, so both stay closer to the text
        // color than to the surface.
        muted = mix(text, surface, 0.75f);
        faint = mix(text, surface, 0.58f);
        secondaryText = readableSecondary(secondary, background, surface);
        primarySoft = mix(primary, background, 0.10f);
        secondarySoft = mix(secondary, background, 0.12f);
        accentSoft = mix(accent, background, 0.12f);
        atmosphereSoft = mix(atmosphere, surface, 0.60f);
        border = mix(secondary, surface, 0.24f);
    }

    static ThemePalette report(ThemePalette palette) {
        // The background is 3.5% primary over white, the surface reuses it, and the text is fixed
        // dark; e.g. BLUE_ROSE's primary #7089BE gives #FAFBFD.
        int background = mix(palette.primary, 0xFFFFFFFF, .035f);
        return new ThemePalette(palette.primary, palette.secondary, palette.accent, palette.atmosphere,
                0xFF2D3440, background, background);
    }

    private static int readableSecondary(int source, int background, int surface) {
        // Picks white or black, whichever contrasts more with the background, as the direction to
        // push the secondary color.
        int inverse = contrast(0xFFFFFFFF, background) > contrast(0xFF000000, background)
                ? 0xFFFFFFFF : 0xFF000000;
        // Tries the secondary itself first (step 20), then moves 5% toward the inverse each step
        // until the color reaches 4.5:1 against both background and surface; step 0 is the pure
        // inverse, so the final return is reached only if even that fails.
        for (int step = 20; step >= 0; step--) {
            int candidate = mix(source, inverse, step / 20f);
            if (contrast(candidate, background) >= 4.5 && contrast(candidate, surface) >= 4.5) {
                return candidate;
            }
        }
        return inverse;
    }

    /**
     * Arguments follow fromHex's order: primary, secondary, accent, atmosphere, text, background,
     * surface.
     */
    static final ThemePalette SEA_DUSK = fromHex(
            "#536B9D", "#8C819B", "#E3BEA0", "#F1E2DE",
            "#2D3440", "#F7F8FB", "#FFFFFF");

    static final ThemePalette BLUE_ROSE = fromHex(
            "#7089BE", "#A3B2D7", "#D9798F", "#F6DEE4",
            "#303542", "#F6F8FC", "#FFFFFF");

    static final ThemePalette PEACH_SKY_BLUE = fromHex(
            "#69A7D2", "#DDA9BE", "#D77998", "#F9E3EE",
            "#283345", "#F2F7FD", "#FFFFFF");

    static final ThemePalette SPRING_PEACH = fromHex(
            "#7FA987", "#D989AA", "#9FC4BE", "#F8E9C7",
            "#303833", "#F7FAF8", "#FFFFFF");

    static final ThemePalette BLACKBERRY_CREAM = fromHex(
            "#835E82", "#7C8CA4", "#B88D4D", "#EBE0EA",
            "#342F37", "#F9F7FA", "#FFFFFF");

    static final ThemePalette RIVER_CLOUD = fromHex(
            "#59B7D6", "#D9BF66", "#D98184", "#F4E8C2",
            "#273740", "#EDF5F8", "#FCFEFF");

    static final ThemePalette CITY_RAIN = fromHex(
            "#717A97", "#B9C0D3", "#959EBA", "#D8DDE8",
            "#313A52", "#F0F2F7", "#FBFCFD");

    /**
     * The only preset with light text on a dark background.
     */
    static final ThemePalette MONOCHROME = fromHex(
            "#DBDBDB", "#B0B0B0", "#858585", "#303030",
            "#F4F4F4", "#101010", "#484848");

    static ThemePalette fromHex(String... colors) {
        if (colors.length != 7) throw new IllegalArgumentException("Theme needs seven colors");
        int[] parsed = new int[7];
        for (int index = 0; index < colors.length; index++) parsed[index] = parse(colors[index]);
        return new ThemePalette(parsed[0], parsed[1], parsed[2], parsed[3],
                parsed[4], parsed[5], parsed[6]);
    }

    /**
     * Uses the same order as fromHex, so fromHex(sourceHex()) rebuilds an equal theme.
     */
    int[] sourceColors() {
        return new int[]{primary, secondary, accent, atmosphere, text, background, surface};
    }

    String[] sourceHex() {
        int[] colors = sourceColors();
        String[] result = new String[colors.length];
        for (int index = 0; index < colors.length; index++) {
            // Alpha is masked off so that exactly six uppercase hex digits are written.
            result[index] = String.format(Locale.US, "#%06X", colors[index] & 0x00FFFFFF);
        }
        return result;
    }

    /**
     * Takes a channel-wise weighted average with firstWeight on first; alpha is ignored and the
     * result is opaque. Example: mixing #7089BE with white at .035 gives a red channel of 112 ×
     * .035 + 255 × .965 ≈ 250.
     */
    static int mix(int first, int second, float firstWeight) {
        float secondWeight = 1f - firstWeight;
        return Color.rgb(
                Math.round(Color.red(first) * firstWeight + Color.red(second) * secondWeight),
                Math.round(Color.green(first) * firstWeight + Color.green(second) * secondWeight),
                Math.round(Color.blue(first) * firstWeight + Color.blue(second) * secondWeight));
    }

    /**
     * White is chosen whenever it reaches 4.5:1; the preferred color is tried next, and black is
     * returned without a check.
     */
    static int onColor(int background, int preferred) {
        if (contrast(background, 0xFFFFFFFF) >= 4.5) return 0xFFFFFFFF;
        if (contrast(background, preferred) >= 4.5) return preferred;
        return 0xFF000000;
    }

    static double contrastRatio(int first, int second) {
        return contrast(first, second);
    }

    /** WCAG-style relative-luminance distance. */
    static double luminanceGap(int first, int second) {
        return Math.abs(luminance(first) - luminance(second));
    }

    /** RGB Euclidean distance. */
    static double colorDistance(int first, int second) {
        // The result ranges from 0 for identical colors to about 441.7 between black and white;
        // alpha is ignored.
        int dr = Color.red(first) - Color.red(second);
        int dg = Color.green(first) - Color.green(second);
        int db = Color.blue(first) - Color.blue(second);
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    private static int parse(String color) {
        // Only #RRGGBB is accepted, so the named colors and #AARRGGBB forms that Color.parseColor
        // also takes are rejected here.
        if (!color.matches("#[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException("Use #RRGGBB colors");
        }
        return Color.parseColor(color);
    }

    private static double contrast(int first, int second) {
        double firstLuminance = luminance(first);
        double secondLuminance = luminance(second);
        double brighter = Math.max(firstLuminance, secondLuminance);
        double darker = Math.min(firstLuminance, secondLuminance);
        // Ranges from 1 for equal luminance to 21 for black on white; the 0.05 offset keeps black
        // from dividing by zero.
        return (brighter + 0.05) / (darker + 0.05);
    }

    private static double luminance(int color) {
        // Weights the linearized sRGB channels with green dominant, so green changes move contrast
        // the most.
        return 0.2126 * linear(Color.red(color))
                + 0.7152 * linear(Color.green(color))
                + 0.0722 * linear(Color.blue(color));
    }

    private static double linear(int channel) {
        double value = channel / 255.0;
        // Inverse sRGB transfer curve: a linear segment near black and a 2.4 power above 0.04045.
        return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }

    static int alpha(int color, int alpha) {
        // Replaces the alpha byte; alpha is expected in 0 to 255.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }
}
