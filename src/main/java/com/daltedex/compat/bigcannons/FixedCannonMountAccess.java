/*
 * Drives a fixed cannon mount block entity by reflection. The constructor looks up the mount
 * class, its slot, running and base-angle fields, getContraption and applyRotation. fire turns an
 * Aim into scroll values, using direct angles or a position solved through CannonTargetAim. It
 * then applies rotation and hands off to CannonFiringAccess only once the contraption's angles
 * match the expected ones; otherwise it reports WAITING. firingTarget and validTarget both require
 * the running flag.
 */
package com.daltedex.compat.bigcannons;

import com.daltedex.machineconfig.MachineConfigValue;
import com.daltedex.network.AFNLinkRange;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.OrientedContraptionEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Reflective access to CBC's fixed cannon mount.
 */
final class FixedCannonMountAccess {
    private static final String ROOT = "rbasamoyai.createbigcannons.";
    private static final String CONTROL = ROOT + "cannon_control.";

    final Class<? extends BlockEntity> mountClass;
    private final CannonFiringAccess firing;
    private final Field pitch;
    private final Field yaw;
    private final Field running;
    private final Field baseYaw;
    private final Field basePitch;
    private final Method mountedEntity;
    private final Method applyRotation;

    /**
     * @throws ReflectiveOperationException when the CBC mount class or one of its members is missing.
     */
    FixedCannonMountAccess() throws ReflectiveOperationException {
        ClassLoader loader = FixedCannonMountAccess.class.getClassLoader();

        // Passing false loads the class without running its static initialisers.
        mountClass = Class.forName(
            CONTROL + "fixed_cannon_mount.FixedCannonMountBlockEntity", false, loader)
            .asSubclass(BlockEntity.class);
        firing = new CannonFiringAccess();

        pitch = accessibleField("pitchSlot");
        yaw = accessibleField("yawSlot");
        running = accessibleField("running");
        baseYaw = accessibleField("cannonYaw");
        basePitch = accessibleField("cannonPitch");
        // getMethod finds the public, possibly inherited getContraption. applyRotation is looked
        // up as a declared method and made accessible.
        mountedEntity = mountClass.getMethod("getContraption");
        applyRotation = mountClass.getDeclaredMethod("applyRotation");
        applyRotation.setAccessible(true);
    }

