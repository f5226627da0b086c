/*
 * Computes normalized screen rectangles for a block-mounted display and turns touches on that
 * screen into actions. There are two layouts. On the fixed screen, hit converts block-local
 * coordinates to visual u/v with visualU/visualV and tests constant rectangles. On the adaptive
 * screen, hitAdaptive takes u/v directly and sizes controls from aspect and physical short side.
 * Both hit paths call the same public geometry methods that expose each rectangle, so editing one
 * of those methods moves its touch area as well. Everything is static and stateless. Rect rejects
 * inverted bounds, so every derived rectangle must keep left ≤ right and top ≤ bottom.
 */
package com.daltedex.bridge;

import net.minecraft.util.Mth;

/**
 * Normalized screen geometry and touch hit testing. Visual coordinates are
 * normalized with the top-left corner at (0, 0).
 */
public final class BigBridgeScreenLayout {
    /**
     * Upper bound used by boundedCount, which clamps every component count into 1..8. A count of
     * zero or less still lays out one cell, and a count above 8 is cut to 8.
     */
    private static final int MAX_REAL_COMPONENTS = 8;
    /**
     * Cells per row in the fixed grid. realColumns uses it, so 5 to 8 components wrap into two
     * rows of four.
     */
    private static final int GROUPED_COLUMNS = 4;
    /**
     * One sixteenth of a block. SCREEN_LOCAL_Z reuses it, and the three panel rectangles below
     * step inward by the same 1/16.
     */
    private static final double CRT_PIXEL = 0.0625;
    /**
     * Tolerance used by snapEndpoint. A normalized value within 0.035 of either end becomes
     * exactly 0 or 1.
     */
    private static final double ENDPOINT_SNAP = 0.035;
    /**
     * Extra margin around graph, bar-track and gauge touch areas in both hit methods. A touch just
     * outside a thin track still selects that component.
     */
    private static final double GRAPH_HIT_MARGIN = 0.004;
    /**
     * Margin around the block-local bounds in containsScreen; 0.000625 is one percent of
     * CRT_PIXEL.
     */
    private static final double SCREEN_HIT_MARGIN = 0.000625;

    /** Block-local bounds of the visible screen; larger x maps to the left edge. */
    public static final double SCREEN_LOCAL_LEFT = 0.209375;
    /**
     * The local width is RIGHT − LEFT = 1.578125 and the height is TOP − BOTTOM = 1.5125. visualU,
     * visualV, MAP_COORD_WIDTH and MAP_COORD_HEIGHT divide or multiply by these spans as literals,
     * so changing a bound means changing those literals too.
     */
    public static final double SCREEN_LOCAL_RIGHT = 1.7875;
    public static final double SCREEN_LOCAL_BOTTOM = 0.19375;
    public static final double SCREEN_LOCAL_TOP = 1.70625;
    public static final double SCREEN_LOCAL_Z = CRT_PIXEL;

    /**
     * Nested panel frames, each inset one sixteenth further: the outer frame covers the whole
     * visual screen, the deep panel starts 1/16 in, the light panel 2/16 in.
     */
    public static final Rect OUTER_PANEL = new Rect(0.0, 0.0, 1.0, 1.0);
    public static final Rect DEEP_PANEL = new Rect(1.0 / 16.0, 1.0 / 16.0, 15.0 / 16.0, 15.0 / 16.0);
    public static final Rect LIGHT_PANEL = new Rect(2.0 / 16.0, 2.0 / 16.0, 14.0 / 16.0, 14.0 / 16.0);

    /**
     * Fixed-screen layout in visual u/v: 0..1 across, v growing downward. hit tests touches
     * against these after converting the touch with visualU/visualV.
     */
    public static final Rect HEADER_TYPE = new Rect(0.075, 0.069, 0.265, 0.118);
    public static final Rect TITLE = new Rect(0.285, 0.069, 0.715, 0.118);
    public static final Rect HEADER_STATE = new Rect(0.735, 0.069, 0.925, 0.118);
    public static final Rect STATUS = new Rect(0.165, 0.146, 0.835, 0.204);
    public static final Rect CONTENT = new Rect(0.145, 0.22, 0.855, 0.842);
    public static final Rect PAGE = new Rect(0.725, 0.882, 0.925, 0.93);
    public static final Rect PREVIOUS = new Rect(0.072, 0.43, 0.118, 0.57);
    public static final Rect NEXT = new Rect(0.882, 0.43, 0.928, 0.57);
    public static final Rect LOCK_INDICATOR = new Rect(0.072, 0.882, 0.12, 0.93);
    public static final Rect MAP_ZOOM_OUT = new Rect(0.15, 0.882, 0.198, 0.93);
    public static final Rect MAP_ZOOM_IN = new Rect(0.21, 0.882, 0.258, 0.93);
    /**
     * The show-entities and show-hostiles buttons reuse the two zoom rectangles, so they fill the
     * first two slots handed to compactMapButtons by mapButtons.
     */
    public static final Rect MAP_SHOW_ENTITIES_BUTTON = MAP_ZOOM_OUT;
    public static final Rect MAP_SHOW_HOSTILES_BUTTON = MAP_ZOOM_IN;
    public static final Rect MAP_FAVORITE = new Rect(0.27, 0.882, 0.318, 0.93);
    public static final Rect MAP_ROTATE = new Rect(0.33, 0.882, 0.378, 0.93);
    public static final Rect MAP_REFRESH = new Rect(0.622, 0.882, 0.67, 0.93);
    /**
     * MAP_REDIRECT shares MAP_ROTATE's rectangle and is the fourth slot in mapButtons.
     */
    public static final Rect MAP_REDIRECT = new Rect(0.33, 0.882, 0.378, 0.93);
    public static final Rect CANCEL_CHANGE = new Rect(0.39, 0.882, 0.47, 0.93);
    public static final Rect CONFIRM_CHANGE = new Rect(0.53, 0.882, 0.61, 0.93);
    /**
     * Starts at STATUS.top() (0.146) instead of CONTENT.top(), so the map also covers the status
     * strip's height; it is 0.71 wide and 0.696 tall.
     */
    public static final Rect MAP_AREA = new Rect(0.145, STATUS.top(), 0.855, 0.842);
    /**
     * Map size in block-local units: the visual size times the local span. That is 0.71 × 1.578125
     * ≈ 1.120 wide and 0.696 × 1.5125 ≈ 1.053 tall. Map coordinates run from 0 to these extents.
     */
    public static final double MAP_COORD_WIDTH = MAP_AREA.width() * 1.578125;
    public static final double MAP_COORD_HEIGHT = MAP_AREA.height() * 1.5125;
    /**
     * mapFavoriteTouchRadius multiplies the shorter map extent by this fraction, giving about
     * 1.053 × 0.045 ≈ 0.047 in map coordinates.
     */
    private static final double MAP_FAVORITE_TOUCH_RADIUS_FRACTION = 0.045;

    /**
     * switchTrack returns this rectangle unchanged on the fixed screen when only one component is
     * shown.
     */
    public static final Rect BOOLEAN_SWITCH = new Rect(0.305, 0.455, 0.695, 0.605);
    /**
     * hitAdaptive rejects touches outside this 2.5%-inset square for every appearance except map,
     * which is bounded by ADAPTIVE_MAP_AREA.
     */
    public static final Rect ADAPTIVE_AREA = new Rect(0.025, 0.025, 0.975, 0.975);
    /** The adaptive map fills the complete visual screen. */
    public static final Rect ADAPTIVE_MAP_AREA = new Rect(0.0, 0.0, 1.0, 1.0);
    /** Scale applied to the map's footer buttons and coordinate readout height. */
    private static final double MAP_FOOTER_SCALE = 0.84;
    /** Fraction of the vertical chrome inset kept below the map footer. */
    private static final double MAP_FOOTER_INSET_FACTOR = 0.55;
    /**
     * Adaptive chrome: a centered title band, a state box at the top right (adaptiveStateArea
     * re-anchors it to the chrome inset), and the default content region from v 0.175 to 0.945.
     */
    public static final Rect ADAPTIVE_TITLE = new Rect(0.175, 0.035, 0.825, 0.135);
    public static final Rect ADAPTIVE_STATE = new Rect(0.84, 0.045, 0.955, 0.115);
    public static final Rect ADAPTIVE_CONTENT = new Rect(0.055, 0.175, 0.945, 0.945);
    /**
     * adaptiveChromeInsetU/V divide this by 16 times the physical screen side to get the inset as
     * a fraction of that side.
     */
    public static final double ADAPTIVE_CHROME_EDGE_PIXELS = 2.0;

    /** Without both name and idle chrome, the content extends up to the top edge. */
    public static Rect adaptiveContent(boolean showName, boolean showIdle) {
        // Either flag keeps the default top at 0.175. Only when both are off does the content rise
        // to v 0.035, the top of ADAPTIVE_TITLE, gaining the title band's height.
        return showName || showIdle
                ? ADAPTIVE_CONTENT
                : new Rect(ADAPTIVE_CONTENT.left(), 0.035, ADAPTIVE_CONTENT.right(), ADAPTIVE_CONTENT.bottom());
    }

    /** Chrome edge inset in normalized visual-panel coordinates. */
    public static double adaptiveChromeInsetU(double aspect, double screenShortSide) {
        // A non-positive or non-finite aspect or short side falls back to 1. Example: aspect 1 and
        // short side 1 give width 1, so 2 / 16 = 0.125, clamped to 0.06. Short side 3 gives 2 / 48
        // ≈ 0.042, which stays.
        double screenWidth = physicalScreenWidth(finitePositive(aspect) ? aspect : 1.0, safeScreenShortSide(screenShortSide));
        return Mth.clamp(ADAPTIVE_CHROME_EDGE_PIXELS / (16.0 * screenWidth), 0.0015, 0.06);
    }

    public static double adaptiveChromeInsetV(double aspect, double screenShortSide) {
        // Same rule measured against the physical height, with a clamp of 0.003..0.12. Aspect 1
        // and short side 1 give 0.125, clamped to 0.12.
        double screenHeight = physicalScreenHeight(finitePositive(aspect) ? aspect : 1.0, safeScreenShortSide(screenShortSide));
        return Mth.clamp(ADAPTIVE_CHROME_EDGE_PIXELS / (16.0 * screenHeight), 0.003, 0.12);
    }

    public static Rect adaptiveChromeArea(double aspect, double screenShortSide) {
        // The full visual square minus the U inset on the left and right and the V inset on the
        // top and bottom. adaptiveMapCoordinateArea builds its readout bounds from this.
        double insetU = adaptiveChromeInsetU(aspect, screenShortSide);
        double insetV = adaptiveChromeInsetV(aspect, screenShortSide);
        return new Rect(insetU, insetV, 1.0 - insetU, 1.0 - insetV);
    }

    public static Rect adaptiveStateArea(double aspect, double screenShortSide) {
        // Keeps ADAPTIVE_STATE's width and vertical span but pins the right edge to the chrome
        // inset, so the box follows the border. Example: inset 0.06 gives u 0.825..0.94.
        double insetU = adaptiveChromeInsetU(aspect, screenShortSide);
        double width = ADAPTIVE_STATE.width();
        return new Rect(1.0 - insetU - width, ADAPTIVE_STATE.top(), 1.0 - insetU, ADAPTIVE_STATE.bottom());
    }

