/*
 * Lets the server set a Create rotation speed controller's target speed through the machine-config
 * system, using a single numeric "speed" field. apply first runs guard on the level and block
 * entity. It then checks that the command holds a number and that the entity is a speed controller
 * with a speed behaviour. Next it bounds the value by the server's kinetic speed limit, writes it,
 * and reads it back to catch clamping. afterWrite handles saving and client sync; apply itself
 * does neither.
 */
package com.daltedex.compat.create.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.content.kinetics.speedController.SpeedControllerBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Holds no instance state, only constants, so one instance can serve any number of controllers.
 */
public final class RotationSpeedControllerConfigAdapter implements MachineConfigAdapter {
    public static final String ADAPTER_ID = "create.rotation_speed_controller";
    public static final String FIELD_SPEED = "speed";
    public static final int MAX_SPEED = 256;

    /**
     * This declared range is fixed at ±256, while apply enforces the server's configured limit
     * instead, so a value inside this range can still be rejected.
     */
    private static final MachineConfigField SPEED =
            MachineConfigField.primaryNumber(FIELD_SPEED, -MAX_SPEED, MAX_SPEED);
    private static final List<MachineConfigField> FIELDS = List.of(SPEED);

    @Override
    public String id() {
        return ADAPTER_ID;
    }

    @Override
    public boolean matches(BlockEntity blockEntity) {
        return blockEntity instanceof SpeedControllerBlockEntity;
    }

    @Override
    public List<MachineConfigField> fields() {
        return FIELDS;
    }

    @Override
    public MachineConfigResult apply(ServerLevel level,
                                     BlockEntity blockEntity,
                                     MachineConfigCommand command) {
        // A null result means the target is writable; any other result is returned before the
        // command is read.
        MachineConfigResult guard = guard(level, blockEntity);
        if (guard != null) return guard;

        MachineConfigValue raw = command.get(FIELD_SPEED);
        if (raw == null) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID,
                    MachineConfigResult.Reason.MISSING_VALUE,
                    "speed is required"
            );
        }
        // The pattern binds numberValue for use below; any other value kind is rejected as
        // BAD_TYPE.
        if (!(raw instanceof MachineConfigValue.NumberValue numberValue)) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID,
                    MachineConfigResult.Reason.BAD_TYPE,
                    "speed expects a number"
            );
        }

        // apply can be handed any block entity, so the type is checked here as well as in matches
        // before the cast.
        if (!(blockEntity instanceof SpeedControllerBlockEntity controller)) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID,
                    MachineConfigResult.Reason.CORRUPT_STATE,
                    "not_a_speed_controller"
            );
        }
        ScrollValueBehaviour behaviour = controller.targetSpeed;
        if (behaviour == null) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID,
                    MachineConfigResult.Reason.CORRUPT_STATE,
                    "speed_behaviour_missing"
            );
        }

        long requested = numberValue.value();
        int previous = behaviour.getValue();
        // previous is widened to long for the comparison. An equal request returns unchanged
        // before the range check, even if the current value lies outside the configured limit.
        if (previous == requested) {
            return MachineConfigResult.unchanged(ADAPTER_ID, "speed is unchanged");
        }

        // The floor of 1 keeps the range at least -1..1. For example, a configured limit of 0
        // still lets a request of 1 pass this check.
        int configuredMax = Math.max(1, AllConfigs.server().kinetics.maxRotationSpeed.get());
        if (requested < -configuredMax || requested > configuredMax) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID,
                    MachineConfigResult.Reason.OUT_OF_RANGE,
                    "speed=" + requested + " outside " + (-configuredMax) + ".." + configuredMax
            );
        }

        // Roll back if the device clamped the value on write.
        behaviour.setValue((int) requested);
        // The range check keeps requested within ±configuredMax, so the int cast above keeps its
        // value. If the behaviour stored something else, for instance 256 after a write of 300,
        // previous is restored before rejecting, so the controller keeps its old speed.
        int actual = behaviour.getValue();
        if (actual != requested) {
            behaviour.setValue(previous);
            return MachineConfigResult.rejected(
                    ADAPTER_ID,
                    MachineConfigResult.Reason.OUT_OF_RANGE,
                    "speed_clamped_by_device=" + actual
            );
        }
        return MachineConfigResult.accepted(ADAPTER_ID, "speed=" + actual);
    }

    @Override
    public void afterWrite(ServerLevel level, BlockEntity blockEntity) {
        // Only SmartBlockEntity instances are marked changed and have their data sent to clients;
        // other entities are left as they are.
        if (blockEntity instanceof SmartBlockEntity smart) {
            smart.setChanged();
            smart.sendData();
        }
    }

    // Returns a rejection if the target cannot be written from this server level, otherwise null.
    private static MachineConfigResult guard(ServerLevel level, BlockEntity blockEntity) {
        // A null level or entity, or an entity already removed, is reported as a missing target.
        if (level == null || blockEntity == null || blockEntity.isRemoved()) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID,
                    MachineConfigResult.Reason.TARGET_NOT_FOUND,
                    "missing_target"
            );
        }
        if (level.isClientSide) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID,
                    MachineConfigResult.Reason.INTERNAL_ERROR,
                    "client_side_write"
            );
        }
        // An entity whose level is not the same as the given one, according to
        // MachineConfigTarget.sameLevel, is rejected as UNSUPPORTED_TARGET.
        if (!MachineConfigTarget.sameLevel(level, blockEntity.getLevel())) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID,
                    MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                    "physical_structure"
            );
        }
        return null;
    }
}
