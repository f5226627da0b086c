/*
 * Exposes the steering wheel's maximum angle, 1 to 360 inclusive, as a single machine-config
 * number field, reached through reflection on a block-entity class looked up by name. Class
 * loading and field lookup happen once during static initialisation; when the class or either
 * field is missing, HANDLE is null, isAvailable() is false, matches() accepts nothing and apply()
 * rejects with mod_missing. apply() validates the command, refuses while the wheel is held, and
 * hands the write to SimulatedAdapterSupport.writeScrollValue, while snapshot() reads the same
 * field back.
 */
package com.daltedex.compat.simulated.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigValue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * 方向盘：仅写 scroll 缓冲 {@code angleInput}；方向盘被握住（{@code held}）时拒绝。
 */
public final class SteeringWheelConfigAdapter implements MachineConfigAdapter {
    public static final String ADAPTER_ID = "simulated.steering_wheel";
    public static final String FIELD_MAX_ANGLE = "max_angle";
    public static final long MIN_ANGLE = 1L;
    public static final long MAX_ANGLE = 360L;

    private static final String BLOCK_ENTITY_CLASS =
            "dev.simulated_team.simulated.content.blocks.steering_wheel.SteeringWheelBlockEntity";
    private static final List<MachineConfigField> FIELDS =
            List.of(MachineConfigField.primaryNumber(FIELD_MAX_ANGLE, MIN_ANGLE, MAX_ANGLE));
    /**
     * Must stay above HANDLE, because static fields initialise in textual order and HANDLE reads
     * both HANDLES and BLOCK_ENTITY_TYPE.
     */
    private static final ClassValue<Handle> HANDLES = SimulatedAdapterSupport.cache(Handle::resolve);
    private static final Class<?> BLOCK_ENTITY_TYPE = SimulatedAdapterSupport.loadClass(BLOCK_ENTITY_CLASS);
    /**
     * Resolved once when the class initialises, so later calls need no further lookups.
     */
    private static final Handle HANDLE = BLOCK_ENTITY_TYPE == null ? null : HANDLES.get(BLOCK_ENTITY_TYPE);

    public static boolean isAvailable() {
        return HANDLE != null;
    }

    @Override
    public String id() {
        return ADAPTER_ID;
    }

    @Override
    public boolean matches(BlockEntity target) {
        return HANDLE != null && HANDLE.blockEntityClass.isInstance(target);
    }

    @Override
    public List<MachineConfigField> fields() {
        return FIELDS;
    }

    @Override
    public MachineConfigResult apply(ServerLevel level, BlockEntity target, MachineConfigCommand command) {
        // The shared guard runs before the HANDLE check, so a missing or unusable target is
        // reported even when the mod is absent.
        MachineConfigResult guard = SimulatedAdapterSupport.guard(ADAPTER_ID, level, target);
        if (guard != null) {
            return guard;
        }
        if (HANDLE == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET, "mod_missing");
        }
        MachineConfigValue value = command.get(FIELD_MAX_ANGLE);
        if (value == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.MISSING_VALUE,
                    "max_angle_required");
        }
        if (!(value instanceof MachineConfigValue.NumberValue number)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE,
                    "max_angle_expects_number");
        }
        long requested = number.value();
        // Inclusive range, so 0 and 361 are rejected here and the cast to int below cannot
        // overflow.
        if (requested < MIN_ANGLE || requested > MAX_ANGLE) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.OUT_OF_RANGE,
                    "max_angle=" + requested + " outside [" + MIN_ANGLE + "," + MAX_ANGLE + "]");
        }
        try {
            // The held flag is read live on each call; a held wheel yields BUSY and nothing is
            // written.
            if (HANDLE.held.getBoolean(target)) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BUSY, "held");
            }
            return SimulatedAdapterSupport.writeScrollValue(ADAPTER_ID, FIELD_MAX_ANGLE, target,
                    HANDLE.angleInput, (int) requested, MIN_ANGLE, MAX_ANGLE, "max_angle=" + requested);
        } catch (IllegalAccessException | RuntimeException | LinkageError e) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.INTERNAL_ERROR,
                    "reflection:" + e.getClass().getSimpleName());
        }
    }

    @Override
    public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity target) {
        // Returns empty when the handle is missing, the target is another type, or the read yields
        // null.
        if (HANDLE == null || !matches(target)) {
            return Map.of();
        }
        MachineConfigValue value = SimulatedAdapterSupport.readScrollValue(target, HANDLE.angleInput);
        return value == null ? Map.of() : Map.of(FIELD_MAX_ANGLE, value);
    }

    /**
     * Bundles the target class with the two fields the adapter uses; resolve returns null unless
     * both are found, so a non-null Handle always carries both.
     */
    private record Handle(Class<?> blockEntityClass, Field angleInput, Field held) {
        static Handle resolve(Class<?> blockEntityClass) {
            Field angleInput = SimulatedAdapterSupport.findField(blockEntityClass, "angleInput");
            Field held = SimulatedAdapterSupport.findField(blockEntityClass, "held");
            return angleInput == null || held == null ? null : new Handle(blockEntityClass, angleInput, held);
        }
    }
}
