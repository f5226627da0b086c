// Stand-in for Create: block placing helpers for schematics.
package com.simibubi.create.foundation.utility;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * prepareBlockEntityData here saves the block entity's full data, whereas Create's keeps only data
 * marked safe.
 */
public class BlockHelper {
    public static CompoundTag prepareBlockEntityData(Level level, BlockState blockState, BlockEntity blockEntity) {
        if (blockEntity == null) return null;
        return blockEntity.saveWithFullMetadata(level.registryAccess());
    }

    public static void placeSchematicBlock(Level world, BlockState state, BlockPos target, net.minecraft.world.item.ItemStack stack, CompoundTag data) {
        world.setBlock(target, state, 3);
        if (data != null && world.getBlockEntity(target) != null) {
            world.getBlockEntity(target).loadWithComponents(data, world.registryAccess());
        }
    }
}
