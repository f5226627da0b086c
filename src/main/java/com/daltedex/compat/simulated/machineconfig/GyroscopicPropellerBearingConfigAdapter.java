/*
 * Exposes the thrust direction of another mod's gyroscopic propeller bearing block entity as a
 * two-choice enum field, reaching the bearing's ScrollValueBehaviour through a field found by
 * reflection. The class and field are resolved once at static initialization, and if either is
 * missing, HANDLE stays null and the adapter reports itself unavailable. apply validates the
 * requested ordinal and hands the write to SimulatedAdapterSupport.writeScrollEnum. snapshot reads
 * the behaviour's integer value back as an ordinal.
 */
package com.daltedex.compat.simulated.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class GyroscopicPropellerBearingConfigAdapter implements MachineConfigAdapter {
    public static final String ADAPTER_ID = "aeronautics.gyroscopic_propeller_bearing";
    public static final String FIELD_THRUST_DIRECTION = "thrust_direction";

    private static final String BLOCK_ENTITY_CLASS =
        "dev.eriksonn.aeronautics.content.blocks.propeller.bearing.gyroscopic_propeller_bearing.GyroscopicPropellerBearingBlockEntity";
    /**
     * A name's position in this list is the ordinal apply passes for it: 0 for right_handed and 1
     * for left_handed. Reordering the list changes which value each name writes.
     */
    private static final List<String> DIRECTIONS = List.of("right_handed", "left_handed");
    /**
     * The alias lists line up with DIRECTIONS by index: the first gives alternative names for
     * right_handed and the second for left_handed.
     */
    private static final List<List<String>> DIRECTION_ALIASES = List.of(
        List.of("rh", "右手系", "右手"),
        List.of("lh", "左手系", "左手")
    );
    /**
     * Kept as its own constant because apply also uses it to turn an ordinal back into a name for
     * the result message.
     */
    private static final MachineConfigField THRUST_DIRECTION = MachineConfigField.primaryEnum(
        FIELD_THRUST_DIRECTION, DIRECTIONS, DIRECTION_ALIASES);
    private static final List<MachineConfigField> FIELDS = List.of(THRUST_DIRECTION);

    /**
     * Declared before HANDLE because static fields initialize in source order and HANDLE reads
     * HANDLES.
     */
    private static final ClassValue<Handle> HANDLES =
        SimulatedAdapterSupport.cache(Handle::resolve);
    private static final Class<?> BLOCK_ENTITY_TYPE =
        SimulatedAdapterSupport.loadClass(BLOCK_ENTITY_CLASS);
    private static final Handle HANDLE =
        BLOCK_ENTITY_TYPE == null ? null : HANDLES.get(BLOCK_ENTITY_TYPE);

    public static boolean isAvailable() {
        return HANDLE != null;
    }

    @Override
    public String id() {
        return ADAPTER_ID;
    }

    @Override
    public boolean matches(BlockEntity blockEntity) {
        return HANDLE != null && HANDLE.blockEntityClass().isInstance(blockEntity);
    }

    @Override
    public List<MachineConfigField> fields() {
        return FIELDS;
    }

    @Override
    public MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
        MachineConfigResult guard = SimulatedAdapterSupport.guard(ADAPTER_ID, level, blockEntity);
        if (guard != null) {
            return guard;
        }
        Handle handle = HANDLE;
        if (handle == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                "mod_missing");
        }
        MachineConfigValue rawDirection = command.get(FIELD_THRUST_DIRECTION);
        if (rawDirection == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.MISSING_VALUE,
                "thrust_direction_required");
        }
        if (!(rawDirection instanceof MachineConfigValue.EnumValue enumValue)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE,
                "thrust_direction_expects_enum");
        }
        // Example: ordinal 2 fails this check and is rejected as OUT_OF_RANGE before the block
        // entity is touched.
        int direction = enumValue.ordinal();
        if (direction < 0 || direction >= DIRECTIONS.size()) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.OUT_OF_RANGE,
                "thrust_direction=" + direction + " outside 0..1");
        }
        try {
            // The write itself is left to the shared helper. It receives the field, the target
            // ordinal, the option count and the message to report on success, and its result is
            // returned unchanged.
            return SimulatedAdapterSupport.writeScrollEnum(ADAPTER_ID,
                FIELD_THRUST_DIRECTION,
                blockEntity,
                handle.thrustDirectionOption(), direction, DIRECTIONS.size(),
                "thrust_direction="+THRUST_DIRECTION.enumName(direction));
        } catch (RuntimeException | LinkageError exception) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.INTERNAL_ERROR,
                "reflection:" + exception.getClass().getSimpleName());
        }
    }

    @Override
    public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity blockEntity) {
        Handle handle = HANDLE;
        if (handle == null || !matches(blockEntity)) {
            return Map.of();
        }
        try {
            ScrollValueBehaviour value = SimulatedAdapterSupport.scrollBehaviour(
                blockEntity, handle.thrustDirectionOption());
            if (value == null) {
                return Map.of();
            }
            // A stored value outside the two known ordinals produces an empty snapshot instead of
            // an invalid enum value.
            int direction = value.getValue();
            if (direction < 0 || direction >= DIRECTIONS.size()) {
                return Map.of();
            }
            return Map.of(FIELD_THRUST_DIRECTION, new MachineConfigValue.EnumValue(direction));
        } catch (RuntimeException | LinkageError exception) {
            return Map.of();
        }
    }

    private record Handle(Class<?> blockEntityClass, Field thrustDirectionOption) {
        static Handle resolve(Class<?> blockEntityType) {
            // Returns null when the class lacks a thrustDirectionOption field, leaving the adapter
            // unavailable.
            Field direction = SimulatedAdapterSupport.findField(
                blockEntityType, "thrustDirectionOption");
            if (direction == null) {
                return null;
            }
            return new Handle(blockEntityType, direction);
        }
    }
}
