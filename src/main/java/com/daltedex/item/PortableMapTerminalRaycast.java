package com.daltedex.item;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Ray clipping helpers. Chunk loading is checked through a caller-supplied predicate, and chunk traversal is
 * bounded by an iteration limit.
 */
public final class PortableMapTerminalRaycast {
    public static final double VANILLA_DISTANCE = 64D;

    public static final double LONG_DISTANCE = 30_000_000D;

    /**
     * Tolerance for treating a direction component or negative t as zero.
     */
    private static final double EPSILON = 1.0e-9D;

    private PortableMapTerminalRaycast() {
    }

    @FunctionalInterface
    public interface ChunkLoadedPredicate {
        boolean test(int chunkX, int chunkZ);
    }

    /**
     * Returns the non-negative ray distance to either vertical buildable boundary. Horizontal directions produce no
     * height intersection and therefore use LONG_DISTANCE.
     */
    public static double distanceWithinBuildHeight(Vec3 origin, Vec3 direction, int minY, int maxYExclusive) {
        if (origin == null || direction == null || !finite(origin) || !finite(direction) || minY >= maxYExclusive) {
            return 0D;
        }
        // Zero-length or overflowing directions have no usable heading and return 0.
        double lengthSqr = direction.lengthSqr();
        if (!Double.isFinite(lengthSqr) || lengthSqr <= EPSILON) {
            return 0D;
        }
        var unit = direction.scale(1D / Math.sqrt(lengthSqr));
        double distance = LONG_DISTANCE;
        if (unit.y > EPSILON) {
            // Example: origin y 60, unit.y 0.5, maxYExclusive 320 gives (320 - 60) / 0.5 = 520.
            distance = Math.min(distance, (maxYExclusive - origin.y) / unit.y);
        } else if (unit.y < -EPSILON) {
            distance = Math.min(distance, (minY - origin.y) / unit.y);
        }
        // An origin already past the boundary gives a negative value, which is clamped to 0.
        return Double.isFinite(distance) ? Math.max(0D, distance) : 0D;
    }

    /** True when the whole origin-to-target segment lies in loaded chunks. */
    public static boolean traversesLoadedChunks(Vec3 origin, Vec3 target,
                                                ChunkLoadedPredicate loaded) {
        return loadedPrefix(origin, target, loaded) >= 1D;
    }

    /**
     * Returns the first AABB hit on the segment from origin to end. An origin inside the box yields the origin;
     * otherwise AABB.clip decides, and a miss yields null.
     */
    public static Vec3 firstBoxIntersection(AABB box, Vec3 origin, Vec3 end) {
        if (box == null || origin == null || end == null || !finite(origin) || !finite(end) ||
                !Double.isFinite(box.minX) || !Double.isFinite(box.minY) || !Double.isFinite(box.minZ) ||
                !Double.isFinite(box.maxX) || !Double.isFinite(box.maxY) || !Double.isFinite(box.maxZ)) {
            return null;
        }
        if (box.contains(origin)) {
            return origin;
        }
        return box.clip(origin, end).orElse(null);
    }

