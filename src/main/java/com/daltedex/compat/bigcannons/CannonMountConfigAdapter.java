/*
 * Exposes the cannon mount to the machine-config system through the fields yaw, pitch, fire_count
 * and target. validate checks types and ranges, then, if angles or shots are requested, resolves a
 * live target and checks control availability, power and fire-queue space, mapping each failure to
 * a rejection reason. apply reruns validate, records the previous angles, takes control with a
 * maintain callback, applies the angles and queues shots. If a later step fails, it releases
 * control and restores the old angles. snapshot and the read helpers report yaw as a heading in
 * [0, 360) and pitch as stored.
 */
package com.daltedex.compat.bigcannons;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

final class CannonMountConfigAdapter implements MachineConfigAdapter {
    static final String ID =
            "createbigcannons.cannon_mount";
    /**
     * Yaw accepts a full turn either way and is wrapped later. fire_count is limited to 0–64.
     */
    private static final List<MachineConfigField> FIELDS = List.of(
            MachineConfigField.primaryDecimal(
                    "yaw", -360.0D, 360.0D),
            MachineConfigField.decimal(
                    "pitch", -90.0D, 90.0D),
            MachineConfigField.number("fire_count", 0L, 64L),
            MachineConfigField.position("target"));
    private final CannonMountAccess access;

