/*
 * Lets the machine config system read and set the maximum range of another mod's laser pointer
 * block entity, through the ScrollValueBehaviour held in its reflectively found range field. The
 * class and field are resolved once at static initialization, and a failure leaves HANDLE null.
 * apply checks a request against two ceilings, the current config limit and the bound the
 * behaviour reports for itself, then writes the value and reads it back. snapshot delegates
 * reading to SimulatedAdapterSupport.readScrollValue.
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

public final class LaserPointerConfigAdapter implements MachineConfigAdapter {
    public static final String ADAPTER_ID = "simulated.laser_pointer";
    public static final String FIELD_MAX_RANGE = "max_range";
    /**
     * Smallest accepted range. It bounds the declared field and every request, and a stored value
     * below it counts as corrupt.
     */
    public static final long MIN_MAX_RANGE = 1;
    public static final long DEFAULT_MAX_RANGE = 100;
    private static final String BLOCK_ENTITY_CLASS =
        "dev.simulated_team.simulated.content.blocks.lasers.laser_pointer.LaserPointerBlockEntity";
    private static final List<MachineConfigField> FIELDS = List.of(
        MachineConfigField.primaryNumber(
            FIELD_MAX_RANGE, MIN_MAX_RANGE, Integer.MAX_VALUE));

    /**
     * This must precede HANDLE, which reads it during static initialization.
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

        MachineConfigValue rawRange = command.get(FIELD_MAX_RANGE);
        if (rawRange == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.MISSING_VALUE,
                "max_range_required");
        }
        if (!(rawRange instanceof MachineConfigValue.NumberValue numberValue)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE,
                "max_range_expects_number");
        }

        // A config limit below 1 leaves no valid range and is reported as config_unavailable.
        int maxRange = SimulatedConfigLimits.laserPointerRangeMax();
        if (maxRange < MIN_MAX_RANGE) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE,
                "config_unavailable");
        }
        long requestedRange = numberValue.value();
        // Example: with maxRange 100, requests of 0 and 150 are rejected here, while 1 through 100
        // go on to the device check.
        if (requestedRange < MIN_MAX_RANGE || requestedRange > maxRange) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.OUT_OF_RANGE,
                "max_range=" + requestedRange+" outside ["+MIN_MAX_RANGE+','+maxRange+']');
        }

        try {
            ScrollValueBehaviour value = SimulatedAdapterSupport.scrollBehaviour(
                blockEntity, handle.range());
            if (value == null) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE,
                    "max_range_behaviour_missing");
            }
            // The behaviour's own bound is fixed when it is created, so a raised config limit needs a reload
            int deviceMax = SimulatedAdapterSupport.scrollMax(value);
            // Example: if the config limit is 200 but the behaviour still reports 100, a request
            // of 150 passes the check above and is rejected here.
            if (requestedRange > deviceMax) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.OUT_OF_RANGE,
                    "device_max_range=" + deviceMax + " (reload_required)");
            }

            int currentRange = value.getValue();
            if (currentRange < MIN_MAX_RANGE) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE,
                    "current_max_range=" + currentRange);
            }
            // An equal value returns unchanged without writing.
            if (currentRange == requestedRange) {
                return MachineConfigResult.unchanged(ADAPTER_ID);
            }

            // The cast keeps the value exactly, since requestedRange was already bounded by the
            // int maxRange.
            value.setValue((int) requestedRange);
            int readback = value.getValue();
            // A readback that differs from the request is reported with the stored value rather
            // than accepted.
            if (readback != requestedRange) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE,
                    "readback_max_range=" + readback);
            }
            return MachineConfigResult.accepted(ADAPTER_ID,
                "max_range=" + requestedRange+ " (max=" +maxRange + ")");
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
        // A null from the helper means no value could be read, and an empty map is returned. As in
        // the other adapters, snapshot does not run the shared guard.
        MachineConfigValue value = SimulatedAdapterSupport.readScrollValue(
            blockEntity, handle.range());
        return value == null ? Map.of() : Map.of(FIELD_MAX_RANGE, value);
    }

    private record Handle(Class<?> blockEntityClass, Field range) {
        static Handle resolve(Class<?> blockEntityType) {
            // Looks up a field named range. Without it, resolve returns null and the adapter is
            // unavailable.
            Field range = SimulatedAdapterSupport.findField(blockEntityType, "range");
            if (range == null) return null;
            return new Handle(blockEntityType, range);
        }
    }
}