    /**
     * adaptiveBooleanSwitch starts from this 0.40 × 0.17 rectangle and adjusts one side to fit the
     * aspect.
     */
    public static final Rect ADAPTIVE_BOOLEAN_SWITCH = new Rect(0.30, 0.43, 0.70, 0.60);
    public static final Rect ADAPTIVE_PREVIOUS = new Rect(0.035, 0.420, 0.135, 0.580);
    public static final Rect ADAPTIVE_NEXT = new Rect(0.865, 0.420, 0.965, 0.580);
    /**
     * The fixed-screen send button, tested by hit only for the logistics appearance.
     */
    public static final Rect LOGISTICS_SEND = new Rect(0.405, 0.882, 0.595, 0.945);

    /**
     * Vertical band for the fixed component grid, 0.6 tall, split evenly among the realRows rows.
     */
    public static final double REAL_AREA_TOP = 0.232;
    public static final double REAL_AREA_BOTTOM = 0.832;
    /**
     * Horizontal gap between fixed cells. With 4 columns each cell is (0.71 − 3 × 0.012) / 4 =
     * 0.1685 wide.
     */
    private static final double CELL_HORIZONTAL_GAP = 0.012;

    private BigBridgeScreenLayout() {
    }

    /**
     * Local x grows toward the visual left, so the right bound maps to u 0 and the left bound to u
     * 1. The midpoint x ≈ 0.9984 gives u 0.5. There is no clamp, so off-screen x gives u outside
     * 0..1.
     */
    public static double visualU(double authoredLocalX) {
        return (SCREEN_LOCAL_RIGHT - authoredLocalX) / 1.578125;
    }

    /**
     * Same mapping for y: the top bound gives v 0. v grows downward while local y grows upward.
     */
    public static double visualV(double authoredLocalY) {
        return (SCREEN_LOCAL_TOP - authoredLocalY) / 1.5125;
    }

    /**
     * Inverse of visualU after clamping u to 0..1, so an out-of-range u lands on the screen edge
     * instead of beyond it.
     */
    public static float localX(double visualU) {
        return (float) Mth.lerp(Mth.clamp(visualU, 0.0, 1.0), SCREEN_LOCAL_RIGHT, SCREEN_LOCAL_LEFT);
    }

    public static float localY(double visualV) {
        return (float) Mth.lerp(Mth.clamp(visualV, 0.0, 1.0), SCREEN_LOCAL_TOP, SCREEN_LOCAL_BOTTOM);
    }

    /** Map a logical map coordinate to visual UV on the fixed screen. */
    public static double mapVisualU(double mapX) {
        // Clamps the coordinate fraction, so values below 0 or past MAP_COORD_WIDTH stick to the
        // map edge. Example: mapX = MAP_COORD_WIDTH / 2 gives 0.145 + 0.5 × 0.71 = 0.5.
        return MAP_AREA.left() + Mth.clamp(mapX / MAP_COORD_WIDTH, 0.0, 1.0) * MAP_AREA.width();
    }

    public static double mapVisualV(double mapY) {
        return MAP_AREA.top() + Mth.clamp(mapY / MAP_COORD_HEIGHT, 0.0, 1.0) * MAP_AREA.height();
    }

    public static double mapCoordinateX(double normalizedMapU) {
        // Scales a 0..1 fraction, such as the mapU carried by a MAP_TARGET hit, into map
        // coordinates. This undoes the fraction step in mapVisualU.
        return Mth.clamp(normalizedMapU, 0.0, 1.0) * MAP_COORD_WIDTH;
    }

    public static double mapCoordinateY(double normalizedMapV) {
        return Mth.clamp(normalizedMapV, 0.0, 1.0) * MAP_COORD_HEIGHT;
    }

    /**
     * Based on the shorter extent, so the radius is the same distance along both map axes.
     */
    public static double mapFavoriteTouchRadius() {
        return Math.min(MAP_COORD_WIDTH, MAP_COORD_HEIGHT) * MAP_FAVORITE_TOUCH_RADIUS_FRACTION;
    }

    public static boolean containsScreen(double authoredLocalX, double authoredLocalY) {
        // Inclusive test with a small margin. hit runs it first, and a touch outside returns
        // Hit.NONE before any u/v conversion.
        return authoredLocalX >= SCREEN_LOCAL_LEFT - SCREEN_HIT_MARGIN
                && authoredLocalX <= SCREEN_LOCAL_RIGHT + SCREEN_HIT_MARGIN
                && authoredLocalY >= SCREEN_LOCAL_BOTTOM - SCREEN_HIT_MARGIN
                && authoredLocalY <= SCREEN_LOCAL_TOP + SCREEN_HIT_MARGIN;
    }

    /** At most four values share a row; a fifth value starts a second row. */
    public static int realColumns(int componentCount) {
        // A count of 3 gives 3 columns, 6 gives 4, and 0 is bounded to 1 column.
        int count = boundedCount(componentCount);
        return count <= GROUPED_COLUMNS ? count : GROUPED_COLUMNS;
    }

    public static int realRows(int componentCount) {
        int count = boundedCount(componentCount);
        int columns = realColumns(count);
        // Ceiling division: 4 components give 1 row, 5 give 2, 8 give 2.
        return (count + columns - 1) / columns;
    }

    public static int rowItems(int componentCount, int row) {
        int count = boundedCount(componentCount);
        int columns = realColumns(count);
        // A negative row is treated as row 0, and rows past the end report 0 items. Example count
        // 5: row 0 has 4 items, row 1 has 1, row 2 has 0.
        int start = Math.max(0, row) * columns;
        return Math.max(0, Math.min(columns, count - start));
    }

    public static int componentRow(int componentCount, int componentIndex) {
        int count = boundedCount(componentCount);
        // The index is clamped into the bounded count, so −1 maps to the first cell and index 9
        // with count 8 to the last. Example count 6: index 5 is in row 1.
        int safe = Mth.clamp(componentIndex, 0, count - 1);
        return safe / realColumns(count);
    }

    public static int componentColumn(int componentCount, int componentIndex) {
        int count = boundedCount(componentCount);
        int safe = Mth.clamp(componentIndex, 0, count - 1);
        // Example count 6: index 5 is in column 5 % 4 = 1.
        return safe % realColumns(count);
    }

    public static double componentLeft(int componentCount, int componentIndex) {
        int row = componentRow(componentCount, componentIndex);
        int items = rowItems(componentCount, row);
        int column = componentColumn(componentCount, componentIndex);
        int columns = realColumns(componentCount);
        // Cell width comes from the full column count, so a short last row keeps full-width cells
        // and is centered on u 0.5, which is also CONTENT's center. Example count 5, index 4: the
        // row holds one 0.1685-wide cell, so left = 0.5 − 0.08425 = 0.41575.
        double width = (CONTENT.width() - CELL_HORIZONTAL_GAP * (columns - 1)) / columns;
        double rowWidth = width * items + CELL_HORIZONTAL_GAP * (items - 1);
        return 0.5 - rowWidth * 0.5 + column * (width + CELL_HORIZONTAL_GAP);
    }

    public static double componentRight(int componentCount, int componentIndex) {
        // Repeats componentLeft's width formula. The two must change together or the right edges
        // will not match the cell positions.
        double width = (CONTENT.width() - CELL_HORIZONTAL_GAP * (realColumns(componentCount) - 1))
                / realColumns(componentCount);
        return componentLeft(componentCount, componentIndex) + width;
    }

    public static Rect componentCell(int componentCount, int componentIndex) {
        int count = boundedCount(componentCount);
        int index = Mth.clamp(componentIndex, 0, count - 1);
        // Rows split the 0.6 band evenly. Count 5 gives two rows of 0.3, so index 4 spans v
        // 0.532..0.832.
        double rowHeight = (REAL_AREA_BOTTOM - REAL_AREA_TOP) / realRows(count);
        double top = REAL_AREA_TOP + componentRow(count, index) * rowHeight;
        return new Rect(componentLeft(count, index), top, componentRight(count, index),
                top + rowHeight);
    }

    private static int boundedCount(int componentCount) {
        return Math.max(1, Math.min(MAX_REAL_COMPONENTS, componentCount));
    }

    public static double componentGraphTop(int componentCount, int componentIndex) {
        int rows = realRows(componentCount);
        int row = componentRow(componentCount, componentIndex);
        double groupHeight = (REAL_AREA_BOTTOM - REAL_AREA_TOP) / rows;
        // The graph runs from 2% to 62% of its row (see componentGraphBottom), and the value label
        // from 65% to 98%, leaving thin gaps. Example with one row: graph top = 0.232 + 0.02 × 0.6
        // = 0.244.
        return REAL_AREA_TOP + (row + 0.020) * groupHeight;
    }

    public static double componentGraphBottom(int componentCount, int componentIndex) {
        int rows = realRows(componentCount);
        int row = componentRow(componentCount, componentIndex);
        double groupHeight = (REAL_AREA_BOTTOM - REAL_AREA_TOP) / rows;
        return REAL_AREA_TOP + (row + 0.620) * groupHeight;
    }

    public static double componentValueTop(int componentCount, int componentIndex) {
        int rows = realRows(componentCount);
        int row = componentRow(componentCount, componentIndex);
        double groupHeight = (REAL_AREA_BOTTOM - REAL_AREA_TOP) / rows;
        return REAL_AREA_TOP + (row + 0.650) * groupHeight;
    }

    public static double componentValueBottom(int componentCount, int componentIndex) {
        int rows = realRows(componentCount);
        int row = componentRow(componentCount, componentIndex);
        double groupHeight = (REAL_AREA_BOTTOM - REAL_AREA_TOP) / rows;
        return REAL_AREA_TOP + (row + 0.980) * groupHeight;
    }

    public static Rect componentGraph(int componentCount, int componentIndex) {
        int count = boundedCount(componentCount);
        int index = Mth.clamp(componentIndex, 0, count - 1);
        // The graph is 0.006 narrower than its cell on each side.
        return new Rect(componentLeft(count, index) + 0.006, componentGraphTop(count, index),
                componentRight(count, index) - 0.006, componentGraphBottom(count, index));
    }

    public static Rect componentValue(int componentCount, int componentIndex) {
        int count = boundedCount(componentCount);
        int index = Mth.clamp(componentIndex, 0, count - 1);
        return new Rect(componentLeft(count, index), componentValueTop(count, index),
                componentRight(count, index), componentValueBottom(count, index));
    }

    /** A horizontally centered vertical bar track inside the component graph. */
    public static Rect barTrack(int componentCount, int componentIndex) {
        Rect graph = componentGraph(componentCount, componentIndex);
        // Takes 58% of the graph width, capped at 0.13, and keeps the graph's full height.
        double width = Math.min(graph.width() * 0.58, 0.13);
        return new Rect(graph.centerU() - width * 0.5, graph.top(),
                graph.centerU() + width * 0.5, graph.bottom());
    }

    public static Rect horizontalBarTrack(int componentCount, int componentIndex) {
        // The fixed horizontal bar and gauge reuse the compact adaptive layouts with aspect 1,
        // applied to the cell from componentCell.
        return compactHorizontalBar(componentCell(componentCount, componentIndex), 1.0).graph();
    }

    public static Rect horizontalBarValue(int componentCount, int componentIndex) {
        return compactHorizontalBar(componentCell(componentCount, componentIndex), 1.0).value();
    }

    public static Gauge gauge(int componentCount, int componentIndex) {
        return compactGauge(componentCell(componentCount, componentIndex), 1.0).gauge();
    }

