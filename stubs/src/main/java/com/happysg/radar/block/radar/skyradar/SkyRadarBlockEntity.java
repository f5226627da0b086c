// Stand-in for Create Radar: the sky radar, sweeping with its shaft or held at a set yaw.
package com.happysg.radar.block.radar.skyradar;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SkyRadarBlockEntity extends BlockEntity {
    private float yaw;
    private boolean shaftRotation = true;

    public SkyRadarBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
        shaftRotation = false;
    }

    public void resumeShaftRotation() { shaftRotation = true; }
    public float getGlobalAngle() { return yaw; }
    public boolean isRunning() { return shaftRotation; }
}
