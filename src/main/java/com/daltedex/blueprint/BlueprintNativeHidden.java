/*
 * Rebuilds blueprint NBT holding hidden face settings of devices into a fresh compound that keeps
 * only fields that pass checks. extension filters a version-1 root by passing each device compound
 * through entry. entry checks position, key, block id and optional subLevel, then rebuilds up to
 * six face compounds. board and component in turn copy only the two recognised frequency-board
 * item ids and those listed components that round-trip through their codecs. Invalid devices are
 * skipped by extension, while an invalid face or field makes entry reject its whole device, and
 * every stage is gated by BlueprintConfig.copyHidden and the configured size limit.
 */
package com.daltedex.blueprint;

import com.daltedex.data.FrequencyAlias;
import com.daltedex.data.FrequencyMatchMode;
import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** Validates and copies the hidden face data of blueprint devices. */
public final class BlueprintNativeHidden {
    private BlueprintNativeHidden() {
    }

    /**
     * Returns null when the root has no int-typed (tag type 3) version equal to 1, carries a proof
     * or digest, copying is off, or it exceeds the byte limit. It also returns null when no device
     * survives, so callers get either a non-empty result or nothing.
     */
    public static CompoundTag extension(CompoundTag root) {
        if (root == null || !root.contains("version", 3) || root.getInt("version") != 1
            || root.contains("proof") || root.contains("digest") || !BlueprintConfig.copyHidden()
            || root.sizeInBytes() > BlueprintConfig.maxUncompressedBytes()) {
            return null;
        }
        // Type 10 selects compound entries, and the device limit is checked on the raw list before
        // any filtering.
        ListTag devices = root.getList("devices", 10);
        if (devices.size() > BlueprintConfig.maxDevices()) {
            return null;
        }
        ListTag safe = new ListTag();
        Set<String> owners = new HashSet<>();
        for (int i = 0; i < devices.size(); i++) {
            CompoundTag entry = entry(devices.getCompound(i));
            if (entry == null) {
                continue;
            }
            int[] pos = entry.getIntArray("pos");
            // entry guarantees a three-element pos and a missing subLevel reads as 0. So subLevel
            // 2 at [1, 64, -3] gives the key "2:1,64,-3", and an entry without subLevel collides
            // with an explicit subLevel 0 at the same spot.
            String owner = entry.getInt("subLevel") + ":" + pos[0] + ',' + pos[1] + ',' + pos[2];
            // Two devices at the same position reject the whole extension
            if (!owners.add(owner)) {
                return null;
            }
            safe.add(entry);
        }
        if (safe.isEmpty()) {
            return null;
        }
        CompoundTag compact = new CompoundTag();
        compact.putInt("version", 1);
        compact.put("devices", safe);
        return compact;
    }

