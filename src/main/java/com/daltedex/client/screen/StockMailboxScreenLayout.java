/*
 * Holds the stock mailbox screen geometry in unscaled logical pixels, together with pure static
 * helpers built on it. Pointer coordinates are converted to logical space with
 * logical/logicalX/logicalY before the half-open hit tests are applied. Grid lookups turn a point
 * plus a scroll row into an item index, and the row-count helpers bound the scroll positions. The
 * Page, SourceMode and PayloadFormat enums name the screen's modes; tabHit relies on the order of
 * Page.
 */
package com.daltedex.client.screen;

/**
 * Stock mailbox screen geometry in logical GUI pixels. Hit tests use half-open rectangles.
 */
public final class StockMailboxScreenLayout {
    public static final int WIDTH = 327;
    public static final int HEIGHT = 290;
    public static final int MAIN_PANEL_WIDTH = 223;

    /** Page tabs along the top edge. */
    public static final int TAB_LEFT = 16;
    public static final int TAB_TOP = 14;
    public static final int TAB_HEIGHT = 16;
    public static final int TAB_WIDTH = 94;

    // Detect page: item source selector.
    public static final int SOURCE_X = 24;
    public static final int SOURCE_Y = 34;
    public static final int SOURCE_WIDTH = 176;
    public static final int SOURCE_HEIGHT = 16;

    public static final int SELECTED_ITEMS_X = 24;
    public static final int SELECTED_ITEMS_Y = 55;

    public static final int EXISTING_ITEMS_X = 24;
    public static final int EXISTING_ITEMS_Y = 111;
    public static final int EXISTING_ITEMS_GRID_X = 24;
    /**
     * The grid starts 12 pixels below the existing-items label, at y 123. That label row is also
     * the all-items hit strip, y 111 up to 120.
     */
    public static final int EXISTING_ITEMS_GRID_Y = EXISTING_ITEMS_Y + 12;
    public static final int EXISTING_ITEMS_COLUMNS = 9;
    public static final int EXISTING_ITEMS_VISIBLE_ROWS = 6;
    /**
     * The pitch is one more than the 18-pixel cell, so there is a 1-pixel gap between cells that
     * the index lookups report as a miss.
     */
    public static final int EXISTING_ITEMS_PITCH = 19;
    public static final int ALL_ITEMS_X = EXISTING_ITEMS_X;
    public static final int ALL_ITEMS_Y = EXISTING_ITEMS_Y;
    public static final int ALL_ITEMS_WIDTH = SOURCE_WIDTH;
    public static final int ALL_ITEMS_HEIGHT = 9;

    // Detection selector grid with two visible rows.
    public static final int DETECT_GHOST_X = 24;
    public static final int DETECT_GHOST_Y = 68;
    public static final int DETECT_GHOST_PITCH = 19;
    public static final int DETECT_GHOST_COLUMNS = 9;
    public static final int DETECT_VISIBLE_ROWS = 2;
    public static final int DETECT_GHOST_SIZE = 18;
    public static final int DETECT_SCROLL_X = 202;
    public static final int DETECT_SCROLL_TOP = 68;
    /**
     * The track spans 106 - 68 = 38 pixels, which is two rows at the 19-pixel pitch.
     */
    public static final int DETECT_SCROLL_BOTTOM = 106;

    /**
     * The existing-items scrollbar shares the detect scrollbar's column and starts at the top of
     * its grid.
     */
    public static final int EXISTING_SCROLL_X = DETECT_SCROLL_X;
    public static final int EXISTING_SCROLL_TOP = EXISTING_ITEMS_Y + 12;
    public static final int EXISTING_SCROLL_BOTTOM = 241;

    // Send page: full-width long-signal toggle.
    public static final int SEND_LONG_SIGNAL_X = DETECT_GHOST_X;
    public static final int SEND_LONG_SIGNAL_Y = SOURCE_Y + 1;
    public static final int SEND_LONG_SIGNAL_WIDTH = SOURCE_WIDTH;
    public static final int SEND_LONG_SIGNAL_HEIGHT = 14;

