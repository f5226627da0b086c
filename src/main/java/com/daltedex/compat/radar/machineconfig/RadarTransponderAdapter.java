/*
 * Makes the identification transponder block configurable through the machine-config framework,
 * with a name field and a code field. validate accepts a command only on the server thread for a
 * loaded chunk and the matching block, with known fields and loaded structures. apply revalidates,
 * writes the values to the structure at the block, and spreads a new code to connected structures.
 * snapshot reports the current values. RadarWriteAccess performs every structure lookup and write,
 * and thrown errors become rejections or an empty snapshot instead of propagating.
 */
package com.daltedex.compat.radar.machineconfig;

import com.daltedex.machineconfig.MachineConfigBlockAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigValue;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

final class RadarTransponderAdapter implements MachineConfigBlockAdapter {

    private static final List<MachineConfigField> FIELDS = List.of(
            MachineConfigField.primaryText("name", 20),
            MachineConfigField.text("code", 10));

    private final RadarWriteAccess access;

    RadarTransponderAdapter(RadarWriteAccess access) {
        this.access = access;
    }

    @Override public String id() {
        return "create_radar.identification_transponder";
    }

    @Override public List<MachineConfigField> fields() {
        return FIELDS;
    }

    @Override public String canonicalFieldId(String key) {
        // One extra alias maps to "code"; every other key is resolved by RadarFields.canonical.
        return "识别码".equals(key.trim()) ? "code" : RadarFields.canonical(key);
    }

    @Override public boolean matches(Level level, BlockPos pos, BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals("create_radar:identification_transponder");
    }

    @Override public MachineConfigResult validate(ServerLevel level, BlockPos pos, BlockState state,
                                                  MachineConfigCommand command) {
        // The structure lookups below run on the server thread against loaded chunks, so any other
        // situation is rejected before they start.
        if (level == null || !level.getServer().isSameThread() || !level.hasChunkAt(pos) || !matches(level, pos, state)) {
            return rejected("radar_transponder_missing");
        }
        if (command.fields().isEmpty()) {
            return rejected("radar_no_fields");
        }
        try {
            if (command.fields().keySet().stream().anyMatch(key -> field(key) == null)) {
                return rejected("radar_unknown_field");
            }
            var structure = access.structureAt(level, pos);
            if (structure == null || !access.structureLoaded(level, structure)) {
                return rejected("radar_structure_unloaded");
            }
            // A code change reaches every connected structure, so all of them must be loaded and
            // their number capped at 256 before any write.
            if (command.has("code")) {
                var connected = access.connectedIds(level, pos);
                if (connected.size() > 256) {
                    return rejected("radar_connected_structure_limit");
                }
                for (var ship : connected) {
                    if (!access.structureLoaded(level, ship)) {
                        return rejected("radar_structure_unloaded");
                    }
                }
            }
        } catch (RuntimeException | LinkageError failure) {
            return rejected("radar_structure_unavailable");
        }
        return MachineConfigResult.accepted(id());
    }

    @Override public MachineConfigResult apply(ServerLevel level, BlockPos pos, BlockState state,
                                               MachineConfigCommand command) {
        // Validation is repeated because apply can be called without a prior validate, and world
        // state may have changed since then.
        var validation = validate(level, pos, state, command);
        if (!validation.isAccepted()) {
            return validation;
        }
        try {
            var structure = access.structureAt(level, pos);
            var record = access.idRecord(structure);
            // Fields the command omits keep the record's current value; for example, a command
            // with only "code" rewrites the same name.
            var name = RadarFields.text(command, "name", access.recordField(record, "name"));
            var code = RadarFields.text(command, "code", access.recordField(record, "secretID"));
            access.writeId(structure, name, code);
            if (command.has("code")) {
                for (var connected : access.connectedIds(level, pos)) {
                    // The transponder's own structure was already written above with the new name,
                    // so it is skipped to avoid overwriting that name.
                    if (structure.equals(connected)) {
                        continue;
                    }
                    var attachedRecord = access.idRecord(connected);
                    var attachedName = access.recordField(attachedRecord, "name");
                    // Connected structures keep their own names and take only the new code; a
                    // blank name is replaced by the id's string form.
                    access.writeId(connected, attachedName.isBlank() ? connected.toString() : attachedName, code);
                }
            }
            return MachineConfigResult.accepted(id());
        } catch (RuntimeException | LinkageError failure) {
            return rejected("radar_identification_write_failed");
        }
    }

    @Override public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockPos pos, BlockState state) {
        // An empty map, rather than an exception, signals that no values can be read here.
        if (level == null || !level.getServer().isSameThread() || !level.hasChunkAt(pos) || !matches(level, pos, state)) {
            return Map.of();
        }
        try {
            var structure = access.structureAt(level, pos);
            var record = structure == null ? null : access.idRecord(structure);
            if (record == null) {
                return Map.of();
            }
            return Map.of(
                    "name", new MachineConfigValue.TextValue(access.recordField(record, "name")),
                    "code", new MachineConfigValue.TextValue(access.recordField(record, "secretID")));
        } catch (RuntimeException | LinkageError failure) {
            return Map.of();
        }
    }

    private MachineConfigResult rejected(String detail) {
        // Every rejection from this adapter uses the UNSUPPORTED_TARGET reason and is told apart
        // only by its detail string.
        return MachineConfigResult.rejected(id(), MachineConfigResult.Reason.UNSUPPORTED_TARGET, detail);
    }
}
