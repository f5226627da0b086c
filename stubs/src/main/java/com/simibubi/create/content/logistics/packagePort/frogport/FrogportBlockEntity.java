// Stand-in for Create: the frogport's block entity, enough for the mod's code to run.
package com.simibubi.create.content.logistics.packagePort.frogport;

import com.simibubi.create.content.logistics.packagePort.PackagePortBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FrogportBlockEntity extends PackagePortBlockEntity {
    public FrogportBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
