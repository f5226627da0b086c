/*
 * Lets the machine-config system read and set the thrust direction of an Aeronautics propeller
 * bearing through reflection, so the code loads whether or not that mod is present. At class init
 * the bearing class is looked up by name. If it is found, it is resolved into a Handle holding the
 * class and its thrustDirectionOption field. A null HANDLE makes the adapter unavailable, makes it
 * match nothing and makes every apply reject. apply checks the target and the enum ordinal and
 * then hands the write to SimulatedAdapterSupport.writeScrollEnum, while snapshot reads the same
 * scroll behaviour back as an EnumValue ordinal.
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

/**
 * Adapts the Aeronautics Propeller Bearing. Its only field is the thrust
 * direction, a two-option enum ("right_handed"/"left_handed") backed by
 * the bearing's {@code thrustDirectionOption} {@code ScrollValueBehaviour},
 * resolved reflectively.
 */
public final class PropellerBearingConfigAdapter implements MachineConfigAdapter {
    public static final String ADAPTER_ID = "aeronautics.propeller_bearing";
    public static final String FIELD_THRUST_DIRECTION = "thrust_direction";

    private static final String BLOCK_ENTITY_CLASS =
            "dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing.PropellerBearingBlockEntity";

    /**
     * The list position is the ordinal stored in the scroll behaviour: 0 is right_handed and 1 is
     * left_handed, and DIRECTIONS.size() is the exclusive bound that apply and snapshot use.
     */
    private static final List<String> DIRECTIONS = List.of("right_handed", "left_handed");
    /**
     * Each inner list gives extra accepted names for the direction at the same index in
     * DIRECTIONS, so its order must stay in step with DIRECTIONS.
     */
    private static final List<List<String>> DIRECTION_ALIASES = List.of(
            List.of("rh", "\u53f3\u624b\u7cfb", "\u53f3\u624b"),
            List.of("lh", "\u5de6\u624b\u7cfb", "\u5de6\u624b")
    );

    private static final MachineConfigField THRUST_DIRECTION =
            MachineConfigField.primaryEnum(FIELD_THRUST_DIRECTION, DIRECTIONS, DIRECTION_ALIASES);

    private static final List<MachineConfigField> FIELDS = List.of(THRUST_DIRECTION);

    /**
     * True only when the bearing class loaded and its thrustDirectionOption field was found;
     * SimulatedConfigAdapters reads this to decide whether to register the adapter.
     */
    public static boolean isAvailable() {
        return HANDLE != null;
    }

    private static final ClassValue<PropellerBearingConfigAdapter.Handle> HANDLES =
            SimulatedAdapterSupport.cache(PropellerBearingConfigAdapter.Handle::resolve);
    private static final Class<?> BLOCK_ENTITY_TYPE =
            SimulatedAdapterSupport.loadClass(BLOCK_ENTITY_CLASS);
    /**
     * Static fields initialise in textual order, so HANDLES and BLOCK_ENTITY_TYPE must stay above
     * this line; if they were moved below it, HANDLE would see them as null and would either stay
     * null or throw during class init.
     */
    private static final PropellerBearingConfigAdapter.Handle HANDLE =
            BLOCK_ENTITY_TYPE == null ? null : HANDLES.get(BLOCK_ENTITY_TYPE);

    @Override
    public String id() {
        return ADAPTER_ID;
    }

    @Override
    public boolean matches(BlockEntity blockEntity) {
        // Uses exact class equality, so a subclass of the bearing block entity is not matched,
        // even though findField would resolve the field on it.
        return HANDLE != null && blockEntity != null && blockEntity.getClass() == HANDLE.blockEntityClass;
    }

    @Override
    public List<MachineConfigField> fields() {
        return FIELDS;
    }

    @Override
    public MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
        // guard returns null when the target passes, so any non-null result is already a
        // rejection.
        MachineConfigResult guard = SimulatedAdapterSupport.guard(ADAPTER_ID, level, blockEntity);
        if (guard != null) {
            return guard;
        }
        if (HANDLE == null) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                    MachineConfigResult.Reason.UNSUPPORTED_TARGET, "mod_missing");
        }
        MachineConfigValue raw = command.get(FIELD_THRUST_DIRECTION);
        if (raw == null) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                    MachineConfigResult.Reason.MISSING_VALUE, "thrust_direction_required");
        }
        if (!(raw instanceof MachineConfigValue.EnumValue directionValue)) {
            return MachineConfigResult.rejected(ADAPTER_ID,
                    MachineConfigResult.Reason.BAD_TYPE, "thrust_direction_expects_enum");
        }
        // Example: an ordinal of 2 fails here with "thrust_direction=2 outside 0..1" before any
        // reflection runs.
        int ordinal = directionValue.ordinal();
        if (ordinal < 0 || ordinal >= DIRECTIONS.size()) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.OUT_OF_RANGE,
                    "thrust_direction=" + ordinal + " outside 0.." + (DIRECTIONS.size() - 1));
        }
        try {
            // The change message names the direction, for example "thrust_direction=left_handed"
            // for ordinal 1; the helper also requires the value already stored to be 0 or 1, and
            // it returns unchanged when that value equals the request.
            return SimulatedAdapterSupport.writeScrollEnum(ADAPTER_ID, FIELD_THRUST_DIRECTION, blockEntity,
                    HANDLE.thrustDirectionOption, ordinal, DIRECTIONS.size(),
                    FIELD_THRUST_DIRECTION + "=" + THRUST_DIRECTION.enumName(ordinal));
        } catch (RuntimeException | LinkageError exception) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.INTERNAL_ERROR,
                    "reflection:" + exception.getClass().getSimpleName());
        }
    }

    @Override
    public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity blockEntity) {
        // Every failure path returns an empty map rather than null, so callers see an unreadable
        // or foreign target as one with no fields.
        if (HANDLE == null || !matches(blockEntity)) {
            return Map.of();
        }
        try {
            ScrollValueBehaviour scroll = SimulatedAdapterSupport.scrollBehaviour(blockEntity,
                    HANDLE.thrustDirectionOption);
            if (scroll == null) {
                return Map.of();
            }
            int current = scroll.getValue();
            // A stored value outside 0..1 is left out of the result instead of being reported,
            // since it names no direction.
            if (current < 0 || current >= DIRECTIONS.size()) {
                return Map.of();
            }
            return Map.of(FIELD_THRUST_DIRECTION, new MachineConfigValue.EnumValue(current));
        } catch (RuntimeException | LinkageError ignored) {
            return Map.of();
        }
    }

    private record Handle(Class<?> blockEntityClass, Field thrustDirectionOption) {
        /**
         * Runs once per class through the ClassValue cache; a null result means the field is
         * absent on the class and on all its superclasses, which leaves the adapter unavailable.
         */
        static PropellerBearingConfigAdapter.Handle resolve(Class<?> type) {
            Field thrustDirectionOption = SimulatedAdapterSupport.findField(type, "thrustDirectionOption");
            if (thrustDirectionOption == null) {
                return null;
            }
            return new PropellerBearingConfigAdapter.Handle(type, thrustDirectionOption);
        }
    }
}
