// Stand-in for Create Radar: the auto pitch controller, aiming a weapon mount at an angle, a track or a coordinate, with its input speed, current angle and engagement range.
package com.happysg.radar.block.controller.pitch;

import com.happysg.radar.block.behavior.networks.config.TargetingConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AutoPitchControllerBlockEntity extends BlockEntity {
    protected double minAngle = -90;
    protected double maxAngle = 90;
    protected float targetAngle;
    protected float requestedAngle;
    protected float currentAngle;
    protected float inputSpeed;
    protected double maxEngagementRange = 512;
    protected boolean running;
    protected boolean mountAssembled;
    protected BlockPos targetPos;
    protected boolean firing;

    public AutoPitchControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public double getMinAngleDeg() { return minAngle; }
    public double getMaxAngleDeg() { return maxAngle; }
    public float getTargetAngle() { return targetAngle; }
    public boolean isControllerRunning() { return running; }
    public boolean isFiring() { return firing; }
    public BlockPos getTargetPos() { return targetPos; }
    public float getRequestedTargetAngle() { return requestedAngle; }
    public boolean isTargetLimitConstrained() { return requestedAngle != targetAngle; }
    public float getAvailableInputSpeed() { return inputSpeed; }
    public void setInputSpeed(float speed) { inputSpeed = speed; }
    public float getCurrentAngle() { return currentAngle; }
    /** Where the mount points now, as the controller's rotation leaves it. */
    public void setCurrentAngle(float angle) { currentAngle = angle; }
    public double getMaxEngagementRangeBlocks() { return maxEngagementRange; }
    public void setMaxEngagementRange(double range) { maxEngagementRange = range; }
    /** The flag is not modelled here: the mount is at its target when its current angle is within half a degree. */
    public boolean atTargetPitch(boolean strict) { return Math.abs(currentAngle - targetAngle) <= 0.5f; }
    public boolean isAlignedForFiring(boolean strict) { return mountAssembled && atTargetPitch(strict); }
    public boolean hasAssembledControlledMount() { return mountAssembled; }
    public void setMountAssembled(boolean assembled) { mountAssembled = assembled; }

    public boolean setMovementLimits(double min, double max) {
        if (min > max) return false;
        minAngle = min;
        maxAngle = max;
        targetAngle = (float) Math.max(min, Math.min(max, targetAngle));
        return true;
    }

    public void setTargetAngle(float angle) {
        requestedAngle = angle;
        targetAngle = (float) Math.max(minAngle, Math.min(maxAngle, angle));
        running = true;
    }

    /** Aims at a coordinate (firing when the config says so); reset or a null position clears it. */
    public void setAndAcquirePos(BlockPos pos, TargetingConfig config, boolean reset) {
        if (reset || pos == null) {
            targetPos = null;
            firing = false;
            return;
        }
        targetPos = pos.immutable();
        firing = config != null && config.autoFire();
        running = true;
    }

    public void stopController() {
        running = false;
        firing = false;
    }

    public void returnToZero() {
        targetAngle = 0;
        requestedAngle = 0;
        running = false;
    }
}
