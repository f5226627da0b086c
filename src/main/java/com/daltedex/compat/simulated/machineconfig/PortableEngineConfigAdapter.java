/*
 * Sets a portable engine's rotation direction, a two-value enum, through the scroll-value
 * behaviour stored in the engine's movementDirection field. HANDLE holds that field reflectively
 * and is null when the class or field is absent; in that case matches is false and apply rejects.
 * apply validates the requested ordinal, hands the write to
 * SimulatedAdapterSupport.writeScrollEnum, and rewrites its result only for a write made while the
 * block state is not lit. snapshot reads the behaviour's current value and reports it only when it
 * is a valid ordinal.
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Machine config adapter for Simulated's {@code PortableEngineBlockEntity}.
 *
 * <p>Sets the engine's rotation direction through the scroll-value behaviour
 * held in its {@code movementDirection} field, using
 * {@link SimulatedAdapterSupport#writeScrollEnum}.
 *
 * <h2>Lit-state caveat</h2>
 * When the engine is not lit, a successful write is still accepted, but the
 * reason carries an {@code engine_unlit_self_correction_possible} hint.
 *
 * <h2>Rejections</h2>
 * <ul>
 *   <li>Missing value, or a value that is not an enum.</li>
 *   <li>Unknown ordinal — outside {@code 0..1}.</li>
 * </ul>
 *
 * <h2>Snapshot</h2>
 * Reads {@code ScrollValueBehaviour.getValue()} fresh. Any out-of-range
 * value yields an empty snapshot.
 */
public final class PortableEngineConfigAdapter implements MachineConfigAdapter {

    public static final String ADAPTER_ID = "simulated.portable_engine";
    public static final String FIELD_ROTATION_DIRECTION = "rotation_direction";

    private static final String BLOCK_ENTITY_CLASS =
            "dev.simulated_team.simulated.content.blocks.portable_engine.PortableEngineBlockEntity";

    /**
     * The index is the ordinal: 0 is clockwise and 1 is counter_clockwise. DIRECTION_ALIASES must
     * follow the same order, and the list size is also the option count passed to writeScrollEnum.
     */
    private static final List<String> DIRECTIONS = List.of("clockwise", "counter_clockwise");

    /** Chinese and short aliases for each direction. */
    private static final List<List<String>> DIRECTION_ALIASES = List.of(
            List.of("cw", "顺时针", "顺时针方向", "正转"),
            List.of("ccw", "逆时针", "逆时针方向", "反转"));

    /**
     * Kept as its own constant so apply can turn an ordinal back into its name with enumName when
     * building reason text.
     */
    private static final MachineConfigField ROTATION_DIRECTION =
            MachineConfigField.primaryEnum(FIELD_ROTATION_DIRECTION, DIRECTIONS, DIRECTION_ALIASES);

    private static final List<MachineConfigField> FIELDS = List.of(ROTATION_DIRECTION);

    private static final ClassValue<Handle> HANDLES =
            SimulatedAdapterSupport.cache(Handle::resolve);

    private static final Class<?> BLOCK_ENTITY_TYPE = SimulatedAdapterSupport.loadClass(BLOCK_ENTITY_CLASS);
    /**
     * Null when the class is absent or lacks movementDirection; matches, apply and snapshot check
     * this first.
     */
    private static final Handle HANDLE = BLOCK_ENTITY_TYPE == null ? null : HANDLES.get(BLOCK_ENTITY_TYPE);

    /**
     * Reports whether the class and its movementDirection field were both found at class load.
     */
    public static boolean isAvailable() {
        return HANDLE != null;
    }

    @Override
    public String id() {
        return ADAPTER_ID;
    }

    @Override
    public boolean matches(BlockEntity blockEntity) {
        return HANDLE != null && HANDLE.blockEntityClass.isInstance(blockEntity);
    }

    @Override
    public List<MachineConfigField> fields() {
        return FIELDS;
    }

