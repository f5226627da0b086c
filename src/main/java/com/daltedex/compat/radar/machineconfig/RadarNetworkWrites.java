/*
 * Stages and applies one configuration command on a radar network in two phases. prepare resolves
 * the network through RadarWriteAccess and checks and parses every requested change: filter edits
 * in inventory slots 0 to 2, target selection and safe zones. It does not touch the slots, zones
 * or selection; any problem becomes an IllegalArgumentException carrying a short code. It also
 * records the prior slot stacks, zones and selected track in a Prepared. apply takes that
 * Prepared, writes only the staged changes, and if a write throws it restores the recorded state
 * and rethrows, so prepare must run first and its result be passed to apply.
 */
package com.daltedex.compat.radar.machineconfig;

import com.daltedex.machineconfig.MachineConfigCommand;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.ItemStackHandler;

final class RadarNetworkWrites {

    /**
     * Each category is read from a command field named "detect_" plus the category, and is stored
     * as a boolean under the bare category name in the detection section; editFilter passes true
     * as the default.
     */
    static final String[] DETECTION = {"player", "sable", "contraption", "mob", "projectile", "animal", "item"};
    /**
     * Read from "target_" plus the category and stored under the bare name in the targeting
     * section with false as the default; "target_id" does not follow this pattern and is handled
     * as target selection instead.
     */
    static final String[] TARGETING = {"player", "contraption", "mob", "animal", "projectile"};
    /**
     * Only these keys may appear in a safe-zone object, and any other key is rejected with its
     * name in the code. Each role has several accepted spellings, and first() rejects an object
     * that uses two spellings of the same role.
     */
    private static final Set<String> ZONE_KEYS = Set.of("from", "to", "min", "max", "structure", "从", "到", "结构");

    private RadarNetworkWrites() {
    }

    /**
     * Work staged by prepare for apply. replacements holds null for every slot the command does
     * not touch. zones is null when safe zones stay unchanged and empty when they are cleared.
     * track is only used when select is true. originals, previousTrack and previousZones hold the
     * state that apply restores on failure.
     */
    record Prepared(
            BlockEntity network, ItemStackHandler inventory, ItemStack[] originals, ItemStack[] replacements,
            Object track, boolean select, List<?> zones, Object previousTrack, List<?> previousZones) {
    }