    CannonMountConfigAdapter(CannonMountAccess access) {
        this.access = access;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public List<MachineConfigField> fields() {
        return FIELDS;
    }

    @Override
    public boolean matches(BlockEntity blockEntity) {
        // With no access object the adapter matches nothing, so every operation on it is rejected
        // or empty.
        return access != null && blockEntity != null &&
                access.mountClass.isInstance(blockEntity);
    }

    @Override
    public boolean allowsNamedShorthand() {
        return true;
    }

    @Override
    public boolean allowsPositionalArrays() {
        return true;
    }

    @Override
    public boolean allowsSparsePositionalValues() {
        return true;
    }

    @Override
    public Set<String> ignoredJsonFields(Set<String> fieldIds) {
        // Matches the skip in validate: a target position makes yaw and pitch irrelevant.
        return fieldIds.contains("target")
                ? Set.of("yaw", "pitch") : Set.of();
    }

    @Override
    public Map<String, List<String>> shorthandGroups() {
        // Groups yaw, pitch and fire_count under one shorthand name in that order; target stays
        // outside the group.
        return Map.of("values",
                List.of("yaw", "pitch", "fire_count"));
    }

    @Override
    public MachineConfigResult validate(
            ServerLevel level, BlockEntity blockEntity,
            MachineConfigCommand command) {
        // Rejects calls made off the server thread, as well as removed or non-matching block
        // entities and those belonging to another level.
        if (level == null || !level.getServer().isSameThread() ||
                !matches(blockEntity) ||
                blockEntity.isRemoved() ||
                !MachineConfigTarget.sameLevel(
                        blockEntity.getLevel(), level)) return rejected(
                MachineConfigResult.Reason.TARGET_NOT_FOUND,
                "missing_target");
        if (command.fields().isEmpty()) return rejected(
                MachineConfigResult.Reason.MISSING_VALUE, "no_fields");
        boolean hasTarget = command.has("target");
        for (Map.Entry<String, MachineConfigValue> entry :
                command.fields().entrySet()) {
            String id = entry.getKey();
            // A target position overrides explicit angles.
            if (hasTarget && (id.equals("yaw") || id.equals("pitch")))
                continue;
            MachineConfigField field = field(id);
            if (field == null) return rejected(
                    MachineConfigResult.Reason.UNKNOWN_FIELD, id);
            if (id.equals("target")) {
                if (!(entry.getValue() instanceof
                        MachineConfigValue.PositionValue position))
                    return rejected(
                            MachineConfigResult.Reason.BAD_TYPE, id);
                // Each coordinate, cast to long, must lie within ±30,000,000.
                if (Math.abs((long) position.x()) > 30_000_000L ||
                        Math.abs((long) position.y()) > 30_000_000L ||
                        Math.abs((long) position.z()) > 30_000_000L)
                    return rejected(
                            MachineConfigResult.Reason.OUT_OF_RANGE,
                            id);
                continue;
            }
            if (id.equals("fire_count")) {
                if (!(entry.getValue() instanceof
                        MachineConfigValue.NumberValue number))
                    return rejected(
                            MachineConfigResult.Reason.BAD_TYPE, id);
                if (number.value() < 0L || number.value() > 64L)
                    return rejected(
                            MachineConfigResult.Reason.OUT_OF_RANGE,
                            id);
                continue;
            }
            // numeric() returns NaN for value types that are not numbers, so NaN means a type
            // error here. An infinite value or one outside the field's decimal bounds is a range
            // error instead.
            double value = numeric(entry.getValue());
            if (Double.isNaN(value)) return rejected(
                    MachineConfigResult.Reason.BAD_TYPE, id);
            if (!Double.isFinite(value) ||
                    value < field.decimalMin() ||
                    value > field.decimalMax()) return rejected(
                    MachineConfigResult.Reason.OUT_OF_RANGE, id);
        }
        // A command that needs no live cannon, such as fire_count 0 alone, is accepted without
        // touching the mount.
        if (!hasAngles(command) && count(command) == 0)
            return MachineConfigResult.accepted(ID);
        try {
            CannonMountAccess.Target target =
                    access.target(level, blockEntity);
            if (target == null) return rejected(
                    MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                    "cannon_not_controllable");
            if (!CannonMountControlService.canAcquire(
                    level, blockEntity)) return rejected(
                    MachineConfigResult.Reason.BUSY,
                    "cannon_control_busy");
            // The aim is solved during validation too, so a target outside the pitch limits is
            // rejected before apply() changes anything.
            CannonMountAccess.Aim aim =
                    desired(target, command);
            if (hasAngles(command))
                access.requirePower(target, aim.angles());
            if (count(command) > 0) {
                if (access.firingTarget(target) == null) return rejected(
                        MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                        "cannon_cannot_fire");
                if (!CannonFirePulse.canEnqueue(
                        level, blockEntity, count(command))) return rejected(
                        MachineConfigResult.Reason.BUSY,
                        "fire_queue_full");
            }
            return MachineConfigResult.accepted(ID);
        } catch (IllegalArgumentException failure) {
            return rejected(MachineConfigResult.Reason.OUT_OF_RANGE,
                    failure.getMessage());
        } catch (IllegalStateException failure) {
            return rejected(
                    MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                    failure.getMessage());
        } catch (ReflectiveOperationException | RuntimeException
                         | LinkageError failure) {
            return rejected(MachineConfigResult.Reason.INTERNAL_ERROR,
                    "cbc_target_unavailable");
        }
    }

    @Override
    public MachineConfigResult apply(
            ServerLevel level, BlockEntity blockEntity,
            MachineConfigCommand command) {
        // Rerunning validate means every check holds at the moment of writing.
        MachineConfigResult validation =
                validate(level, blockEntity, command);
        if (!validation.isAccepted()) return validation;
        // With nothing to aim or fire, an existing control is only refreshed through touchTarget,
        // and the result is reported as unchanged.
        if (!hasAngles(command) && count(command) == 0) {
            if (CannonMountControlService.owned(level, blockEntity) &&
                    CannonMountControlService.canControl(
                            level, blockEntity))
                CannonMountControlService.touchTarget(
                        level, blockEntity);
            return MachineConfigResult.unchanged(ID);
        }
        CannonMountAccess.Target target = null;
        CannonMountAim.Angles previous = null;
        boolean acquired = false;
        try {
            target = access.target(level, blockEntity);
            if (target == null) return rejected(
                    MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                    "cannon_not_controllable");
            // The old angles are captured before anything changes so that restore() can put them
            // back.
            previous = new CannonMountAim.Angles(
                    access.angle(blockEntity, true),
                    access.angle(blockEntity, false));
            CannonMountAccess.Aim aim =
                    desired(target, command);
            if (hasAngles(command))
                access.requirePower(target, aim.angles());
            int count = count(command);
            // The firing target is resolved again because the queued shot needs the object itself.
            // A null firing target or a full queue rejects before control is taken.
            CannonFiringAccess.Target firingTarget =
                    count > 0 ? access.firingTarget(target) : null;
            if (count > 0 && (firingTarget == null ||
                    !CannonFirePulse.canEnqueue(
                            level, blockEntity, count))) return rejected(
                    MachineConfigResult.Reason.BUSY,
                    "fire_queue_unavailable");
            // target is reassigned, so the lambda needs an effectively final copy.
            CannonMountAccess.Target captured = target;
            // The first callback does nothing; the second re-aims through maintain().
            CannonMountControlService.acquire(
                    level, blockEntity, () -> { },
                    () -> access.maintain(level, captured, aim));
            // Set only after acquire returns, so failures before this point skip restoring.
            acquired = true;
            boolean changed =
                    access.apply(target, aim.angles());
            if (count > 0) {
                // If the queue refuses the shots, control is released and the previous angles come
                // back before rejecting.
                if (!CannonFirePulse.enqueue(
                        level, blockEntity,
                        access.shot(level, target, firingTarget, aim),
                        count)) {
                    restore(level, target, previous);
                    return rejected(
                            MachineConfigResult.Reason.BUSY,
                            "fire_queue_full");
                }
                changed = true;
            } else if (hasAngles(command)) {
                // A command with angles but no shots cancels any pending shots, and counts as
                // changed if something was cancelled.
                changed |=
                        CannonFirePulse.cancel(level, blockEntity);
            }
            return changed
                    ? MachineConfigResult.accepted(ID)
                    : MachineConfigResult.unchanged(ID);
        } catch (ReflectiveOperationException | RuntimeException
                         | LinkageError failure) {
            // Restores only if control was actually taken.
            if (acquired) restore(level, target, previous);
            return rejected(MachineConfigResult.Reason.INTERNAL_ERROR,
                    "cbc_write_failed");
        }
    }

    /**
     * A position takes priority. Otherwise, a missing yaw or pitch is filled from the current
     * stored angle, so a command of pitch 10 alone keeps the current yaw.
     */
    private CannonMountAccess.Aim desired(
            CannonMountAccess.Target target,
            MachineConfigCommand command)
            throws ReflectiveOperationException {
        if (command.get("target") instanceof
                MachineConfigValue.PositionValue position) {
            return new CannonMountAccess.Aim(
                    access.targetAngles(target, position), position);
        }
        double yaw = command.has("yaw") ?
                numeric(command.get("yaw")) :
                access.angle(target.mount(), true);
        double pitch = command.has("pitch") ?
                numeric(command.get("pitch")) :
                access.angle(target.mount(), false);
        return new CannonMountAccess.Aim(
                access.angles(target, yaw, pitch), null);
    }

    /**
     * Does nothing if the angles were never captured. Otherwise it releases control first, then
     * restores the angles, and swallows any failure so the caller's rejection still stands.
     */
    private void restore(
            ServerLevel level,
            CannonMountAccess.Target target,
            CannonMountAim.Angles previous) {
        if (target == null || previous == null) return;
        CannonMountControlService.releaseTarget(level, target.mount());
        try {
            access.restore(target, previous);
        } catch (ReflectiveOperationException | RuntimeException
                         | LinkageError ignored) {
        }
    }

    @Override
    public Map<String, MachineConfigValue> snapshot(
            ServerLevel level,
            BlockEntity blockEntity) {
        if (!matches(blockEntity)) return Map.of();
        try {
            // Yaw is reported as a heading, so a stored -90 reads as 270. Any failure yields an
            // empty map.
            return Map.of("yaw",
                    new MachineConfigValue.DecimalValue(
                            heading(access.angle(blockEntity, true))),
                    "pitch",
                    new MachineConfigValue.DecimalValue(
                            access.angle(blockEntity, false)));
        } catch (ReflectiveOperationException | RuntimeException
                         | LinkageError failure) {
            return Map.of();
        }
    }

    @Override
    public void afterWrite(
            ServerLevel level,
            BlockEntity blockEntity) {
        CannonMountAccess.sync(blockEntity);
    }

    /**
     * Returns null for a non-matching block entity, a non-finite value or a reflective failure.
     */
    Number readAngle(BlockEntity blockEntity, boolean horizontal) {
        if (!matches(blockEntity)) return null;
        try {
            float value =
                    access.angle(blockEntity, horizontal);
            return Float.isFinite(value)
                    ? Double.valueOf(horizontal ? heading(value) : value)
                    : null;
        } catch (ReflectiveOperationException | RuntimeException
                         | LinkageError failure) {
            return null;
        }
    }

    /**
     * Returns null rather than false when the state cannot be read.
     */
    Boolean readRunning(BlockEntity blockEntity) {
        if (!matches(blockEntity)) return null;
        try {
            return access.running(blockEntity);
        } catch (ReflectiveOperationException | RuntimeException
                         | LinkageError failure) {
            return null;
        }
    }

    private static boolean hasAngles(MachineConfigCommand command) {
        return command.has("target") || command.has("yaw") ||
                command.has("pitch");
    }

    private static int count(MachineConfigCommand command) {
        // A missing or non-number fire_count counts as 0.
        return command.get("fire_count") instanceof
                MachineConfigValue.NumberValue fire
                ? (int) fire.value() : 0;
    }

    private static double numeric(MachineConfigValue value) {
        // A NumberValue is widened to double; any other type gives NaN.
        return value instanceof MachineConfigValue.DecimalValue decimal
                ? decimal.value()
                : value instanceof MachineConfigValue.NumberValue number
                ? number.value() : Double.NaN;
    }

    // Maps an angle onto [0, 360), turning -0 into 0.
    private static double heading(double value) {
        // For example, -30 gives 330 and 720 gives 0.
        double heading = value % 360.0D;
        return heading < 0.0D ? heading + 360.0D
                : heading == 0.0D ? 0.0D : heading;
    }

    private static MachineConfigResult rejected(
            MachineConfigResult.Reason reason, String detail) {
        // Every rejection is tagged with this adapter's ID.
        return MachineConfigResult.rejected(ID, reason, detail);
    }
}