    public static Rect gaugeValue(int componentCount, int componentIndex) {
        return compactGauge(componentCell(componentCount, componentIndex), 1.0).value();
    }

    public static Hit hit(double authoredLocalX, double authoredLocalY, String valueKind,
                          String appearance, int componentCount) {
        // Defaults are: no pending confirmation, zero presets and capabilities −1. Because −1 has
        // every bit set, all capability-gated map buttons and the dialogue clear button are
        // enabled.
        return hit(authoredLocalX, authoredLocalY, valueKind, appearance, componentCount, false);
    }

    public static Hit hit(double authoredLocalX, double authoredLocalY, String valueKind,
                          String appearance, int componentCount, boolean confirmationPending) {
        return hit(authoredLocalX, authoredLocalY, valueKind, appearance, componentCount,
                confirmationPending, 0);
    }

    public static Hit hit(double authoredLocalX, double authoredLocalY, String valueKind,
                          String appearance, int componentCount, boolean confirmationPending,
                          int presetCount) {
        return hit(authoredLocalX, authoredLocalY, valueKind, appearance, componentCount,
                confirmationPending, presetCount, -1);
    }

    public static Hit hit(double authoredLocalX, double authoredLocalY, String valueKind,
                          String appearance, int componentCount, boolean confirmationPending,
                          int presetCount, int mapCapabilities) {
        // Order matters: screen bounds first, then confirmation buttons, then the
        // appearance-specific tests. Earlier matches hide anything underneath them.
        if (!containsScreen(authoredLocalX, authoredLocalY)) return Hit.NONE;
        double u = visualU(authoredLocalX);
        double v = visualV(authoredLocalY);

        // Tested before any appearance logic, so while a change is pending these buttons take the
        // touch even where they overlap other controls.
        if (confirmationPending && CANCEL_CHANGE.contains(u, v)) {
            return new Hit(Action.CANCEL_CHANGE, -1, 0.0);
        }
        if (confirmationPending && CONFIRM_CHANGE.contains(u, v)) {
            return new Hit(Action.CONFIRM_CHANGE, -1, 0.0);
        }

        // Text-like appearances return from this block in every case, so PREVIOUS and NEXT are
        // never tested for them. The clear button is tested first, and dialogueContent shrinks the
        // content so the option buttons sit above it.
        if ("default".equals(appearance) || "text".equals(appearance) || "dialogue".equals(appearance)) {
            boolean dialogue = "dialogue".equals(appearance);
            if (dialogue && dialogueClearEnabled(mapCapabilities)
                    && dialogueClearButton(CONTENT, fixedAspect(), 1.0).contains(u, v)) {
                return new Hit(Action.DIALOGUE_CLEAR, -1, 0.0);
            }
            Rect content = dialogue ? dialogueContent(CONTENT, fixedAspect(), 1.0, mapCapabilities) : CONTENT;
            // The fixed screen sizes options with fixedAspect and short side 1. The reported index
            // is the position in the options array.
            Rect[] options = textOptionButtons(content, presetCount, fixedAspect());
            for (int index = 0; index < options.length; index++) {
                if (options[index].contains(u, v)) {
                    return new Hit(Action.TEXT_OPTION, index, 0.0);
                }
            }
            return Hit.NONE;
        }

        // Previous and next are tested for every remaining appearance, including unrecognized
        // ones, before those fall through to NONE.
        if (PREVIOUS.contains(u, v)) return new Hit(Action.PREVIOUS, -1, 0.0);
        if (NEXT.contains(u, v)) return new Hit(Action.NEXT, -1, 0.0);
        if ("logistics".equals(appearance)) {
            return LOGISTICS_SEND.contains(u, v)
                    ? new Hit(Action.LOGISTICS_SEND, -1, 0.0)
                    : Hit.NONE;
        }
        if ("stock".equals(appearance)) return Hit.NONE;

        if ("map".equals(appearance)) {
            Rect[] buttons = mapButtons(mapCapabilities);
            // Each capability-bit check must come before the contains call. compactMapButtons
            // stores null for a disabled action, and the short-circuit keeps contains from being
            // called on it.
            if ((mapCapabilities & 0x20000) != 0
                    && buttons[0].contains(u, v))
                return new Hit(Action.MAP_SHOW_ENTITIES, -1, 0.0);
            if ((mapCapabilities & 0x40000) != 0
                    && buttons[1].contains(u, v))
                return new Hit(Action.MAP_SHOW_HOSTILES, -1, 0.0);
            if (buttons[2].contains(u, v)) return new Hit(Action.MAP_FAVORITE, -1, 0.0);
            if (buttons[3].contains(u, v)) return new Hit(Action.MAP_REDIRECT, -1, 0.0);
            // A touch anywhere else in the map gives its fraction inside MAP_AREA: the left edge
            // gives mapU 0 and the right edge gives 1.
            if (MAP_AREA.contains(u, v)) {
                return new Hit(Action.MAP_TARGET, -1, 0.0,
                        (u - MAP_AREA.left()) / MAP_AREA.width(),
                        (v - MAP_AREA.top()) / MAP_AREA.height());
            }
            return Hit.NONE;
        }

        if ("switch".equals(appearance)) {
            // On the fixed screen a single switch uses BOOLEAN_SWITCH. Several switches use
            // adaptive cells remapped into CONTENT by switchCell.
            for (int index = 0; index < boundedCount(componentCount); index++) {
                if (switchTrack(componentCount, index, fixedAspect(), false).contains(u, v)) {
                    return new Hit(Action.BOOLEAN_SWITCH, index, 0.0);
                }
            }
            return Hit.NONE;
        }
        if (!"bar".equals(appearance) && !"bar_horizontal".equals(appearance) && !"gauge".equals(appearance)) {
            return Hit.NONE;
        }

        // The first cell whose area contains the touch wins. Because of GRAPH_HIT_MARGIN, a touch
        // slightly outside can yield a value below 0 or above 1, which snapEndpoint clamps.
        int count = boundedCount(componentCount);
        for (int index = 0; index < count; index++) {
            Rect graph = "gauge".equals(appearance)
                    ? gauge(count, index).touchArea()
                    : "bar_horizontal".equals(appearance)
                            ? horizontalBarTrack(count, index) : componentGraph(count, index);
            if (!graph.contains(u, v, GRAPH_HIT_MARGIN)) continue;
            double normalized;
            if ("bar".equals(appearance) || "bar_horizontal".equals(appearance)) {
                Rect track = "bar_horizontal".equals(appearance)
                        ? horizontalBarTrack(count, index) : barTrack(count, index);
                // Horizontal bars run from 0 at the left to 1 at the right. Vertical bars give 1
                // at the top and 0 at the bottom. The 1e-6 floor avoids division by zero on a
                // collapsed track.
                normalized = "bar_horizontal".equals(appearance)
                        ? (u - track.left()) / Math.max(1.0e-6, track.width())
                        : 1.0 - (v - track.top()) / Math.max(1.0e-6, track.height());
            } else {
                Gauge gauge = gauge(count, index);
                // The value comes from the angle around the pivot: 150° gives 0, 90° (straight up)
                // gives 0.5, 30° gives 1, so the dial sweeps 120°. Example: 60° gives (150 − 60) /
                // 120 = 0.75. Touches below the pivot give 0 on the left half and 1 on the right.
                double dx = u - gauge.centerU();
                double up = gauge.centerV() - v;
                if (up < 0.0) normalized = dx <= 0.0 ? 0.0 : 1.0;
                else {
                    double angle = Math.toDegrees(Math.atan2(up, dx));
                    normalized = (150.0 - angle) / 120.0;
                }
            }
            return new Hit(Action.REAL_VALUE, index, snapEndpoint(normalized));
        }
        return Hit.NONE;
    }

    public static Hit hitAdaptive(double u, double v, String valueKind, String appearance,
                                  int componentCount, boolean confirmationPending) {
        // Defaults are: confirmation point at the center (0.5, 0.5), aspect 1, zero presets, short
        // side 1, capabilities −1, and both name and idle chrome shown.
        return hitAdaptive(u, v, valueKind, appearance, componentCount, confirmationPending,
                0.5, 0.5);
    }

    public static Hit hitAdaptive(double u, double v, String valueKind, String appearance,
                                  int componentCount, boolean confirmationPending,
                                  double confirmationU, double confirmationV) {
        return hitAdaptive(u, v, valueKind, appearance, componentCount, confirmationPending,
                confirmationU, confirmationV, 1.0);
    }

    public static Hit hitAdaptive(double u, double v, String valueKind, String appearance,
                                  int componentCount, boolean confirmationPending,
                                  double confirmationU, double confirmationV, double aspect) {
        return hitAdaptive(u, v, valueKind, appearance, componentCount, confirmationPending,
                confirmationU, confirmationV, aspect, 0);
    }

    public static Hit hitAdaptive(double u, double v, String valueKind, String appearance,
                                  int componentCount, boolean confirmationPending,
                                  double confirmationU, double confirmationV, double aspect, int presetCount) {
        return hitAdaptive(u, v, valueKind, appearance, componentCount, confirmationPending,
                confirmationU, confirmationV, aspect, presetCount, 1.0);
    }

    public static Hit hitAdaptive(double u, double v, String valueKind, String appearance,
                                  int componentCount, boolean confirmationPending,
                                  double confirmationU, double confirmationV, double aspect, int presetCount,
                                  double screenShortSide) {
        return hitAdaptive(u, v, valueKind, appearance, componentCount, confirmationPending,
                confirmationU, confirmationV, aspect, presetCount, screenShortSide, -1);
    }

    public static Hit hitAdaptive(double u, double v, String valueKind, String appearance,
                                  int componentCount, boolean confirmationPending,
                                  double confirmationU, double confirmationV, double aspect, int presetCount,
                                  double screenShortSide, int mapCapabilities) {
        return hitAdaptive(u, v, valueKind, appearance, componentCount, confirmationPending,
                confirmationU, confirmationV, aspect, presetCount, screenShortSide, mapCapabilities, true, true);
    }

