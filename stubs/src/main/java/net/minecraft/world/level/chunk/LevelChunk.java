// Stand-in for Minecraft: a chunk that belongs to a level; setting a state runs the old block's removal and the new block's placement, and makes its block entity.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) return null;
        if (state.isAir()) states.remove(key);
        else states.put(key, state);
        boolean sameBlock = old.is(state.getBlock());
        if (!level.isClientSide()) {
            old.onRemove(level, key, state, isMoving);
        } else if (!sameBlock && old.hasBlockEntity()) {
            removeBlockEntity(key);
        }
        if (!getBlockState(key).is(state.getBlock())) return null;
        if (state.hasBlockEntity()) {
            BlockEntity be = getBlockEntity(key);
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(key, state);
                if (be != null) {
                    setBlockEntity(be);
                    be.onLoad();
                }
            } else {
                be.setBlockState(state);
            }
        }
        if (!level.isClientSide() && !sameBlock) state.onPlace(level, key, old, isMoving);
        setUnsaved(true);
        return old;
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
    }
}
