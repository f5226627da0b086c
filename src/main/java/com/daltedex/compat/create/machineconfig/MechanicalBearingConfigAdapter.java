package com.daltedex.compat.create.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;
import com.simibubi.create.content.contraptions.bearing.WindmillBearingBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Switches the movement mode of mechanical bearings (windmill bearings excluded) by writing a
 * `ScrollValueBehaviour` integer. The index of each mode in `MOVEMENT_MODE` is that integer.
 * `apply` requires the value before it checks the target, then checks the enum type and finds the
 * behaviour. It range-checks both the requested and the current value and skips equal values.
 * After `setValue` it reads the value back to confirm the write.
 */
public final class MechanicalBearingConfigAdapter implements MachineConfigAdapter {
    public static final String ADAPTER_ID = "create.mechanical_bearing";
    public static final String FIELD_MOVEMENT_MODE = "movement_mode";

    /**
     * The list position of each name is the scroll value it writes: 0 `rotate_place`, 1
     * `rotate_place_returned`, 2 `rotate_never_place`. Each alias list belongs to the name in the
     * same position.
     */
    private static final MachineConfigField MOVEMENT_MODE = MachineConfigField.primaryEnum(
            FIELD_MOVEMENT_MODE,
            List.of(
                    "rotate_place",
                    "rotate_place_returned",
                    "rotate_never_place"
            ),
            List.of(
                    List.of("rotate", "always_place", "停止时总是将结构方块化", "总是方块化"),
                    List.of("returned", "return", "rotate_returned",
                            "停止时只在接近初始角度才将结构方块化", "接近初始角度才方块化"),
                    List.of("never_place", "never", "只有在旋转轴摧毁后才将结构方块化", "摧毁后才方块化")
            )
    );

    private static final List<MachineConfigField> FIELDS = List.of(MOVEMENT_MODE);

    @Override
    public String id() {
        return ADAPTER_ID;
    }

    @Override
    public boolean matches(BlockEntity blockEntity) {
        // A `WindmillBearingBlockEntity` that also passes the first test is still refused.
        return blockEntity instanceof MechanicalBearingBlockEntity
                && !(blockEntity instanceof WindmillBearingBlockEntity);
    }

    @Override
    public List<MachineConfigField> fields() {
        return FIELDS;
    }

    @Override
    public MachineConfigResult apply(ServerLevel level,
                                     BlockEntity blockEntity,
                                     MachineConfigCommand command) {
        // A missing value is reported before the target is checked, so an empty command gives
        // MISSING_VALUE even for a removed entity.
        MachineConfigValue value = command.get(FIELD_MOVEMENT_MODE);
        if (value == null) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID,
                    MachineConfigResult.Reason.MISSING_VALUE,
                    FIELD_MOVEMENT_MODE + " is required"
            );
        }

        MachineConfigResult guard = guard(level, blockEntity);
        if (guard != null) {
            return guard;
        }

        if (!(value instanceof MachineConfigValue.EnumValue enumValue)) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID,
                    MachineConfigResult.Reason.BAD_TYPE,
                    FIELD_MOVEMENT_MODE + " expects an enum"
            );
        }

        ScrollValueBehaviour behaviour =
                BlockEntityBehaviour.get(blockEntity, ScrollValueBehaviour.TYPE);
        // A bearing without this behaviour is treated as unsupported, not corrupt.
        if (behaviour == null) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID,
                    MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                    "scroll_behaviour_missing"
            );
        }

        int requested = enumValue.ordinal();
        // The bound comes from the field's name list (three names), so the valid range is 0..2.
        // Ordinal 3 yields "movement_mode=3 outside 0..2".
        int options = MOVEMENT_MODE.enumNames().size();
        if (requested < 0 || requested >= options) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID,
                    MachineConfigResult.Reason.OUT_OF_RANGE,
                    FIELD_MOVEMENT_MODE + "=" + requested + " outside 0.." + (options - 1)
            );
        }

        int current = behaviour.getValue();
        // A stored value outside the known modes is reported rather than silently overwritten.
        if (current < 0 || current >= options) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID,
                    MachineConfigResult.Reason.CORRUPT_STATE,
                    "current_" + FIELD_MOVEMENT_MODE + "=" + current
            );
        }
        if (current == requested) {
            return MachineConfigResult.unchanged(ADAPTER_ID);
        }

        behaviour.setValue(requested);
        // The value is read back after `setValue`; if it differs from the request, the value
        // actually read is reported as CORRUPT_STATE.
        int written = behaviour.getValue();
        if (written != requested) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID,
                    MachineConfigResult.Reason.CORRUPT_STATE,
                    "readback_" + FIELD_MOVEMENT_MODE + "=" + written
            );
        }
        return MachineConfigResult.accepted(
                ADAPTER_ID,
                FIELD_MOVEMENT_MODE + "=" + MOVEMENT_MODE.enumName(requested)
        );
    }

    /**
     * Only two checks run here: a null or removed target, then `sameLevel`. Null lets `apply`
     * continue.
     */
    private static MachineConfigResult guard(ServerLevel level, BlockEntity blockEntity) {
        if (level == null || blockEntity == null || blockEntity.isRemoved()) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID,
                    MachineConfigResult.Reason.TARGET_NOT_FOUND,
                    "missing_target"
            );
        }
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
