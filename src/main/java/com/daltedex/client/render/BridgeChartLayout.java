/*
 * Chart geometry helpers. Component counts are clamped to 1..8, and charts with more than four
 * components are split into rows of four. A logical index maps to a physical row and column,
 * mirrored if asked, and values are normalised into 0..1.
 */
package com.daltedex.client.render;

import com.daltedex.bridge.BridgeScreenValuePolicy;

/** Pure geometry shared by grouped charts. */
public final class BridgeChartLayout {
    public static final int MAX_COMPONENTS = 8;
    public static final int GROUPED_COLUMNS = 4;

    private BridgeChartLayout() {
    }

    public static boolean isRenderableRealWidth(int width) {
        return BridgeScreenValuePolicy.isRenderableRealWidth(width);
    }

    public static int boundedCount(int count) {
        // A count of 0 or below becomes 1, and 12 becomes 8.
        return Math.max(1, Math.min(MAX_COMPONENTS, count));
    }

    public static boolean grouped(int componentCount) {
        return boundedCount(componentCount) > GROUPED_COLUMNS;
    }

    public static boolean paired(int componentCount) {
        return boundedCount(componentCount) > 1;
    }

    public static int rowCount(int componentCount) {
        // Ceiling division by the column count: 5 components give (5+3)/4 = 2 rows.
        return (boundedCount(componentCount) + GROUPED_COLUMNS - 1) / GROUPED_COLUMNS;
    }

    /** Resolves logical row-major order into the physical cells rendered on a display face. */
    public static Cell cell(int componentCount,
                            int columns,
                            int logicalIndex,
                            boolean reverseHorizontally) {
        // Example: 6 components, 4 columns, index 5, reversed. This gives row 1, rowStart 4,
        // itemsInRow 2 and logicalColumn 1, so column 0. Out-of-range indexes are clamped first.
        int count = boundedCount(componentCount);
        int columnCount = Math.max(1, Math.min(GROUPED_COLUMNS, columns));
        int clampedIndex = Math.max(0, Math.min(count - 1, logicalIndex));
        int row = clampedIndex / columnCount;
        int rowStart = row * columnCount;
        int itemsInRow = Math.min(columnCount, count - rowStart);
        int logicalColumn = clampedIndex - rowStart;
        int column = reverseHorizontally ? itemsInRow - 1 - logicalColumn : logicalColumn;
        return new Cell(row, column, itemsInRow);
    }

    public static double normalize(double value, double minimum, double maximum) {
        double range = maximum - minimum;
        // Non-finite inputs and empty or inverted ranges give 0. Otherwise values are clamped, so
        // (5, 0, 10) gives 0.5 and 12 gives 1.
        if (!Double.isFinite(value) || !Double.isFinite(minimum)
                || !Double.isFinite(maximum) || !Double.isFinite(range)
                || range <= 0.0) {
            return 0.0;
        }
        if (value <= minimum) {
            return 0.0;
        }
        if (value >= maximum) {
            return 1.0;
        }
        return (value - minimum) / range;
    }

    public record Cell(int row, int column, int itemsInRow) {
    }
}
