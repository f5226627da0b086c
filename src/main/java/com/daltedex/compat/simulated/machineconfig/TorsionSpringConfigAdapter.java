/*
 * Exposes the torsion spring's maximum angle, 1 to 360 inclusive, as a single machine-config
 * number field written by reflection into a block-entity class looked up by name. The class and
 * its two fields are resolved once during static initialisation into HANDLE, which stays null if
 * any of them is missing; then isAvailable() reports false, matches() accepts nothing and apply()
 * rejects with mod_missing. apply() validates the command, checks that no sequencer currently
 * controls the angle, and hands the write to SimulatedAdapterSupport.writeScrollValue, while
 * snapshot() reads the same angle buffer back.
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
 * 扭簧：写 scroll 缓冲 {@code angleInput}。
 * 若 {@code sequencedAngleLimit} 不小于 0（由序列器控制），拒绝修改。
 */
public final class TorsionSpringConfigAdapter implements MachineConfigAdapter {
    public static final String ADAPTER_ID = "simulated.torsion_spring";
    public static final String FIELD_MAX_ANGLE = "max_angle";
    public static final long MIN_ANGLE = 1L;
    public static final long MAX_ANGLE = 360L;

    private static final String BLOCK_ENTITY_CLASS =
            "dev.simulated_team.simulated.content.blocks.torsion_spring.TorsionSpringBlockEntity";
    private static final List<MachineConfigField> FIELDS =
            List.of(MachineConfigField.primaryNumber(FIELD_MAX_ANGLE, MIN_ANGLE, MAX_ANGLE));
    /**
     * Must stay above HANDLE, because static initialisers run in textual order and HANDLE depends
     * on both this cache and BLOCK_ENTITY_TYPE.
     */
    private static final ClassValue<Handle> HANDLES = SimulatedAdapterSupport.cache(Handle::resolve);
    private static final Class<?> BLOCK_ENTITY_TYPE = SimulatedAdapterSupport.loadClass(BLOCK_ENTITY_CLASS);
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
        // Target checks come first, so a removed or missing entity is reported even when the mod
        // is not loaded.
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
        // Inclusive bounds: 360 is accepted, 361 is rejected with detail max_angle=361 outside
        // [1,360], and the cast to int below stays exact.
        if (requested < MIN_ANGLE || requested > MAX_ANGLE) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.OUT_OF_RANGE,
                    "max_angle=" + requested + " outside [" + MIN_ANGLE + "," + MAX_ANGLE + "]");
        }
        try {
            // A negative limit lets the write proceed; a value such as 90.0 yields BUSY with
            // detail sequencer_controlled=90.0 and leaves the angle untouched.
            double sequencedLimit = HANDLE.sequencedAngleLimit.getDouble(target);
            if (sequencedLimit >= 0D) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BUSY,
                        "sequencer_controlled=" + sequencedLimit);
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
        // Yields an empty map when the mod is missing, the target is not a torsion spring, or the
        // buffer read returns null; otherwise one max_angle entry.
        if (HANDLE == null || !matches(target)) {
            return Map.of();
        }
        MachineConfigValue value = SimulatedAdapterSupport.readScrollValue(target, HANDLE.angleInput);
        return value == null ? Map.of() : Map.of(FIELD_MAX_ANGLE, value);
    }

    /**
     * Holds the resolved class together with both reflected fields; resolve returns null when
     * either field cannot be found, so code holding a Handle never sees a missing field.
     */
    private record Handle(Class<?> blockEntityClass, Field angleInput, Field sequencedAngleLimit) {
        static Handle resolve(Class<?> blockEntityClass) {
            Field angleInput = SimulatedAdapterSupport.findField(blockEntityClass, "angleInput");
            Field sequencedAngleLimit = SimulatedAdapterSupport.findField(blockEntityClass, "sequencedAngleLimit");
            return angleInput == null || sequencedAngleLimit == null
                    ? null : new Handle(blockEntityClass, angleInput, sequencedAngleLimit);
        }
    }
}
