/*
 * Reaches the Create Big Cannons cannon mount through reflection. The constructor loads the mount,
 * contraption and entity classes by name and resolves the fields and methods used later, so
 * construction throws if any of them is absent. target() turns a running mount block entity into a
 * Target bundle, and validTarget() rechecks that bundle against the live world before each use.
 * Aims become pitch-limited Angles, either from explicit yaw and pitch or from a world position,
 * and are applied through CannonMountControl and kept in place by maintain(). shot() packs a
 * Target and Aim into a CannonFirePulse.Shot that fires only once the entity has reached the
 * desired angles.
 */
package com.daltedex.compat.bigcannons;

import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.daltedex.network.AFNLinkRange;
import com.simibubi.create.content.contraptions.OrientedContraptionEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class CannonMountAccess {
    /**
     * Package prefix for every class name loaded in the constructor.
     */
    private static final String CONTROL =
            "rbasamoyai.createbigcannons.cannon_control.";
    /**
     * Package-visible so the config adapter can test block entities against it in matches().
     */
    final Class<? extends BlockEntity> mountClass;
    private final Class<?> cannonClass;
    private final Class<?> entityClass;
    private final CannonFiringAccess firing;
    private final Field yaw;
    private final Field pitch;
    private final Method running;
    private final Method mountedEntity;
    private final Method applyRotation;
    private final Method canTurn;
    private final Method depression;
    private final Method elevation;
    private final Method yawSpeed;
    private final Method pitchSpeed;

    CannonMountAccess() throws ReflectiveOperationException {
        ClassLoader loader = CannonMountAccess.class.getClassLoader();
        // Loading with initialize set to false resolves the classes without running their static
        // initializers. asSubclass throws ClassCastException rather than a reflective exception if
        // the mount class is not a BlockEntity.
        this.mountClass = Class.forName(
                CONTROL + "cannon_mount.CannonMountBlockEntity", false, loader)
                .asSubclass(BlockEntity.class);
        this.cannonClass = Class.forName(CONTROL +
                "contraption.AbstractMountedCannonContraption", false, loader);
        this.entityClass = Class.forName(CONTROL +
                "contraption.PitchOrientedContraptionEntity", false, loader);
        Class<?> controllerClass = Class.forName(
                CONTROL + "ControlPitchContraption", false, loader);
        this.yaw = accessibleField("cannonYaw");
        this.pitch = accessibleField("cannonPitch");
        this.running = mountClass.getMethod("isRunning");
        this.mountedEntity = mountClass.getMethod("getContraption");
        // getDeclaredMethod finds applyRotation even when it is not public, but only on the mount
        // class itself, so setAccessible is needed before restore() can invoke it.
        this.applyRotation =
                mountClass.getDeclaredMethod("applyRotation");
        this.applyRotation.setAccessible(true);
        // The parameter type is the controller class, and validTarget() passes the mount itself as
        // that controller.
        this.canTurn = entityClass.getMethod(
                "canBeTurnedByController", controllerClass);
        this.depression = entityClass.getMethod("maximumDepression");
        this.elevation = entityClass.getMethod("maximumElevation");
        this.yawSpeed = mountClass.getMethod("getYawSpeed");
        this.pitchSpeed = mountClass.getMethod("getPitchSpeed");
        this.firing = new CannonFiringAccess();
    }

    /**
     * Looks only at fields declared directly on the mount class, not inherited ones, and opens
     * them for getFloat and setFloat.
     */
    private Field accessibleField(String name)
            throws ReflectiveOperationException {
        Field field = mountClass.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Unboxes the reflective result, so a null return from isRunning would surface as a
     * NullPointerException.
     */
    boolean running(BlockEntity mount) throws ReflectiveOperationException {
        return (Boolean) running.invoke(mount);
    }

    /**
     * Reads the raw stored float with no wrapping: true selects the yaw field and false selects
     * the pitch field.
     */
    float angle(BlockEntity mount, boolean horizontal)
            throws IllegalAccessException {
        return (horizontal ? yaw : pitch).getFloat(mount);
    }

    /**
     * Returns null instead of throwing when the block entity is not a running mount, when its
     * entity is not a pitch-oriented OrientedContraptionEntity carrying a mounted-cannon
     * contraption, or when the live checks in validTarget() fail.
     */
    Target target(ServerLevel level, BlockEntity mount)
            throws ReflectiveOperationException {
        if (mount == null || !mountClass.isInstance(mount) ||
                !running(mount)) return null;
        Object mounted = mountedEntity.invoke(mount);
        if (!entityClass.isInstance(mounted) ||
                !(mounted instanceof OrientedContraptionEntity entity) ||
                !cannonClass.isInstance(entity.getContraption())) return null;
        Target target = new Target(mount, entity.getContraption(), entity);
        return validTarget(level, target) ? target : null;
    }

    /**
     * The && chain short-circuits, so the reflective calls run only after the block entity is
     * known to still sit at its position in a loaded chunk. It then checks that the mount is still
     * running the same entity, that the entity is alive, not stalled and still carries the same
     * cannon, that its initial orientation is horizontal, that it accepts this mount as
     * controller, and that the mount implements CannonMountControl, which the cast in apply()
     * relies on.
     */
    boolean validTarget(ServerLevel level, Target target)
            throws ReflectiveOperationException {
        if (level == null || target == null) return false;
        BlockEntity mount = target.mount();
        ServerLevel storage = MachineConfigTarget.serverLevelAtLocation(
                mount.getLevel(), mount.getBlockPos());
        return !mount.isRemoved() &&
                MachineConfigTarget.sameLevel(mount.getLevel(), level) &&
                storage != null &&
                storage.isLoaded(mount.getBlockPos()) &&
                storage.getBlockEntity(mount.getBlockPos()) == mount &&
                running(mount) &&
                mountedEntity.invoke(mount) == target.entity() &&
                target.entity().isAlive() &&
                !target.entity().isStalled() &&
                MachineConfigTarget.sameLevel(target.entity().level(), level) &&
                target.entity().getContraption() == target.cannon() &&
                target.entity().getInitialOrientation().getAxis() !=
                        Direction.Axis.Y &&
                (Boolean) canTurn.invoke(target.entity(), mount) &&
                mount instanceof CannonMountControl;
    }

    /**
     * Depression is negated to form the lower pitch bound. For example, a maximum depression of 30
     * and a maximum elevation of 60 allow pitch from -30 to 60.
     */
    CannonMountAim.Angles angles(
            Target target, double yaw,
            double pitch) throws ReflectiveOperationException {
        return CannonMountAim.angles(
                yaw, pitch,
                -((Number) depression.invoke(target.entity())).doubleValue(),
                ((Number) elevation.invoke(target.entity())).doubleValue());
    }

    /**
     * Projects the configured position into an offset, shifts it to the cannon's pivot, and solves
     * for yaw and pitch. The current yaw is passed so that a target directly above or below keeps
     * its heading.
     */
    CannonMountAim.Angles targetAngles(
            Target target,
            MachineConfigValue.PositionValue position)
                    throws ReflectiveOperationException {
        BlockEntity mount = target.mount();
        Vec3 pivot =
                target.entity().getAnchorVec().add(0.5D, 0.5D, 0.5D);
        Vector3d offset = AFNLinkRange.receiverProjection(
                mount.getLevel(), mount.getBlockPos())
                .relativeToWorld(
                        new Vec3(position.x(), position.y(), position.z()),
                        new Vector3d());
        // Measure from the cannon's pivot rather than the mount block centre.
        Vec3 mountCenter = Vec3.atCenterOf(mount.getBlockPos());
        // Subtracting pivot minus block centre moves the origin to the pivot. With the anchor one
        // block above the mount, that difference is (0, 1, 0), so an offset of (0, 1, 10) becomes
        // (0, 0, 10) and solves to pitch 0.
        offset.sub(
                pivot.x - mountCenter.x, pivot.y - mountCenter.y,
                pivot.z - mountCenter.z);
        return CannonMountAim.solve(
                offset.x, offset.y, offset.z, angle(mount, true),
                -((Number) depression.invoke(target.entity())).doubleValue(),
                ((Number) elevation.invoke(target.entity())).doubleValue());
    }

    /**
     * Hands the current angles, the desired angles and the mount's yaw and pitch speeds to
     * CannonMountMotion. The adapter calls this before taking control of the mount.
     */
    void requirePower(Target target, CannonMountAim.Angles angles)
            throws ReflectiveOperationException {
        BlockEntity mount = target.mount();
        CannonMountMotion.requirePower(
                angle(mount, true), angle(mount, false), angles.yaw(),
                angles.pitch(), ((Number) yawSpeed.invoke(mount)).floatValue(),
                ((Number) pitchSpeed.invoke(mount)).floatValue());
    }

    /**
     * The cast holds only for targets that passed validTarget(). Callers treat the returned flag
     * as "changed" and sync only when it is true.
     */
    boolean apply(Target target, CannonMountAim.Angles angles) {
        return ((CannonMountControl) target.mount()).afn$setControl(
                angles.yaw(), angles.pitch());
    }

    /**
     * Writes the fields directly rather than going through afn$setControl. It then runs the
     * mount's own applyRotation on the restored values and syncs the block to clients.
     */
    void restore(Target target, CannonMountAim.Angles previous)
            throws ReflectiveOperationException {
        yaw.setFloat(target.mount(), previous.yaw());
        pitch.setFloat(target.mount(), previous.pitch());
        applyRotation.invoke(target.mount());
        sync(target.mount());
    }

    /**
     * Used as the control-service callback. It revalidates on every call and re-resolves the aim,
     * so a position target is solved again against the current pivot and yaw. Reflective failures
     * are rethrown as IllegalStateException("cbc_control_failed").
     */
    void maintain(ServerLevel level, Target target, Aim aim) {
        try {
            if (!validTarget(level, target)) {
                throw new IllegalStateException("cannon_unavailable");
            }
            if (apply(target, resolve(target, aim))) sync(target.mount());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("cbc_control_failed", exception);
        }
    }

    /**
     * A non-null position always wins over the stored angles.
     */
    CannonMountAim.Angles resolve(Target target, Aim aim)
            throws ReflectiveOperationException {
        return aim.position() == null ?
                angles(target, aim.angles().yaw(), aim.angles().pitch()) :
                targetAngles(target, aim.position());
    }

    CannonFiringAccess.Target firingTarget(Target target)
            throws ReflectiveOperationException {
        return firing.target(target.mount(), target.entity());
    }

    /**
     * The returned Shot captures the level, target, firing target and aim. valid() requires
     * ownership, a valid mount and a firing target that matches the currently mounted entity.
     * fire() re-aims on every call and returns WAITING until the entity's actual yaw and pitch
     * match.
     */
    CannonFirePulse.Shot shot(
            ServerLevel level, Target target,
            CannonFiringAccess.Target firingTarget, Aim aim) {
        return new CannonFirePulse.Shot() {
            @Override
            public boolean valid() throws ReflectiveOperationException {
                return CannonMountControlService.owned(
                        level, target.mount()) &&
                        validTarget(level, target) &&
                        firing.validTarget(level, firingTarget,
                                mountedEntity.invoke(target.mount()));
            }

            @Override
            public CannonFirePulse.Attempt fire()
                    throws ReflectiveOperationException {
                CannonMountAim.Angles desired = resolve(target, aim);
                if (apply(target, desired)) sync(target.mount());
                Direction direction =
                        target.entity().getInitialOrientation();
                // The entity's pitch is mirrored depending on the mount's facing.
                int sign = (direction.getAxisDirection() ==
                        Direction.AxisDirection.POSITIVE) ==
                        (direction.getAxis() == Direction.Axis.X) ? 1 : -1;
                if (!CannonMountAim.aligned(
                        target.entity().yaw, target.entity().pitch, desired,
                        sign)) return CannonFirePulse.Attempt.WAITING;
                return firing.fire(level, firingTarget);
            }
        };
    }

    /**
     * Only a SmartBlockEntity is marked changed and sent to clients; any other block entity is
     * left untouched.
     */
    static void sync(BlockEntity mount) {
        if (mount instanceof SmartBlockEntity smart) {
            smart.setChanged();
            smart.sendData();
        }
    }

    /**
     * The cannon is typed as Object because its class is known only reflectively. validTarget()
     * compares all three members by identity against the live world.
     */
    record Target(
            BlockEntity mount, Object cannon,
            OrientedContraptionEntity entity) {
    }

    /**
     * A non-null position means aim at a world point, with angles holding the solution found when
     * the Aim was built. A null position means fixed angles.
     */
    record Aim(
            CannonMountAim.Angles angles,
            MachineConfigValue.PositionValue position) {
    }
}
