/*
 * Computes map-label geometry in two units: worldMetrics turns a map's world size and a font line
 * height into line height, spacing, wrap width, line count and marker radius, while place and
 * centered fit integer label rectangles inside a half-open safe area. Rect.bounds pads a placed
 * rectangle into Bounds, and reserve accepts it only if it overlaps none of the caller's occupied
 * list, which it appends to. Calling reserve in priority order therefore lets earlier labels win
 * any overlap.
 */
package com.daltedex.client.render;

import java.util.List;

/** Pure map-label geometry; Minecraft font and item calls stay out of this class. */
public final class BridgeMapLabelLayout {
    private BridgeMapLabelLayout() {
    }

    /** Derives world-space label metrics from the map size and the font's line height. */
    public static WorldMetrics worldMetrics(double mapWidth, double mapHeight, int fontLineHeight) {
        if (!Double.isFinite(mapWidth) || !Double.isFinite(mapHeight)
                || mapWidth <= 0 || mapHeight <= 0 || fontLineHeight < 1) {
            throw new IllegalArgumentException("Invalid bridge map label dimensions");
        }
        // Example, 1x1 map with font line height 9: line height 0.11, margin 0.016, padding 0.012,
        // safe width 0.944, maxLines floor(0.448/0.11)=4 cut to 3 lines, wrap width
        // floor(0.944/0.11*9)=77, marker radius 0.023.
        double shortestSide = Math.min(mapWidth, mapHeight);
        double lineHeight = Math.max(0.11, Math.min(0.17, shortestSide * 0.10));
        // On wide, short maps this cap holds a line to 28% of the height even below the 0.11
        // floor.
        lineHeight = Math.min(lineHeight, mapHeight * 0.28);
        double margin = Math.min(0.016, shortestSide * 0.025);
        double padding = Math.min(0.012, shortestSide * 0.020);
        double safeWidth = Math.max(lineHeight, mapWidth - ((margin + padding) * 2.0));
        // Lines may fill only 48% of the height less both margins; on small maps this can reach
        // zero or below, so the next line forces at least one line.
        int maxLines = (int) Math.floor((mapHeight * 0.48 - (margin * 2.0)) / lineHeight);
        int lines = Math.max(1, Math.min(3, maxLines));
        // Scales the safe width from world units into font units by counting how many line heights
        // fit across it.
        int wrapWidth = Math.max(1, (int) Math.floor((safeWidth / lineHeight) * fontLineHeight));

        // The margin goes into the padding slot and the padding into the clearance slot, in the
        // record's declared order.
        return new WorldMetrics(lineHeight, margin, padding, wrapWidth, lines, Math.min(0.023, shortestSide * 0.07));
    }

    /** Label metrics chosen from the map size. */
    public record WorldMetrics(double lineHeight, double padding, double clearance,
                               int wrapWidth, int maximumLines, double markerRadius) {
    }

    public static boolean shouldDraw(String shipName, boolean hasCustomName) {
        return hasCustomName && shipName != null && !shipName.isBlank();
    }

    /**
     * Places a marker-centered label above the marker when it fits, otherwise below. Both safe-area
     * and final bounds are half-open {@code [left, right) x [top, bottom)} rectangles.
     */
    public static Rect place(double markerX, double markerY, int labelWidth, int labelHeight,
                             Rect safeArea, int markerGap) {
        if (!Double.isFinite(markerX) || !Double.isFinite(markerY)) {
            throw new IllegalArgumentException("Invalid bridge map label marker");
        }
        if (safeArea == null) {
            throw new IllegalArgumentException("Missing bridge map label area");
        }
        // Capping the size at the safe area's size keeps each clamp range below non-empty, so the
        // Rect constructor cannot reject the result.
        int width = clamp(labelWidth, 1, safeArea.width());
        int height = clamp(labelHeight, 1, safeArea.height());
        int gap = Math.max(0, markerGap);
        // Flooring rounds toward negative infinity, so fractional negative marker coordinates
        // still land on the pixel that contains them.
        int markerLeft = (int) Math.floor(markerX);
        int markerTop = (int) Math.floor(markerY);
        int x = clamp(markerLeft - width / 2, safeArea.left(), safeArea.right() - width);
        int y = markerTop - gap - height;
        if (y < safeArea.top()) {
            // The extra 1 skips the marker's own pixel row, since the result is half-open.
            // Example: safe area 0..100 by 0..50, marker (10.7, 5.2), label 20x8, gap 2 gives
            // above y=-5, so below y=8 and Rect(0, 8, 20, 16).
            y = markerTop + gap + 1;
        }
        y = clamp(y, safeArea.top(), safeArea.bottom() - height);
        return new Rect(x, y, x + width, y + height);
    }

    /** Centers a label on the given point, clamped inside the safe area. */
    public static Rect centered(double centerX, double centerY, int labelWidth, int labelHeight, Rect safeArea) {
        int width = clamp(labelWidth, 1, safeArea.width());
        int height = clamp(labelHeight, 1, safeArea.height());
        // Rounds the ideal top-left rather than flooring it, unlike place, so the label stays
        // within half a unit of true centering.
        int x = clamp((int) Math.round(centerX - (width / 2.0)), safeArea.left(), safeArea.right() - width);
        int y = clamp((int) Math.round(centerY - (height / 2.0)), safeArea.top(), safeArea.bottom() - height);
        return new Rect(x, y, x + width, y + height);
    }

    /** Adds a candidate only when it does not overlap an already accepted label rectangle. */
    public static boolean reserve(Bounds candidate, List<Bounds> occupied) {
        if (candidate == null || occupied == null) {
            return false;
        }
        for (Bounds accepted : occupied) {
            // Intersects uses strict comparisons, so bounds that only share an edge do not count
            // as overlapping.
            if (candidate.intersects(accepted)) {
                return false;
            }
        }
        // Mutates the caller's list; a rejected candidate leaves it unchanged.
        occupied.add(candidate);
        return true;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record Rect(int left, int top, int right, int bottom) {
        public Rect {
            // Rejects zero or negative size, so every Rect has width and height of at least 1.
            if (right <= left || bottom <= top) {
                throw new IllegalArgumentException("Invalid bridge map label rectangle");
            }
        }

        public int width() {
            return right - left;
        }

        public int height() {
            return bottom - top;
        }

        public boolean contains(Rect other) {
            // Edges are inclusive, so a rectangle contains itself.
            return other != null && other.left >= left && other.top >= top
                    && other.right <= right && other.bottom <= bottom;
        }

        public Bounds bounds(double padding) {
            return new Bounds(left, top, right, bottom).expanded(padding);
        }
    }

    /** Continuous bounds used for label overlap checks in {@link #reserve}. */
    public record Bounds(double left, double top, double right, double bottom) {
        public Bounds {
            if (!Double.isFinite(left) || !Double.isFinite(top)
                    || !Double.isFinite(right) || !Double.isFinite(bottom)
                    || right <= left || bottom <= top) {
                throw new IllegalArgumentException("Invalid bridge map label bounds");
            }
        }

        public Bounds expanded(double padding) {
            // Negative or non-finite padding becomes zero, so expanding never shrinks the bounds
            // or makes them invalid.
            double safePadding = Double.isFinite(padding) ? Math.max(0.0, padding) : 0.0;
            return new Bounds(left - safePadding, top - safePadding, right + safePadding, bottom + safePadding);
        }

        public boolean intersects(Bounds other) {
            return other != null && left < other.right && right > other.left
                    && top < other.bottom && bottom > other.top;
        }
    }
}