    public static Hit hitAdaptive(double u, double v, String valueKind, String appearance,
                                  int componentCount, boolean confirmationPending,
                                  double confirmationU, double confirmationV, double aspect, int presetCount,
                                  double screenShortSide, int mapCapabilities,
                                  boolean showName, boolean showIdle) {
        // u and v are already visual coordinates, so unlike hit there is no block-local
        // conversion. contentBounds follows the chrome flags for text, switch and value layouts.
        Rect contentBounds = adaptiveContent(showName, showIdle);
        boolean mapAppearance = "map".equals(appearance);
        // The map accepts touches over the whole 0..1 square. Other appearances stop at
        // ADAPTIVE_AREA.
        Rect hitBounds = mapAppearance ? adaptiveMapArea() : ADAPTIVE_AREA;
        if (!hitBounds.contains(u, v)) return Hit.NONE;
        // Sanitized once here, so every geometry call below uses the same fallback of 1 for an
        // invalid aspect or short side.
        double safeAspect = finitePositive(aspect) ? aspect : 1.0;
        double safeShortSide = safeScreenShortSide(screenShortSide);
        if (confirmationPending) {
            // The buttons are placed around the stored confirmation point, not the current touch.
            // Index 0 is cancel and index 1 is confirm.
            Rect[] buttons = adaptiveConfirmationButtons(confirmationU, confirmationV, safeAspect, safeShortSide);
            if (buttons[0].contains(u, v)) return new Hit(Action.CANCEL_CHANGE, -1, 0.0);
            if (buttons[1].contains(u, v)) return new Hit(Action.CONFIRM_CHANGE, -1, 0.0);
        }
        if ("default".equals(appearance) || "text".equals(appearance) || "dialogue".equals(appearance)) {
            boolean dialogue = "dialogue".equals(appearance);
            if (dialogue && dialogueClearEnabled(mapCapabilities)
                    && dialogueClearButton(contentBounds, safeAspect, safeShortSide).contains(u, v)) {
                return new Hit(Action.DIALOGUE_CLEAR, -1, 0.0);
            }
            Rect content = dialogue
                    ? dialogueContent(contentBounds, safeAspect, safeShortSide, mapCapabilities)
                    : contentBounds;
            Rect[] options = textOptionButtons(content, presetCount, safeAspect, safeShortSide);
            for (int index = 0; index < options.length; index++) {
                if (options[index].contains(u, v)) return new Hit(Action.TEXT_OPTION, index, 0.0);
            }
            return Hit.NONE;
        }
        // Only the logistics appearance tests navigation buttons on the adaptive screen. Other
        // adaptive appearances never report PREVIOUS or NEXT.
        if ("logistics".equals(appearance)) {
            Rect[] navigation = adaptiveNavigationButtons(safeAspect, safeShortSide);
            if (navigation[0].contains(u, v)) return new Hit(Action.PREVIOUS, -1, 0.0);
            if (navigation[1].contains(u, v)) return new Hit(Action.NEXT, -1, 0.0);
        }
        // Logistics returns here in every case, either as a send hit or as NONE.
        if ("logistics".equals(appearance))
            return adaptiveLogisticsSendButton(safeAspect, safeShortSide).contains(u, v)
                    ? new Hit(Action.LOGISTICS_SEND, -1, 0.0) : Hit.NONE;
        if ("stock".equals(appearance)) return Hit.NONE;
        if ("map".equals(appearance)) {
            Rect map = adaptiveMapArea();
            // Passing the capabilities makes disabled actions null and shifts later slots left.
            // The same bit checks as in hit guard the possibly-null first two entries.
            Rect[] buttons = adaptiveMapButtons(map, safeAspect, safeShortSide, mapCapabilities);
            if ((mapCapabilities & 0x20000) != 0
                    && buttons[0].contains(u, v)) return new Hit(Action.MAP_SHOW_ENTITIES, -1, 0.0);
            if ((mapCapabilities & 0x40000) != 0
                    && buttons[1].contains(u, v)) return new Hit(Action.MAP_SHOW_HOSTILES, -1, 0.0);
            if (buttons[2].contains(u, v)) return new Hit(Action.MAP_FAVORITE, -1, 0.0);
            if (buttons[3].contains(u, v)) return new Hit(Action.MAP_REDIRECT, -1, 0.0);
            // The map fraction is taken inside the full map rectangle, so mapU and mapV equal u
            // and v while the map is 0..1.
            if (map.contains(u, v))
                return new Hit(Action.MAP_TARGET, -1, 0.0,
                        (u - map.left()) / map.width(), (v - map.top()) / map.height());
            return Hit.NONE;
        }
        if ("switch".equals(appearance)) {
            for (int index = 0; index < boundedCount(componentCount); index++) {
                // Uses contentBounds, so hiding the name and idle chrome moves the switch touch
                // areas together with the content.
                if (switchTrack(componentCount, index, safeAspect, true, safeShortSide, contentBounds)
                        .contains(u, v)) {
                    return new Hit(Action.BOOLEAN_SWITCH, index, 0.0);
                }
            }
            return Hit.NONE;
        }
        if (!"bar".equals(appearance) && !"bar_horizontal".equals(appearance) && !"gauge".equals(appearance)) {
            return Hit.NONE;
        }
        int count = boundedCount(componentCount);
        for (int index = 0; index < count; index++) {
            // The touch areas come from the same aspect- and content-dependent cells as the
            // adaptive rendering getters, so both must receive the same aspect and content.
            Rect graph = "gauge".equals(appearance) ? adaptiveGauge(count, index, safeAspect, contentBounds).touchArea()
                    : "bar_horizontal".equals(appearance) ? adaptiveHorizontalBarTrack(count, index, safeAspect, contentBounds)
                    : adaptiveComponentGraph(count, index, safeAspect, contentBounds);
            if (!graph.contains(u, v, GRAPH_HIT_MARGIN)) continue;
            double normalized;
            if ("bar".equals(appearance) || "bar_horizontal".equals(appearance)) {
                Rect track = "bar_horizontal".equals(appearance)
                        ? adaptiveHorizontalBarTrack(count, index, safeAspect, contentBounds)
                        : adaptiveBarTrack(count, index, safeAspect, contentBounds);
                normalized = "bar_horizontal".equals(appearance)
                        ? (u - track.left()) / Math.max(1.0e-6, track.width())
                        : 1.0 - (v - track.top()) / Math.max(1.0e-6, track.height());
            } else {
                Gauge gauge = adaptiveGauge(count, index, safeAspect, contentBounds);
                // Corrects for aspect: dx is divided by the radius in u and up by the radius in v,
                // so the angle is measured on a physical circle, not a stretched ellipse. Example:
                // a touch at half the radius right and half up is at 45°, giving (150 − 45) / 120
                // = 0.875.
                double radiusU = gauge.radius() / safeAspect;
                double dx = (u - gauge.centerU()) / Math.max(1.0e-6, radiusU);
                double up = (gauge.centerV() - v) / Math.max(1.0e-6, gauge.radius());
                if (up < 0.0) normalized = dx <= 0.0 ? 0.0 : 1.0;
                else normalized = (150.0 - Math.toDegrees(Math.atan2(up, dx))) / 120.0;
            }
            return new Hit(Action.REAL_VALUE, index, snapEndpoint(normalized));
        }
        return Hit.NONE;
    }

    public static Rect adaptiveMapArea() {
        return ADAPTIVE_MAP_AREA;
    }

    public static Rect[] adaptiveNavigationButtons(double aspect) {
        return adaptiveNavigationButtons(aspect, 1.0);
    }

    /** Previous/next buttons centered vertically at the left and right edges. */
    public static Rect[] adaptiveNavigationButtons(double aspect, double screenShortSide) {
        double safeAspect = finitePositive(aspect) ? aspect : 1.0;
        double shortSide = safeScreenShortSide(screenShortSide);
        double physicalWidth = physicalScreenWidth(safeAspect, shortSide);
        double physicalHeight = physicalScreenHeight(safeAspect, shortSide);
        // The side is in physical units: the control size, capped at 20% of the physical width and
        // 42% of the content's physical height. Aspect 1 and short side 1 give min(0.177, 0.2,
        // 0.323) ≈ 0.177.
        double side = Math.min(adaptiveControlSize(shortSide),
                Math.min(physicalWidth * 0.20,
                physicalHeight * ADAPTIVE_CONTENT.height() * 0.42));
        // Setting height = width × aspect keeps the button physically square, because physical
        // width divided by physical height equals the aspect in both branches. Example aspect 2:
        // width ≈ 0.0885 and height ≈ 0.177.
        double width = side / physicalWidth;
        double height = width * safeAspect;
        // Each button sits 22% of its side inside ADAPTIVE_AREA and is centered on v 0.5.
        double inset = side * 0.22 / physicalWidth;
        double left = ADAPTIVE_AREA.left() + inset;
        double right = ADAPTIVE_AREA.right() - inset;
        double top = 0.5 - height * 0.5;
        double bottom = 0.5 + height * 0.5;
        return new Rect[]{
                new Rect(left, top, left + width, bottom),
                new Rect(right - width, top, right, bottom)
        };
    }

    public static Rect adaptiveTextContent(boolean navigation, double aspect) {
        return adaptiveTextContent(navigation, aspect, 1.0);
    }

    /** With navigation, the content is narrowed to the space between the two buttons. */
    public static Rect adaptiveTextContent(boolean navigation, double aspect,
                                           double screenShortSide) {
        if (!navigation) return ADAPTIVE_CONTENT;
        Rect[] buttons = adaptiveNavigationButtons(aspect, screenShortSide);
        double gap = 0.012;
        // Leaves a 0.012 gap to each button but never widens the content past ADAPTIVE_CONTENT.
        return new Rect(Math.max(ADAPTIVE_CONTENT.left(), buttons[0].right() + gap),
                ADAPTIVE_CONTENT.top(),
                Math.min(ADAPTIVE_CONTENT.right(), buttons[1].left() - gap),
                ADAPTIVE_CONTENT.bottom());
    }

    public static boolean dialogueClearEnabled(int capabilities) {
        // Bit 0x200000 enables the dialogue clear button. The −1 default used by the overloads has
        // it set.
        return (capabilities & 0x200000) != 0;
    }

    public static Rect dialogueClearButton(Rect content, double aspect, double shortSide) {
        double safeAspect = finitePositive(aspect) ? aspect : 1.0;
        // A physically square control-sized button is shrunk uniformly by fit so it uses at most
        // 18% of the content width and 16% of its height. Example aspect 1, short side 1,
        // ADAPTIVE_CONTENT: fit = min(1, 0.905, 0.696) = 0.696, giving a square of about 0.123 at
        // the content's bottom-left.
        double side = adaptiveControlSize(safeScreenShortSide(shortSide));
        double physicalWidth = physicalScreenWidth(safeAspect, safeScreenShortSide(shortSide));
        double physicalHeight = physicalScreenHeight(safeAspect, safeScreenShortSide(shortSide));
        double width = side / physicalWidth;
        double height = side / physicalHeight;
        double fit = Math.min(1.0, Math.min(content.width() * 0.18 / width,
                content.height() * 0.16 / height));
        return new Rect(content.left(), content.bottom() - height * fit,
                content.left() + width * fit, content.bottom());
    }

    public static Rect dialogueContent(Rect content, double aspect, double shortSide,
                                       int capabilities) {
        if (!dialogueClearEnabled(capabilities)) return content;
        Rect button = dialogueClearButton(content, aspect, shortSide);
        // Without the capability bit the content comes back unchanged. Otherwise the text stops 5%
        // of the button height above the clear button.
        double gap = button.height() * 0.05;
        return new Rect(content.left(), content.top(), content.right(), button.top() - gap);
    }

    public static Rect dialogueMessageArea(Rect content, double aspect, double shortSide,
                                           int capabilities, int presetCount,
                                           boolean showName, boolean showIdle) {
        Rect area = textValueArea(dialogueContent(content, aspect, shortSide, capabilities),
                presetCount, aspect, shortSide);
        // When neither name nor idle chrome is shown, the message area rises to v 0.035, matching
        // adaptiveContent.
        return showName || showIdle ? area
                : new Rect(area.left(), 0.035, area.right(), area.bottom());
    }

    /**
     * Aspects tried by textValueArea(content, presetCount) to find the tallest option grid any of
     * them produces.
     */
    private static final double[] TEXT_OPTION_ASPECT_SWEEP =
            {0.20, 0.25, 0.50, 1.0, 2.0, 4.0, 5.0};