    /**
     * Order matters: filters are edited on copies first, then the target is resolved, then zones
     * are parsed. The target is checked against safe zones last, because the check must see the
     * zones that will be in force.
     */
    static Prepared prepare(RadarWriteAccess access, ServerLevel level, BlockEntity endpoint, MachineConfigCommand command) {
        var network = access.network(level, endpoint);
        if (network == null) {
            throw new IllegalArgumentException("radar_network_missing");
        }
        access.preflightNetwork(level, network);
        var inventory = (ItemStackHandler) access.get(network, "getItemHandler");
        var originals = new ItemStack[3];
        var replacements = new ItemStack[3];
        for (var slot = 0; slot < 3; slot++) {
            // Copies are kept so that a later write to the live slot cannot alter the snapshot
            // that rollback and the change comparison depend on.
            originals[slot] = inventory.getStackInSlot(slot).copy();
        }
        // Every requested filter is validated before the first setStackInSlot call.
        for (var slot = 0; slot < 3; slot++) {
            // Maps command keys to slots: any "detect_" key touches slot 0; "ignore_names" or
            // "identification_code" touches slot 1; any other "target_" key or one of the three
            // aiming flags touches slot 2.
            var touched = switch (slot) {
                case 0 -> command.fields().keySet().stream().anyMatch(key -> key.startsWith("detect_"));
                case 1 -> command.has("ignore_names") || command.has("identification_code");
                default -> command.fields().keySet().stream().anyMatch(key -> key.startsWith("target_") && !key.equals("target_id"))
                        || command.has("auto_target")
                        || command.has("line_of_sight")
                        || command.has("prefer_high_arc");
            };
            if (touched) {
                // A touched slot must hold a stack that access.filterItem accepts for that slot
                // index; for example, targeting keys with an empty slot 2 fail with
                // "radar_filter_missing:2".
                if (originals[slot].isEmpty() || !access.filterItem(slot, originals[slot])) {
                    throw new IllegalArgumentException("radar_filter_missing:" + slot);
                }
                replacements[slot] = editFilter(originals[slot], slot, command);
            }
        }

        // A present "target_id" requests selection even when blank. A blank id leaves
        // selectedTrack null, so apply passes a null track to select.
        var selectRequested = command.has("target_id") || RadarFields.bool(command, "clear_target", false);
        var selectedId = RadarFields.text(command, "target_id", "").trim();
        // Clearing and naming a target in one command contradict each other, so the command is
        // refused rather than one option winning.
        if (RadarFields.bool(command, "clear_target", false) && !selectedId.isEmpty()) {
            throw new IllegalArgumentException("radar_conflicting_target");
        }
        Object selectedTrack = null;
        if (selectRequested && !selectedId.isEmpty()) {
            for (var contact : access.contacts(network)) {
                // Matches only when getId returns a String equal to the trimmed id, because
                // String.equals is false for any other type.
                if (selectedId.equals(access.get(contact, "getId"))) {
                    selectedTrack = contact;
                    break;
                }
            }
            if (selectedTrack == null) {
                throw new IllegalArgumentException("radar_target_not_detected");
            }
        }

        List<?> zones = null;
        // Setting new zones and clearing them together is refused. With clear_safe_zones false,
        // safe_zones is parsed normally.
        if (command.has("safe_zones") && RadarFields.bool(command, "clear_safe_zones", false)) {
            throw new IllegalArgumentException("radar_conflicting_safe_zones");
        }
        if (command.has("safe_zones")) {
            zones = zones(access, level, RadarFields.text(command, "safe_zones", ""));
        }
        if (RadarFields.bool(command, "clear_safe_zones", false)) {
            zones = List.of();
        }
        // Read after all parsing succeeds. These values feed both the safe-zone check below and
        // the rollback in apply.
        var previousZones = access.zones(network);
        var previousTrack = access.selected(network);
        // When the command leaves zones unchanged, the chosen target is checked against the
        // current zones instead of the new ones.
        if (selectedTrack != null && access.inSafeZone(level, selectedTrack, zones == null ? previousZones : zones)) {
            throw new IllegalArgumentException("radar_target_in_safe_zone");
        }
        return new Prepared(network, inventory, originals, replacements, selectedTrack, selectRequested,
                zones, previousTrack, previousZones);
    }

    /**
     * Returns an edited copy and leaves original unmodified. The section is read from "Filters" in
     * the custom data, falling back to a top-level compound of the same name. Only fields present
     * in the command are written, and the result is always stored under "Filters", so the
     * top-level section is left as it was.
     */
    static ItemStack editFilter(ItemStack original, int filter, MachineConfigCommand command) {
        var edited = original.copy();
        var data = edited.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        var section = switch (filter) {
            case 0 -> "detection";
            case 1 -> "identification";
            default -> "targeting";
        };
        var state = data.getCompound("Filters").copy();
        var configuration = state.contains(section, Tag.TAG_COMPOUND)
                ? state.getCompound(section).copy()
                : data.getCompound(section).copy();
        if (filter == 0) {
            for (var category : DETECTION) {
                var field = "detect_" + category;
                if (command.has(field)) {
                    configuration.putBoolean(category, RadarFields.bool(command, field, true));
                }
            }
        } else if (filter == 1) {
            // Carries an existing top-level "IDSTRING" over as the label when no label is set yet;
            // a supplied identification_code then overwrites it.
            if (!configuration.contains("label", Tag.TAG_STRING) && data.contains("IDSTRING", Tag.TAG_STRING)) {
                configuration.putString("label", data.getString("IDSTRING"));
            }
            if (command.has("identification_code")) {
                configuration.putString("label", RadarFields.text(command, "identification_code", ""));
            }
            // The supplied list replaces the stored names completely; it is not merged with them.
            if (command.has("ignore_names")) {
                var names = new ListTag();
                for (var name : names(RadarFields.text(command, "ignore_names", ""))) {
                    names.add(StringTag.valueOf(name));
                }
                configuration.put("names", names);
            }
        } else {
            for (var category : TARGETING) {
                var field = "target_" + category;
                if (command.has(field)) {
                    configuration.putBoolean(category, RadarFields.bool(command, field, false));
                }
            }
            if (command.has("auto_target")) {
                configuration.putBoolean("autoTarget", RadarFields.bool(command, "auto_target", false));
            }
            if (command.has("line_of_sight")) {
                configuration.putBoolean("lineSight", RadarFields.bool(command, "line_of_sight", false));
            }
            if (command.has("prefer_high_arc")) {
                configuration.putBoolean("preferHighArc", RadarFields.bool(command, "prefer_high_arc", false));
            }
        }
        state.put(section, configuration);
        data.put("Filters", state);
        edited.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return edited;
    }

