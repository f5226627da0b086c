// Stand-in for Create Radar: the auto yaw controller, turning a weapon mount to a target angle within limits, with its input speed and current angle.
package com.happysg.radar.block.controller.yaw;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AutoYawControllerBlockEntity extends BlockEntity {
    protected double minAngle = -180;
    protected double maxAngle = 180;
    protected float targetAngle;
    protected float requestedAngle;
    protected float currentAngle;
    protected float inputSpeed;
    protected boolean running;

    public AutoYawControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public double getMinAngleDeg() { return minAngle; }
    public double getMaxAngleDeg() { return maxAngle; }
    public float getTargetAngle() { return targetAngle; }
    public boolean isControllerRunning() { return running; }

    public float getRequestedTargetAngle() { return requestedAngle; }
    public boolean isTargetLimitConstrained() { return requestedAngle != targetAngle; }
    public float getAvailableInputSpeed() { return inputSpeed; }
    public void setInputSpeed(float speed) { inputSpeed = speed; }
    public float getCurrentAngle() { return currentAngle; }
    /** Where the mount points now, as the controller's rotation leaves it. */
    public void setCurrentAngle(float angle) { currentAngle = angle; }
    /** The flag is not modelled here: the mount is at its target when its current angle is within half a degree. */
    public boolean atTargetYaw(boolean strict) { return Math.abs(currentAngle - targetAngle) <= 0.5f; }
    public boolean isAlignedForFiring(boolean strict) { return atTargetYaw(strict); }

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

    public void stopController() { running = false; }

    public void returnToInitialOrientation() {
        targetAngle = 0;
        requestedAngle = 0;
        running = false;
    }
}