    /** Reserves the option area for the worst case across a range of aspects. */
    public static Rect textValueArea(Rect content, int presetCount) {
        // For each aspect, with short side 1, takes the distance from the content top to the first
        // button's top and keeps the smallest. The message area then fits even the aspect with the
        // tallest grid. A gap of 2% of the content height separates text from options.
        if (presetCount <= 0) return content;
        double reserved = content.height();
        for (double aspect : TEXT_OPTION_ASPECT_SWEEP) {
            Rect[] buttons = textOptionButtons(content, presetCount, aspect, 1.0);
            if (buttons.length == 0) return content;
            reserved = Math.min(reserved, buttons[0].top() - content.top());
        }
        double gap = Math.max(0.0, content.height() * 0.02);
        return new Rect(content.left(), content.top(), content.right(),
                Math.min(content.bottom(), content.top() + Math.max(0.0, reserved - gap)));
    }

    public static Rect textValueArea(Rect content, int presetCount, double aspect,
                                     double screenShortSide) {
        // Single-aspect version: the text stops 2% of the content height above the first option
        // row.
        if (presetCount <= 0) return content;
        Rect[] buttons = textOptionButtons(content, presetCount, aspect, screenShortSide);
        if (buttons.length == 0) return content;
        double gap = Math.max(0.0, content.height() * 0.02);
        return new Rect(content.left(), content.top(), content.right(),
                Math.min(content.bottom(), buttons[0].top() - gap));
    }

    /** Option buttons laid out as a centered grid at the bottom of the content. */
    public static Rect[] textOptionButtons(Rect content, int presetCount, double aspect) {
        return textOptionButtons(content, presetCount, aspect, 1.0);
    }

    public static Rect[] textOptionButtons(Rect content, int presetCount, double aspect,
                                           double screenShortSide) {
        // Presets are capped at 32. Zero or negative counts give an empty array, which the hit
        // methods treat as having no options.
        int count = Math.max(0, Math.min(32, presetCount));
        if (count == 0) return new Rect[0];
        double safeAspect = finitePositive(aspect) ? aspect : 1.0;
        double shortSide = safeScreenShortSide(screenShortSide);
        double physicalWidth = physicalScreenWidth(safeAspect, shortSide);
        double physicalHeight = physicalScreenHeight(safeAspect, shortSide);
        double control = adaptiveControlSize(shortSide);
        // Maximum button size is set physically (at least 0.42 wide and 0.09 tall, growing with
        // the control size) and then converted to u/v, so buttons keep their physical size across
        // aspects.
        double maxWidth = Math.max(0.42, control * 3.0) / physicalWidth;
        double maxHeight = Math.max(0.09, control * 1.10) / physicalHeight;
        double gapPhysical = Math.min(0.045, Math.max(0.025, control * 0.12));
        double gapX = Math.min(gapPhysical / physicalWidth, 0.016);
        // Columns are how many maximum-width buttons plus gaps fit the width, at least 1 and at
        // most the count. Example aspect 1, short side 1, ADAPTIVE_CONTENT, 3 presets: maxWidth ≈
        // 0.531 and gapX 0.016 give floor(0.906 / 0.547) = 1 column and 3 rows.
        int columns = (int) Math.floor((content.width() + gapX) / Math.max(1.0e-6, maxWidth + gapX));
        columns = Math.max(1, Math.min(columns, count));
        int rows = (count + columns - 1) / columns;
        // The option grid uses at most about the lower half of the content.
        double availableHeight = Math.max(0.05, content.height() * 0.55);
        // The vertical gap shrinks with more rows. Continuing the example: gapY ≈ 0.0085, cell
        // height ≈ 0.1355 and button height 0.1355, so the grid fills v 0.5215..0.945.
        double gapY = Math.min(gapPhysical / physicalHeight, availableHeight * 0.06 / rows);
        double cellWidth = (content.width() - gapX * (columns - 1)) / columns;
        // Buttons are at least 0.02 wide and 0.01 tall but never exceed the maximums. When capped,
        // the grid is shorter than the available height and still ends at the content bottom.
        double width = Math.min(Math.max(0.02, cellWidth), maxWidth);
        double cellHeight = (availableHeight - gapY * (rows - 1)) / rows;
        double height = Math.min(maxHeight, Math.max(0.01, cellHeight));
        double gridHeight = rows * height + (rows - 1) * gapY;
        double gridTop = content.bottom() - gridHeight;
        Rect[] buttons = new Rect[count];
        for (int index = 0; index < count; index++) {
            int row = index / columns;
            // Each row is centered on the content, including a partial last row. Button edges are
            // clamped into the content.
            int items = Math.min(columns, count - row * columns);
            double rowWidth = width * items + gapX * (items - 1);
            double left = content.centerU() - rowWidth * 0.5 + (index % columns) * (width + gapX);
            double top = gridTop + row * (height + gapY);
            buttons[index] = new Rect(Math.max(content.left(), left), Math.max(content.top(), top),
                    Math.min(content.right(), left + width), Math.min(content.bottom(), top + height));
        }
        return buttons;
    }

    /** The logistics send button, centered horizontally at the bottom of the screen. */
    public static Rect adaptiveLogisticsSendButton(double aspect) {
        return adaptiveLogisticsSendButton(aspect, 1.0);
    }

    public static Rect adaptiveLogisticsSendButton(double aspect, double screenShortSide) {
        double safeAspect = finitePositive(aspect) ? aspect : 1.0;
        double shortSide = safeScreenShortSide(screenShortSide);
        double physicalWidth = physicalScreenWidth(safeAspect, shortSide);
        double physicalHeight = physicalScreenHeight(safeAspect, shortSide);
        // Example aspect 1, short side 1: width max(0.45, 0.495) is capped at 0.456, giving u
        // 0.272..0.728. Height max(0.12, 0.080) = 0.12 stays under 0.171, giving v 0.825..0.945.
        double extent = adaptiveControlSize(shortSide);
        double maxWidth = ADAPTIVE_AREA.width() * physicalWidth * 0.48;
        double width = Math.min(Math.max(0.45, extent * 2.8), maxWidth) / physicalWidth;
        double physicalSendHeight = Math.min(Math.max(0.12, extent * 0.45),
                ADAPTIVE_AREA.height() * physicalHeight * 0.18);
        double height = physicalSendHeight / physicalHeight;
        // The bottom is fixed at 0.945, the bottom of ADAPTIVE_CONTENT, so the button grows upward
        // into the content.
        double bottom = 0.945;
        double top = bottom - height;
        return new Rect(0.5 - width * 0.5, top, 0.5 + width * 0.5, bottom);
    }

    /** Logistics content stops above the send button. */
    public static Rect logisticsContent(Rect content, double aspect, boolean navigation) {
        return logisticsContent(content, aspect, navigation, 1.0);
    }

    public static Rect logisticsContent(Rect content, double aspect, boolean navigation,
                                        double screenShortSide) {
        Rect horizontal = navigation
                ? adaptiveTextContent(true, aspect, screenShortSide) : content;
        // The gap is at most 0.06 or 9% of the content height, and the bottom is also capped at
        // 0.79. Example with ADAPTIVE_CONTENT and send top 0.825: 0.825 − 0.06 = 0.765. The final
        // Math.max keeps the rectangle from inverting.
        double gap = Math.min(0.06, content.height() * 0.09);
        double bottom = Math.min(content.bottom(),
                Math.min(0.79,
                        adaptiveLogisticsSendButton(aspect, screenShortSide).top() - gap));
        return new Rect(Math.max(content.left(), horizontal.left()), content.top(),
                Math.min(content.right(), horizontal.right()),
                Math.max(content.top(), bottom));
    }

    /** Footer strips to the left and right of the send button, sharing its bottom edge. */
    public static Rect[] logisticsFooter(double aspect) {
        return logisticsFooter(aspect, 1.0);
    }

    public static Rect[] logisticsFooter(double aspect, double screenShortSide) {
        Rect send = adaptiveLogisticsSendButton(aspect, screenShortSide);
        // The strips are at most 0.05 tall and sit 0.01 inside ADAPTIVE_AREA's sides. Their gap to
        // the send button is at most 0.012 or 10% of its width.
        double height = Math.min(0.05, send.height());
        double gap = Math.min(0.012, send.width() * 0.1);
        return new Rect[]{
                new Rect(ADAPTIVE_AREA.left() + 0.01, send.bottom() - height,
                        send.left() - gap, send.bottom()),
                new Rect(send.right() + gap, send.bottom() - height,
                        ADAPTIVE_AREA.right() - 0.01, send.bottom())
        };
    }

    /** The lock indicator in the top-left corner. */
    public static Rect lockIndicator(double aspect) {
        return lockIndicator(aspect, 1.0);
    }

    public static Rect lockIndicator(double aspect, double screenShortSide) {
        double safeAspect = finitePositive(aspect) ? aspect : 1.0;
        double shortSide = safeScreenShortSide(screenShortSide);
        // Physically square, like the navigation buttons. The side is capped at 34% of the control
        // size and 5% of the physical width. Aspect 1, short side 1: min(0.060, 0.05) gives u
        // 0.035..0.085 and v 0.045..0.095.
        double size = Math.min(adaptiveControlSize(shortSide) * 0.34,
                physicalScreenWidth(safeAspect, shortSide) * 0.05);
        double width = size / physicalScreenWidth(safeAspect, shortSide);
        double height = width * safeAspect;
        return new Rect(0.035, 0.045, 0.035 + width, 0.045 + height);
    }

    /** Square map buttons in a row along the bottom-left edge of the map. */
    public static Rect[] adaptiveMapButtons(Rect map) {
        return adaptiveMapButtons(map, 1.0);
    }

    public static Rect[] adaptiveMapButtons(Rect map, double aspect) {
        return adaptiveMapButtons(map, aspect, 1.0);
    }

    public static Rect[] adaptiveMapButtons(Rect map, double aspect, double screenShortSide) {
        return adaptiveMapButtons(map, aspect, screenShortSide, -1);
    }

    public static Rect[] adaptiveMapButtons(Rect map, double aspect, double screenShortSide,
                                            int mapCapabilities) {
        double safeAspect = finitePositive(aspect) ? aspect : 1.0;
        double shortSide = safeScreenShortSide(screenShortSide);
        double physicalWidth = physicalScreenWidth(safeAspect, shortSide);
        double physicalHeight = physicalScreenHeight(safeAspect, shortSide);
        double mapPhysicalWidth = map.width() * physicalWidth;
        double mapPhysicalHeight = map.height() * physicalHeight;
        // Example with the full 0..1 map, aspect 1, short side 1: 0.84 × min(0.177, 0.11, 0.22) ≈
        // 0.0924.
        double side = MAP_FOOTER_SCALE * Math.min(adaptiveControlSize(shortSide),
                Math.min(mapPhysicalWidth * 0.11, mapPhysicalHeight * 0.22));
        double sideU = side / physicalWidth;
        double sideV = side / physicalHeight;
        double gap = side * 0.20 / physicalWidth;
        // The first button is offset by the chrome inset plus one gap. Continuing the example:
        // left 0.06 + 0.0185 = 0.0785, bottom 1 − 0.12 × 0.55 = 0.934, top ≈ 0.842.
        double inset = adaptiveChromeInsetU(safeAspect, shortSide);
        double left = map.left() + inset + gap;
        double bottom = map.bottom() - adaptiveMapFooterInsetV(safeAspect, shortSide);
        double top = bottom - sideV;
        Rect[] buttons = new Rect[4];
        for (int index = 0; index < buttons.length; index++) {
            double buttonLeft = left + index * (sideU + gap);
            buttons[index] = new Rect(buttonLeft, top, buttonLeft + sideU, bottom);
        }
        // Four equal slots run left to right, and compacting hands them to the enabled actions in
        // order.
        return compactMapButtons(buttons, mapCapabilities);
    }

