package com.daltedex.bridge;

import com.daltedex.bridge.model.BridgeScreenPlacement;

/** Shared renderer and input coordinate model for a placed bridge screen. */
public final class AdaptiveBridgeScreenLayout {
    /** Inset applied on each outer edge of the display. */
    public static final double BORDER = 0.125D;

    /** Depth offset of the screen face. */
    public static final float FACE_Z = -0.0002f;

    /**
     * Multiplier for content depth relative to the face; the value stands as given.
     */
    public static final float CONTENT_DEPTH_SCALE = 0.05f;

    private AdaptiveBridgeScreenLayout() {}

    /**
     * The border is trimmed only on edges that touch the outer screen edge. For a 3-wide screen, a
     * placement at x 2 with width 1 spans 2.0 to 2.875.
     */
    public static Region region(BridgeScreenPlacement placement, int screenWidth, int screenHeight) {
        double left = placement.x() + (placement.x() == 0 ? BORDER : 0.0D);
        double top = placement.y() + (placement.y() == 0 ? BORDER : 0.0D);
        double right = placement.x() + placement.width()
                - (placement.x() + placement.width() == screenWidth ? BORDER : 0.0D);
        double bottom = placement.y() + placement.height()
                - (placement.y() + placement.height() == screenHeight ? BORDER : 0.0D);
        return new Region(left, top, right, bottom);
    }

    /** Rectangle of a placement within the whole screen. */
    public record Region(
            double left,
            double top,
            double right,
            double bottom
    ) {
        public double width() { return right - left; }
        public double height() { return bottom - top; }

        /**
         * Bounds are inclusive, so a point on a shared edge lies in both neighbouring regions.
         */
        public boolean contains(double x, double y) {
            return x >= left && x <= right && y >= top && y <= bottom;
        }

        /**
         * Maps x to 0 at left and 1 at right; a zero-width region divides by zero.
         */
        public double visualU(double x) { return (x - left) / width(); }
        public double visualV(double y) { return (y - top) / height(); }

        /**
         * Bounds reflected as {@code 1 - edge}; reflecting about the rectangle
         * keeps the returned intervals ordered.
         */
        public double authoredLeft() { return 1.0D - right; }
        public double authoredRight() { return 1.0D - left; }
        public double authoredBottom() { return 1.0D - bottom; }
        public double authoredTop() { return 1.0D - top; }

        // Aliases for width() and height().
        public double mapWidth() { return width(); }
        public double mapHeight() { return height(); }
    }
}