    /** Frequency label; the frames are placed after its measured width. */
    public static final int SEND_FREQ_LABEL_X = DETECT_GHOST_X;
    public static final int SEND_FREQ_LABEL_Y = 54;
    public static final int SEND_FREQ_A_X = 80;
    public static final int SEND_FREQ_B_X = 99;
    public static final int SEND_FREQ_Y = 49;
    public static final int SEND_FREQ_SIZE = 18;

    // Send period bar and its enable toggle.
    public static final int SEND_PERIOD_X = SEND_LONG_SIGNAL_X;
    public static final int SEND_PERIOD_LABEL_Y = 227;
    public static final int SEND_PERIOD_Y = 240;
    /**
     * 176 - 26 = 150, so the bar ends at x 174, leaving a 2-pixel gap before the toggle at x 176.
     */
    public static final int SEND_PERIOD_WIDTH = SOURCE_WIDTH - 26;
    public static final int SEND_PERIOD_HEIGHT = SEND_LONG_SIGNAL_HEIGHT;
    public static final int SEND_PERIOD_TOGGLE_X = 176;
    /**
     * 227 + 16 = 243, which puts the 9-pixel toggle inside the bar's vertical span of 240 up to
     * 254.
     */
    public static final int SEND_PERIOD_TOGGLE_Y = SEND_PERIOD_LABEL_Y + 16;
    public static final int SEND_PERIOD_TOGGLE_WIDTH = 13;
    public static final int SEND_PERIOD_TOGGLE_HEIGHT = 9;
    public static final int SEND_PERIOD_MIN_SECONDS = 1;
    /**
     * clampPeriodSeconds enforces this range of 1 second to one hour.
     */
    public static final int SEND_PERIOD_MAX_SECONDS = 3_600;

    public static final int SEND_FORMAT_LABEL_X = DETECT_GHOST_X;
    /**
     * The default toggle column is 24 + 46 = 70, and the value text starts 18 pixels later, at 88.
     */
    public static final int SEND_FORMAT_TOGGLE_X = SEND_FORMAT_LABEL_X + 46;
    public static final int SEND_FORMAT_Y = 78;
    public static final int SEND_FORMAT_WIDTH = 13;
    public static final int SEND_FORMAT_HEIGHT = 9;
    public static final int SEND_FORMAT_VALUE_X = SEND_FORMAT_TOGGLE_X + 18;
    public static final int SEND_DISPLAY_NAME_X = 143;
    public static final int SEND_DISPLAY_NAME_Y = SEND_FORMAT_Y;
    public static final int SEND_DISPLAY_NAME_WIDTH = 57;
    public static final int SEND_DISPLAY_NAME_HEIGHT = 9;

    public static final int SEND_METRIC_LABEL_X = DETECT_GHOST_X;
    public static final int SEND_METRIC_TOGGLE_X = SEND_METRIC_LABEL_X + 46;
    /**
     * The metric row sits one toggle height plus a 9-pixel gap below the format row: 78 + 9 + 9 =
     * 96.
     */
    public static final int SEND_METRIC_Y = SEND_FORMAT_Y + SEND_FORMAT_HEIGHT + 9;
    public static final int SEND_METRIC_WIDTH = 13;
    public static final int SEND_METRIC_HEIGHT = 9;
    public static final int SEND_METRIC_VALUE_X = SEND_METRIC_TOGGLE_X + 18;
    public static final int SEND_PREVIEW_X = DETECT_GHOST_X;
    public static final int SEND_PREVIEW_Y = 116;
    public static final int SEND_PREVIEW_WIDTH = SOURCE_WIDTH;
    public static final int SEND_PREVIEW_HEIGHT = 101;

    public static final int INVENTORY_X = 247;
    public static final int INVENTORY_MAIN_Y = 21;
    public static final int INVENTORY_HOTBAR_Y = 203;
    public static final int INVENTORY_PITCH = 20;

    private StockMailboxScreenLayout() {
    }

    public enum Page {
        DETECT,
        SEND
    }

    public enum SourceMode {
        ATTACHED_CONTAINER,
        LOGISTICS_NETWORK,
        NONE
    }