    public static Rect[] mapButtons(int mapCapabilities) {
        return compactMapButtons(new Rect[]{MAP_SHOW_ENTITIES_BUTTON, MAP_SHOW_HOSTILES_BUTTON,
                MAP_FAVORITE, MAP_REDIRECT}, mapCapabilities);
    }

    /** Assigns slots in order to available actions; unavailable actions get null. */
    private static Rect[] compactMapButtons(Rect[] slots, int mapCapabilities) {
        Rect[] result = new Rect[slots.length];
        int slot = 0;
        for (int action = 0; action < result.length; action++) {
            // Action 0 needs bit 0x20000 and action 1 needs bit 0x40000; actions 2 and 3 are
            // always placed. Example with only 0x40000 set: [null, slot0, slot1, slot2]. Result
            // indices stay per action, which is why callers read buttons[2] as favorite.
            boolean available = action == 0
                    ? (mapCapabilities & 0x20000) != 0
                    : action != 1 || (mapCapabilities & 0x40000) != 0;
            if (available) result[action] = slots[slot++];
        }
        return result;
    }

    /** Coordinate readout in the bottom-right corner of the map, moved above overlapping buttons. */
    public static Rect mapCoordinateArea(Rect map, Rect[] buttons) {
        // A null map gives an empty rectangle at the origin, and a degenerate map an empty one at
        // its top-left. Otherwise the margin is min(0.012, 1.8% of the shorter side), with an
        // unscaled height.
        if (map == null) return new Rect(0.0, 0.0, 0.0, 0.0);
        double mapWidth = Math.max(0.0, map.width());
        double mapHeight = Math.max(0.0, map.height());
        if (mapWidth <= 1.0e-6 || mapHeight <= 1.0e-6) {
            return new Rect(map.left(), map.top(), map.left(), map.top());
        }
        double gap = Math.min(0.012, Math.min(mapWidth, mapHeight) * 0.018);
        return mapCoordinateArea(map, buttons, gap, gap, 1.0);
    }

    private static double adaptiveMapFooterInsetV(double aspect, double screenShortSide) {
        return adaptiveChromeInsetV(aspect, screenShortSide) * MAP_FOOTER_INSET_FACTOR;
    }

    public static Rect adaptiveMapCoordinateArea(double aspect, double screenShortSide,
                                                 Rect[] buttons) {
        // The bottom at 1 − footer inset is where adaptiveMapButtons puts the button bottoms for a
        // map ending at v 1, such as ADAPTIVE_MAP_AREA. With 0.003 margins and the 0.84 height
        // scale, the readout shares the buttons' baseline and scale.
        Rect chrome = adaptiveChromeArea(aspect, screenShortSide);
        Rect readoutBounds = new Rect(chrome.left(), chrome.top(), chrome.right(),
                1.0 - adaptiveMapFooterInsetV(aspect, screenShortSide));
        return mapCoordinateArea(readoutBounds, buttons, 0.003, 0.003, MAP_FOOTER_SCALE);
    }

    private static Rect mapCoordinateArea(Rect map, Rect[] buttons, double marginU,
                                          double marginV, double heightScale) {
        double mapWidth = Math.max(0.0, map.width());
        double mapHeight = Math.max(0.0, map.height());
        double right = map.right() - marginU;
        double bottom = map.bottom() - marginV;
        // Anchored at the bottom-right. The preferred size is tried first, with small minimums.
        // Example full chrome area, margins 0.003, scale 0.84: width max(0.34, 0.12) = 0.34,
        // height max(0.063, 0.0235) = 0.063.
        double preferredWidth = Math.min(mapWidth * 0.42, 0.34);
        double preferredHeight = Math.min(mapHeight * 0.12, 0.075) * heightScale;
        double width = Math.max(preferredWidth,
                Math.min(mapWidth - marginU * 2.0, 0.12));
        double height = Math.max(preferredHeight,
                Math.min(mapHeight - marginV * 2.0, 0.028 * heightScale));
        double left = Math.max(map.left() + marginU, right - width);
        double top = Math.max(map.top() + marginV, bottom - height);
        // Null slots are skipped. The first overlapping button that leaves room above it moves the
        // readout just above that button, and the loop then stops, so later buttons are not
        // rechecked. A button too near the top is passed over.
        if (buttons != null) {
            for (Rect button : buttons) {
                if (button == null || !overlaps(left, top, right, bottom, button)) continue;
                double candidateBottom = Math.max(map.top() + marginV, button.top() - marginV);
                double candidateTop = candidateBottom - height;
                if (candidateTop < map.top() + marginV) continue;
                top = candidateTop;
                bottom = candidateBottom;
                break;
            }
        }
        return new Rect(left, top, right, bottom);
    }

    private static boolean overlaps(double left, double top, double right, double bottom, Rect other) {
        // Strict comparisons, so rectangles that only share an edge do not overlap.
        return left < other.right() && right > other.left()
                && top < other.bottom() && bottom > other.top();
    }

    /** The distance readout sits directly above the coordinate readout. */
    public static Rect mapDistanceArea(Rect map, Rect coordinates) {
        // Same width and height as the coordinate readout, sitting a gap of at most 0.008 above
        // it. Both edges are clamped to the map top, so the rectangle can collapse to zero height.
        double gap = Math.min(0.008, map.height() * 0.015);
        double bottom = Math.max(map.top(), coordinates.top() - gap);
        double top = Math.max(map.top(), bottom - coordinates.height());
        return new Rect(coordinates.left(), top, coordinates.right(), bottom);
    }

    /** Cancel (index 0) and confirm (index 1) buttons placed beside the touched point,
     *  flipped to the other side when they would leave the adaptive area. */
    public static Rect[] adaptiveConfirmationButtons(double touchU, double touchV) {
        return adaptiveConfirmationButtons(touchU, touchV, 1.0);
    }

    public static Rect[] adaptiveConfirmationButtons(double touchU, double touchV, double aspect) {
        return adaptiveConfirmationButtons(touchU, touchV, aspect, 1.0);
    }

    public static Rect[] adaptiveConfirmationButtons(double touchU, double touchV, double aspect,
                                                     double screenShortSide) {
        double safeAspect = finitePositive(aspect) ? aspect : 1.0;
        // A non-finite touch falls back to the center. The touch is clamped into ADAPTIVE_AREA
        // before placement.
        double safeU = Mth.clamp(Double.isFinite(touchU) ? touchU : 0.5,
                ADAPTIVE_AREA.left(), ADAPTIVE_AREA.right());
        double safeV = Mth.clamp(Double.isFinite(touchV) ? touchV : 0.5,
                ADAPTIVE_AREA.top(), ADAPTIVE_AREA.bottom());
        double shortSide = safeScreenShortSide(screenShortSide);
        double physicalWidth = physicalScreenWidth(safeAspect, shortSide);
        double physicalHeight = physicalScreenHeight(safeAspect, shortSide);
        // The side is physically square and capped so two buttons fit in width / 2.4 and stay
        // within 24% of the height.
        double side = Math.min(adaptiveControlSize(shortSide),
                Math.min(ADAPTIVE_AREA.width() * physicalWidth / 2.4,
                ADAPTIVE_AREA.height() * physicalHeight * 0.24));
        double width = side / physicalWidth;
        double height = side / physicalHeight;
        double gap = side * 0.16 / physicalWidth;
        double total = width * 2.0 + gap;
        // The pair starts 30% of a button width right of the touch. If that would pass the right
        // edge, it ends 30% left of the touch instead. Example aspect 1, short side 1, touch u
        // 0.8: total ≈ 0.382, so left = 0.8 − 0.053 − 0.382 ≈ 0.365.
        double left = safeU + width * 0.3;
        if (left + total > ADAPTIVE_AREA.right()) {
            left = safeU - width * 0.3 - total;
        }
        left = Mth.clamp(left, ADAPTIVE_AREA.left(), ADAPTIVE_AREA.right() - total);
        // The same flip rule applies vertically: below the touch, or above it if the button would
        // pass the bottom. The clamp then keeps both buttons inside ADAPTIVE_AREA.
        double top = safeV + height * 0.3;
        if (top + height > ADAPTIVE_AREA.bottom()) {
            top = safeV - height * 0.3 - height;
        }
        top = Mth.clamp(top, ADAPTIVE_AREA.top(), ADAPTIVE_AREA.bottom() - height);
        return new Rect[]{
                new Rect(left, top, left + width, top + height),
                new Rect(left + width + gap, top, left + total, top + height)
        };
    }

    /** Up to 8 stock entries. The column count is chosen from the physical
     *  rectangle so that the square icons are as large as possible. */
    public static StockCell[] stockCells(Rect area, int entryCount, double aspect) {
        int count = Mth.clamp(entryCount, 0, 8);
        if (count == 0) return new StockCell[0];
        double safeAspect = finitePositive(aspect) ? aspect : 1.0;
        // Physical width is the u width times the aspect, and the area height is used directly, so
        // the gap and the sides below are in those physical units.
        double physicalAreaWidth = area.width() * safeAspect;
        double gap = Math.min(physicalAreaWidth, area.height()) * 0.05;
        int columns = 1;
        double bestSide = -1.0;
        // Picks the column count with the largest square side. The 1e-6 tolerance keeps ties at
        // fewer columns. Example: 8 entries in a 2 × 1 area with gap 0.05 gives 4 columns (side
        // 0.4625), beating 3 columns (0.3) and 5 columns (0.36).
        for (int candidate = 1; candidate <= count; candidate++) {
            int rows = (count + candidate - 1) / candidate;
            double width = (physicalAreaWidth - gap * (candidate - 1)) / candidate;
            double height = (area.height() - gap * (rows - 1)) / rows;
            double side = Math.min(width, height);
            if (side > bestSide + 1.0e-6) {
                bestSide = side;
                columns = candidate;
            }
        }
        int rows = (count + columns - 1) / columns;
        // Dividing by the aspect converts the physical cell width back to u, and the gap gets the
        // same conversion in the position math below.
        double cellWidth = (physicalAreaWidth - gap * (columns - 1)) / columns / safeAspect;
        double cellHeight = (area.height() - gap * (rows - 1)) / rows;
        // The icon is 94% of the best side, centered in its cell. The amount label covers the
        // lower part of the icon, from 68% of its height down to 2.5% above its bottom, inset 3.5%
        // at each side.
        double side = bestSide * 0.94;
        double iconWidth = side / safeAspect;
        StockCell[] result = new StockCell[count];
        for (int index = 0; index < count; index++) {
            int row = index / columns;
            int rowItems = Math.min(columns, count - row * columns);
            double rowWidth = cellWidth * rowItems + gap / safeAspect * (rowItems - 1);
            double left = area.centerU() - rowWidth * 0.5 + (index % columns) * (cellWidth + gap / safeAspect);
            double top = area.top() + row * (cellHeight + gap);
            Rect cell = new Rect(left, top, left + cellWidth, top + cellHeight);
            Rect icon = new Rect(cell.centerU() - iconWidth * 0.5, cell.centerV() - side * 0.5,
                    cell.centerU() + iconWidth * 0.5, cell.centerV() + side * 0.5);
            Rect amount = new Rect(icon.left() + icon.width() * 0.035, icon.top() + icon.height() * 0.68,
                    icon.right() - icon.width() * 0.035, icon.bottom() - icon.height() * 0.025);
            result[index] = new StockCell(cell, icon, amount);
        }
        return result;
    }

