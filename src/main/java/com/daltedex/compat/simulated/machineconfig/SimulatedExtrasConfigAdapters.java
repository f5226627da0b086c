/*
 * Registers one generic machine-config adapter per entry in a fixed table, each entry binding an
 * id, a block-entity class looked up by name at runtime, and a single number or enum field.
 * register() builds an Adapter only for classes that load, and availableIds() repeats the same
 * lookup to report which ids can exist, while helpFields() describes every entry. Each Adapter
 * validates the command against its field, then reads and writes the block entity's scroll-value
 * behaviour, rejecting when the value read back after the write differs from the one requested,
 * and otherwise marks the entity changed and syncs it.
 */
package com.daltedex.compat.simulated.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigFieldHost;
import com.daltedex.machineconfig.MachineConfigRegistry;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class SimulatedExtrasConfigAdapters {
    private SimulatedExtrasConfigAdapters() {}

    /**
     * One table row: the id reported in every result, the fully qualified class name resolved at
     * runtime, and the one field the adapter exposes.
     */
    private record Spec(String id, String className, MachineConfigField field) {}

    /**
     * Order here sets the order of helpFields() and availableIds(). Numeric bounds are inclusive
     * and checked before any write; for example the redstone accumulator accepts delay 2 through
     * 72000, so 1 is rejected. The swivel bearing is the only enum field, with its names listed in
     * ordinal order and a display label paired with each name.
     */
    private static final List<Spec> SPECS = List.of(
            new Spec("aeronautics.steam_vent",
                    "dev.eriksonn.aeronautics.content.blocks.hot_air.steam_vent.SteamVentBlockEntity",
                    MachineConfigField.primaryNumber("steam_amount", 0L, 100000L)),
            new Spec("simulated.gimbal_sensor",
                    "dev.simulated_team.simulated.content.blocks.gimbal_sensor.GimbalSensorBlockEntity",
                    MachineConfigField.primaryNumber("axis", -90L, 90L)),
            new Spec("simulated.optical_sensor",
                    "dev.simulated_team.simulated.content.blocks.lasers.optical_sensor.OpticalSensorBlockEntity",
                    MachineConfigField.primaryNumber("range", 1L, 4096L)),
            new Spec("simulated.redstone_accumulator",
                    "dev.simulated_team.simulated.content.blocks.redstone."
                            + "redstone_accumulator.RedstoneAccumulatorBlockEntity",
                    MachineConfigField.primaryNumber("delay", 2L, 72000L)),
            new Spec("simulated.redstone_inductor",
                    "dev.simulated_team.simulated.content.blocks.redstone."
                            + "redstone_inductor.RedstoneInductorBlockEntity",
                    MachineConfigField.primaryNumber("delay", 0L, 72000L)),
            new Spec("simulated.swivel_bearing",
                    "dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity",
                    MachineConfigField.primaryEnum("locking",
                            List.of("locked_always", "locked_default", "unlocked_default", "unlocked_always"),
                            List.of(List.of("locked_always", "始终锁定"), List.of("locked_default", "默认锁定"),
                                    List.of("unlocked_default", "默认解锁"), List.of("unlocked_always", "始终解锁")))),
            new Spec("simulated.velocity_sensor",
                    "dev.simulated_team.simulated.content.blocks.velocity_sensor.VelocitySensorBlockEntity",
                    MachineConfigField.primaryNumber("max_speed", 1L, 50L)));

    /**
     * Describes every table entry, including ones whose class is absent at runtime, so help output
     * can list ids that register() skipped.
     */
    static List<MachineConfigFieldHost.Description> helpFields() {
        return SPECS.stream()
                .map(spec -> new MachineConfigFieldHost.Description(spec.id(), List.of(spec.field())))
                .toList();
    }

    /**
     * Each call creates and registers a new Adapter for every class that loads; a null from
     * loadClass skips that entry without any error.
     */
    public static void register() {
        for (Spec spec : SPECS) {
            Class<?> type = SimulatedAdapterSupport.loadClass(spec.className());
            if (type != null) {
                MachineConfigRegistry.register(new Adapter(spec, type));
            }
        }
    }

    /**
     * Generic adapter driven entirely by its Spec; the loaded class serves the instance checks in
     * matches().
     */
    private static final class Adapter implements MachineConfigAdapter {
        private final Spec spec;
        private final Class<?> blockEntityType;
        private final List<MachineConfigField> fields;

        Adapter(Spec spec, Class<?> blockEntityType) {
            this.spec = spec;
            this.blockEntityType = blockEntityType;
            // Built once so fields() hands back the same one-element list each time.
            this.fields = List.of(spec.field());
        }

        @Override
        public String id() {
            return spec.id();
        }

        @Override
        public boolean matches(BlockEntity blockEntity) {
            return blockEntityType.isInstance(blockEntity);
        }

        @Override
        public List<MachineConfigField> fields() {
            return fields;
        }

        @Override
        public MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity,
                                         MachineConfigCommand command) {
            // Checks run in a fixed order: target guard, value presence, type and range, behaviour
            // presence, then the no-op check, so a stale or missing target is reported before any
            // complaint about the command itself.
            MachineConfigField field = spec.field();
            MachineConfigResult guard = guard(level, blockEntity);
            if (guard != null) {
                return guard;
            }
            MachineConfigValue value = command.get(field.id());
            if (value == null) {
                return reject(MachineConfigResult.Reason.MISSING_VALUE, field.id() + " is required");
            }
            // Holds either the number itself or an enum ordinal; the range check keeps the cast to
            // int exact because every numeric bound in the table fits in an int.
            int requested;
            if (field.isNumber()) {
                if (value instanceof MachineConfigValue.NumberValue numberValue) {
                    long raw = numberValue.value();
                    // Bounds are inclusive: for the gimbal sensor, -90 and 90 pass while 91 yields
                    // OUT_OF_RANGE with detail axis=91 outside [-90,90].
                    if (raw < field.min() || raw > field.max()) {
                        return reject(MachineConfigResult.Reason.OUT_OF_RANGE,
                                field.id() + "=" + raw + " outside [" + field.min() + "," + field.max() + "]");
                    }
                    requested = (int) raw;
                } else {
                    return reject(MachineConfigResult.Reason.BAD_TYPE, field.id() + " expects a number");
                }
            } else if (value instanceof MachineConfigValue.EnumValue enumValue) {
                requested = enumValue.ordinal();
                if (requested < 0 || requested >= field.enumNames().size()) {
                    return reject(MachineConfigResult.Reason.OUT_OF_RANGE,
                            field.id() + "=" + requested + " outside 0.." + (field.enumNames().size() - 1));
                }
            } else {
                return reject(MachineConfigResult.Reason.BAD_TYPE, field.id() + " expects an enum");
            }
            // The value lives in the entity's scroll-value behaviour; an entity without that
            // behaviour is rejected as an unsupported target.
            ScrollValueBehaviour behaviour = BlockEntityBehaviour.get(blockEntity, ScrollValueBehaviour.TYPE);
            if (behaviour == null) {
                return reject(MachineConfigResult.Reason.UNSUPPORTED_TARGET, "scroll_behaviour_missing");
            }
            int current = behaviour.getValue();
            // Asking for the value already stored is reported as unchanged, so no dirty mark or
            // sync happens.
            if (current == requested) {
                return MachineConfigResult.unchanged(spec.id());
            }
            behaviour.setValue(requested);
            // Reading back catches a behaviour that adjusted the value on write; the value it
            // holds is reported as clamped_<field>=<value>, and the entity is then not marked
            // changed or synced.
            int written = behaviour.getValue();
            if (written != requested) {
                return reject(MachineConfigResult.Reason.OUT_OF_RANGE, "clamped_" + field.id() + "=" + written);
            }
            // Marking the entity changed gets it saved with the level; SmartBlockEntity instances
            // also send their data so clients see the new value.
            blockEntity.setChanged();
            if (blockEntity instanceof SmartBlockEntity smartBlockEntity) {
                smartBlockEntity.sendData();
            }
            // Enum results echo the mode name, e.g. locking=unlocked_default for ordinal 2, while
            // numbers echo the integer.
            return MachineConfigResult.accepted(spec.id(),
                    field.id() + "=" + (field.isEnum() ? field.enumName(requested) : String.valueOf(requested)));
        }

        /**
         * Returns an empty map for a non-matching entity or one without a scroll behaviour;
         * otherwise one entry keyed by the field id that wraps the raw stored int as an enum
         * ordinal or as a number.
         */
        @Override
        public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity blockEntity) {
            if (!matches(blockEntity)) {
                return Map.of();
            }
            ScrollValueBehaviour behaviour = BlockEntityBehaviour.get(blockEntity, ScrollValueBehaviour.TYPE);
            if (behaviour == null) {
                return Map.of();
            }
            MachineConfigField field = spec.field();
            int current = behaviour.getValue();
            return Map.of(field.id(), field.isEnum()
                    ? new MachineConfigValue.EnumValue(current)
                    : new MachineConfigValue.NumberValue(current));
        }

        /**
         * Returns null when the target is usable. A null level, a null entity or a removed entity
         * is TARGET_NOT_FOUND; an entity whose level fails the sameLevel check against the given
         * level is rejected with detail physical_structure.
         */
        private MachineConfigResult guard(ServerLevel level, BlockEntity blockEntity) {
            if (level == null || blockEntity == null || blockEntity.isRemoved()) {
                return reject(MachineConfigResult.Reason.TARGET_NOT_FOUND, "missing_target");
            }
            if (!MachineConfigTarget.sameLevel(level, blockEntity.getLevel())) {
                return reject(MachineConfigResult.Reason.UNSUPPORTED_TARGET, "physical_structure");
            }
            return null;
        }

        /**
         * Tags every rejection with this adapter's id.
         */
        private MachineConfigResult reject(MachineConfigResult.Reason reason, String detail) {
            return MachineConfigResult.rejected(spec.id(), reason, detail);
        }
    }

    /**
     * Loads each class by name again on every call instead of reading what register() recorded,
     * and returns a new mutable list in table order.
     */
    public static List<String> availableIds() {
        List<String> ids = new ArrayList<>();
        for (Spec spec : SPECS) {
            if (SimulatedAdapterSupport.loadClass(spec.className()) != null) {
                ids.add(spec.id());
            }
        }
        return ids;
    }
}
