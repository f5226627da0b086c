// Stand-in for Create Radar: the directional jammer, aimed by yaw and pitch and switched on or off.
package com.happysg.radar.block.arad.jammer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class JammerBlockEntity extends BlockEntity {
    protected boolean enabled = true;
    private float targetYaw;
    private float targetPitch;

    public JammerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setYaw(float yaw) { targetYaw = yaw; }
    public void setPitch(float pitch) { targetPitch = pitch; }
    public float getTargetYaw() { return targetYaw; }
    public float getTargetPitch() { return targetPitch; }
}