    /**
     * Amanatides-Woo traversal over chunk columns with a bounded number of steps. It returns the segment parameter
     * reached before the first unloaded chunk; 1.0 means the entire origin-to-target segment was loaded.
     */
    public static double loadedPrefix(Vec3 origin, Vec3 target,
                                              ChunkLoadedPredicate loaded) {
        if (origin == null || target == null || loaded == null || !finite(origin) || !finite(target)) {
            return 0D;
        }
        double dx = target.x - origin.x;
        double dz = target.z - origin.z;
        int chunkX = chunk(origin.x);
        int chunkZ = chunk(origin.z);
        int endChunkX = chunk(target.x);
        int endChunkZ = chunk(target.z);
        // Sign of the delta as -1, 0 or 1; Double.compare also treats -0.0 as below 0.0, yielding
        // -1.
        int stepX = Integer.compare(Double.compare(dx, 0D), 0);
        int stepZ = Integer.compare(Double.compare(dz, 0D), 0);
        // Parameter step per 16-block chunk; for dx = 64, tDeltaX is 0.25.
        double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 16D / Math.abs(dx);
        double tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 16D / Math.abs(dz);
        // For a negative step the next boundary is the current chunk's west or north edge.
        double nextBoundaryX = stepX > 0 ? (chunkX + 1) * 16D : chunkX * 16D;
        double nextBoundaryZ = stepZ > 0 ? (chunkZ + 1) * 16D : chunkZ * 16D;
        double tMaxX = stepX == 0 ? Double.POSITIVE_INFINITY : (nextBoundaryX - origin.x) / dx;
        double tMaxZ = stepZ == 0 ? Double.POSITIVE_INFINITY : (nextBoundaryZ - origin.z) / dz;
        // Floating error at a chunk border must not create a zero-length unloaded step.
        if (tMaxX < 0D && tMaxX > -EPSILON) {
            tMaxX = 0D;
        }
        if (tMaxZ < 0D && tMaxZ > -EPSILON) {
            tMaxZ = 0D;
        }
        // Bounds the loop by the number of chunk borders the segment can cross plus slack, capped
        // at one million.
        int maxIterations = (int) Math.min(8D + Math.ceil((Math.abs(dx) + Math.abs(dz)) / 16D), 1_000_000D);
        double previousT = 0D;
        for (int iteration = 0; iteration <= maxIterations; iteration++) {
            if (!loaded.test(chunkX, chunkZ)) {
                // The unloaded chunk is entered at previousT, so the loaded prefix ends there.
                return beforeUnloaded(previousT);
            }
            if (chunkX == endChunkX && chunkZ == endChunkZ) {
                return 1D;
            }
            // Classic traversal: advance along whichever axis reaches its next chunk border first.
            if (tMaxX < tMaxZ) {
                if (stepX == 0) {
                    return previousT;
                }
                previousT = tMaxX;
                // The next border lies beyond the target, so the whole segment stayed within
                // loaded chunks.
                if (previousT > 1D) {
                    return 1D;
                }
                chunkX += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxZ < tMaxX) {
                if (stepZ == 0) {
                    return previousT;
                }
                previousT = tMaxZ;
                if (previousT > 1D) {
                    return 1D;
                }
                chunkZ += stepZ;
                tMaxZ += tDeltaZ;
            } else {
                if (stepX == 0 && stepZ == 0) {
                    return previousT;
                }
                // At an exact chunk corner, step diagonally only when both edge-adjacent chunks are loaded.
                previousT = tMaxX == Double.POSITIVE_INFINITY ? tMaxZ : tMaxX;
                if (previousT > 1D) {
                    return 1D;
                }
                if (stepX != 0 && !loaded.test(chunkX + stepX, chunkZ)) {
                    return beforeUnloaded(previousT);
                }
                if (stepZ != 0 && !loaded.test(chunkX, chunkZ + stepZ)) {
                    return beforeUnloaded(previousT);
                }
                if (stepX != 0) {
                    chunkX += stepX;
                    tMaxX += tDeltaX;
                }
                if (stepZ != 0) {
                    chunkZ += stepZ;
                    tMaxZ += tDeltaZ;
                }
            }
        }
        return previousT;
    }

    /**
     * Keeps an unloaded result strictly below 1 so it cannot be mistaken for fully loaded, e.g. t
     * 1.0 becomes nextDown(1.0).
     */
    private static double beforeUnloaded(double t) {
        double clamped = Math.max(0D, Math.min(1D, t));
        return clamped >= 1D ? Math.nextDown(1D) : clamped;
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    private static int chunk(double coordinate) {
        // Floor before shifting so negative coordinates land in the right chunk, e.g. -0.5 gives
        // block -1 and chunk -1.
        return ((int) Math.floor(coordinate)) >> 4;
    }
}