    /**
     * Accepts a JSON array of strings when the text starts with "[" after leading whitespace, and
     * otherwise a list split on ASCII comma, full-width comma or newline. For example, "a, b,,\nc"
     * gives [a, b, c]. Blank pieces are skipped in the split form, but a blank JSON string trims
     * to "" and fails the length check. Allows at most 64 names of 1 to 64 code points each.
     */
    static List<String> names(String raw) {
        var names = new ArrayList<String>();
        if (raw.stripLeading().startsWith("[")) {
            var json = json(raw);
            if (!json.isJsonArray()) {
                throw new IllegalArgumentException("radar_names_array");
            }
            for (var item : json.getAsJsonArray()) {
                if (item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()) {
                    names.add(item.getAsString().trim());
                } else {
                    throw new IllegalArgumentException("radar_name_text");
                }
            }
        } else {
            for (var part : raw.split("[,，\\n]")) {
                if (!part.isBlank()) {
                    names.add(part.trim());
                }
            }
        }
        if (names.size() > 64) {
            throw new IllegalArgumentException("radar_names_limit");
        }
        for (var name : names) {
            if (name.isEmpty() || name.codePointCount(0, name.length()) > 64) {
                throw new IllegalArgumentException("radar_name_length");
            }
        }
        return List.copyOf(names);
    }

    /**
     * Expects a JSON array of at most 32 objects, each with both corners and an optional structure
     * UUID string naming a loaded structure. A malformed UUID makes UUID.fromString throw
     * IllegalArgumentException, which callers receive like any other rejection. The result is an
     * unmodifiable list of access.safeZone values.
     */
    static List<?> zones(RadarWriteAccess access, ServerLevel level, String raw) {
        var json = json(raw);
        if (!json.isJsonArray() || json.getAsJsonArray().size() > 32) {
            throw new IllegalArgumentException("radar_zones_array_max32");
        }
        var zones = new ArrayList<Object>();
        for (var item : json.getAsJsonArray()) {
            if (!item.isJsonObject()) {
                throw new IllegalArgumentException("radar_zone_object");
            }
            var object = item.getAsJsonObject();
            for (var key : object.keySet()) {
                if (!ZONE_KEYS.contains(key)) {
                    throw new IllegalArgumentException("radar_zone_field:" + key);
                }
            }
            // Corners may come in either order. For example, from [5,64,2] and to [3,60,2] give a
            // box from (3,60,2) to (6,65,3).
            var from = vector(first(object, "from", "min", "从"));
            var to = vector(first(object, "to", "max", "到"));
            var structureValue = first(object, "structure", "结构");
            UUID structure = null;
            if (structureValue != null) {
                if (!structureValue.isJsonPrimitive() || !structureValue.getAsJsonPrimitive().isString()) {
                    throw new IllegalArgumentException("radar_zone_structure_uuid");
                }
                structure = UUID.fromString(structureValue.getAsString());
                if (!access.structureLoaded(level, structure)) {
                    throw new IllegalArgumentException("radar_zone_structure_unloaded");
                }
            }
            // The maximum corner is exclusive, so it reaches one unit past the last selected block.
            var bounds = new AABB(
                    Math.min(from[0], to[0]), Math.min(from[1], to[1]), Math.min(from[2], to[2]),
                    Math.max(from[0], to[0]) + 1.0, Math.max(from[1], to[1]) + 1.0, Math.max(from[2], to[2]) + 1.0);
            zones.add(access.safeZone(bounds, structure));
        }
        return List.copyOf(zones);
    }