    /** Convert a line segment in a normalized button glyph into a quad of the
     *  requested stroke thickness in screen coordinates. */
    public static GlyphStroke buttonGlyphStroke(Rect button, double fromU, double fromV,
                                                double toU, double toV, double thickness) {
        // The offset (px, py) is perpendicular to the segment and half the thickness long, in
        // glyph units, then scaled by the button size. Example: (0, 0.5) to (1, 0.5) with
        // thickness 0.2 gives corner v values 0.6, 0.6, 0.4, 0.4.
        double dx = toU - fromU;
        double dy = toV - fromV;
        double length = Math.max(1.0e-6, Math.hypot(dx, dy));
        double px = -dy / length * thickness * 0.5;
        double py = dx / length * thickness * 0.5;
        return new GlyphStroke(
                button.left() + (fromU + px) * button.width(),
                button.top() + (fromV + py) * button.height(),
                button.left() + (toU + px) * button.width(),
                button.top() + (toV + py) * button.height(),
                button.left() + (toU - px) * button.width(),
                button.top() + (toV - py) * button.height(),
                button.left() + (fromU - px) * button.width(),
                button.top() + (fromV - py) * button.height());
    }

    public static Rect adaptiveComponentGraph(int componentCount, int componentIndex) {
        return adaptiveComponentGraph(componentCount, componentIndex, 1.0);
    }

    public static Rect adaptiveComponentGraph(int componentCount, int componentIndex,
                                              double aspect) {
        return adaptiveComponentGraph(componentCount, componentIndex, aspect, ADAPTIVE_CONTENT);
    }

    public static Rect adaptiveComponentGraph(int componentCount, int componentIndex,
                                              double aspect, Rect content) {
        // The graph takes the cell from 2% to 72% of its height, inset 10% on each side.
        // adaptiveComponentValue uses 76% to 98%, and adaptiveComponentNumber uses a centered band
        // 22% tall.
        Rect cell = adaptiveComponentCell(componentCount, componentIndex, aspect, content);
        return new Rect(cell.left() + cell.width() * 0.10,
                cell.top() + cell.height() * 0.020,
                cell.right() - cell.width() * 0.10,
                cell.top() + cell.height() * 0.720);
    }

    public static Rect adaptiveComponentValue(int componentCount, int componentIndex) {
        return adaptiveComponentValue(componentCount, componentIndex, 1.0);
    }

    public static Rect adaptiveComponentValue(int componentCount, int componentIndex,
                                              double aspect) {
        return adaptiveComponentValue(componentCount, componentIndex, aspect, ADAPTIVE_CONTENT);
    }

    public static Rect adaptiveComponentValue(int componentCount, int componentIndex,
                                              double aspect, Rect content) {
        Rect cell = adaptiveComponentCell(componentCount, componentIndex, aspect, content);
        return new Rect(cell.left() + cell.width() * 0.060,
                cell.top() + cell.height() * 0.760,
                cell.right() - cell.width() * 0.060,
                cell.bottom() - cell.height() * 0.020);
    }

    public static Rect adaptiveComponentNumber(int componentCount, int componentIndex, double aspect) {
        return adaptiveComponentNumber(componentCount, componentIndex, aspect, ADAPTIVE_CONTENT);
    }

    public static Rect adaptiveComponentNumber(int componentCount, int componentIndex,
                                               double aspect, Rect content) {
        Rect cell = adaptiveComponentCell(componentCount, componentIndex, aspect, content);
        // A band centered on the cell's middle, 11% of the cell height above and below, and inset
        // 6% on each side.
        return new Rect(cell.left() + cell.width() * 0.060,
                cell.centerV() - cell.height() * 0.110,
                cell.right() - cell.width() * 0.060,
                cell.centerV() + cell.height() * 0.110);
    }

    /** Chooses the column count whose cells come closest to a 0.9 physical
     *  aspect, penalising empty grid slots; the last row is centered. */
    public static Rect adaptiveComponentCell(int componentCount, int componentIndex, double aspect) {
        // hitAdaptive passes adaptiveContent(showName, showIdle), so these ADAPTIVE_CONTENT
        // defaults match its touch areas only while at least one of those flags is on.
        return adaptiveComponentCell(componentCount, componentIndex, aspect, ADAPTIVE_CONTENT);
    }

    public static Rect adaptiveComponentCell(int componentCount, int componentIndex,
                                             double aspect, Rect content) {
        int count = boundedCount(componentCount);
        double safeAspect = finitePositive(aspect) ? aspect : 1.0;
        int columns = 1;
        double bestScore = Double.POSITIVE_INFINITY;
        for (int candidate = 1; candidate <= count; candidate++) {
            int candidateRows = (count + candidate - 1) / candidate;
            // Cell physical aspect for this column count. The score is its log distance from 0.9
            // plus 0.08 per empty slot. Example: 4 components, ADAPTIVE_CONTENT, aspect 1 score
            // 1.64, 0.25, 0.32 and 1.14 for 1 to 4 columns, so 2 columns win.
            double cellAspect = (content.width() * safeAspect * candidateRows)
                    / (content.height() * candidate);
            double score = Math.abs(Math.log(cellAspect / 0.90))
                    + (candidate * candidateRows - count) * 0.08;
            if (score < bestScore) {
                bestScore = score;
                columns = candidate;
            }
        }
        int rows = (count + columns - 1) / columns;
        int index = Mth.clamp(componentIndex, 0, count - 1);
        int row = index / columns;
        int col = index % columns;
        // The vertical gap is at most 0.025 or 2.5% of the content height. The horizontal gap is
        // the same physical distance converted to u, also capped at 0.025.
        double gapV = Math.min(0.025, content.height() * 0.025);
        double gapU = Math.min(0.025, gapV / safeAspect);
        double cellWidth = (content.width() - gapU * (columns - 1)) / columns;
        double cellHeight = (content.height() - gapV * (rows - 1)) / rows;
        int rowItems = Math.min(columns, count - row * columns);
        double rowWidth = cellWidth * rowItems + gapU * (rowItems - 1);
        // The last row is centered using full-width cells. An out-of-range index is clamped to the
        // nearest valid cell.
        double left = content.centerU() - rowWidth * 0.5 + col * (cellWidth + gapU);
        double top = content.top() + row * (cellHeight + gapV);
        return new Rect(left, top, left + cellWidth, top + cellHeight);
    }

    public static Rect adaptiveBarTrack(int componentCount, int componentIndex) {
        return adaptiveBarTrack(componentCount, componentIndex, 1.0);
    }

    public static Rect adaptiveBarTrack(int componentCount, int componentIndex, double aspect) {
        return adaptiveBarTrack(componentCount, componentIndex, aspect, ADAPTIVE_CONTENT);
    }

    public static Rect adaptiveBarTrack(int componentCount, int componentIndex,
                                        double aspect, Rect content) {
        Rect graph = adaptiveComponentGraph(componentCount, componentIndex, aspect, content);
        // The track takes 54% of the graph width, centered, at full graph height.
        double width = graph.width() * 0.54;
        return new Rect(graph.centerU() - width * 0.5, graph.top(),
                graph.centerU() + width * 0.5, graph.bottom());
    }

    public static Rect adaptiveHorizontalBarTrack(int componentCount, int componentIndex, double aspect) {
        return adaptiveHorizontalBarTrack(componentCount, componentIndex, aspect, ADAPTIVE_CONTENT);
    }

    public static Rect adaptiveHorizontalBarTrack(int componentCount, int componentIndex,
                                                  double aspect, Rect content) {
        return compactHorizontalBar(adaptiveComponentCell(componentCount, componentIndex,
                aspect, content), aspect).graph();
    }

    public static Rect adaptiveHorizontalBarValue(int componentCount, int componentIndex, double aspect) {
        return adaptiveHorizontalBarValue(componentCount, componentIndex, aspect, ADAPTIVE_CONTENT);
    }

    public static Rect adaptiveHorizontalBarValue(int componentCount, int componentIndex,
                                                  double aspect, Rect content) {
        return compactHorizontalBar(adaptiveComponentCell(componentCount, componentIndex,
                aspect, content), aspect).value();
    }

    public static Gauge adaptiveGauge(int componentCount, int componentIndex) {
        return adaptiveGauge(componentCount, componentIndex, 1.0);
    }

    public static Gauge adaptiveGauge(int componentCount, int componentIndex, double aspect) {
        return adaptiveGauge(componentCount, componentIndex, aspect, ADAPTIVE_CONTENT);
    }

    public static Gauge adaptiveGauge(int componentCount, int componentIndex,
                                      double aspect, Rect content) {
        return compactGauge(adaptiveComponentCell(componentCount, componentIndex, aspect, content), aspect).gauge();
    }

    public static Rect adaptiveGaugeValue(int componentCount, int componentIndex, double aspect) {
        return adaptiveGaugeValue(componentCount, componentIndex, aspect, ADAPTIVE_CONTENT);
    }

    public static Rect adaptiveGaugeValue(int componentCount, int componentIndex,
                                          double aspect, Rect content) {
        return compactGauge(adaptiveComponentCell(componentCount, componentIndex, aspect, content), aspect).value();
    }

    /** A semicircular gauge with its value label below, centered in the cell. */
    private static GaugeGroup compactGauge(Rect cell, double aspect) {
        double safeAspect = finitePositive(aspect) ? aspect : 1.0;
        // The radius is in v units. Example: a 0.4 × 0.3 cell at aspect 1 gives radius min(0.147,
        // 0.15) = 0.147, hub 0.011, gap 0.015 and label 0.072. The group is about 0.245 tall and
        // centered in the cell.
        double radius = Math.min(cell.width() * safeAspect * 0.368, cell.height() * 0.50);
        double hubHeight = radius * 0.075;
        double lowerGauge = radius * 0.100;
        double valueHeight = Math.min(cell.height() * 0.240, radius * 0.650);
        double graphHeight = radius + hubHeight;
        double groupHeight = graphHeight + lowerGauge + valueHeight;
        double top = cell.centerV() - groupHeight * 0.5;
        double pivot = top + radius;
        // The u extent is the radius divided by the aspect, so the dial is a physical semicircle.
        // The touch area is the bounding box of the upper half-disc plus the hub.
        double radiusU = radius / safeAspect;
        Rect touch = new Rect(cell.centerU() - radiusU, top, cell.centerU() + radiusU,
                pivot + hubHeight);
        Rect value = new Rect(cell.left() + cell.width() * 0.060, touch.bottom() + lowerGauge,
                cell.right() - cell.width() * 0.060, top + groupHeight);
        return new GaugeGroup(new Gauge(cell.centerU(), pivot, radius, touch), value);
    }

    private static ChartGroup compactHorizontalBar(Rect cell, double aspect) {
        double safeAspect = finitePositive(aspect) ? aspect : 1.0;
        // The track is at most 29.4% of the cell height and 0.075. The label is at most 22% of the
        // height and 26% of the physical width. The gap is at most 22% of the track and 15% of the
        // label. The group is centered vertically.
        double trackHeight = Math.min(cell.height() * 0.294, 0.075);
        double valueHeight = Math.min(cell.height() * 0.220, cell.width() * safeAspect * 0.26);
        double gap = Math.min(trackHeight * 0.22, valueHeight * 0.15);
        double graphHeight = trackHeight + gap + valueHeight;
        double graphTop = cell.centerV() - graphHeight * 0.5;
        Rect graph = new Rect(cell.left() + cell.width() * 0.10, graphTop,
                cell.right() - cell.width() * 0.10, graphTop + trackHeight);
        Rect value = new Rect(cell.left() + cell.width() * 0.060, graph.bottom() + gap,
                cell.right() - cell.width() * 0.060, graphTop + graphHeight);
        return new ChartGroup(graph, value);
    }

