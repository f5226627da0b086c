/*
 * Converts and blends 24-bit RGB colours packed as 0xRRGGBB. This covers HSV conversion, opaque
 * ARGB packing and the fallback from a configured colour to a legacy palette entry. Inputs to the
 * blending and HSV methods are clamped or wrapped rather than rejected, while configured colours
 * must be RGB or the inherited marker.
 */
package com.daltedex.bridge.model;

/** Shared 24-bit display palette conversions. */
public final class BridgeDisplayColors {
    /** A configured value meaning “use the legacy palette colour”. */
    public static final int INHERITED = -1;
    public static final int MAX_RGB = 0xFFFFFF;

    private BridgeDisplayColors() {
    }

    public static int requireRgbOrInherited(final int value) {
        if (value < INHERITED || value > MAX_RGB) {
            throw new IllegalArgumentException(
                    "Bridge display colour must be 24-bit RGB or -1");
        }
        return value;
    }

    public static int resolve(final int configured, final int legacyRgb) {
        requireRgbOrInherited(configured);
        // An inherited setting takes the legacy colour masked to 24 bits; any other value has
        // already passed the range check.
        return configured == INHERITED ? legacyRgb & MAX_RGB : configured;
    }

    public static int argb(final int rgb) {
        // The & binds tighter than |, so the low 24 bits are masked first and then the alpha byte
        // is set fully opaque.
        return 0xFF_00_00_00 | rgb & MAX_RGB;
    }

    public static int mix(final int rgb, final int otherRgb, final double amount) {
        // A NaN or infinite amount keeps the first colour; other amounts are clamped to 0..1.
        // Example: mix(0x000000, 0xFFFFFF, 0.5) rounds 127.5 per channel to 128, giving 0x808080.
        final var weight = Double.isFinite(amount)
                ? Math.max(0.0, Math.min(1.0, amount)) : 0.0;
        final var red = component(rgb >>> 16, otherRgb >>> 16, weight);
        final var green = component(rgb >>> 8, otherRgb >>> 8, weight);
        final var blue = component(rgb, otherRgb, weight);
        return red << 16 | green << 8 | blue;
    }

    public static int lighter(final int rgb, final double amount) {
        return mix(rgb, MAX_RGB, amount);
    }

    public static int darker(final int rgb, final double amount) {
        return mix(rgb, 0, amount);
    }

    /** HSV values are normalised to 0..1, with hue wrapping around the colour wheel. */
    public static int hsvToRgb(final double hue, final double saturation, final double value) {
        final var safeHue = Double.isFinite(hue) ? hue - Math.floor(hue) : 0.0;
        final var safeSaturation = unit(saturation);
        final var safeValue = unit(value);
        final var sector = safeHue * 6.0;
        // safeHue stays below 1, so index lies in 0..5 and default covers sector 5. Example: hue
        // 1/3 with full saturation and value gives sector 2 and fraction 0, so p = t = 0 and
        // pack(0, 1, 0) = 0x00FF00.
        final var index = (int) sector;
        final var fraction = sector - index;
        final var p = safeValue * (1.0 - safeSaturation);
        final var q = safeValue * (1.0 - safeSaturation * fraction);
        final var t = safeValue * (1.0 - safeSaturation * (1.0 - fraction));
        return switch (index) {
            case 0 -> pack(safeValue, t, p);
            case 1 -> pack(q, safeValue, p);
            case 2 -> pack(p, safeValue, t);
            case 3 -> pack(p, q, safeValue);
            case 4 -> pack(t, p, safeValue);
            default -> pack(safeValue, p, q);
        };
    }

    /** Returns hue, saturation and value, each normalised to 0..1. */
    public static double[] rgbToHsv(final int rgb) {
        final var red = (rgb >>> 16 & 0xFF) / 255.0;
        final var green = (rgb >>> 8 & 0xFF) / 255.0;
        final var blue = (rgb & 0xFF) / 255.0;
        final var maximum = Math.max(red, Math.max(green, blue));
        final var minimum = Math.min(red, Math.min(green, blue));
        final var span = maximum - minimum;
        var hue = span == 0.0 ? 0.0 : maximum == red ? (green - blue) / span
                : maximum == green ? 2.0 + (blue - red) / span : 4.0 + (red - green) / span;
        // A red-dominant colour can give a negative raw hue, which is wrapped. Example: 0xFF00FF
        // yields -1, then -1/6, then 5/6.
        hue = hue / 6.0 % 1.0;
        if (hue < 0.0) {
            hue += 1.0;
        }
        // Black gets saturation 0, which avoids dividing by a zero maximum.
        return new double[] {hue, maximum == 0.0 ? 0.0 : span / maximum, maximum};
    }

    public static int legacyControlRgb(final int palette) {
        // Only the low two bits of palette choose one of four entries, so any int is accepted,
        // negative ones included.
        return switch (palette & 3) {
            case 1 -> 0xFFB347;
            case 2 -> 0x73E0C4;
            case 3 -> 0xF19F95;
            default -> 0x9BD58D;
        };
    }

    public static int legacyBackgroundRgb(final int palette) {
        return switch (palette & 3) {
            case 1 -> 0x4A3320;
            case 2 -> 0x234A4D;
            case 3 -> 0x543834;
            default -> 0x304238;
        };
    }

    private static int component(final int rgb, final int otherRgb, final double weight) {
        return (int) Math.round((rgb & 0xFF) * (1.0 - weight) + (otherRgb & 0xFF) * weight);
    }

    private static int pack(final double red, final double green, final double blue) {
        return (int) Math.round(red * 255.0) << 16
                | (int) Math.round(green * 255.0) << 8
                | (int) Math.round(blue * 255.0);
    }

    private static double unit(final double value) {
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
    }
}
