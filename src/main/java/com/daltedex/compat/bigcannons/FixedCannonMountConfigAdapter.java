/*
 * Exposes a fixed cannon mount's yaw, pitch, fire count and aim target as machine-config fields,
 * reading and writing them through FixedCannonMountAccess. validate checks the thread, the block
 * entity, and each field's type and range. When firing is requested, it also checks that the
 * cannon is running and the fire queue has room. apply reruns validate, writes the angles
 * (computed from the target position when one is given), rotates the mount and enqueues firing
 * through CannonFirePulse, restoring the old angles if enqueueing or a write fails. snapshot and
 * readAngle read the current angles; readAngle serves display sources through the adapter held by
 * BigCannonsCompat.
 */
package com.daltedex.compat.bigcannons;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

final class FixedCannonMountConfigAdapter implements MachineConfigAdapter {
  static final String ID = "createbigcannons.fixed_cannon_mount";
  /**
   * Yaw and pitch are limited to -45..45 and fire_count to 0..64, with yaw declared as the primary
   * number field; setAngle enforces the same angle limits again when writing.
   */
  private static final List<MachineConfigField> FIELDS = List.of(
      MachineConfigField.primaryNumber("yaw", -45L, 45L),
      MachineConfigField.number("pitch", -45L, 45L),
      MachineConfigField.number("fire_count", 0L, 64L),
      MachineConfigField.position("target"));

  /**
   * Holds the mount class used by matches, plus the calls that read angle behaviours, compute
   * target angles, resolve the firing target and rotate the mount.
   */
  private final FixedCannonMountAccess access;

  FixedCannonMountConfigAdapter(FixedCannonMountAccess access) {
    this.access = access;
  }

  @Override public String id() { return ID; }
  @Override public List<MachineConfigField> fields() { return FIELDS; }
  @Override public boolean matches(BlockEntity blockEntity) { return blockEntity != null && access.mountClass.isInstance(blockEntity); }
  @Override public boolean allowsNamedShorthand() { return true; }
  @Override public boolean allowsPositionalArrays() { return true; }
  @Override public boolean allowsSparsePositionalValues() { return true; }

  @Override
  public Set<String> ignoredJsonFields(Set<String> fieldIds) {
    // When a target is supplied, yaw and pitch are computed from it, so any yaw or pitch given
    // alongside it is returned as ignored.
    return fieldIds.contains("target") ? Set.of("yaw", "pitch") : Set.of();
  }

  @Override
  public Map<String, List<String>> shorthandGroups() {
    return Map.of("values", List.of("yaw", "pitch", "fire_count"));
  }

