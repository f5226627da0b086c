/*
 * Persistent two-way map between network names and UUIDs, held once per server in the overworld's
 * data storage. Names are stripped of surrounding whitespace and must be 1 to 32 letters or
 * digits; lookups are case-sensitive. resolveOrCreate returns the existing id or stores a newly
 * generated one, up to 4,096 entries, and marks the data dirty. Loading drops invalid rows and any
 * row whose name or id is already taken, keeping the first; saving writes rows in insertion order.
 */
package com.daltedex.logistics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class NamedLogisticsNetworks extends SavedData {
	public static final String DATA_NAME = "create_afn_named_logistics_networks";
	public static final int MAX_NAME_LENGTH = 32;
	public static final int MAX_ENTRIES = 4096;
	/**
	 * Unicode letters and digits only, so "north1" is valid while "north-1" or "north 1" are not.
	 */
	private static final Pattern VALID_NAME =
			Pattern.compile("[\\p{L}\\p{N}]{1," + MAX_NAME_LENGTH + "}");

	private final Map<String, UUID> byName = new LinkedHashMap<>();
	/**
	 * Inverse of byName; the two maps are always written together.
	 */
	private final Map<UUID, String> byId = new LinkedHashMap<>();

	private NamedLogisticsNetworks() {}

	public static NamedLogisticsNetworks get(ServerLevel level) {
		// Always stored in the overworld, so every dimension sees the same instance.
		return level.getServer().overworld().getDataStorage().computeIfAbsent(
				new SavedData.Factory<>(NamedLogisticsNetworks::new,
						NamedLogisticsNetworks::load),
				DATA_NAME);
	}

	public static String normalize(@Nullable String name) {
		// strip removes Unicode whitespace at both ends; letter case is kept, so "North" and
		// "north" are different networks.
		return name == null ? "" : name.strip();
	}

	public static boolean isValidName(@Nullable String name) {
		String normalized = normalize(name);
		return !normalized.isEmpty() && VALID_NAME.matcher(normalized).matches();
	}

	public @Nullable UUID uuidFor(@Nullable String name) {
		return byName.get(normalize(name));
	}

	public @Nullable String nameFor(@Nullable UUID id) {
		return id == null ? null : byId.get(id);
	}

	public @Nullable UUID resolveOrCreate(
			@Nullable String name, Supplier<UUID> generator) {
		String normalized = normalize(name);
		if (!isValidName(normalized)) {
			return null;
		}
		UUID existing = byName.get(normalized);
		if (existing != null) {
			return existing;
		}
		if (byName.size() >= MAX_ENTRIES) {
			return null;
		}
		UUID created = generator.get();
		byName.put(normalized, created);
		byId.put(created, normalized);
		// Marks the data dirty so the new entry is written on the next save.
		setDirty();
		return created;
	}

	public Map<String, UUID> snapshot() {
		// Map.copyOf is immutable and does not keep the insertion order of byName.
		return Map.copyOf(byName);
	}

	private static NamedLogisticsNetworks load(CompoundTag tag, HolderLookup.Provider registries) {
		NamedLogisticsNetworks data = new NamedLogisticsNetworks();
		ListTag entries = tag.getList("Entries", Tag.TAG_COMPOUND);
		// Reads at most MAX_ENTRIES rows, so an oversized save cannot grow the table past its
		// limit.
		for (int i = 0; i < Math.min(entries.size(), MAX_ENTRIES); i++) {
			CompoundTag row = entries.getCompound(i);
			String name = normalize(row.getString("Name"));
			if (!isValidName(name) || !row.hasUUID("Id")) {
				continue;
			}
			UUID id = row.getUUID("Id");
			// A later row reusing a name or id already loaded is dropped, keeping the two maps
			// one-to-one.
			if (!data.byName.containsKey(name) && !data.byId.containsKey(id)) {
				data.byName.put(name, id);
				data.byId.put(id, name);
			}
		}
		// Leaves the freshly loaded data marked clean, so it is not written back unchanged.
		data.setDirty(false);
		return data;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag entries = new ListTag();
		byName.forEach((name, id) -> {
			CompoundTag row = new CompoundTag();
			row.putString("Name", name);
			row.putUUID("Id", id);
			entries.add(row);
		});
		tag.put("Entries", entries);
		return tag;
	}
}
