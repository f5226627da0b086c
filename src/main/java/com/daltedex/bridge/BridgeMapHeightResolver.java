/*
 * Turns a horizontal map position into a block-aligned point whose height is the loaded world
 * surface when one can be read, or a height supplied by the caller otherwise. resolve floors and
 * bounds x and z, asks loadedSurfaceY for the surface at that block in the level returned by
 * AFNLinkRange.rootLevel, then hands both to selectedPoint. The surface lookup never loads chunks,
 * and every failure becomes an empty result, which selectedPoint turns into the fallback height.
 */
package com.daltedex.bridge;

import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.network.AFNLinkRange;

import java.util.OptionalInt;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public final class BridgeMapHeightResolver {
    private BridgeMapHeightResolver() {
    }

    public static BridgeMapPoint resolve(Level currentLevel, double x, double z, double fallbackY) {
        int blockX = boundedBlockCoordinate(x);
        int blockZ = boundedBlockCoordinate(z);
        // The block coordinates are bounded again inside selectedPoint; re-bounding a value that
        // is already an in-range integer leaves it unchanged.
        return selectedPoint(blockX, blockZ, fallbackY, loadedSurfaceY(currentLevel, blockX, blockZ));
    }

    public static BridgeMapPoint selectedPoint(
        double x,
        double z,
        double fallbackY,
        OptionalInt loadedSurfaceY
    ) {
        int blockX = boundedBlockCoordinate(x);
        int blockZ = boundedBlockCoordinate(z);
        // A null optional and an empty optional both mean "no loaded surface", so either one picks
        // fallbackY.
        double y = loadedSurfaceY == null || loadedSurfaceY.isEmpty()
            ? fallbackY
            : loadedSurfaceY.getAsInt();
        return new BridgeMapPoint(blockX, y, blockZ);
    }

    public static OptionalInt loadedSurfaceY(Level currentLevel, int blockX, int blockZ) {
        Level rootLevel = AFNLinkRange.rootLevel(currentLevel);
        if (rootLevel == null) {
            return OptionalInt.empty();
        }
        try {
            // The arithmetic shift floors toward negative infinity, so blockX -1 gives chunk -1
            // and -17 gives chunk -2, matching chunk boundaries.
            int chunkX = blockX >> 4;
            int chunkZ = blockZ >> 4;
            // With the load flag false, an unloaded chunk comes back as null instead of being
            // loaded or generated.
            ChunkAccess chunk = rootLevel.getChunkSource()
                .getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
            if (chunk == null) {
                return OptionalInt.empty();
            }
            int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, blockX, blockZ);
            // The heightmap value is kept within the level's build limits before it is returned.
            return OptionalInt.of(
                Mth.clamp(y, rootLevel.getMinBuildHeight(), rootLevel.getMaxBuildHeight())
            );
        } catch (RuntimeException | LinkageError ignored) {
            // Lookup failures, including linkage errors, are reported the same way as an unloaded
            // chunk.
            return OptionalInt.empty();
        }
    }

    private static int boundedBlockCoordinate(double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Bridge map coordinate is not finite");
        }
        // The value is floored and then bounded so the cast cannot overflow: 3.7 gives 3, -0.5
        // gives -1, and 4e7 gives 30000000.
        double bounded = Mth.clamp(Math.floor(value), -30_000_000D, 30_000_000D);
        return (int)bounded;
    }
}
