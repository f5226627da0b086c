/*
 * Lets an outside controller drive a cannon mount toward a target yaw and pitch. afn$setControl
 * stores the targets and raises the controlled flag. While the flag is set, the angular step that
 * the native tick and the offset prediction methods get from getAngularSpeed is replaced by
 * CannonMountMotion.step toward those targets, and setYaw and setPitch calls are dropped.
 * afn$clearControl hands the mount back to the native steps. The flag and targets are sent only in
 * client sync packets.
 */
package com.daltedex.mixin.compat.bigcannons;

import com.daltedex.compat.bigcannons.CannonMountControl;
import com.daltedex.compat.bigcannons.CannonMountMotion;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets AFN set the Create Big Cannons mount angle while its native tick owns animation, block
 * placement and cannon contraption assembly.
 */
@Pseudo
@Mixin(targets = "rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity",
        remap = false)
public abstract class CannonMountControlMixin implements CannonMountControl {
    @Shadow protected float cannonYaw;
    @Shadow protected float cannonPitch;

    @Shadow public abstract float getYawSpeed();
    @Shadow public abstract float getPitchSpeed();
    @Shadow public abstract Direction getContraptionDirection();

    @Unique private boolean afn$controlled;
    @Unique private float afn$yaw;
    @Unique private float afn$pitch;

    @Override
    public boolean afn$setControl(float yaw, float pitch) {
        // Non-finite angles are rejected before any field changes, so a bad call leaves the
        // previous control untouched.
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch)) {
            throw new IllegalArgumentException("cannon_angles_invalid");
        }
        // The comparison is exact. For example, with control already at (90, 10), setting (90, 10)
        // again returns false, while the first call after a clear returns true.
        boolean changed = !afn$controlled || afn$yaw != yaw || afn$pitch != pitch;
        afn$controlled = true;
        afn$yaw = yaw;
        afn$pitch = pitch;
        return changed;
    }

    @Override
    public void afn$clearControl() {
        // Only the flag is cleared, and the old targets stay in the fields until the next set or
        // read.
        afn$controlled = false;
    }

    @Override
    public boolean afn$isControlled() {
        return afn$controlled;
    }

    /**
     * Ordinal 0 is the first getAngularSpeed call in both tick and getYawOffset. Under control,
     * that call's result becomes a step from the current cannonYaw toward the target, limited by
     * getYawSpeed.
     */
    @ModifyExpressionValue(method = {"tick", "getYawOffset"},
            at = @At(value = "INVOKE",
                    target = "Lrbasamoyai/createbigcannons/cannon_control/cannon_mount/CannonMountBlockEntity;getAngularSpeed(FF)F",
                    ordinal = 0))
    private float afn$yawStep(float nativeStep) {
        return afn$controlled
                ? CannonMountMotion.step(cannonYaw, afn$yaw, getYawSpeed(), true)
                : nativeStep;
    }

    /**
     * The second getAngularSpeed call in tick gets the same controlled pitch step that
     * getPitchOffset uses.
     */
    @ModifyExpressionValue(method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lrbasamoyai/createbigcannons/cannon_control/cannon_mount/CannonMountBlockEntity;getAngularSpeed(FF)F",
                    ordinal = 1))
    private float afn$pitchStep(float nativeStep) {
        return afn$controlled ? afn$controlledPitchStep() : nativeStep;
    }

    /**
     * Using the same step in getPitchOffset keeps the predicted pitch in line with what tick
     * applies.
     */
    @ModifyExpressionValue(method = "getPitchOffset",
            at = @At(value = "INVOKE",
                    target = "Lrbasamoyai/createbigcannons/cannon_control/cannon_mount/CannonMountBlockEntity;getAngularSpeed(FF)F",
                    ordinal = 0))
    private float afn$pitchPrediction(float nativeStep) {
        return afn$controlled ? afn$controlledPitchStep() : nativeStep;
    }

    @Unique
    private float afn$controlledPitchStep() {
        Direction direction = getContraptionDirection();
        // The step keeps its sign when the axis is X and the direction is positive, or the axis is
        // not X and the direction is negative. For example, EAST and NORTH give +1, while WEST,
        // SOUTH and UP give -1.
        boolean positive = (direction.getAxisDirection() == Direction.AxisDirection.POSITIVE)
                == (direction.getAxis() == Direction.Axis.X);
        return CannonMountMotion.step(cannonPitch, afn$pitch, getPitchSpeed(), false)
                * (positive ? 1 : -1);
    }

    /**
     * While controlled, every setYaw call is cancelled, so cannonYaw changes only through the
     * stepped tick.
     */
    @Inject(method = "setYaw", at = @At("HEAD"), cancellable = true)
    private void afn$holdYaw(float yaw, CallbackInfo ci) {
        if (afn$controlled) ci.cancel();
    }

    @Inject(method = "setPitch", at = @At("HEAD"), cancellable = true)
    private void afn$holdPitch(float pitch, CallbackInfo ci) {
        if (afn$controlled) ci.cancel();
    }

    @Inject(method = "write", at = @At("TAIL"))
    private void afn$writeControl(CompoundTag tag, HolderLookup.Provider registries,
            boolean clientPacket, CallbackInfo ci) {
        // Nothing is written for saved data, so control never survives a save and reload.
        if (!clientPacket) return;
        tag.putBoolean("AFNControlled", afn$controlled);
        if (afn$controlled) {
            tag.putFloat("AFNTargetYaw", afn$yaw);
            tag.putFloat("AFNTargetPitch", afn$pitch);
        }
    }

    @Inject(method = "read", at = @At("TAIL"))
    private void afn$readControl(CompoundTag tag, HolderLookup.Provider registries,
            boolean clientPacket, CallbackInfo ci) {
        // Missing target keys fall back to the mount's current angles.
        afn$yaw = tag.contains("AFNTargetYaw") ? tag.getFloat("AFNTargetYaw") : cannonYaw;
        afn$pitch = tag.contains("AFNTargetPitch") ? tag.getFloat("AFNTargetPitch") : cannonPitch;
        // Control is restored only from a client packet that carries a true flag and finite
        // targets, so any read from saved data clears it.
        afn$controlled = clientPacket
                && tag.getBoolean("AFNControlled")
                && Float.isFinite(afn$yaw)
                && Float.isFinite(afn$pitch);
    }
}
