// Stand-in for Create: per block entity type writers of the NBT a schematic may keep, enough for the mod's code to run.
package com.simibubi.create.api.schematic.nbt;

import com.simibubi.create.api.registry.SimpleRegistry;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class SafeNbtWriterRegistry {
    public static final SimpleRegistry<BlockEntityType<?>, SafeNbtWriter> REGISTRY = SimpleRegistry.create();

    @FunctionalInterface
    public interface SafeNbtWriter {
        void writeSafe(BlockEntity be, CompoundTag tag, HolderLookup.Provider registries);
    }
}
