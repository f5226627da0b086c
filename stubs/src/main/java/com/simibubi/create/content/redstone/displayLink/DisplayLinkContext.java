// Stand-in for Create: what a Display Link source or target sees of the link (level, link, source and target), enough for the mod's code to run.
package com.simibubi.create.content.redstone.displayLink;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class DisplayLinkContext {
    private final Level level;
    private final DisplayLinkBlockEntity blockEntity;

    public Object flapDisplayContext;

    public DisplayLinkContext(Level level, DisplayLinkBlockEntity blockEntity) {
        this.level = level;
        this.blockEntity = blockEntity;
    }

    public Level level() {
        return level;
    }

    public DisplayLinkBlockEntity blockEntity() {
        return blockEntity;
    }

    public BlockEntity getSourceBlockEntity() {
        return level == null ? null : level.getBlockEntity(getSourcePos());
    }

    public BlockPos getSourcePos() {
        return blockEntity.getSourcePosition();
    }

    public BlockEntity getTargetBlockEntity() {
        return level == null ? null : level.getBlockEntity(getTargetPos());
    }

    public BlockPos getTargetPos() {
        return blockEntity.getTargetPosition();
    }

    public CompoundTag sourceConfig() {
        return blockEntity.getSourceConfig();
    }
}