    public enum PayloadFormat {
        ARRAY,
        JSON,
        MAP
    }

    /**
     * Convert a screen pointer coordinate back to the scaled logical coordinate around the origin.
     * An invalid scale leaves the coordinate unchanged.
     */
    public static double logical(double screen, int origin, float scale) {
        // Unlike ScaledGuiTransform, which throws, a bad scale here degrades to the identity
        // mapping.
        if (!Float.isFinite(scale) || scale <= 0.0F) {
            return screen;
        }
        // For example, with origin 100 and scale 2, screen 140 maps to 100 + 40 / 2 = 120.
        return origin + (screen - origin) / scale;
    }

    public static double logicalX(double screenX, int left, float scale) {
        return logical(screenX, left, scale);
    }

    public static double logicalY(double screenY, int top, float scale) {
        return logical(screenY, top, scale);
    }

    public static boolean inside(
            double x, double y, int left, int top, int width, int height
    ) {
        // The right and bottom edges are exclusive, so a point at left + width misses.
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    public static boolean tabHit(double x, double y, Page page) {
        // Tabs are laid out by enum order: DETECT starts at 16 and SEND at 110. Only 92 of the 94
        // pixels are hittable, which leaves a 2-pixel dead gap.
        int left = TAB_LEFT + page.ordinal() * TAB_WIDTH;
        return inside(x, y, left, TAB_TOP, TAB_WIDTH - 2, TAB_HEIGHT);
    }

    public static int detectGhostIndex(double x, double y) {
        return detectGhostIndex(x, y, 0);
    }

    public static int detectGhostIndex(double x, double y, int firstVisibleRow) {
        // A negative scroll row is treated as the top row.
        int safeFirstRow = Math.max(0, firstVisibleRow);
        for (int row = 0; row < DETECT_VISIBLE_ROWS; row++) {
            for (int column = 0; column < DETECT_GHOST_COLUMNS; column++) {
                // For example, with first row 3, a hit in visible row 1, column 2 yields (3 + 1) *
                // 9 + 2 = 38. The index is not checked against any selector count, so callers must
                // bound it.
                int index = (safeFirstRow + row) * DETECT_GHOST_COLUMNS + column;
                int left = DETECT_GHOST_X + column * DETECT_GHOST_PITCH;
                int top = DETECT_GHOST_Y + row * DETECT_GHOST_PITCH;
                if (inside(x, y, left, top, DETECT_GHOST_SIZE, DETECT_GHOST_SIZE)) {
                    return index;
                }
            }
        }
        // The result is -1 for points in the gaps between cells or outside the two visible rows.
        return -1;
    }

    public static int existingItemIndex(double x, double y, int firstVisibleRow) {
        int safeFirstRow = Math.max(0, firstVisibleRow);
        for (int row = 0; row < EXISTING_ITEMS_VISIBLE_ROWS; row++) {
            for (int column = 0; column < EXISTING_ITEMS_COLUMNS; column++) {
                int index = (safeFirstRow + row) * EXISTING_ITEMS_COLUMNS + column;
                int left = EXISTING_ITEMS_GRID_X + column * EXISTING_ITEMS_PITCH;
                int top = EXISTING_ITEMS_GRID_Y + row * EXISTING_ITEMS_PITCH;
                // Cell size is shared with the detect grid, so both grids keep the same 1-pixel
                // gaps.
                if (inside(x, y, left, top, DETECT_GHOST_SIZE, DETECT_GHOST_SIZE)) {
                    return index;
                }
            }
        }
        return -1;
    }

    public static int detectionRowCount(int selectorCount, boolean includeAddSlot) {
        int cells = Math.max(0, selectorCount) + (includeAddSlot ? 1 : 0);
        // This is ceiling division. Nine selectors plus the add slot make 10 cells and 2 rows;
        // zero selectors without the slot make 0 rows.
        return (cells + DETECT_GHOST_COLUMNS - 1) / DETECT_GHOST_COLUMNS;
    }

    public static int maximumDetectionScrollRow(int selectorCount, boolean includeAddSlot) {
        // For example, 20 selectors plus the add slot make 21 cells, which is 3 rows, so the
        // maximum scroll row is 1. Anything that fits in two rows cannot scroll.
        return Math.max(0, detectionRowCount(selectorCount, includeAddSlot) - DETECT_VISIBLE_ROWS);
    }

    public static int maximumExistingScrollRow(int itemCount) {
        int rows = (Math.max(0, itemCount) + EXISTING_ITEMS_COLUMNS - 1) / EXISTING_ITEMS_COLUMNS;
        // For example, 60 items fill 7 rows of 9, and with 6 rows visible the scroll range is 0 to
        // 1.
        return Math.max(0, rows - EXISTING_ITEMS_VISIBLE_ROWS);
    }

    public static boolean sourceHit(double x, double y) {
        return inside(x, y, SOURCE_X, SOURCE_Y, SOURCE_WIDTH, SOURCE_HEIGHT);
    }

    public static boolean allItemsHit(double x, double y) {
        return inside(x, y, ALL_ITEMS_X, ALL_ITEMS_Y, ALL_ITEMS_WIDTH, ALL_ITEMS_HEIGHT);
    }

    public static boolean existingItemsHit(double x, double y) {
        // This covers the whole 171 by 114 grid area, including the gaps between cells, which
        // existingItemIndex treats as misses.
        return inside(x, y, EXISTING_ITEMS_GRID_X, EXISTING_ITEMS_GRID_Y,
                EXISTING_ITEMS_COLUMNS * EXISTING_ITEMS_PITCH,
                EXISTING_ITEMS_VISIBLE_ROWS * EXISTING_ITEMS_PITCH);
    }

    public static boolean longSignalHit(double x, double y) {
        return inside(x, y, SEND_LONG_SIGNAL_X, SEND_LONG_SIGNAL_Y,
                SEND_LONG_SIGNAL_WIDTH, SEND_LONG_SIGNAL_HEIGHT);
    }

    public static boolean periodBarHit(double x, double y) {
        return inside(x, y, SEND_PERIOD_X, SEND_PERIOD_Y, SEND_PERIOD_WIDTH, SEND_PERIOD_HEIGHT);
    }

    public static boolean periodToggleHit(double x, double y) {
        return inside(x, y, SEND_PERIOD_TOGGLE_X, SEND_PERIOD_TOGGLE_Y,
                SEND_PERIOD_TOGGLE_WIDTH, SEND_PERIOD_TOGGLE_HEIGHT);
    }

    /** Place the frequency frames after the translated label width. */
    public static int sendFrequencyFrameX(int labelWidth) {
        // For example, a label 40 wide gives 24 + 40 + 6 = 70, which is raised to 80. A label 200
        // wide gives 230, which is capped at 163.
        return Math.clamp(SEND_FREQ_LABEL_X + labelWidth + 6, SEND_FREQ_A_X, 163);
    }

    /** Place the option toggles after the widest label plus a gap. */
    public static int sendOptionToggleX(int widestLabel) {
        int minimum = SEND_FORMAT_TOGGLE_X;
        int maximum = 93;
        // The result stays within 70 to 93. For example, a widest label of 50 gives 24 + 50 + 6 =
        // 80.
        return Math.clamp(SEND_FORMAT_LABEL_X + widestLabel + 6, minimum, maximum);
    }

    public static boolean formatToggleHit(double x, double y, int toggleX) {
        return inside(x, y, toggleX, SEND_FORMAT_Y, SEND_FORMAT_WIDTH, SEND_FORMAT_HEIGHT);
    }

    public static boolean metricToggleHit(double x, double y, int toggleX) {
        return inside(x, y, toggleX, SEND_METRIC_Y, SEND_METRIC_WIDTH, SEND_METRIC_HEIGHT);
    }

    /** Clamp a send period to the allowed range of seconds. */
    public static int clampPeriodSeconds(int seconds) {
        // Out-of-range values, including negatives and Integer.MAX_VALUE, land on 1 or 3600.
        return Math.max(SEND_PERIOD_MIN_SECONDS, Math.min(SEND_PERIOD_MAX_SECONDS, seconds));
    }
}
