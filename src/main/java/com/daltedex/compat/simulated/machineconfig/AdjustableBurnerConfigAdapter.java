/*
 * Lets the machine config system read and set the hot air amount of another mod's burner block
 * entity, reaching its ScrollValueBehaviour through a field found by reflection. The class and
 * field are resolved once during static initialization, and the result is kept in HANDLE. If
 * either lookup fails, isAvailable and matches return false, apply rejects with mod_missing and
 * snapshot returns an empty map. apply checks, in order, the shared guard, the handle, the value's
 * presence and type, the configured limit and the range, and only then writes the value and reads
 * it back.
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

public final class AdjustableBurnerConfigAdapter implements MachineConfigAdapter {
    public static final String ADAPTER_ID = "aeronautics.adjustable_burner";
    public static final String FIELD_HOT_AIR_AMOUNT = "hot_air_amount";

    /**
     * Lowest accepted amount. It bounds the declared field and every request in apply, and a
     * stored value below it is treated as corrupt state.
     */
    public static final long MIN_HOT_AIR_AMOUNT = 5;
    public static final long DEFAULT_MAX_HOT_AIR_AMOUNT = 500;
    private static final String BLOCK_ENTITY_CLASS =
        "dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner.HotAirBurnerBlockEntity";
    /**
     * The declared upper bound is Integer.MAX_VALUE, but the cap that applies is read from
     * SimulatedConfigLimits each time apply runs.
     */
    private static final List<MachineConfigField> FIELDS = List.of(
        MachineConfigField.primaryNumber(
            FIELD_HOT_AIR_AMOUNT, MIN_HOT_AIR_AMOUNT, Integer.MAX_VALUE));

    /**
     * This must be declared above HANDLE, because static initializers run in source order and
     * HANDLES would otherwise still be null when HANDLE is computed.
     */
    private static final ClassValue<Handle> HANDLES =
        SimulatedAdapterSupport.cache(Handle::resolve);
    /**
     * A null result means the class could not be loaded, and HANDLE is then left null.
     */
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
        // A non-null result from the shared guard ends apply before any value is read.
        MachineConfigResult guard = SimulatedAdapterSupport.guard(ADAPTER_ID, level, blockEntity);
        if (guard != null) {
            return guard;
        }
        Handle handle = HANDLE;
        if (handle == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                "mod_missing");
        }

        MachineConfigValue rawAmount = command.get(FIELD_HOT_AIR_AMOUNT);
        if (rawAmount == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.MISSING_VALUE,
                "hot_air_amount_required");
        }
        if (!(rawAmount instanceof MachineConfigValue.NumberValue numberValue)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE,
                "hot_air_amount_expects_number");
        }

        // The limit is read on every call. A limit below 5 leaves no valid amount and is reported
        // as config_unavailable.
        int maxAmount = SimulatedConfigLimits.hotAirBurnerMax();
        if (maxAmount < MIN_HOT_AIR_AMOUNT) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE,
                "config_unavailable");
        }
        long requestedAmount = numberValue.value();
        // Example: with maxAmount 500, requests of 4 or 501 are rejected and 5 through 500 pass.
        // Because maxAmount is an int, passing this check also makes the later int cast lossless.
        if (requestedAmount < MIN_HOT_AIR_AMOUNT || requestedAmount > maxAmount) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.OUT_OF_RANGE,
                "hot_air_amount=" + requestedAmount+" outside ["+MIN_HOT_AIR_AMOUNT+','+maxAmount+']');
        }

        try {
            ScrollValueBehaviour value = SimulatedAdapterSupport.scrollBehaviour(
                blockEntity, handle.hotAirAmountBehaviour());
            if (value == null) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE,
                    "hot_air_amount_behaviour_missing");
            }
            // A stored amount under the minimum is reported as corrupt rather than overwritten.
            int currentAmount = value.getValue();
            if (currentAmount < MIN_HOT_AIR_AMOUNT) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE,
                    "current_hot_air_amount=" + currentAmount);
            }
            if (currentAmount == requestedAmount) {
                return MachineConfigResult.unchanged(ADAPTER_ID);
            }

            value.setValue((int) requestedAmount);
            // Reading the value back confirms the behaviour kept exactly the requested amount. Any
            // other stored value is named in the rejection message.
            int readback = value.getValue();
            if (readback != requestedAmount) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE,
                    "readback_hot_air_amount=" + readback);
            }
            return MachineConfigResult.accepted(ADAPTER_ID,
                "hot_air_amount=" + requestedAmount+ " (max=" +maxAmount + ")");
        } catch (RuntimeException | LinkageError exception) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.INTERNAL_ERROR,
                "reflection:" + exception.getClass().getSimpleName());
        }
    }

    @Override
    public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity blockEntity) {
        Handle handle = HANDLE;
        // Unlike apply, snapshot skips the shared guard. A non-matching entity, a missing
        // behaviour and any caught exception all yield the same empty map.
        if (handle == null || !matches(blockEntity)) {
            return Map.of();
        }
        try {
            ScrollValueBehaviour value = SimulatedAdapterSupport.scrollBehaviour(
                blockEntity, handle.hotAirAmountBehaviour());
            if (value == null) {
                return Map.of();
            }
            return Map.of(FIELD_HOT_AIR_AMOUNT,
                new MachineConfigValue.NumberValue(value.getValue()));
        } catch (RuntimeException | LinkageError exception) {
            return Map.of();
        }
    }

    private record Handle(Class<?> blockEntityClass, Field hotAirAmountBehaviour) {
        /**
         * Returns null when the class has no hotAirAmountBehaviour field, which leaves HANDLE null
         * and the adapter unavailable.
         */
        static Handle resolve(Class<?> blockEntityType) {
            Field amount = SimulatedAdapterSupport.findField(
                blockEntityType, "hotAirAmountBehaviour");
            if (amount == null) return null;
            return new Handle(blockEntityType, amount);
        }
    }
}