    /**
     * Returns a new compound holding key, pos, block, the optional subLevel and the rebuilt faces,
     * or null when any check fails. The key must be 1 to 256 characters, and the block id must be
     * parseable, outside the create_afn namespace and not one of the three air blocks.
     */
    public static CompoundTag entry(CompoundTag source) {
        if (source == null || !BlueprintConfig.copyHidden()
            || source.sizeInBytes() > BlueprintConfig.maxUncompressedBytes()) {
            return null;
        }
        int[] pos = source.getIntArray("pos");
        String key = source.getString("key");
        ResourceLocation id = ResourceLocation.tryParse(source.getString("block"));
        if (pos.length != 3 || key.isEmpty() || key.length() > 256 || id == null
            || id.getNamespace().equals("create_afn") || id.toString().equals("minecraft:air")
            || id.toString().equals("minecraft:cave_air") || id.toString().equals("minecraft:void_air")) {
            return null;
        }
        // subLevel is optional, but when present it must be a non-negative int tag.
        if (source.contains("subLevel") && (!source.contains("subLevel", 3) || source.getInt("subLevel") < 0)) {
            return null;
        }
        ListTag hidden = source.getList("hidden", 10);
        // Allows at most six entries, matching the face indices 0 to 5 accepted below.
        if (hidden.isEmpty() || hidden.size() > 6) {
            return null;
        }
        ListTag safe = new ListTag();
        Set<Integer> facesSeen = new HashSet<>();
        for (int f = 0; f < hidden.size(); f++) {
            CompoundTag face = hidden.getCompound(f);
            if (!(face.get("Face") instanceof NumericTag expectedFace)) {
                return null;
            }
            // getInt truncates other numeric tag types, so comparing with getAsDouble catches a
            // Face of 2.5, which reads as 2.
            int value = face.getInt("Face");
            // Rejects fractional or out-of-range face numbers and duplicate faces
            if (expectedFace.getAsDouble() != value || value < 0 || value >= 6 || !facesSeen.add(value)) {
                return null;
            }
            // The two labels and AutomaticOutput may be absent, but if present they must be a
            // string (type 8) or byte (type 1) tag. An absent OutputSyntax is still written back
            // as an empty string, while the other two stay absent.
            if (face.contains("OutputSyntax") && !face.contains("OutputSyntax", 8)) {
                return null;
            }
            String syntaxLabel = face.getString("OutputSyntax");
            if (syntaxLabel.length() > 1024) {
                return null;
            }
            if (face.contains("OutputSignalStrength") && !face.contains("OutputSignalStrength", 8)) {
                return null;
            }
            String strengthLabel = face.getString("OutputSignalStrength");
            if (strengthLabel.length() > 1024) {
                return null;
            }
            if (face.contains("AutomaticOutput") && !face.contains("AutomaticOutput", 1)) {
                return null;
            }
            CompoundTag safeFace = new CompoundTag();
            safeFace.putByte("Face", (byte) value);
            // Missing or unrecognised boards become empty compounds, so First and Second are
            // always present in the output.
            safeFace.put("First", board(face.getCompound("First")));
            safeFace.put("Second", board(face.getCompound("Second")));
            safeFace.putString("OutputSyntax", syntaxLabel);
            if (face.contains("OutputSignalStrength")) {
                safeFace.putString("OutputSignalStrength", strengthLabel);
            }
            if (face.contains("AutomaticOutput")) {
                safeFace.putBoolean("AutomaticOutput", face.getBoolean("AutomaticOutput"));
            }
            safe.add(safeFace);
        }
        CompoundTag result = new CompoundTag();
        result.putString("key", key);
        result.putIntArray("pos", pos);
        result.putString("block", id.toString());
        if (source.contains("subLevel")) {
            result.putInt("subLevel", source.getInt("subLevel"));
        }
        result.put("hidden", safe);
        return result;
    }

    /**
     * Rebuilds an item compound only for the two frequency board ids, forcing count to 1 and
     * filtering components. Any other id, including a missing one, yields an empty compound.
     */
    private static CompoundTag board(CompoundTag source) {
        String id = source.getString("id");
        boolean pair = id.equals("create_afn:frequency_board");
        boolean authPair = id.equals("create_afn:auth_frequency_board");
        if (!pair && !authPair) {
            return new CompoundTag();
        }
        CompoundTag result = new CompoundTag();
        result.putString("id", id);
        result.putInt("count", 1);
        CompoundTag safeComponents = new CompoundTag();
        CompoundTag components = source.getCompound("components");
        component(components, safeComponents, "frequency", Codec.string(0, 128));
        component(components, safeComponents, "cross_layer", Codec.BOOL);
        component(components, safeComponents, "aliases", FrequencyAlias.LIST_CODEC);
        component(components, safeComponents, "match_mode", FrequencyMatchMode.CODEC);
        component(components, safeComponents, "custom_title", Codec.string(0, 64));
        if (!safeComponents.isEmpty()) {
            result.put("components", safeComponents);
        }
        return result;
    }

    /** Copies a component only if it survives a decode and re-encode with its codec. */
    private static <T> void component(CompoundTag source, CompoundTag target, String name, Codec<T> codec) {
        // Component keys carry the create_afn namespace, and an absent one is skipped. A value
        // that fails to parse or re-encode is dropped silently rather than rejecting the board.
        String id = "create_afn:" + name;
        Tag encoded = source.get(id);
        if (encoded == null) {
            return;
        }
        codec.parse(NbtOps.INSTANCE, encoded)
            .result()
            .flatMap(value -> codec.encodeStart(NbtOps.INSTANCE, value).result())
            .ifPresent(value -> target.put(id, value));
    }
}