    @Override
    public MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
        // Shared preliminary checks run first; a non-null result is returned unchanged.
        MachineConfigResult guardResult = SimulatedAdapterSupport.guard(ADAPTER_ID, level, blockEntity);
        if (guardResult != null) {
            return guardResult;
        }
        if (HANDLE == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET, "mod_missing");
        }

        MachineConfigValue requested = command.get(FIELD_ROTATION_DIRECTION);
        if (requested == null) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID, MachineConfigResult.Reason.MISSING_VALUE, "rotation_direction_required");
        }
        if (!(requested instanceof MachineConfigValue.EnumValue enumValue)) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE, "rotation_direction_expects_enum");
        }
        int requestedOrdinal = enumValue.ordinal();
        // Only 0 and 1 pass. Ordinal 2 is rejected with rotation_direction=2 outside 0..1 before
        // any reflection.
        if (requestedOrdinal < 0 || requestedOrdinal >= DIRECTIONS.size()) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID,
                    MachineConfigResult.Reason.OUT_OF_RANGE,
                    "rotation_direction=" + requestedOrdinal
                            + " outside 0.." + (DIRECTIONS.size() - 1));
        }

        try {
            // Writes the passed block entity itself, with no controller lookup. The last argument
            // is a label naming the requested direction.
            MachineConfigResult writeResult = SimulatedAdapterSupport.writeScrollEnum(
                    ADAPTER_ID,
                    FIELD_ROTATION_DIRECTION,
                    blockEntity,
                    HANDLE.movementDirection,
                    requestedOrdinal,
                    DIRECTIONS.size(),
                    "rotation_direction=" + ROTATION_DIRECTION.enumName(requestedOrdinal));
            // Rejections, non-write results and writes on a lit engine are returned untouched.
            // Only a write on an unlit engine is replaced, by a new accepted result whose reason
            // carries the hint; the reason from writeResult is dropped.
            if (!writeResult.isWrite() || isLit(blockEntity)) {
                return writeResult;
            }
            // Written while the engine is unlit: accept, but flag it in the reason.
            return MachineConfigResult.accepted(
                    ADAPTER_ID,
                    "rotation_direction=" + ROTATION_DIRECTION.enumName(requestedOrdinal)
                            + " (engine_unlit_self_correction_possible)");
        } catch (RuntimeException | LinkageError exception) {
            return MachineConfigResult.rejected(
                    ADAPTER_ID, MachineConfigResult.Reason.INTERNAL_ERROR,
                    "reflection:" + exception.getClass().getSimpleName());
        }
    }

    private static boolean isLit(BlockEntity blockEntity) {
        // A state with no LIT property counts as unlit, so the hint is added. A failure while
        // reading the state counts as lit, so the write result is returned as is.
        try {
            BlockState state = blockEntity.getBlockState();
            return state.hasProperty(BlockStateProperties.LIT) && state.getValue(BlockStateProperties.LIT);
        } catch (RuntimeException | LinkageError ignored) {
            return true;
        }
    }

    @Override
    public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity blockEntity) {
        if (HANDLE == null || !matches(blockEntity)) {
            return Map.of();
        }
        try {
            ScrollValueBehaviour behaviour =
                    SimulatedAdapterSupport.scrollBehaviour(blockEntity, HANDLE.movementDirection);
            // With no behaviour in the field there is nothing to report, so the snapshot is empty.
            if (behaviour == null) {
                return Map.of();
            }
            int current = behaviour.getValue();
            if (current < 0 || current >= DIRECTIONS.size()) {
                return Map.of();
            }
            return Map.of(FIELD_ROTATION_DIRECTION, new MachineConfigValue.EnumValue(current));
        } catch (RuntimeException | LinkageError ignored) {
            return Map.of();
        }
    }

    /**
     * Holds only the field containing the scroll behaviour. resolve returns null when that field
     * is missing, which leaves HANDLE null.
     */
    private record Handle(Class<?> blockEntityClass, Field movementDirection) {
        static Handle resolve(Class<?> blockEntityClass) {
            Field movementDirection = SimulatedAdapterSupport.findField(blockEntityClass, "movementDirection");
            if (movementDirection == null) {
                return null;
            }
            return new Handle(blockEntityClass, movementDirection);
        }
    }
}
