/*
 * Geometry for a map drawn in the unit disk: clips line segments to the circle, clips polygons
 * against a 48-sided polygon that approximates it, and places label boxes inside a circle of
 * radius 0.95. The edge normals are filled once by the static block and only read afterwards,
 * through distance, by clipPolygon.
 */
package com.daltedex.compat.dashpanels;

import java.util.ArrayList;
import java.util.List;

public final class PanelMapGeometry {
    public record Point(double x, double y) {
        public boolean inside() { return x * x + y * y <= 1.000000000001D; }
    }

    public record Segment(Point from, Point to) { }

    public record Label(double x, double y, double width, double height) { }

    private static final int EDGES = 48;
    /**
     * Distance from the centre to each clipping edge; a point whose radius is at most this lies on
     * the kept side of every edge.
     */
    private static final double INNER = Math.cos(0.06544984694978735D);
    private static final double[] NORMAL_X = new double[EDGES];
    private static final double[] NORMAL_Y = new double[EDGES];

    static {
        for (int i = 0; i < EDGES; i++) {
            var angle = (i + 0.5D) * Math.PI * 2D / EDGES;
            NORMAL_X[i] = Math.cos(angle);
            NORMAL_Y[i] = Math.sin(angle);
        }
    }

    private PanelMapGeometry() { }

    // Intersection between the segment and the unit disk, or null when they do not meet.
    public static Segment clip(Point from, Point to) {
        var dx = to.x - from.x;
        var dy = to.y - from.y;
        var length = Math.hypot(dx, dy);
        if (!Double.isFinite(length)) return null;
        if (length < 1.0E-14D) return from.inside() ? new Segment(from, to) : null;
        var ux = dx / length;
        var uy = dy / length;
        // With a unit direction, dot locates the closest approach to the centre along the line,
        // cross is the line's distance from the centre, and root is half the chord. For (-2,0) to
        // (2,0): dot -2, cross 0, root 1, so start 1 and end 3 give (-1,0) to (1,0).
        var dot = from.x * ux + from.y * uy;
        var cross = from.x * uy - from.y * ux;
        var discriminant = 1.0D - cross * cross;
        if (discriminant < 0.0D) return null;
        var root = Math.sqrt(Math.max(0.0D, discriminant));
        var start = Math.max(0.0D, -dot - root);
        var end = Math.min(length, -dot + root);
        if (start > end) return null;
        return new Segment(
            new Point(from.x + ux * start, from.y + uy * start),
            new Point(from.x + ux * end, from.y + uy * end));
    }

    // Clip the polygon edge by edge against a regular 48-gon inscribed in the unit circle.
    public static java.util.List<Point> clipPolygon(java.util.List<Point> input) {
        if (input.size() < 3) return java.util.List.of();
        var fullyInside = true;
        for (var point : input) fullyInside &= point.x * point.x + point.y * point.y <= INNER * INNER;
        // Returns the same list instance when no edge can cut it.
        if (fullyInside) return input;
        var output = input;
        // Each pass keeps the part on the inner side of one edge; an emptied polygon stops the
        // loop and is returned empty.
        for (var edge = 0; edge < EDGES && !output.isEmpty(); edge++) {
            var next = new ArrayList<Point>(output.size() + 1);
            var previous = output.getLast();
            var previousDistance = distance(previous, edge);
            for (var current : output) {
                var currentDistance = distance(current, edge);
                if (previousDistance >= 0.0D != currentDistance >= 0.0D) {
                    // The signs differ, so the denominator is nonzero; distances 0.2 and -0.2 give
                    // t = 0.5, the midpoint.
                    var t = previousDistance / (previousDistance - currentDistance);
                    next.add(new Point(
                        previous.x + (current.x - previous.x) * t,
                        previous.y + (current.y - previous.y) * t));
                }
                if (currentDistance >= 0.0D) next.add(current);
                previous = current;
                previousDistance = currentDistance;
            }
            output = next;
        }
        return output;
    }

    private static double distance(Point point, int edge) {
        return INNER - point.x * NORMAL_X[edge] - point.y * NORMAL_Y[edge];
    }

    // Place a label box next to the anchor, kept inside a circle of radius 0.95.
    public static Label label(Point anchor, double width, double requestedHeight) {
        width = Math.clamp(width, 0.0D, 1.6D);
        var height = Math.clamp(requestedHeight, 0.0D, 0.30D);
        var top = anchor.y - 0.055D - height;
        // Move to the other side of the anchor when the lower bound would be passed.
        if (top < -0.85D) top = anchor.y + 0.055D;
        top = Math.clamp(top, -0.85D, 0.85D - height);
        var bottom = top + height;
        var farY = Math.max(Math.abs(top), Math.abs(bottom));
        var safeRadius = Math.sqrt(Math.max(0.0D, 0.9025D - farY * farY));
        var maxWidth = safeRadius * 2D;
        // Capping width at the chord keeps safeRadius - width at or above -safeRadius, as the
        // clamp below needs. Anchor (0,0) with height 0.1 gives top -0.155, safeRadius about
        // 0.937, and a 1.6 wide box at left -0.8.
        width = Math.min(width, maxWidth);
        var left = Math.clamp(anchor.x - width * 0.5D, -safeRadius, safeRadius - width);
        return new Label(left, top, width, height);
    }
}
