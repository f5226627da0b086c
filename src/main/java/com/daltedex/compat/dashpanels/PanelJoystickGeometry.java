/*
 * Joystick math: sensitivity and drag map pointer movement onto a 0..1 position, and regions
 * splits the unit square into one convex cell per usable node. Each cell holds the points closer
 * to that node than to any other. A cell starts as the whole square and is cut by clip once for
 * each other node, along the perpendicular bisector between the two.
 */
package com.daltedex.compat.dashpanels;

import java.util.ArrayList;
import java.util.List;

public final class PanelJoystickGeometry {
    private PanelJoystickGeometry() {}

    /**
     * Non-finite sensitivities fall back to 1, and others are held within 0.1..5.
     */
    public static double sensitivity(double value) {
        return Double.isFinite(value) ? Math.clamp(value, 0.1D, 5.0D) : 1.0D;
    }

    public static double controlScale(double sensitivity) { return 1.0D / sensitivity(sensitivity); }

    /**
     * At sensitivity 1, 360 units of drag sweep the whole 0..1 range, so start 0.5 with drag 90
     * gives 0.75, while at sensitivity 2 the same drag reaches 1.0. A non-finite drag leaves start
     * unchanged.
     */
    public static double drag(double start, double drag, double sensitivity) {
        return !Double.isFinite(drag) ? start : Math.clamp(start + drag /
            (360.0D * controlScale(sensitivity)), 0.0D, 1.0D);
    }

    public record Region(int nodeIndex, List<PanelJoystickProgram.Pair> polygon) {}

    public static List<Region> regions(List<PanelJoystickProgram.Pair> nodes) {
        var regions = new ArrayList<Region>();
        // Only the first 128 nodes take part, both as sites and as neighbours; nodes that are
        // null, invalid or outside the unit square get no region and cut no other cell.
        int limit = Math.min(128, nodes.size());

        for (int nodeIndex = 0; nodeIndex < limit; nodeIndex++) {
            var site = nodes.get(nodeIndex);
            if (!normalized(site)) continue;
            var polygon = List.of(
                new PanelJoystickProgram.Pair(0D, 0D),
                new PanelJoystickProgram.Pair(1D, 0D),
                new PanelJoystickProgram.Pair(1D, 1D),
                new PanelJoystickProgram.Pair(0D, 1D));
            for (int otherIndex = 0; otherIndex < limit && !polygon.isEmpty(); otherIndex++) {
                var other = nodes.get(otherIndex);
                if (nodeIndex == otherIndex || !normalized(other)) continue;
                // Coincident nodes have no bisector, so the lowest-index copy keeps its cell and
                // every later copy gets an empty one, which also ends its loop.
                if (site.x() == other.x() && site.y() == other.y()) {
                    if (otherIndex < nodeIndex) polygon = List.of();
                    continue;
                }
                // Cuts along the line through the midpoint whose normal points from site to other,
                // keeping the site's side.
                polygon = clip(polygon, (site.x() + other.x()) * 0.5D,
                    (site.y() + other.y()) * 0.5D, other.x() - site.x(), other.y() - site.y());
            }
            // Cells left with fewer than three points are dropped, so the result may be shorter
            // than the node list; nodeIndex ties each region back to its node.
            if (polygon.size() >= 3) regions.add(new Region(nodeIndex, List.copyOf(polygon)));
        }
        return List.copyOf(regions);
    }

    private static boolean normalized(PanelJoystickProgram.Pair point) {
        return point != null && point.valid() && point.x() >= 0D && point.x() <= 1D
            && point.y() >= 0D && point.y() <= 1D;
    }

    /**
     * Clips a convex polygon to the half-plane where the dot product of (point - midpoint) with
     * the normal is <= 0, walking each edge from the previous vertex to the current one. The
     * polygon must be non-empty, because the walk starts from its last vertex.
     */
    private static List<PanelJoystickProgram.Pair> clip(
        List<PanelJoystickProgram.Pair> polygon, double midX, double midY, double normalX, double normalY) {
        var result = new ArrayList<PanelJoystickProgram.Pair>();
        var previous = polygon.getLast();
        double previousDistance = (previous.x() - midX) * normalX + (previous.y() - midY) * normalY;
        for (var current : polygon) {
            double distance = (current.x() - midX) * normalX + (current.y() - midY) * normalY;
            if ((distance <= 0D) != (previousDistance <= 0D)) {
                // An edge that crosses the line adds its crossing point; distances of 0.2 then
                // -0.2 give interpolation 0.5, the edge's midpoint. The two distances fall on
                // opposite sides of zero, so the denominator is never zero.
                double interpolation = previousDistance / (previousDistance - distance);
                result.add(new PanelJoystickProgram.Pair(
                    previous.x() + (current.x() - previous.x()) * interpolation,
                    previous.y() + (current.y() - previous.y()) * interpolation));
            }
            if (distance <= 0D) result.add(current);
            previous = current;
            previousDistance = distance;
        }
        return result;
    }
}
