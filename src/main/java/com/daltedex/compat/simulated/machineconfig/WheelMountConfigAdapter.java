/*
 * Exposes an off-road wheel mount's suspension strength, 5 to 180 inclusive, as one machine-config
 * number field, written by reflection into a block-entity class looked up by name. The class and
 * its strength field are resolved once during static initialisation into HANDLE; if either is
 * missing, isAvailable() is false, matches() accepts nothing and apply() rejects with mod_missing.
 * apply() checks the target and the command before handing the write to
 * SimulatedAdapterSupport.writeScrollValue, and snapshot() reads the same field back under the
 * suspension_strength key.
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
 * 越野车车轮安装座：仅写 scroll 值 {@code strength}（弹簧强度）。
 */
public final class WheelMountConfigAdapter implements MachineConfigAdapter {
    public static final String ADAPTER_ID = "offroad.wheel_mount";
    public static final String FIELD_SUSPENSION_STRENGTH = "suspension_strength";
    public static final long MIN_SUSPENSION_STRENGTH = 5L;
    public static final long MAX_SUSPENSION_STRENGTH = 180L;

    private static final String BLOCK_ENTITY_CLASS =
            "dev.ryanhcode.offroad.content.blocks.wheel_mount.WheelMountBlockEntity";
    private static final List<MachineConfigField> FIELDS =
            List.of(MachineConfigField.primaryNumber(FIELD_SUSPENSION_STRENGTH,
                    MIN_SUSPENSION_STRENGTH, MAX_SUSPENSION_STRENGTH));
    /**
     * Kept above HANDLE, since static fields initialise in order and HANDLE needs this cache and
     * BLOCK_ENTITY_TYPE already set.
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
        // Runs before the HANDLE check, so target problems are reported even when the mod is not
        // loaded.
        MachineConfigResult guard = SimulatedAdapterSupport.guard(ADAPTER_ID, level, target);
        if (guard != null) {
            return guard;
        }
        if (HANDLE == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET, "mod_missing");
        }
        MachineConfigValue value = command.get(FIELD_SUSPENSION_STRENGTH);
        if (value == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.MISSING_VALUE,
                    "suspension_strength_required");
        }
        if (!(value instanceof MachineConfigValue.NumberValue number)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE,
                    "suspension_strength_expects_number");
        }
        long requested = number.value();
        // Inclusive bounds: 4 is rejected with detail suspension_strength=4 outside [5,180], while
        // 5 and 180 pass, and the cast to int below stays exact.
        if (requested < MIN_SUSPENSION_STRENGTH || requested > MAX_SUSPENSION_STRENGTH) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.OUT_OF_RANGE,
                    "suspension_strength=" + requested + " outside ["
                            + MIN_SUSPENSION_STRENGTH + "," + MAX_SUSPENSION_STRENGTH + "]");
        }
        try {
            // Unlike the steering wheel and torsion spring adapters there is no busy check, so a
            // command that passes validation always goes on to the write.
            return SimulatedAdapterSupport.writeScrollValue(ADAPTER_ID, FIELD_SUSPENSION_STRENGTH, target,
                    HANDLE.strength, (int) requested, MIN_SUSPENSION_STRENGTH, MAX_SUSPENSION_STRENGTH,
                    "suspension_strength=" + requested);
        } catch (RuntimeException | LinkageError e) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.INTERNAL_ERROR,
                    "reflection:" + e.getClass().getSimpleName());
        }
    }

    @Override
    public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity target) {
        // Empty when the mod is missing, the target is another type, or the read yields null.
        if (HANDLE == null || !matches(target)) {
            return Map.of();
        }
        MachineConfigValue strength = SimulatedAdapterSupport.readScrollValue(target, HANDLE.strength);
        return strength == null
                ? Map.of()
                : Map.of(FIELD_SUSPENSION_STRENGTH, strength);
    }

    /**
     * Pairs the target class with its strength field; resolve returns null if that field is
     * absent, which leaves HANDLE null and the adapter unavailable.
     */
    private record Handle(Class<?> blockEntityClass, Field strength) {
        static Handle resolve(Class<?> blockEntityClass) {
            Field strength = SimulatedAdapterSupport.findField(blockEntityClass, "strength");
            return strength == null ? null : new Handle(blockEntityClass, strength);
        }
    }
}