  @Override
  public MachineConfigResult validate(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
    // Rejects calls off the server thread and block entities that are removed, not mounts or in
    // another level, before any field is examined.
    if (!validTarget(level, blockEntity)) {
      return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.TARGET_NOT_FOUND, "missing_target");
    }
    if (command.fields().isEmpty()) {
      return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.MISSING_VALUE, "no_fields");
    }
    boolean hasTarget = command.get("target") != null;
    for (var entry : command.fields().entrySet()) {
      // A target position overrides any explicit yaw/pitch values
      if (hasTarget && (entry.getKey().equals("yaw") || entry.getKey().equals("pitch"))) {
        continue;
      }
      MachineConfigField field = field(entry.getKey());
      if (field == null) {
        // Unknown keys are rejected with the key itself as the detail.
        return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.UNKNOWN_FIELD, entry.getKey());
      }
      if (entry.getKey().equals("target")) {
        if (!(entry.getValue() instanceof MachineConfigValue.PositionValue position)) {
          return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.BAD_TYPE, "target");
        }
        // Each coordinate is converted to long before Math.abs and compared with 30,000,000 on
        // every axis; for example, x = -30,000,001 rejects the target as out of range.
        if (Math.abs((long) position.x()) > 30_000_000L || Math.abs((long) position.y()) > 30_000_000L
            || Math.abs((long) position.z()) > 30_000_000L) {
          return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.OUT_OF_RANGE, "target");
        }
        // Angles are computed here as a dry run so an unreachable target is rejected during
        // validation. The two specific exception types must be caught before RuntimeException
        // because both are subclasses of it.
        try {
          access.targetAngles(blockEntity, position);
        } catch (IllegalArgumentException failure) {
          return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.OUT_OF_RANGE, failure.getMessage());
        } catch (IllegalStateException failure) {
          return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET, failure.getMessage());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
          return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.INTERNAL_ERROR, "cbc_target_unavailable");
        }
        continue;
      }
      if (!(entry.getValue() instanceof MachineConfigValue.NumberValue value)) {
        return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.BAD_TYPE, entry.getKey());
      }
      // Bounds are inclusive: pitch 45 passes, 46 is rejected.
      if (value.value() < field.min() || value.value() > field.max()) {
        return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.OUT_OF_RANGE, entry.getKey());
      }
    }
    // The cannon and queue checks run only for a positive fire_count, so 0 skips them; toIntExact
    // cannot overflow because the loop has already limited fire_count to 0..64.
    if (command.get("fire_count") instanceof MachineConfigValue.NumberValue fire && fire.value() > 0L) {
      try {
        FixedCannonMountAccess.Target target = access.firingTarget(blockEntity);
        if (target == null || !access.validTarget(level, target)) {
          return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET, "cannon_not_running");
        }
        if (!CannonFirePulse.canEnqueue(level, target, Math.toIntExact(fire.value()))) {
          return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.BUSY, "fire_queue_full");
        }
      } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
        return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.INTERNAL_ERROR, "cbc_target_unavailable");
      }
    }
    return MachineConfigResult.accepted(ID);
  }

  @Override
  public MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
    // Every validation check also guards writes, and a rejection is returned as-is.
    MachineConfigResult validation = validate(level, blockEntity, command);
    if (!validation.isAccepted()) return validation;
    ScrollValueBehaviour yaw = null;
    ScrollValueBehaviour pitch = null;
    // The old angles are captured before any write so restore can put them back; restore does
    // nothing while either behaviour is still null.
    int oldYaw = 0;
    int oldPitch = 0;
    try {
      yaw = access.angle(blockEntity, true);
      pitch = access.angle(blockEntity, false);
      if (yaw == null || pitch == null) {
        return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.CORRUPT_STATE, "angle_behaviour_missing");
      }
      oldYaw = yaw.getValue();
      oldPitch = pitch.getValue();
      int count = command.get("fire_count") instanceof MachineConfigValue.NumberValue fire
          ? Math.toIntExact(fire.value()) : 0;
      // The firing target and queue space are rechecked before any angle is written, so a full
      // queue rejects the command without moving the mount.
      FixedCannonMountAccess.Target target = count > 0 ? access.firingTarget(blockEntity) : null;
      if (count > 0 && (target == null || !CannonFirePulse.canEnqueue(level, target, count))) {
        return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.BUSY, "fire_queue_unavailable");
      }
      boolean changed = false;
      MachineConfigValue yawValue = command.get("yaw");
      MachineConfigValue pitchValue = command.get("pitch");
      // With a target, the computed angles replace any explicit yaw or pitch from the command.
      if (command.get("target") instanceof MachineConfigValue.PositionValue position) {
        CannonTargetAim.Angles aim = access.targetAngles(blockEntity, position);
        yawValue = new MachineConfigValue.NumberValue(aim.yaw());
        pitchValue = new MachineConfigValue.NumberValue(aim.pitch());
      }
      // changed records whether either angle actually moved, and rotate runs only then.
      if (yawValue != null) changed |= setAngle(blockEntity, true, yawValue);
      if (pitchValue != null) changed |= setAngle(blockEntity, false, pitchValue);
      if (changed) access.rotate(blockEntity);
      if (count > 0) {
        // The queued aim uses the angles as now stored in the behaviours after the writes above,
        // plus the target position when there was one.
        FixedCannonMountAccess.Aim aim = new FixedCannonMountAccess.Aim(yaw.getValue(), pitch.getValue(),
            command.get("target") instanceof MachineConfigValue.PositionValue position ? position : null);
        // If enqueueing fails after the angles were written, the old angles are restored so the
        // command leaves no partial change.
        if (!CannonFirePulse.enqueue(level, access, target, aim, count)) {
          restore(blockEntity, yaw, pitch, oldYaw, oldPitch);
          return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.BUSY, "fire_queue_full");
        }
        changed = true;
      } else if ((yawValue != null || pitchValue != null) && CannonFirePulse.cancel(level, blockEntity)) {
        changed = true;
      }
      // For example, re-sending the current yaw with no fire_count and nothing queued returns
      // unchanged.
      return changed ? MachineConfigResult.accepted(ID) : MachineConfigResult.unchanged(ID);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
      restore(blockEntity, yaw, pitch, oldYaw, oldPitch);
      return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.INTERNAL_ERROR, "cbc_write_failed");
    }
  }

  @Override
  public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity blockEntity) {
    // Only yaw and pitch are reported; an empty map means the entity is not a mount or its angle
    // behaviours could not be read.
    if (!matches(blockEntity)) return Map.of();
    try {
      ScrollValueBehaviour yaw = access.angle(blockEntity, true);
      ScrollValueBehaviour pitch = access.angle(blockEntity, false);
      if (yaw == null || pitch == null) return Map.of();
      return Map.of("yaw", new MachineConfigValue.NumberValue(yaw.getValue()),
          "pitch", new MachineConfigValue.NumberValue(pitch.getValue()));
    } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
      return Map.of();
    }
  }

  @Override
  public void afterWrite(ServerLevel level, BlockEntity blockEntity) {
    // Only Create smart block entities are marked changed and have their data sent after a write.
    if (blockEntity instanceof SmartBlockEntity smart) {
      smart.setChanged();
      smart.sendData();
    }
  }

  /**
   * Static entry point for display sources. It returns null when BigCannonsCompat has no adapter,
   * the entity is not a mount, the behaviour is missing or reading fails, so callers show nothing
   * instead of failing.
   */
  static Number readAngle(BlockEntity blockEntity, boolean horizontal) {
    FixedCannonMountConfigAdapter adapter = BigCannonsCompat.adapter();
    if (adapter == null || !adapter.matches(blockEntity)) return null;
    try {
      ScrollValueBehaviour value = adapter.access.angle(blockEntity, horizontal);
      return value == null ? null : value.getValue();
    } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
      return null;
    }
  }

  private boolean setAngle(BlockEntity blockEntity, boolean horizontal, MachineConfigValue value)
      throws ReflectiveOperationException {
    // Returns false without writing when the stored value already equals the request; apply turns
    // any exception thrown here into a rollback.
    if (!(value instanceof MachineConfigValue.NumberValue number)) {
      throw new IllegalArgumentException("angle");
    }
    ScrollValueBehaviour behaviour = access.angle(blockEntity, horizontal);
    if (behaviour == null) throw new IllegalStateException("angle_behaviour_missing");
    // toIntExact throws ArithmeticException for values outside the int range; it is a
    // RuntimeException, so apply's catch handles it.
    int requested = Math.toIntExact(number.value());
    if (requested < -45 || requested > 45) throw new IllegalArgumentException("angle_range");
    if (behaviour.getValue() == requested) return false;
    behaviour.setValue(requested);
    return true;
  }

  private boolean validTarget(ServerLevel level, BlockEntity blockEntity) {
    // A null level short-circuits before getServer is called, and isSameThread requires the caller
    // to be on the server thread.
    return level != null && level.getServer().isSameThread() && matches(blockEntity)
        && !blockEntity.isRemoved() && MachineConfigTarget.sameLevel(blockEntity.getLevel(), level);
  }

  private void restore(
      BlockEntity mount,
      ScrollValueBehaviour yaw,
      ScrollValueBehaviour pitch,
      int oldYaw,
      int oldPitch) {
    // If either behaviour is null, nothing was read yet and there is nothing to restore. Failures
    // during restore are swallowed so the caller still returns its original rejection.
    if (yaw == null || pitch == null) return;
    try {
      yaw.setValue(oldYaw);
      pitch.setValue(oldPitch);
      access.rotate(mount);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
    }
  }
}