    /**
     * Returns the value under whichever alias is present, null when none is, and rejects the
     * object when more than one alias is present.
     */
    private static JsonElement first(JsonObject object, String... names) {
        JsonElement found = null;
        for (var name : names) {
            if (object.has(name)) {
                if (found != null) {
                    throw new IllegalArgumentException("radar_zone_duplicate_field");
                }
                found = object.get(name);
            }
        }
        return found;
    }

    /**
     * Turns Gson's parse exception into the same IllegalArgumentException type used for every
     * other rejection, keeping the cause.
     */
    private static JsonElement json(String raw) {
        try {
            return JsonParser.parseString(raw);
        } catch (JsonParseException failure) {
            throw new IllegalArgumentException("radar_invalid_json", failure);
        }
    }

    /**
     * Requires exactly three JSON numbers. A missing corner also lands here as null, so it is
     * rejected with the same code. Each value must be finite and within ±30,000,000.
     */
    private static double[] vector(JsonElement value) {
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() != 3) {
            throw new IllegalArgumentException("radar_zone_coordinate");
        }
        var result = new double[3];
        for (var i = 0; i < 3; i++) {
            var item = value.getAsJsonArray().get(i);
            if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isNumber()) {
                throw new IllegalArgumentException("radar_zone_coordinate_number");
            }
            result[i] = item.getAsDouble();
            if (!Double.isFinite(result[i]) || Math.abs(result[i]) > 30_000_000.0) {
                throw new IllegalArgumentException("radar_zone_coordinate_range");
            }
        }
        return result;
    }

    /**
     * Slots are written only when the replacement differs from the original by ItemStack.matches.
     * Zone updates and selection count as changes even when they repeat current values. When
     * anything changed, the block entity is marked changed and, if it is a SmartBlockEntity,
     * synced to clients. Returns whether any write was made.
     */
    static boolean apply(RadarWriteAccess access, ServerLevel level, Prepared prepared) {
        var changed = false;
        try {
            for (var slot = 0; slot < 3; slot++) {
                var replacement = prepared.replacements[slot];
                if (replacement != null && !ItemStack.matches(prepared.originals[slot], replacement)) {
                    prepared.inventory.setStackInSlot(slot, replacement);
                    changed = true;
                }
            }
            if (prepared.zones != null) {
                access.invoke(prepared.network, "updateSafeZones", List.class, prepared.zones);
                access.syncMonitorZones(level, prepared.network, prepared.zones);
                changed = true;
            }
            if (prepared.select) {
                access.select(prepared.network, prepared.track);
                changed = true;
            }
            if (changed) {
                prepared.network.setChanged();
                if (prepared.network instanceof SmartBlockEntity smart) {
                    smart.sendData();
                }
            }
            return changed;
        } catch (RuntimeException failure) {
            for (var slot = 0; slot < 3; slot++) {
                try {
                    if (prepared.replacements[slot] != null) {
                        prepared.inventory.setStackInSlot(slot, prepared.originals[slot]);
                    }
                } catch (RuntimeException ignored) {
                }
            }
            if (prepared.zones != null) {
                try {
                    access.invoke(prepared.network, "updateSafeZones", List.class, prepared.previousZones);
                    access.syncMonitorZones(level, prepared.network, prepared.previousZones);
                } catch (RuntimeException ignored) {
                }
            }
            if (prepared.select) {
                try {
                    access.select(prepared.network, prepared.previousTrack);
                } catch (RuntimeException ignored) {
                }
            }
            throw failure;
        }
    }
}
