/*
 * Keeps the server's blueprint authorization proofs, the ids of proofs marked used, and a FIFO
 * queue of pending installation tags as one saved-data object. That object lives in the
 * overworld's data storage. load rebuilds this state from NBT, bounded by BlueprintConfig limits,
 * and drops malformed or oversized rows. save writes the same layout back. Callers mutate the
 * package-visible collections directly and must mark the data dirty for changes to be saved.
 */
package com.daltedex.blueprint;

import com.daltedex.data.AccessLevel;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class BlueprintAuthorizationData extends SavedData {
    /**
     * Insertion order is kept, so save writes proof rows in the order they were loaded or added.
     */
    final Map<UUID, Proof> proofs = new LinkedHashMap<>();
    /**
     * These ids are written only as the Used flag of a proof row, so an id with no entry in proofs
     * is not saved.
     */
    final Set<UUID> referencedProofs = new HashSet<>();
    final ArrayDeque<CompoundTag> pending = new ArrayDeque<>();

    /**
     * The passed level only locates the server, so every dimension gets the same overworld
     * instance, created empty when none is stored.
     */
    static BlueprintAuthorizationData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(new Factory<>(
                BlueprintAuthorizationData::new, BlueprintAuthorizationData::load),
                "create_afn_blueprint_authorizations");
    }

    private static BlueprintAuthorizationData load(CompoundTag tag, HolderLookup.Provider registries) {
        var data = new BlueprintAuthorizationData();
        var list = tag.getList("Proofs", Tag.TAG_COMPOUND);
        // The cap counts raw rows, skipped ones included. For example, with maxProofs 16384 and
        // 20000 stored rows, the last 3616 are never read.
        for (int i = 0; i < Math.min(list.size(), BlueprintConfig.maxProofs()); i++) {
            var row = list.getCompound(i);
            if (!row.hasUUID("Id") || !row.hasUUID("Owner") || !row.hasUUID("Generation")) continue;
            var acl = new LinkedHashMap<UUID, AccessLevel>();
            var aclTag = row.getList("Acl", Tag.TAG_COMPOUND);
            // At most 64 ACL rows are read. Rows without Player are skipped, and a repeated player
            // keeps the later access level.
            for (int j = 0; j < Math.min(aclTag.size(), 64); j++) {
                var entry = aclTag.getCompound(j);
                if (entry.hasUUID("Player")) acl.put(entry.getUUID("Player"), AccessLevel.parse(entry.getString("Access")));
            }
            var entries = new LinkedHashMap<String, String>();
            var map = row.getCompound("Entries");
            // An Entries map over maxDevices drops the whole proof rather than truncating it.
            if (map.size() <= BlueprintConfig.maxDevices()) for (String key : map.getAllKeys()) entries.put(key, map.getString(key));
            else continue;
            // Map.copyOf yields immutable maps with unspecified iteration order, so ACL and entry
            // order read here is not kept on save.
            data.proofs.put(row.getUUID("Id"), new Proof(row.getUUID("Owner"), row.getString("OwnerName"),
                    row.getUUID("Generation"), row.getString("Digest"), Map.copyOf(entries), Map.copyOf(acl), row.getBoolean("Locked")));
            if (row.getBoolean("Used")) data.referencedProofs.add(row.getUUID("Id"));
        }
        var pendingTag = tag.getList("Pending", Tag.TAG_COMPOUND);
        // Queued tags beyond maxPendingInstallations are discarded, and each kept tag is copied
        // out of the loaded list.
        for (int i = 0; i < Math.min(pendingTag.size(), BlueprintConfig.maxPendingInstallations()); i++) {
            data.pending.addLast(pendingTag.getCompound(i).copy());
        }
        // Freshly loaded data starts clean, so it is not rewritten until something changes it.
        data.setDirty(false);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        var list = new ListTag();
        proofs.forEach((id, proof) -> {
            var row = new CompoundTag();
            row.putUUID("Id", id);
            row.putUUID("Owner", proof.owner());
            row.putString("OwnerName", proof.ownerName());
            row.putUUID("Generation", proof.generation());
            row.putString("Digest", proof.digest());
            row.putBoolean("Locked", proof.locked());
            row.putBoolean("Used", referencedProofs.contains(id));
            var acl = new ListTag();
            proof.acl().forEach((player, level) -> {
                var entry = new CompoundTag();
                entry.putUUID("Player", player);
                entry.putString("Access", level.serializedName());
                acl.add(entry);
            });
            row.put("Acl", acl);
            var map = new CompoundTag();
            proof.entries().forEach(map::putString);
            row.put("Entries", map);
            list.add(row);
        });
        var work = new ListTag();
        // Copies are written so the saved list does not share tag objects with the live queue.
        pending.forEach(item -> work.add(item.copy()));
        tag.put("Proofs", list);
        tag.put("Pending", work);
        return tag;
    }

    record Proof(UUID owner, String ownerName, java.util.UUID generation, String digest,
                 Map<String, String> entries, Map<java.util.UUID, AccessLevel> acl, boolean locked) {}
}
