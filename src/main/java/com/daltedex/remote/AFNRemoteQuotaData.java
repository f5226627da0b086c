/*
 * Stores per-owner quota overrides and an optional server-wide default quota as saved data on the
 * overworld, so they persist with the world. get loads or creates the single instance, while
 * defaultQuota only reads. defaultQuota falls back to AFNRemoteConfig's default when no data or no
 * saved default exists. Each mutator validates its input, and only an actual change bumps revision
 * and marks the data dirty, so unchanged writes cause no save. load skips malformed, out-of-range
 * or excess entries instead of failing, and save writes overrides sorted by owner.
 */
package com.daltedex.remote;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Overworld-scoped Wireless Long Signal quota overrides. The table is capped at
 * {@link #MAX_PERSISTED_OVERRIDES} entries.
 */
public final class AFNRemoteQuotaData extends SavedData {
    public static final String DATA_NAME = "create_afn_remote_quotas";
    /**
     * Enforced in setOverride for new owners only, and in load by reading at most this many list
     * entries.
     */
    public static final int MAX_PERSISTED_OVERRIDES = 16384;

    private static final String OVERRIDES_TAG = "overrides";
    private static final String SERVER_DEFAULT_TAG = "server_default";
    private static final String OWNER_TAG = "owner";
    private static final String QUOTA_TAG = "quota";
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    private final Map<UUID, Integer> overrides = new HashMap<>();
    /**
     * Null means no default has been saved, and serverDefaultQuota() then uses the config value.
     * Boxing lets "unset" differ from a saved 0.
     */
    private Integer serverDefaultQuota;
    /**
     * Incremented on every effective change. It is not written by save, so it starts at 0 after
     * each load.
     */
    private long revision;

    public static SavedData.Factory<AFNRemoteQuotaData> factory() {
        return new SavedData.Factory<>(
            AFNRemoteQuotaData::new, AFNRemoteQuotaData::load
        );
    }

    public static AFNRemoteQuotaData get(final MinecraftServer server) {
        // computeIfAbsent creates and registers an empty instance when nothing is saved yet.
        return server.overworld().getDataStorage().computeIfAbsent(factory(), DATA_NAME);
    }

    public static int quotaFor(final MinecraftServer server, final UUID owner) {
        // Throws IllegalArgumentException for a null or all-zero owner.
        return get(server).quotaFor(owner, defaultQuota(server));
    }

    /** Returns the saved server-wide default, or the configured fallback when the server or its saved data is missing. */
    public static int defaultQuota(final MinecraftServer server) {
        if (server == null) return AFNRemoteConfig.defaultOwnerQuota();
        // get rather than computeIfAbsent, so reading the default never creates the saved data.
        final AFNRemoteQuotaData data = server.overworld()
            .getDataStorage().get(factory(), DATA_NAME);
        return data == null ? AFNRemoteConfig.defaultOwnerQuota() : data.serverDefaultQuota();
    }

    public int serverDefaultQuota() {
        return serverDefaultQuota == null
            ? AFNRemoteConfig.defaultOwnerQuota() : serverDefaultQuota;
    }

    /**
     * Persists a bounded server-wide fallback used when an owner has no explicit override.
     */
    public boolean setServerDefaultQuota(final int quota) {
        validateQuota(quota);
        // The first call always stores a value, even one equal to the config default, because the
        // field is still null. Later calls with the same value return false without marking dirty.
        if (serverDefaultQuota != null && serverDefaultQuota == quota) return false;
        this.serverDefaultQuota = quota;
        this.revision++;
        setDirty();
        return true;
    }

    /** Existing override owners, returned as an unmodifiable snapshot. */
    public Set<UUID> ownersSnapshot() {
        // Copied so callers can iterate while overrides are later changed.
        return Collections.unmodifiableSet(new HashSet<>(overrides.keySet()));
    }

    /** Removes every explicit owner override so owners fall back to the saved default. */
    public int clearAllOverrides() {
        final int removed = overrides.size();
        // An empty table returns 0 without bumping revision or marking dirty.
        if (removed <= 0) return 0;
        overrides.clear();
        this.revision++;
        setDirty();
        return removed;
    }

    public OptionalInt overrideFor(final UUID owner) {
        final Integer quota = overrides.get(owner);
        return quota == null ? OptionalInt.empty() : OptionalInt.of(quota);
    }

    public int quotaFor(final UUID owner, final int defaultQuota) {
        validateOwner(owner);
        // The caller's default is range-checked too, so a value outside 0..4096 throws instead of
        // being returned.
        validateQuota(defaultQuota);
        return overrides.getOrDefault(owner, defaultQuota);
    }

    long revision() {
        return revision;
    }

    public boolean setOverride(final UUID owner, final int quota) {
        validateOwner(owner);
        validateQuota(quota);
        // The cap applies only to new owners, so existing ones can still be updated when the table
        // is full. For example, at 16384 entries, changing an existing owner's quota succeeds, but
        // adding a new owner throws.
        if (!overrides.containsKey(owner) && overrides.size() >= MAX_PERSISTED_OVERRIDES) {
            throw new IllegalStateException(
                "Remote quota override table is full (" + MAX_PERSISTED_OVERRIDES + ")"
            );
        }
        final Integer previous = overrides.get(owner);
        if (previous != null && previous == quota) return false;
        overrides.put(owner, quota);
        this.revision++;
        setDirty();
        return true;
    }

    public boolean clearOverride(final UUID owner) {
        validateOwner(owner);
        if (overrides.remove(owner) == null) return false;
        this.revision++;
        setDirty();
        return true;
    }

    /** Unmodifiable snapshot of all overrides. */
    public Map<UUID, Integer> overridesSnapshot() {
        return Collections.unmodifiableMap(new HashMap<>(overrides));
    }

    public static AFNRemoteQuotaData load(
        final CompoundTag tag, final HolderLookup.Provider registries
    ) {
        final AFNRemoteQuotaData data = new AFNRemoteQuotaData();
        // A saved default outside 0..4096 is ignored, leaving the field null so the config
        // fallback applies.
        if (tag.contains(SERVER_DEFAULT_TAG, Tag.TAG_INT)) {
            final int quota = tag.getInt(SERVER_DEFAULT_TAG);
            if (validQuota(quota)) data.serverDefaultQuota = quota;
        }
        if (!tag.contains(OVERRIDES_TAG, Tag.TAG_LIST)) return data;
        final ListTag entries = tag.getList(OVERRIDES_TAG, Tag.TAG_COMPOUND);
        // List entries beyond the cap are never read.
        final int examinedEntries = Math.min(entries.size(), MAX_PERSISTED_OVERRIDES);
        for (int index = 0; index < examinedEntries; index++) {
            final CompoundTag entry = entries.getCompound(index);
            if (!entry.hasUUID(OWNER_TAG) || !entry.contains(QUOTA_TAG, Tag.TAG_INT)) continue;
            final UUID owner = entry.getUUID(OWNER_TAG);
            final int quota = entry.getInt(QUOTA_TAG);
            if (NIL_UUID.equals(owner) || !validQuota(quota)) continue;
            // putIfAbsent keeps the first entry when an owner appears more than once.
            data.overrides.putIfAbsent(owner, quota);
        }
        return data;
    }

    @Override
    public CompoundTag save(
        final CompoundTag tag, final HolderLookup.Provider registries
    ) {
        final ListTag entries = new ListTag();
        // Sorting by UUID gives the same list order for the same contents on every save.
        overrides.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            final CompoundTag encoded = new CompoundTag();
            encoded.putUUID(OWNER_TAG, entry.getKey());
            encoded.putInt(QUOTA_TAG, entry.getValue());
            entries.add(encoded);
        });
        tag.put(OVERRIDES_TAG, entries);
        // Omitted when unset, so a later load leaves the field null.
        if (serverDefaultQuota != null) tag.putInt(SERVER_DEFAULT_TAG, serverDefaultQuota);
        return tag;
    }

    private static void validateOwner(final UUID owner) {
        if (owner == null || NIL_UUID.equals(owner)) {
            throw new IllegalArgumentException("Remote quota Owner must be a non-nil UUID");
        }
    }

    private static void validateQuota(final int quota) {
        if (!validQuota(quota)) {
            throw new IllegalArgumentException(
                "Remote quota must be between 0 and 4096"
            );
        }
    }

    private static boolean validQuota(final int quota) {
        return quota >= 0
            && quota <= 4096;
    }
}
