/*
 * Exposes a mechanical piston's movement mode to the machine-config system as one enum field, and
 * writes it through the piston's scroll-value behaviour on the server. apply checks in a fixed
 * order: the value is present, the target is still loaded in the given level, the value is an
 * enum, the behaviour exists, and both the requested and the stored index fall within the option
 * list. It returns unchanged when nothing would change, and otherwise writes the new value and
 * reads it back to confirm the write.
 */
package com.daltedex.compat.create.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.content.contraptions.piston.MechanicalPistonBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Adapter for Create's sticky mechanical piston structure-movement mode. */
public final class StickyPistonConfigAdapter implements MachineConfigAdapter {
    public static final String ADAPTER_ID = "create.sticky_mechanical_piston";
    public static final String FIELD_MOVEMENT_MODE = "movement_mode";
    /**
     * Option names are listed in index order, so an enum ordinal is used directly as the scroll
     * value: ordinal 1 selects move_place_returned. The second list holds one alias list per
     * option, in English and Chinese, in the same order.
     */
    private static final MachineConfigField MOVEMENT_MODE =
        MachineConfigField.primaryEnum(FIELD_MOVEMENT_MODE,
            List.of("move_place", "move_place_returned", "move_never_place"),
            List.of(
                List.of("move", "always_place",
                    "停止时总是将结构方块化", "总是方块化"),
                List.of("returned", "return", "move_returned",
                    "停止时只在初始位置才将结构方块化", "初始位置才方块化"),
                List.of("never_place", "never",
                    "只有当动力方块摧毁后才将结构方块化", "摧毁后才方块化")));
    /**
     * fields() hands out this single immutable list on every call.
     */
    private static final List<MachineConfigField> FIELDS =
        List.of(MOVEMENT_MODE);

    @Override
    public String id() {
        return ADAPTER_ID;
    }

    @Override
    public boolean matches(BlockEntity blockEntity) {
        // Matches every MechanicalPistonBlockEntity by type, including subclasses.
        return blockEntity instanceof MechanicalPistonBlockEntity;
    }

    @Override
    public List<MachineConfigField> fields() {
        return FIELDS;
    }

    @Override
    public MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity,
        MachineConfigCommand command) {
        // The field's presence is checked before the guard, so a command without movement_mode is
        // reported as MISSING_VALUE even when the target is gone.
        MachineConfigValue requested = command.get(FIELD_MOVEMENT_MODE);
        if (requested == null) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                MachineConfigResult.Reason.MISSING_VALUE, "movement_mode is required");
        }
        MachineConfigResult guardResult = guard(level, blockEntity);
        if (guardResult != null) {
            return guardResult;
        }
        if (!(requested instanceof MachineConfigValue.EnumValue value)) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                MachineConfigResult.Reason.BAD_TYPE, "movement_mode expects an enum");
        }

        // A block entity without a ScrollValueBehaviour is reported as an unsupported target
        // instead of failing.
        ScrollValueBehaviour behaviour = BlockEntityBehaviour.get(blockEntity,
            ScrollValueBehaviour.TYPE);
        if (behaviour == null) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                MachineConfigResult.Reason.UNSUPPORTED_TARGET, "scroll_behaviour_missing");
        }
        // Example: with three options, ordinal 3 is rejected with the message "movement_mode=3
        // outside 0..2".
        int targetIndex = value.ordinal();
        int optionCount = MOVEMENT_MODE.enumNames().size();
        if (targetIndex < 0 || targetIndex >= optionCount) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                MachineConfigResult.Reason.OUT_OF_RANGE,
                "movement_mode=" + targetIndex + " outside 0.." + (optionCount - 1));
        }
        // The stored value is range-checked too, so an out-of-list scroll value is reported as
        // CORRUPT_STATE rather than silently overwritten.
        int currentIndex = behaviour.getValue();
        if (currentIndex < 0 || currentIndex >= optionCount) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                MachineConfigResult.Reason.CORRUPT_STATE,
                "current_movement_mode=" + currentIndex);
        }
        if (currentIndex == targetIndex) {
            return MachineConfigResult.unchanged(ADAPTER_ID);
        }
        behaviour.setValue(targetIndex);
        // Reading back catches a setValue that clamps or ignores the index; a mismatch is reported
        // with the value actually stored.
        int readback = behaviour.getValue();
        if (readback != targetIndex) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                MachineConfigResult.Reason.CORRUPT_STATE, "readback_movement_mode=" + readback);
        }
        // The message names the chosen option, e.g. movement_mode=move_never_place for index 2.
        return MachineConfigResult.accepted(ADAPTER_ID,
            FIELD_MOVEMENT_MODE + "=" + MOVEMENT_MODE.enumName(targetIndex));
    }

    /**
     * Returns null when the write may proceed, otherwise the rejection: a null level, a null block
     * entity or a removed one gives TARGET_NOT_FOUND, and a block entity that
     * MachineConfigTarget.sameLevel does not place in the given level gives UNSUPPORTED_TARGET.
     */
    private static MachineConfigResult guard(ServerLevel level, BlockEntity blockEntity) {
        if (level == null || blockEntity == null || blockEntity.isRemoved()) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                MachineConfigResult.Reason.TARGET_NOT_FOUND, "missing_target");
        }
        if (!MachineConfigTarget.sameLevel(level, blockEntity.getLevel())) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                MachineConfigResult.Reason.UNSUPPORTED_TARGET, "physical_structure");
        }
        return null;
    }
}