    /** Keeps the switch's physical width-to-height ratio between 1.25 and 3.2. */
    public static Rect adaptiveBooleanSwitch(double aspect) {
        double safeAspect = finitePositive(aspect) ? aspect : 1.0;
        double width = ADAPTIVE_BOOLEAN_SWITCH.width();
        double height = ADAPTIVE_BOOLEAN_SWITCH.height();
        double physicalRatio = width * safeAspect / Math.max(1.0e-6, height);
        // Aspect 1 gives a ratio of 2.35 and no change. Aspect 0.5 gives 1.18, so height becomes
        // min(0.246, 0.16) = 0.16. Aspect 4 gives 9.4, so width becomes min(0.712, 0.136) = 0.136.
        if (physicalRatio < 1.25) {
            height = Math.min(ADAPTIVE_CONTENT.height() * 0.32, width * safeAspect / 1.25);
        } else if (physicalRatio > 3.2) {
            width = Math.min(ADAPTIVE_CONTENT.width() * 0.80, height * 3.2 / safeAspect);
        }
        double centerU = 0.5;
        double centerV = 0.515;
        return new Rect(centerU - width * 0.5, centerV - height * 0.5,
                centerU + width * 0.5, centerV + height * 0.5);
    }

    public static Rect switchTrack(int componentCount, int componentIndex, double aspect,
                                   boolean adaptive) {
        return switchTrack(componentCount, componentIndex, aspect, adaptive, 1.0);
    }

    public static Rect switchTrack(int componentCount, int componentIndex, double aspect,
                                   boolean adaptive, double screenShortSide) {
        return switchTrack(componentCount, componentIndex, aspect, adaptive,
                screenShortSide, ADAPTIVE_CONTENT);
    }

    public static Rect switchTrack(int componentCount, int componentIndex, double aspect,
                                   boolean adaptive, double screenShortSide,
                                   Rect content) {
        // On the fixed screen, only a single component uses the constant rectangle. Several
        // components get computed tracks.
        if (!adaptive && boundedCount(componentCount) == 1) return BOOLEAN_SWITCH;
        double safeAspect = finitePositive(aspect) ? aspect : 1.0;
        double shortSide = safeScreenShortSide(screenShortSide);
        double physicalWidth = physicalScreenWidth(safeAspect, shortSide);
        double physicalHeight = physicalScreenHeight(safeAspect, shortSide);
        Rect cell = switchCell(componentCount, componentIndex, safeAspect, adaptive,
                content);
        // The width is capped by 78% of the cell width, by 2.35 times the allowed height, and by
        // max(0.48, 2.8 × control size). The height never exceeds width / 2.35, so the track is at
        // least 2.35 times wider than tall physically.
        double physicalTrackWidth = Math.min(cell.width() * physicalWidth * 0.78,
                Math.min(cell.height() * physicalHeight * 0.46 * 2.35,
                Math.max(0.48, adaptiveControlSize(shortSide) * 2.8)));
        double physicalTrackHeight = Math.min(cell.height() * physicalHeight * 0.46,
                physicalTrackWidth / 2.35);
        double trackWidth = physicalTrackWidth / physicalWidth;
        double trackHeight = physicalTrackHeight / physicalHeight;
        // Centered 6% of the cell height below the cell center, leaving space above for
        // switchName.
        double centerV = cell.centerV() + cell.height() * 0.060;
        Rect track = new Rect(cell.centerU() - trackWidth * 0.5, centerV - trackHeight * 0.5,
                cell.centerU() + trackWidth * 0.5, centerV + trackHeight * 0.5);
        return track;
    }

    public static Rect switchName(int componentCount, int componentIndex, double aspect,
                                  boolean adaptive) {
        return switchName(componentCount, componentIndex, aspect, adaptive, 1.0);
    }

    public static Rect switchName(int componentCount, int componentIndex, double aspect,
                                  boolean adaptive, double screenShortSide) {
        return switchName(componentCount, componentIndex, aspect, adaptive,
                screenShortSide, ADAPTIVE_CONTENT);
    }

    public static Rect switchName(int componentCount, int componentIndex, double aspect,
                                  boolean adaptive, double screenShortSide,
                                  Rect content) {
        Rect cell = switchCell(componentCount, componentIndex, aspect, adaptive,
                content);
        Rect track = switchTrack(componentCount, componentIndex, aspect, adaptive,
                screenShortSide, content);
        // The label runs from 6% down the cell to 4% of the cell height above the track. It keeps
        // a minimum bottom at 7% of the cell height.
        return new Rect(cell.left() + cell.width() * 0.040, cell.top() + cell.height() * 0.060,
                cell.right() - cell.width() * 0.040,
                Math.max(cell.top() + cell.height() * 0.070, track.top() - cell.height() * 0.040));
    }

    /** On the fixed screen, the adaptive cell is remapped from ADAPTIVE_CONTENT into CONTENT. */
    private static Rect switchCell(int componentCount, int componentIndex, double aspect,
                                   boolean adaptive, Rect content) {
        // Non-adaptive cells are computed in ADAPTIVE_CONTENT and then mapped linearly into
        // CONTENT, ignoring the content argument. Example: u 0.055 maps to 0.145 and u 0.945 to
        // 0.855.
        Rect cell = adaptiveComponentCell(componentCount, componentIndex, aspect,
                adaptive ? content : ADAPTIVE_CONTENT);
        if (adaptive) return cell;
        return new Rect(CONTENT.left() + (cell.left() - ADAPTIVE_CONTENT.left()) / ADAPTIVE_CONTENT.width() * CONTENT.width(),
                CONTENT.top() + (cell.top() - ADAPTIVE_CONTENT.top()) / ADAPTIVE_CONTENT.height() * CONTENT.height(),
                CONTENT.left() + (cell.right() - ADAPTIVE_CONTENT.left()) / ADAPTIVE_CONTENT.width() * CONTENT.width(),
                CONTENT.top() + (cell.bottom() - ADAPTIVE_CONTENT.top()) / ADAPTIVE_CONTENT.height() * CONTENT.height());
    }

    private static double fixedAspect() {
        // Numerically equals 1.578125 / 1.5125, the ratio of the local screen width to its height.
        return 1.0433884297520661;
    }

    private static double safeScreenShortSide(double value) {
        return finitePositive(value) ? value : 1.0;
    }

    private static double physicalScreenWidth(double aspect, double shortSide) {
        // In both branches physical width divided by physical height equals the aspect, and the
        // short side is the smaller dimension. Aspect 2 with short side 1 gives 2 × 1; aspect 0.5
        // gives 1 × 2.
        return aspect >= 1.0 ? shortSide * aspect : shortSide;
    }

    private static double physicalScreenHeight(double aspect, double shortSide) {
        return aspect >= 1.0 ? shortSide : shortSide / aspect;
    }

    /** Control size grows sublinearly with the screen's short side, clamped to [0.14, 0.36]. */
    private static double adaptiveControlSize(double shortSide) {
        double safeShortSide = safeScreenShortSide(shortSide);
        // Grows with short side to the power 0.35. Short side 0.75 gives 0.16, and short side 1
        // gives about 0.177.
        return Mth.clamp(0.16 * Math.pow(safeShortSide / 0.75, 0.35), 0.14, 0.36);
    }

    private static boolean finitePositive(double value) {
        // Rejects NaN, infinities, zero, negatives and anything up to 1e-6.
        return Double.isFinite(value) && value > 1.0e-6;
    }

    /** Snaps values near either end of the track to exactly 0 or 1. */
    private static double snapEndpoint(double normalized) {
        // Examples: 0.03 becomes 0, 0.97 becomes 1, 0.5 stays, and −0.2 clamps to 0.
        double clamped = Mth.clamp(normalized, 0.0, 1.0);
        if (clamped <= ENDPOINT_SNAP) return 0.0;
        if (clamped >= 1.0 - ENDPOINT_SNAP) return 1.0;
        return clamped;
    }

    public enum Action {
        NONE,
        PREVIOUS,
        NEXT,
        TEXT_OPTION,
        BOOLEAN_SWITCH,
        REAL_VALUE,
        MAP_ZOOM_OUT,
        MAP_ZOOM_IN,
        MAP_SHOW_ENTITIES,
        MAP_SHOW_HOSTILES,
        MAP_FAVORITE,
        MAP_ROTATE,
        MAP_REFRESH,
        MAP_REDIRECT,
        MAP_TARGET,
        CANCEL_CHANGE,
        CONFIRM_CHANGE,
        LOGISTICS_SEND,
        DIALOGUE_CLEAR
    }

    /**
     * componentIndex is −1 for actions not tied to a component or option. mapU and mapV are set
     * only by MAP_TARGET hits and are 0 otherwise.
     */
    public record Hit(Action action, int componentIndex, double normalizedValue,
                      double mapU, double mapV) {
        public static final Hit NONE = new Hit(Action.NONE, -1, 0.0, 0.0, 0.0);

        public Hit(Action action, int componentIndex, double normalizedValue) {
            this(action, componentIndex, normalizedValue, 0.0, 0.0);
        }
    }

    /**
     * The center v is the pivot of the dial. The radius is in v units, with the u extent given by
     * radius / aspect.
     */
    public record Gauge(double centerU, double centerV, double radius, Rect touchArea) {
    }

    private record GaugeGroup(Gauge gauge, Rect value) {
    }

    /** Horizontal bar track and its value label. */
    private record ChartGroup(Rect graph, Rect value) {
    }

    /** A stock entry's cell, its square icon area, and the amount label area. */
    public record StockCell(Rect cell, Rect icon, Rect amount) {
    }

    /**
     * Corners in order: start plus offset, end plus offset, end minus offset, start minus offset,
     * which traces the quad's outline.
     */
    public record GlyphStroke(double u0, double v0, double u1, double v1,
                              double u2, double v2, double u3, double v3) {
    }

    public record Rect(double left, double top, double right, double bottom) {
        public Rect {
            // Zero width or height is allowed. Only an inverted rectangle throws, so layout code
            // must keep its clamps ordered.
            if (left > right || top > bottom) {
                throw new IllegalArgumentException("inverted screen rectangle");
            }
        }

        public double width() {
            return right - left;
        }

        public double height() {
            return bottom - top;
        }

        public double centerU() {
            return (left + right) * 0.5;
        }

        public double centerV() {
            return (top + bottom) * 0.5;
        }

        public boolean contains(double u, double v) {
            // Edges are inclusive, so a touch on a shared border goes to whichever rectangle is
            // tested first.
            return u >= left && u <= right && v >= top && v <= bottom;
        }

        public boolean contains(double u, double v, double margin) {
            // A negative margin counts as zero, so the margin can only enlarge the area.
            double safeMargin = Math.max(0.0, margin);
            return u >= left - safeMargin && u <= right + safeMargin
                    && v >= top - safeMargin && v <= bottom + safeMargin;
        }
    }
}
