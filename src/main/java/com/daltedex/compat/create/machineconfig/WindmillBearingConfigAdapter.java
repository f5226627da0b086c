/*
 * Lets the machine-config system set a Create windmill bearing's rotation direction by writing an
 * enum index into the bearing's ScrollValueBehaviour. apply checks that the value is present, runs
 * guard, checks the type and the range of both the requested and the current scroll value, writes
 * the value, and reads it back to confirm.
 */
package com.daltedex.compat.create.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.content.contraptions.bearing.WindmillBearingBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class WindmillBearingConfigAdapter implements MachineConfigAdapter {
    public static final String ADAPTER_ID = "create.windmill_bearing";
    public static final String FIELD_ROTATION_DIRECTION = "rotation_direction";

    /**
     * The first list gives the canonical names at indexes 0 and 1; these indexes are the values
     * written to the scroll behaviour. Each nested list lines up with the canonical name at the
     * same index.
     */
    private static final MachineConfigField ROTATION_DIRECTION = MachineConfigField.primaryEnum(
        FIELD_ROTATION_DIRECTION,
        List.of("clockwise", "counter_clockwise"),
        List.of(
            List.of("cw", "顺时针", "顺时针方向", "正转"),
            List.of("ccw", "逆时针", "逆时针方向", "反转")
        )
    );
    private static final List<MachineConfigField> FIELDS = List.of(ROTATION_DIRECTION);

    @Override
    public String id() {
        return ADAPTER_ID;
    }

    @Override
    public boolean matches(BlockEntity blockEntity) {
        return blockEntity instanceof WindmillBearingBlockEntity;
    }

    @Override
    public List<MachineConfigField> fields() {
        return FIELDS;
    }

    @Override
    public MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
        // The missing-value check runs before guard, so a command without the field is rejected as
        // MISSING_VALUE even when the block entity is removed.
        MachineConfigValue value = command.get(FIELD_ROTATION_DIRECTION);
        if (value == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.MISSING_VALUE, FIELD_ROTATION_DIRECTION + " is required");
        }
        MachineConfigResult guard = guard(level, blockEntity);
        if (guard != null) {
            return guard;
        }
        if (!(value instanceof MachineConfigValue.EnumValue direction)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE, FIELD_ROTATION_DIRECTION + " expects an enum");
        }
        ScrollValueBehaviour scroll = (ScrollValueBehaviour) (Object) BlockEntityBehaviour.get(blockEntity, ScrollValueBehaviour.TYPE);
        if (scroll == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET, "scroll_behaviour_missing");
        }
        // The ordinal indexes the canonical names, so clockwise is 0 and counter_clockwise is 1,
        // which makes maxIndex 1.
        int target = direction.ordinal();
        int maxIndex = ROTATION_DIRECTION.enumNames().size() - 1;
        if (target < 0 || target > maxIndex) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.OUT_OF_RANGE, FIELD_ROTATION_DIRECTION + "=" + target + " outside 0.." + maxIndex);
        }
        int before = scroll.getValue();
        // A current value outside 0..1 is reported as corrupt state and left unwritten.
        if (before < 0 || before > maxIndex) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE, "current_" + FIELD_ROTATION_DIRECTION + "=" + before);
        }
        if (before == target) {
            return MachineConfigResult.unchanged(ADAPTER_ID);
        }
        // The read-back confirms the behaviour kept the value; any other value is reported along
        // with what was read.
        scroll.setValue(target);
        int after = scroll.getValue();
        if (after != target) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE, "readback_" + FIELD_ROTATION_DIRECTION + "=" + after);
        }
        return MachineConfigResult.accepted(ADAPTER_ID, FIELD_ROTATION_DIRECTION + "=" + ROTATION_DIRECTION.enumName(target));
    }

    /**
     * Returns null when the bearing exists, is not removed and shares the given level; otherwise
     * it returns the matching rejection.
     */
    private static MachineConfigResult guard(ServerLevel level, BlockEntity blockEntity) {
        if (level == null || blockEntity == null || blockEntity.isRemoved()) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.TARGET_NOT_FOUND, "missing_target");
        }
        if (!MachineConfigTarget.sameLevel(level, blockEntity.getLevel())) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET, "physical_structure");
        }
        return null;
    }
}
