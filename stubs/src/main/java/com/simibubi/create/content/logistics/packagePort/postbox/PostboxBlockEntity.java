// Stand-in for Create: the postbox's block entity, which may be tracked by a train station, enough for the mod's code to run.
package com.simibubi.create.content.logistics.packagePort.postbox;

import java.lang.ref.WeakReference;

import com.simibubi.create.content.logistics.packagePort.PackagePortBlockEntity;
import com.simibubi.create.content.trains.station.GlobalStation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PostboxBlockEntity extends PackagePortBlockEntity {
    public WeakReference<GlobalStation> trackedGlobalStation;

    public PostboxBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        trackedGlobalStation = new WeakReference<>(null);
    }
}