    /**
     * Searches only fields declared on mountClass itself, not inherited ones.
     */
    private Field accessibleField(String name) throws ReflectiveOperationException {
        Field field = mountClass.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * A true value selects the yaw slot. It returns null when the field does not hold a
     * ScrollValueBehaviour.
     */
    ScrollValueBehaviour angle(BlockEntity mount, boolean horizontal) throws IllegalAccessException {
        Object value = (horizontal ? yaw : pitch).get(mount);
        return value instanceof ScrollValueBehaviour angle ? angle : null;
    }

    void rotate(BlockEntity mount) throws ReflectiveOperationException {
        applyRotation.invoke(mount);
    }

    /**
     * @return target angles relative to the mount's calibrated zero.
     * @throws ReflectiveOperationException when CBC state cannot be read.
     * @throws IllegalArgumentException when the target is outside ±45°.
     */
    CannonTargetAim.Angles targetAngles(BlockEntity mount, MachineConfigValue.PositionValue position)
        throws ReflectiveOperationException {
        // Any angle outside 45 degrees or an undefined direction comes back from CannonTargetAim
        // as IllegalArgumentException.
        Target target = firingTarget(mount);
        if (target == null) {
            throw new IllegalStateException("cannon_not_running");
        }
        Vec3 anchor = target.entity().getAnchorVec().add(0.5, 0.5, 0.5);
        Vector3d vector = AFNLinkRange.receiverProjection(mount.getLevel(), mount.getBlockPos())
            .relativeToWorld(new Vec3(position.x(), position.y(), position.z()), new Vector3d());

        Vec3 center = Vec3.atCenterOf(mount.getBlockPos());
        // Shifts the vector by the offset from the mount block's centre to the anchor's centre; an
        // anchor one block above the mount lowers y by 1.
        vector.sub(anchor.x - center.x, anchor.y - center.y, anchor.z - center.z);
        // A barrel whose initial orientation is vertical uses solveVertical, with the
        // orientation's Y rotation as reference yaw and a sign of +1 for UP and -1 for DOWN.
        if (target.entity() instanceof OrientedContraptionEntity oriented
            && oriented.getInitialOrientation().getAxis() == Direction.Axis.Y) {
            Direction orientation = oriented.getInitialOrientation();
            return CannonTargetAim.solveVertical(vector.x, vector.y, vector.z, baseYaw.getFloat(mount),
                basePitch.getFloat(mount), orientation.toYRot(),
                orientation.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1);
        }
        return CannonTargetAim.solve(vector.x, vector.y, vector.z, baseYaw.getFloat(mount), basePitch.getFloat(mount));
    }

    /**
     * @return the firing target while the mount is running, or null.
     */
    Target firingTarget(BlockEntity mount) throws ReflectiveOperationException {
        // Returns null when the mount is not running.
        if (!running.getBoolean(mount)) {
            return null;
        }
        CannonFiringAccess.Target target = firing.target(mount, mountedEntity.invoke(mount));
        return target == null ? null : new Target(target);
    }

    /**
     * Checks the running flag again on each call, so a mount that stops running makes its target
     * invalid.
     */
    boolean validTarget(ServerLevel level, Target target) throws ReflectiveOperationException {
        return target != null
            && running.getBoolean(target.mount())
            && firing.validTarget(level, target.firing(), mountedEntity.invoke(target.mount()));
    }

    CannonFirePulse.Attempt fire(ServerLevel level, Target target, Aim aim)
        throws ReflectiveOperationException {
        // Uses the Aim's yaw and pitch directly only when no position is given.
        CannonTargetAim.Angles requested = aim.position() == null
            ? new CannonTargetAim.Angles(aim.yaw(), aim.pitch())
            : targetAngles(target.mount(), aim.position());
        ScrollValueBehaviour yaw = angle(target.mount(), true);
        ScrollValueBehaviour pitch = angle(target.mount(), false);
        if (yaw == null || pitch == null) {
            throw new IllegalStateException("angle_behaviour_missing");
        }

        // Writes and syncs slot values only when they differ, so repeated calls with the same aim
        // do not mark the mount changed or resend its data.
        if (yaw.getValue() != requested.yaw() || pitch.getValue() != requested.pitch()) {
            yaw.setValue(requested.yaw());
            pitch.setValue(requested.pitch());
            if (target.mount() instanceof SmartBlockEntity smart) {
                smart.setChanged();
                smart.sendData();
            }
        }
        // Rotation is applied on every call. A contraption that is not an
        // OrientedContraptionEntity never fires and always returns WAITING.
        rotate(target.mount());
        if (target.entity() instanceof OrientedContraptionEntity oriented
            && aligned(target.mount(), oriented)) {
            return firing.fire(level, target.firing());
        }
        return CannonFirePulse.Attempt.WAITING;
    }

    private boolean aligned(BlockEntity mount, OrientedContraptionEntity entity)
        throws ReflectiveOperationException {
        ScrollValueBehaviour yaw = angle(mount, true);
        ScrollValueBehaviour pitch = angle(mount, false);
        if (yaw == null || pitch == null) {
            return false;
        }
        Direction orientation = entity.getInitialOrientation();
        // Sign is +1 for EAST, NORTH and DOWN, and -1 for WEST, SOUTH and UP. For example, with
        // base pitch 0, a slot of 10 and a SOUTH orientation, the expected pitch is -10.
        float sign = (orientation.getAxisDirection() == Direction.AxisDirection.POSITIVE)
            == (orientation.getAxis() == Direction.Axis.X) ? 1.0F : -1.0F;
        double expectedYaw = baseYaw.getFloat(mount) + yaw.getValue();
        double expectedPitch =
            (basePitch.getFloat(mount) + pitch.getValue()) * sign;
        // Both angles must be finite and within 0.001 degrees of the expected values.
        return Float.isFinite(entity.yaw)
            && Float.isFinite(entity.pitch)
            && Math.abs(entity.yaw - expectedYaw) < 0.001D
            && Math.abs(entity.pitch - expectedPitch) < 0.001D;
    }

    /**
     * Wraps a CannonFiringAccess target, and every accessor delegates to it.
     */
    record Target(CannonFiringAccess.Target firing) {
        BlockEntity mount() {
            return firing.mount();
        }

        Object cannon() {
            return firing.cannon();
        }

        AbstractContraptionEntity entity() {
            return firing.entity();
        }

        Object breech() {
            return firing.breech();
        }
    }

    /**
     * @param yaw degrees around the mount's vertical axis.
     * @param pitch degrees around the mount's horizontal axis.
     * @param position optional direct target point; null uses yaw and pitch.
     */
    record Aim(int yaw, int pitch, MachineConfigValue.PositionValue position) {
    }
}
