/*
 * Lets the machine-config system set a cart assembler's movement mode, which is stored in the
 * block entity's scroll-value behaviour as an index into three mode names. The apply method runs
 * its checks in order: the value must be present, the target must exist in the given level, and
 * the value must be an enum. It then needs the scroll behaviour, an in-range request and an
 * in-range stored value. It writes only when the request differs from the stored value, then reads
 * the value back to confirm it.
 */
package com.daltedex.compat.create.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.content.contraptions.mounted.CartAssemblerBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Adapter for the cart assembler's movement mode. */
public final class CartAssemblerConfigAdapter implements MachineConfigAdapter {
    public static final String ADAPTER_ID = "create.cart_assembler";
    public static final String FIELD_MOVEMENT_MODE = "movement_mode";

    /**
     * The index of each name in the first list is the number written to the behaviour, so
     * "rotate_paused" is 1. The three alias lists follow the same order as the three names.
     */
    private static final MachineConfigField MOVEMENT_MODE = MachineConfigField.primaryEnum(
            FIELD_MOVEMENT_MODE,
            List.of("rotate", "rotate_paused", "rotation_locked"),
            List.of(
                    List.of("rotate_place", "forward", "always_face_forward", "始终面朝前进方向", "面朝前进方向"),
                    List.of("rotate_place_returned", "paused", "pause_on_turn", "矿车转向时机器停止工作", "转向时停止工作"),
                    List.of("rotate_never_place", "locked", "lock_rotation", "旋转锁定", "锁定旋转")));
    private static final List<MachineConfigField> FIELDS = List.of(MOVEMENT_MODE);

    @Override public String id() { return ADAPTER_ID; }
    @Override public boolean matches(BlockEntity entity) {
        return entity instanceof CartAssemblerBlockEntity;
    }
    @Override public List<MachineConfigField> fields() { return FIELDS; }

    @Override
    public MachineConfigResult apply(ServerLevel level, BlockEntity entity, MachineConfigCommand command) {
        // The value is looked up before the target guard runs, so a command without movement_mode
        // is reported as missing even when the target is gone.
        MachineConfigValue value = command.get(FIELD_MOVEMENT_MODE);
        if (value == null) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                    MachineConfigResult.Reason.MISSING_VALUE, "movement_mode is required");
        }
        MachineConfigResult guard = guard(level, entity);
        if (guard != null) return guard;
        if (!(value instanceof MachineConfigValue.EnumValue enumValue)) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                    MachineConfigResult.Reason.BAD_TYPE, "movement_mode expects an enum");
        }
        // The mode lives in the entity's scroll-value behaviour; without it there is nothing to
        // write, so the target is reported as unsupported.
        ScrollValueBehaviour behaviour = BlockEntityBehaviour.get(entity, ScrollValueBehaviour.TYPE);
        if (behaviour == null) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET, "scroll_behaviour_missing");
        }
        int requested = enumValue.ordinal();
        // The valid range comes from the name list, so with three names the range is 0..2. A
        // request of 3 is rejected as "movement_mode=3 outside 0..2".
        int options = MOVEMENT_MODE.enumNames().size();
        if (requested < 0 || requested >= options) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                    MachineConfigResult.Reason.OUT_OF_RANGE, "movement_mode=" + requested + " outside 0.." + (options - 1));
        }
        int current = behaviour.getValue();
        // A stored value outside the known modes is refused as corrupt state rather than
        // overwritten.
        if (current < 0 || current >= options) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                    MachineConfigResult.Reason.CORRUPT_STATE, "current_movement_mode=" + current);
        }
        // An equal value returns unchanged without calling setValue.
        if (current == requested) return MachineConfigResult.unchanged(ADAPTER_ID);
        behaviour.setValue(requested);
        // The value is read back after the write; any difference from the request is reported as
        // corrupt state together with the value that was read.
        int written = behaviour.getValue();
        if (written != requested) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                    MachineConfigResult.Reason.CORRUPT_STATE, "readback_movement_mode=" + written);
        }
        return MachineConfigResult.accepted(ADAPTER_ID,
                "movement_mode=" + MOVEMENT_MODE.enumName(requested));
    }

    /**
     * Returns null when the target is usable. A null level or entity, or a removed entity, counts
     * as not found. An entity whose own level differs from the given one is rejected as
     * unsupported.
     */
    private static MachineConfigResult guard(ServerLevel level, BlockEntity entity) {
        if (level == null || entity == null || entity.isRemoved()) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID, MachineConfigResult.Reason.TARGET_NOT_FOUND, "missing_target");
        }
        if (!MachineConfigTarget.sameLevel(level, entity.getLevel())) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET, "physical_structure");
        }
        return null;
    }
}
