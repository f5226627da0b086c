// Stand-in for Create: a track edge point that belongs to one block entity, enough for the mod's code to run.
package com.simibubi.create.content.trains.signal;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public abstract class SingleBlockEntityEdgePoint extends TrackEdgePoint {
    public ResourceKey<Level> blockEntityDimension;
    public BlockPos blockEntityPos;

    public BlockPos getBlockEntityPos() {
        return blockEntityPos;
    }

    public ResourceKey<Level> getBlockEntityDimension() {
        return blockEntityDimension;
    }

    public void blockEntityAdded(BlockPos pos, ResourceKey<Level> dimension) {
        this.blockEntityPos = pos;
        this.blockEntityDimension = dimension;
    }
}
