// Stand-in for Create Radar: the directional jammer, aimed by yaw and pitch and switched on or off, turning toward its target, discharging at a selected emitter with a jamming profile.
package com.happysg.radar.block.arad.jammer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class JammerBlockEntity extends BlockEntity {
    public boolean enabled = true;
    private float targetYaw;
    private float targetPitch;
    private float yaw;
    private float pitch;
    private boolean discharging;
    private String emitterSource;
    private BlockPos emitterPosition;
    private String jammingProfile = "";
    private boolean aradLinked;

    public JammerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setYaw(float yaw) { targetYaw = yaw; }
    public void setPitch(float pitch) { targetPitch = pitch; }
    public float getTargetYaw() { return targetYaw; }
    public float getTargetPitch() { return targetPitch; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    /** Where the jammer points now, as its turning leaves it. */
    public void setOrientation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }
    public boolean isDischarging() { return discharging; }
    public void setDischarging(boolean discharging) { this.discharging = discharging; }
    public String getSelectedEmitterSource() { return emitterSource; }
    public BlockPos getSelectedEmitterPosition() { return emitterPosition; }
    public void selectEmitter(String source, BlockPos position) {
        emitterSource = source;
        emitterPosition = position;
    }
    public String getJammingProfile() { return jammingProfile; }
    public void setJammingProfile(String profile) { jammingProfile = profile; }
    public boolean isAradLinked() { return aradLinked; }
    public void setAradLinked(boolean linked) { aradLinked = linked; }
}
