/*
 * Turns two cell indices on a grid with 64 columns into the set of cells for a drawing tool.
 * Indices are split into column and row by %64 and /64, and the BitSet is cleared and then filled
 * using the same index scheme. Lines use Bresenham stepping. The other shapes scan the bounding
 * box of the two points, which may be given in either order.
 */
package com.daltedex.client.screen;

import java.util.BitSet;
import java.util.Locale;

/** Shapes rasterized onto the 64-cell-wide ticket canvas. */
enum TicketCanvasShape {
    LINE, RECTANGLE, FILLED_RECTANGLE, ELLIPSE, FILLED_ELLIPSE;

    /**
     * For example, FILLED_RECTANGLE gives "shape_filled_rectangle".
     */
    String key() {
        return "shape_" + name().toLowerCase(Locale.ROOT);
    }

    void rasterize(int start, int end, BitSet cells) {
        cells.clear();
        int x0 = start % 64, y0 = start / 64;
        int x1 = end % 64, y1 = end / 64;
        if (this == LINE) {
            line(cells, x0, y0, x1, y1);
            return;
        }
        int left = Math.min(x0, x1), top = Math.min(y0, y1);
        int right = Math.max(x0, x1), bottom = Math.max(y0, y1);
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                boolean paint = switch (this) {
                    case RECTANGLE -> x == left || x == right || y == top || y == bottom;
                    case FILLED_RECTANGLE -> true;
                    // An outline ellipse keeps an inside cell only when one of its four neighbours
                    // is outside, which gives a border one cell thick.
                    case ELLIPSE, FILLED_ELLIPSE -> insideEllipse(x, y, left, top, right, bottom) && (this == FILLED_ELLIPSE
                        || !insideEllipse(x - 1, y, left, top, right, bottom) || !insideEllipse(x + 1, y, left, top, right, bottom)
                        || !insideEllipse(x, y - 1, left, top, right, bottom) || !insideEllipse(x, y + 1, left, top, right, bottom));
                    case LINE -> false;
                };
                if (paint) cells.set(y * 64 + x);
            }
        }
    }

    private static boolean insideEllipse(int x, int y, int left, int top, int right, int bottom) {
        // Doubled coordinates keep the centre of an even-sized box, which falls on a half cell, as
        // an integer. a and b are the box's width and height in cells, and the test is
        // ((2x−l−r)/a)²+((2y−t−b)/b)² ≤ 1 multiplied out. long keeps the products from
        // overflowing.
        long a = right - left + 1, b = bottom - top + 1;
        long dx = 2L * x - left - right, dy = 2L * y - top - bottom;
        return dx * dx * b * b + dy * dy * a * a <= a * a * b * b;
    }

    private static void line(BitSet cells, int x, int y, int endX, int endY) {
        int dx = Math.abs(endX - x), dy = -Math.abs(endY - y);
        int sx = Integer.compare(endX, x), sy = Integer.compare(endY, y);
        // Each step moves x, y or both. For example, (0,0) to (3,1) sets (0,0), (1,0), (2,1) and
        // (3,1).
        int error = dx + dy;
        while (true) {
            cells.set(y * 64 + x);
            if (x == endX && y == endY) return;
            int doubled = 2 * error;
            if (doubled >= dy) { error += dy; x += sx; }
            if (doubled <= dx) { error += dx; y += sy; }
        }
    }
}
