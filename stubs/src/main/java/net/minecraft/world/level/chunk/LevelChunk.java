// Stand-in for Minecraft: a chunk that belongs to a level; setting a state runs the old block's removal and the new block's placement, and makes its block entity; it saves and loads with its block entities and attachments.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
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
        // States sit in a plain map here; unlike Minecraft, setting one updates no chunk section,
        // heightmap or light.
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
        // This stub adds the block entity even when the state here has none; Minecraft only logs a
        // warning then and does not add it.
        BlockPos pos = blockEntity.getBlockPos();
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
    }

    /** What an unloaded chunk leaves in its level's storage: its block states as they are, and the saved data of its block entities and attachments. */
    public record Saved(Map<BlockPos, BlockState> states, CompoundTag data) {
    }

    /** Saves the chunk, then takes its block entities out of the world: each is told its chunk unloaded, then marked removed. */
    public Saved unload(HolderLookup.Provider registries) {
        CompoundTag data = new CompoundTag();
        ListTag saved = new ListTag();
        for (BlockEntity blockEntity : blockEntities.values()) saved.add(blockEntity.saveWithFullMetadata(registries));
        data.put("block_entities", saved);
        CompoundTag attachments = serializeAttachments(registries);
        if (attachments != null) data.put("neoforge:attachments", attachments);
        List<BlockEntity> removed = List.copyOf(blockEntities.values());
        for (BlockEntity blockEntity : removed) blockEntity.onChunkUnloaded();
        for (BlockEntity blockEntity : removed) blockEntity.setRemoved();
        blockEntities.clear();
        setUnsaved(false);
        return new Saved(Map.copyOf(states), data);
    }

    /** Fills this new chunk from what unload saved: attachments, block states, then the block entities through BlockEntity.loadStatic. */
    public void load(Saved saved, HolderLookup.Provider registries) {
        CompoundTag data = saved.data();
        if (data.contains("neoforge:attachments")) deserializeAttachments(registries, data.getCompound("neoforge:attachments"));
        states.putAll(saved.states());
        ListTag list = data.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            BlockPos pos = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
            BlockEntity blockEntity = BlockEntity.loadStatic(pos, getBlockState(pos), tag, registries);
            if (blockEntity != null) setBlockEntity(blockEntity);
        }
    }
}
