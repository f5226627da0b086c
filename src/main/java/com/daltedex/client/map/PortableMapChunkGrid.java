/*
 * Picks a grid spacing that is a power-of-two multiple of 16 to suit the current zoom, and snaps a
 * screen point to nearby grid lines or intersections. All distances are measured in screen units.
 */
package com.daltedex.client.map;

import com.daltedex.bridge.BridgeMapGeometry;

public final class PortableMapChunkGrid {
    private static final int MIN_SPACING = 12;
    private static final double LINE_RADIUS = 3.0D;
    private static final double INTERSECTION_RADIUS = 6.0D;

    private PortableMapChunkGrid() {
    }

    /**
     * Starts at 16 and doubles until lines are at least 12 screen units apart or the cap is
     * reached; at 3 world units per screen unit, 16 and 32 fail (5.3 and 10.7) and 64 passes
     * (21.3).
     */
    public static int step(BridgeMapGeometry.Viewport viewport) {
        int step = 16;
        while (step < 67_108_864 && step / viewport.worldUnitsPerScreenUnit() < MIN_SPACING) {
            step *= 2;
        }
        return step;
    }

    public static BridgeMapGeometry.WorldXZ snap(
            BridgeMapGeometry.Viewport viewport,
            double screenX,
            double screenY
    ) {
        int step = step(viewport);
        BridgeMapGeometry.WorldXZ world = viewport.screenToWorld(screenX, screenY);
        // Math.rint rounds to the nearest multiple of step, and ties go to the even multiple.
        double snappedX = Math.rint(world.x() / step) * step;
        double snappedZ = Math.rint(world.z() / step) * step;
        // A candidate line that projects outside the screen counts as infinitely far away, so the
        // point never snaps to it.
        double dx = viewport.worldToScreen(snappedX, world.z()).inside()
                ? Math.abs(world.x() - snappedX) / viewport.worldUnitsPerScreenUnit()
                : Double.POSITIVE_INFINITY;
        double dz = viewport.worldToScreen(world.x(), snappedZ).inside()
                ? Math.abs(world.z() - snappedZ) / viewport.worldUnitsPerScreenUnit()
                : Double.POSITIVE_INFINITY;
        // Within 6 screen units of an intersection, both axes snap; otherwise the nearer single
        // line within 3 units wins, and null means the point does not snap.
        if (dx * dx + dz * dz <= INTERSECTION_RADIUS * INTERSECTION_RADIUS) {
            return new BridgeMapGeometry.WorldXZ(snappedX, snappedZ);
        }
        if (dx <= dz && dx <= LINE_RADIUS) {
            return new BridgeMapGeometry.WorldXZ(snappedX, world.z());
        }
        if (dz <= LINE_RADIUS) {
            return new BridgeMapGeometry.WorldXZ(world.x(), snappedZ);
        }
        return null;
    }
}
