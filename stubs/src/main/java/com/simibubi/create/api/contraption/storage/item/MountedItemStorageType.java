// Stand-in for Create: a kind of mounted item storage, with its codec and its mount step, enough for the mod's code to run.
package com.simibubi.create.api.contraption.storage.item;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class MountedItemStorageType<T extends MountedItemStorage> {
    public final MapCodec<? extends T> codec;

    protected MountedItemStorageType(MapCodec<? extends T> codec) {
        this.codec = codec;
    }

    public abstract T mount(Level level, BlockState state, BlockPos pos, BlockEntity be);
}
