// Stand-in for Create: a set of blocks moved together, with their block entity data.
package com.simibubi.create.content.contraptions;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public abstract class Contraption {
    public AbstractContraptionEntity entity;
    public BlockPos anchor;
    public boolean disassembled;
    protected Map<BlockPos, StructureBlockInfo> blocks = new HashMap<>();
    protected Map<BlockPos, BlockEntity> presentBlockEntities = new HashMap<>();
    protected MountedStorageManager storage = new MountedStorageManager();

    public MountedStorageManager getStorage() { return storage; }

    public Map<BlockPos, StructureBlockInfo> getBlocks() { return blocks; }

    /** The client-side copy of the block entity at a local position, if one was made. */
    public BlockEntity getBlockEntityClientSide(BlockPos localPos) { return presentBlockEntities.get(localPos); }

    /**
     * Empty in this stub, so no blocks leave the level, whereas Create's contraption removes its
     * blocks from the world here.
     */
    public void removeBlocksFromWorld(Level world, BlockPos offset) {
    }

    /**
     * Only marks the contraption as disassembled; unlike Create, no blocks are placed back and the
     * transform is ignored.
     */
    public void addBlocksToWorld(Level world, StructureTransform transform) {
        disassembled = true;
    }

    /**
     * Always an empty tag in this stub, while Create writes the contraption's blocks and storage.
     */
    public CompoundTag writeNBT(HolderLookup.Provider registries, boolean spawnPacket) {
        return new CompoundTag();
    }

    public void readNBT(Level world, CompoundTag nbt, boolean spawnData) {
    }
}
