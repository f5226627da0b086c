// Stand-in for Minecraft: read access to a level's blocks, chunks and registries.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter, SignalGetter {
    boolean isClientSide();

    RegistryAccess registryAccess();

    ChunkAccess getChunk(int chunkX, int chunkZ);

    boolean hasChunk(int chunkX, int chunkZ);

    default ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean hasChunkAt(int x, int z) {
        return hasChunk(x >> 4, z >> 4);
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    default int getHeight(Heightmap.Types type, int x, int z) {
        // Beyond the horizontal world limit Minecraft's Level answers sea level plus one; here no
        // such case exists.
        return hasChunk(x >> 4, z >> 4) ? getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1 : getMinBuildHeight();
    }
}
