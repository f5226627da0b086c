/*
 * Lever geometry: slot size from a length, the travel distance for a 0..1 value, and conversions
 * from mouse look or scroll deltas into a new 0..1 value.
 */
package com.daltedex.compat.dashpanels;

public final class PanelLeverGeometry {
    private PanelLeverGeometry() {}

    public record Layout(boolean horizontal, int length) {
        public int width() { return horizontal ? length : 3; }
        public int height() { return horizontal ? 3 : length; }
        public double travel(double value) {
            value = Math.clamp(Double.isFinite(value) ? value : 0, 0, 1);
            // Travel is measured in sixteenths. With length 10 and value 1 the result is 9/16 =
            // 0.5625.
            return value * (length - 1) / 16d;
        }
    }

    public static Layout layout(boolean horizontal, boolean controls, int slotWidth, int slotHeight) {
        // The length depends only on `controls`: 10 when true, otherwise 5.
        return new Layout(horizontal, controls ? 10 : 5);
    }

    public static double drag(boolean horizontal, double value, double yaw, double pitch) {
        return drag(horizontal, value, yaw, pitch, 1);
    }

    public static double sensitivity(double sensitivity, boolean controls) {
        // Non-positive or non-finite input falls back to 0.4 with controls, otherwise 1.
        if(!Double.isFinite(sensitivity) || sensitivity <= 0) return controls ? .4 : 1;
        return Math.clamp(sensitivity, .01, 10);
    }

    public static double drag(boolean horizontal, double value, double yaw, double pitch, double sensitivity) {
        double movement = horizontal ? -yaw : -pitch;
        if(!Double.isFinite(movement)) return value;
        // At sensitivity 1, 180 degrees of rotation covers the full range, and the sign is
        // inverted. For example, a horizontal lever at 0.5 with yaw -45 moves to 0.75.
        return Math.clamp(value + movement / 180d * sensitivity(sensitivity, false), 0, 1);
    }

    public static double scroll(double value, double amount, double sensitivity) {
        if(!Double.isFinite(amount)) return value;
        // A scroll amount of 15 at sensitivity 1 moves the value by 0.5.
        double movement = amount / 15d * sensitivity(sensitivity, false) / 2d;
        return Math.clamp(value + movement, 0, 1);
    }
}
