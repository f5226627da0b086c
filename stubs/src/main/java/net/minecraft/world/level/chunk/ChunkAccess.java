// Stand-in for Minecraft: a chunk column's block states and block entities, kept per position.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Block states and block entities are kept in plain maps keyed by position instead of Minecraft's
 * chunk sections; as in Minecraft, a position that was never set reads as air.
 */
public abstract class ChunkAccess extends net.neoforged.neoforge.attachment.AttachmentHolder implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final Map<BlockPos, BlockState> states = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = heightAccessor;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getMinBuildHeight() {
        return levelHeightAccessor.getMinBuildHeight();
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = states.get(pos);
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving);

    public abstract void setBlockEntity(BlockEntity blockEntity);

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        return Set.copyOf(blockEntities.keySet());
    }

    /** The y of the highest block of this column that is not air (relative x/z 0..15), or one below the floor. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Each call scans every stored state, where Minecraft reads a heightmap that is updated as
        // blocks change.
        int bx = chunkPos.getMinBlockX() + (x & 15), bz = chunkPos.getMinBlockZ() + (z & 15);
        int best = getMinBuildHeight() - 1;
        for (Map.Entry<BlockPos, BlockState> e : states.entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() == bx && p.getZ() == bz && p.getY() > best && type.isOpaque().test(e.getValue())) best = p.getY();
        }
        return best;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }
}
