/*
 * Collects nearby living entities and contraption entities as map contacts and picks the contact
 * or waypoint nearest a clicked screen position. scan filters entities by the hostile and
 * non-hostile mask bits and keeps those within 64 blocks horizontally and vertically of the
 * origin. Of these it keeps the nearest 256 by horizontal distance. snap projects waypoints and
 * visible markers through the viewport and returns the closest one within a pixel radius.
 */
package com.daltedex.bridge;

import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.network.AFNLinkRange;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.PriorityQueue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Map entity and contraption contact budget and screen-space hit testing. */
public final class MapEntityMarkers {
    /** Maximum markers returned by one scan. */
    public static final int MAX_MARKERS = 256;
    /** Scan interval in ticks. */
    public static final int INTERVAL_TICKS = 10;
    /** Scan radius in blocks. */
    public static final double RADIUS = 64.0;
    /** Mask bit for non-hostile entities. */
    public static final int ENTITIES = 1;
    /** Mask bit for hostile entities. */
    public static final int HOSTILES = 2;

    private MapEntityMarkers() {}

    /** Position of one entity contact on the map. */
    public record Marker(int entityId, double x, double y, double z, boolean hostile) {
        public Marker {
            // Rejects non-finite coordinates and any coordinate beyond 30,000,000 in magnitude.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || Math.abs(x) > 30_000_000.0 || Math.abs(y) > 30_000_000.0
                    || Math.abs(z) > 30_000_000.0)
                throw new IllegalArgumentException("Invalid map contact");
        }

        /**
         * Two-dimensional contacts get entity id 0 and y 0.
         */
        public Marker(double x, double z, boolean hostile) { this(0, x, 0.0, z, hostile); }
        /**
         * Hostile markers need the HOSTILES bit and others need the ENTITIES bit; mask 2 shows
         * only hostiles, and mask 3 shows both.
         */
        public boolean visible(int mask) { return (mask & (hostile ? HOSTILES : ENTITIES)) != 0; }
        public BridgeMapPoint point() { return new BridgeMapPoint(x, y, z); }
    }

    /** Return the nearest visible waypoint or contact within the radius of a viewport pixel. */
    public static Optional<BridgeMapPoint> snap(BridgeMapGeometry.Viewport viewport,
                                                double screenX, double screenY,
                                                double radius,
                                                List<BridgeMapPoint> waypoints,
                                                List<Marker> markers, int mask) {
        if (!Double.isFinite(screenX) || !Double.isFinite(screenY)
                || !Double.isFinite(radius) || radius < 0.0) return Optional.empty();
        BridgeMapPoint best = null;
        // Distances are compared squared in pixels, and starting at radius squared rejects
        // anything farther than radius; for example, radius 4 accepts up to 16.
        double bestDistance = radius * radius;
        for (BridgeMapPoint waypoint : waypoints) {
            BridgeMapGeometry.ScreenPoint projected = viewport.worldToScreen(waypoint);
            double distance = Math.pow(projected.x() - screenX, 2)
                    + Math.pow(projected.y() - screenY, 2);
            // On equal distance, a later waypoint replaces an earlier one.
            if (projected.inside() && distance <= bestDistance) {
                bestDistance = distance;
                best = waypoint;
            }
        }
        for (Marker marker : markers) {
            if (!marker.visible(mask)) continue;
            BridgeMapGeometry.ScreenPoint projected = viewport.worldToScreen(marker.x, marker.z);
            double distance = Math.pow(projected.x() - screenX, 2)
                    + Math.pow(projected.y() - screenY, 2);
            // Once something is chosen, a marker needs a strictly smaller distance, so on ties
            // waypoints and earlier markers win. Only a marker's x and z are projected.
            if (projected.inside() && distance <= bestDistance && (best == null || distance < bestDistance)) {
                bestDistance = distance;
                best = marker.point();
            }
        }
        return Optional.ofNullable(best);
    }

    /** Deterministically choose living entities and contraptions inside the budget. */
    public static List<Marker> scan(Level level, Vec3 origin, int mask) {
        // An empty mask or a missing or non-finite origin yields no markers.
        if (level == null || origin == null || (mask & (ENTITIES | HOSTILES)) == 0
                || !Double.isFinite(origin.x) || !Double.isFinite(origin.y) || !Double.isFinite(origin.z)) return List.of();
        Level root = AFNLinkRange.rootLevel(level);
        AABB box = new AABB(origin.x - RADIUS, origin.y - RADIUS, origin.z - RADIUS,
                origin.x + RADIUS, origin.y + RADIUS, origin.z + RADIUS);
        Comparator<Marker> selectedOrder = Comparator
                .comparingDouble((Marker m) -> distanceSquared(m, origin))
                .thenComparingDouble(Marker::x).thenComparingDouble(Marker::z);
        // Entities are not provided in a fixed order, so keep only the nearest
        // budget while the scan is in progress. The worst selected element is at
        // the head of this bounded reverse-order heap and is replaced only by
        // candidates that sort strictly before it.
        PriorityQueue<Marker> selected =
                new PriorityQueue<>(MAX_MARKERS, selectedOrder.reversed());
        for (Entity entity : root.getEntities((Entity) null, box,
                candidate -> candidate.isAlive() && !candidate.isSpectator()
                        && (candidate instanceof LivingEntity || isSableStructureEntity(candidate)))) {
            boolean hostile = entity instanceof Enemy;
            if ((mask & (hostile ? HOSTILES : ENTITIES)) == 0) continue;
            Vec3 position = AFNLinkRange.projectedPosition(root, entity.position());
            // A contact is dropped when its projected position is missing, non-finite, beyond
            // 30,000,000, or more than RADIUS blocks above or below the origin.
            if (position == null || !Double.isFinite(position.x) || !Double.isFinite(position.y)
                    || !Double.isFinite(position.z) || Math.abs(position.x) > 30_000_000.0
                    || Math.abs(position.y) > 30_000_000.0 || Math.abs(position.z) > 30_000_000.0
                    || Math.abs(position.y - origin.y) > RADIUS) continue;
            Marker marker = new Marker(entity.getId(), position.x, position.y, position.z, hostile);
            // Distance is horizontal only, so together with the vertical check the kept region is
            // a cylinder; the box query alone would admit its corners.
            if (distanceSquared(marker, origin) > RADIUS * RADIUS) continue;
            if (selected.size() < MAX_MARKERS) {
                selected.add(marker);
            } else if (selectedOrder.compare(marker, selected.peek()) < 0) {
                selected.remove();
                selected.add(marker);
            }
        }
        List<Marker> result = new ArrayList<>(selected);
        // The heap iterates in no useful order, so the result is sorted nearest first and returned
        // unmodifiable.
        result.sort(selectedOrder);
        return List.copyOf(result);
    }

    private static double distanceSquared(Marker marker, Vec3 origin) {
        double x = marker.x() - origin.x;
        double z = marker.z() - origin.z;
        return x * x + z * z;
    }

    private static boolean isSableStructureEntity(Entity entity) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Matches entity types in the create namespace whose path ends with contraption.
        return key != null && "create".equals(key.getNamespace()) && key.getPath().endsWith("contraption");
    }
}
