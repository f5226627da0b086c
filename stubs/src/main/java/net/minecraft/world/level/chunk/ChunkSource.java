// Stand-in for Minecraft: hands out a level's chunks (those the level has; none is generated).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class ChunkSource implements AutoCloseable {
    public abstract BlockGetter getLevel();

    private Level level() {
        return getLevel() instanceof Level l ? l : null;
    }

    /**
     * The status argument is ignored, while Minecraft returns only chunks that have reached that
     * status.
     */
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        Level l = level();
        if (l == null) return null;
        return load || l.hasChunk(x, z) ? l.getChunk(x, z) : null;
    }

    public LevelChunk getChunk(int x, int z, boolean load) {
        return getChunk(x, z, ChunkStatus.FULL, load);
    }

    public LevelChunk getChunkNow(int x, int z) {
        return getChunk(x, z, false);
    }

    public boolean hasChunk(int x, int z) {
        Level l = level();
        return l != null && l.hasChunk(x, z);
    }

    public void blockChanged(BlockPos pos) {
    }

    @Override
    public void close() {
    }
}
