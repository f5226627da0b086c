/*
 * Sets the speed a creative motor generates, as a whole number from -256 to 256 stored in its
 * generatedSpeed scroll behaviour. The apply method first guards the target, then validates the
 * value's presence, type and range. It skips the write when nothing changes and refuses a change
 * that would fight a faster opposing network. After writing, it reads the value back and restores
 * the old speed if the device altered it. afterWrite separately marks the entity changed and sends
 * its data.
 */
package com.daltedex.compat.create.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Adapter for the creative motor's generated speed. */
public final class CreativeMotorConfigAdapter implements MachineConfigAdapter {
    public static final String ADAPTER_ID = "create.creative_motor";
    public static final String FIELD_SPEED = "speed";
    /**
     * The same -256 and 256 bounds are repeated as literals in apply, so both places must change
     * together.
     */
    private static final MachineConfigField SPEED =
            MachineConfigField.primaryNumber(FIELD_SPEED, -256L, 256L);
    private static final List<MachineConfigField> FIELDS = List.of(SPEED);

    @Override public String id() { return ADAPTER_ID; }
    @Override public boolean matches(BlockEntity entity) {
        return entity instanceof CreativeMotorBlockEntity;
    }
    @Override public List<MachineConfigField> fields() { return FIELDS; }

    @Override
    public MachineConfigResult apply(ServerLevel level, BlockEntity entity, MachineConfigCommand command) {
        // The guard runs before the value lookup, so a missing or client-side target is reported
        // ahead of a missing speed.
        MachineConfigResult guard = guard(level, entity);
        if (guard != null) return guard;
        MachineConfigValue value = command.get(FIELD_SPEED);
        if (value == null) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                    MachineConfigResult.Reason.MISSING_VALUE, "speed is required");
        }
        if (!(value instanceof MachineConfigValue.NumberValue speed)) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                    MachineConfigResult.Reason.BAD_TYPE, "speed expects a number");
        }
        long requested = speed.value();
        // The range is checked on the long before the int casts below. Without it, a request of
        // 4294967296 would narrow to 0.
        if (requested < -256L || requested > 256L) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                    MachineConfigResult.Reason.OUT_OF_RANGE, "speed=" + requested + " outside -256..256");
        }
        // matches already requires this type, but apply can be reached directly, so the cast is
        // checked again.
        if (!(entity instanceof CreativeMotorBlockEntity motor)) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE, "not_a_creative_motor");
        }
        ScrollValueBehaviour behaviour = motor.generatedSpeed;
        if (behaviour == null) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE, "speed_behaviour_missing");
        }
        int current = behaviour.getValue();
        if (current == requested) {
            return MachineConfigResult.unchanged(ADAPTER_ID, "speed is unchanged");
        }
        // The direction check runs before any write, so a rejection leaves the motor's speed
        // untouched.
        MachineConfigResult unsafe = checkBackDrivenDirectionFlip(motor, (int) requested);
        if (unsafe != null) return unsafe;
        int previous = current;
        behaviour.setValue((int) requested);
        int written = behaviour.getValue();
        // If the behaviour stores something other than the request, the old speed is put back
        // before rejecting. For example, if the behaviour limited 200 to 128, the stored value
        // would return to the previous speed.
        if (written != requested) {
            // The device clamped the value; restore the previous speed.
            behaviour.setValue(previous);
            return MachineConfigResult.rejected(ADAPTER_ID,
                    MachineConfigResult.Reason.OUT_OF_RANGE, "speed_clamped_by_device=" + written);
        }
        return MachineConfigResult.accepted(ADAPTER_ID, "speed=" + written);
    }

    /** Marks the block entity changed and syncs its data. */
    @Override public void afterWrite(ServerLevel level, BlockEntity entity) {
        // Only SmartBlockEntity instances are marked changed and synced; any other entity makes
        // this a no-op.
        if (entity instanceof SmartBlockEntity smart) {
            smart.setChanged();
            smart.sendData();
        }
    }

    /**
     * Rejects a speed that would flip the motor's direction while it is driven by a network
     * spinning at least as fast in the opposite direction.
     */
    private static MachineConfigResult checkBackDrivenDirectionFlip(
            CreativeMotorBlockEntity motor, int requestedSpeed) {
        // A motor without a source is not driven by another network, so any speed is allowed. A
        // network that is not turning cannot conflict either.
        if (!motor.hasSource()) return null;
        float currentNetworkSpeed = motor.getSpeed();
        if (currentNetworkSpeed == 0f) return null;
        Direction facing = motor.getBlockState().getValue(CreativeMotorBlock.FACING);
        // convertToDirection expresses the requested speed in the same rotation sense as getSpeed,
        // using the motor's facing, so the two signs can be compared. A requested speed of 0 stops
        // generation and is always allowed.
        float nextGeneratedSpeed = KineticBlockEntity.convertToDirection(requestedSpeed, facing);
        if (nextGeneratedSpeed == 0f) return null;
        boolean directionFlip = Math.signum(currentNetworkSpeed) != Math.signum(nextGeneratedSpeed);
        // Example: with the network at -64 and a next speed of 32, the signs differ and 64 >= 32,
        // so the change is rejected. A next speed of 128 would be allowed because 64 < 128.
        if (directionFlip && Math.abs(currentNetworkSpeed) >= Math.abs(nextGeneratedSpeed)) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                    MachineConfigResult.Reason.UNSAFE_DIRECTION, "back_driven_direction_flip");
        }
        return null;
    }

    private static MachineConfigResult guard(ServerLevel level, BlockEntity entity) {
        if (level == null || entity == null || entity.isRemoved()) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID, MachineConfigResult.Reason.TARGET_NOT_FOUND, "missing_target");
        }
        // Writes are refused on a client-side level, reported as an internal error.
        if (level.isClientSide) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID, MachineConfigResult.Reason.INTERNAL_ERROR, "client_side_write");
        }
        if (!MachineConfigTarget.sameLevel(level, entity.getLevel())) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET, "physical_structure");
        }
        return null;
    }
}
