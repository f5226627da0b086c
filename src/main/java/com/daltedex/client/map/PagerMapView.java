/*
 * Builds and updates pager-map viewports: fitting every map point on screen, panning by a
 * screen-space drag and zooming about the pointer. Each method returns a new Viewport with
 * rotation 0 instead of changing the old one. Pan and zoom clamp the centre to ±30,000,000 world
 * units.
 */
package com.daltedex.client.map;

import com.daltedex.bridge.BridgeMapGeometry;
import com.daltedex.bridge.model.BridgeMapData;

import net.minecraft.util.Mth;

public final class PagerMapView {
    private PagerMapView() {
    }

    public static BridgeMapGeometry.Viewport fit(
            BridgeMapData geometry,
            BridgeMapGeometry.ScreenRect screen
    ) {
        double minX = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        // Collects the bounding box of all named points; if there are no points, the minimum stays
        // at positive infinity.
        for (BridgeMapData.NamedPoint named : geometry.allPoints()) {
            minX = Math.min(minX, named.point().x());
            minZ = Math.min(minZ, named.point().z());
            maxX = Math.max(maxX, named.point().x());
            maxZ = Math.max(maxZ, named.point().z());
        }
        // With no points, the map falls back to a view centred on the origin at one world unit per
        // screen unit.
        if (!Double.isFinite(minX)) {
            return new BridgeMapGeometry.Viewport(screen, 0.0D, 0.0D, 1.0D, 0);
        }
        // The margin is 14% of the shorter screen side, kept within 5..16; for example, a 100x60
        // screen gives a margin of 8.4.
        double margin = Math.clamp(Math.min(screen.width(), screen.height()) * 0.14D,
                5.0D, 16.0D);
        // Scale is in world units per screen unit and takes the larger of the two spans divided by
        // the room left inside the margins. A floor makes the shorter side show at least 32 world
        // units, and Math.max(1, ...) keeps each divisor positive on tiny screens. For example, a
        // 300 by 20 span on 100x60 gives 300/83.2 ≈ 3.61, which beats both 20/43.2 and 32/60.
        double scale = Math.max(
                32.0D / Math.min(screen.width(), screen.height()),
                Math.max(
                (maxX - minX) / Math.max(1.0D, screen.width() - margin * 2.0D),
                (maxZ - minZ) / Math.max(1.0D, screen.height() - margin * 2.0D)
        ));
        return new BridgeMapGeometry.Viewport(
                screen,
                minX + (maxX - minX) / 2.0D,
                minZ + (maxZ - minZ) / 2.0D,
                scale,
                0
        );
    }

    public static BridgeMapGeometry.Viewport pan(
            BridgeMapGeometry.Viewport viewport,
            double screenDx,
            double screenDy
    ) {
        // The centre moves opposite to the drag, converted to world units at the current scale, so
        // the content follows the pointer.
        return new BridgeMapGeometry.Viewport(
                viewport.screen(),
                Mth.clamp(viewport.centerX() - screenDx * viewport.worldUnitsPerScreenUnit(),
                        -30_000_000.0D, 30_000_000.0D),
                Mth.clamp(viewport.centerZ() - screenDy * viewport.worldUnitsPerScreenUnit(),
                        -30_000_000.0D, 30_000_000.0D),
                viewport.worldUnitsPerScreenUnit(),
                0
        );
    }

    public static BridgeMapGeometry.Viewport zoom(
            BridgeMapGeometry.Viewport viewport,
            double screenX,
            double screenY,
            double wheel
    ) {
        // The world point under the pointer is captured before rescaling so that it can be kept in
        // place.
        BridgeMapGeometry.WorldXZ pointer = viewport.screenToWorld(screenX, screenY);
        // Each positive wheel step divides the scale by 1.25 to zoom in and each negative step
        // multiplies it by 1.25, with the result held between 0.02 and 8,000,000.
        double scale = Mth.clamp(
                viewport.worldUnitsPerScreenUnit() * Math.pow(1.25D, -wheel),
                0.02D,
                8_000_000.0D
        );
        // Re-centres the view so the captured world point sits under the pointer again at the new
        // scale; the offset is applied without any rotation, matching the zero rotation of the
        // viewports built here.
        double centerX = pointer.x() - (screenX - viewport.screen().centerX()) * scale;
        double centerZ = pointer.z() - (screenY - viewport.screen().centerY()) * scale;
        return new BridgeMapGeometry.Viewport(
                viewport.screen(),
                Mth.clamp(centerX, -30_000_000.0D, 30_000_000.0D),
                Mth.clamp(centerZ, -30_000_000.0D, 30_000_000.0D),
                scale,
                0
        );
    }
}
