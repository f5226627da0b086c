/*
 * Records which player acts for a printer block entity and exposes that actor to code run on its
 * behalf. capturePlay stores a lease (dimension, position, actor) under a random UUID in overworld
 * saved data and writes that UUID into the block entity's persistent data. stored resolves the
 * UUID back and accepts the lease only while the entity's dimension and position still match.
 * withPrinter and withPlayer place an actor in a thread-local for the length of a Runnable, where
 * current() reads it. clear and stripCopiedLease drop the lease key along with the AFNPrinterActor
 * and AFNPrinterActorName keys.
 */
package com.daltedex.blueprint.compat.create;

import com.daltedex.blueprint.BlueprintConfig;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;

public final class CreatePrinterIdentity {
	private static final String LEASE_KEY = "AFNPrinterActorLease";
	/**
	 * Holds an actor only while withActor is running an action on this thread.
	 */
	private static final ThreadLocal<Actor> ACTIVE = new ThreadLocal<>();

	private CreatePrinterIdentity() {}

	public record Actor(UUID uuid, String name) {
		/**
		 * Requires a UUID and normalizes the name, so every Actor, including ones loaded from
		 * disk, carries a cleaned name.
		 */
		public Actor {
			if (uuid == null) throw new IllegalArgumentException("printer actor UUID is required");
			name = cleanName(name);
		}
		/**
		 * Returns "" for null, otherwise trims, drops ISO control characters and keeps at most 64
		 * characters; "  Bob\n " becomes "Bob".
		 */
		private static String cleanName(String value) {
			if (value == null) return "";
			String trimmed = value.trim();
			StringBuilder result = new StringBuilder(Math.min(64, trimmed.length()));
			for (int i = 0; i < trimmed.length() && result.length() < 64; i++) {
				char c = trimmed.charAt(i);
				if (!Character.isISOControl(c)) result.append(c);
			}
			return result.toString();
		}
	}

	/**
	 * Records the player who started this printer as a persistent lease bound to the printer's
	 * dimension and position, replacing any earlier lease.
	 */
	public static void capturePlay(BlockEntity cannon, ServerPlayer player) {
		if (cannon == null || player == null || !(cannon.getLevel() instanceof ServerLevel level)
				|| !level.getServer().isSameThread()) return;
		ActorLeases leases = ActorLeases.get(level);
		CompoundTag data = cannon.getPersistentData();
		// Drops this entity's earlier lease record first, so one printer holds at most one lease.
		if (data.hasUUID(LEASE_KEY)) leases.records.remove(data.getUUID(LEASE_KEY));
		// Evicts the oldest leases in insertion order until there is room, so the map holds at
		// most maxPrinterClaims after the put.
		while (leases.records.size() >= BlueprintConfig.maxPrinterClaims()) {
			leases.records.remove(leases.records.keySet().iterator().next());
		}
		UUID lease = UUID.randomUUID();
		leases.records.put(lease, new ActorLease(level.dimension().location().toString(), cannon.getBlockPos().asLong(),
				new Actor(player.getUUID(), player.getGameProfile().getName())));
		leases.setDirty();
		data.putUUID(LEASE_KEY, lease);
		data.remove("AFNPrinterActor");
		data.remove("AFNPrinterActorName");
		cannon.setChanged();
	}

	public static void clear(BlockEntity cannon) {
		if (cannon == null) return;
		CompoundTag data = cannon.getPersistentData();
		// The saved lease record is removed only on a server level, but the keys are cleared from
		// the entity in every case.
		if (cannon.getLevel() instanceof ServerLevel level && data.hasUUID(LEASE_KEY)) {
			ActorLeases leases = ActorLeases.get(level);
			if (leases.records.remove(data.getUUID(LEASE_KEY)) != null) leases.setDirty();
		}
		data.remove(LEASE_KEY);
		data.remove("AFNPrinterActor");
		data.remove("AFNPrinterActorName");
		cannon.setChanged();
	}

	public static Optional<Actor> stored(BlockEntity cannon) {
		if (cannon == null || !(cannon.getLevel() instanceof ServerLevel level) || !level.getServer().isSameThread()) return Optional.empty();
		CompoundTag data = cannon.getPersistentData();
		if (!data.hasUUID(LEASE_KEY)) return Optional.empty();
		ActorLease lease = ActorLeases.get(level).records.get(data.getUUID(LEASE_KEY));
		// A lease UUID carried by an entity at another position or in another dimension resolves
		// to no actor.
		return lease != null && lease.dimension.equals(level.dimension().location().toString())
				&& lease.position == cannon.getBlockPos().asLong()
				? Optional.of(lease.actor) : Optional.empty();
	}

	public static Optional<Actor> current() {
		return Optional.ofNullable(ACTIVE.get());
	}

	/** Removes printer lease keys from copied block entity data so a copy does not inherit the lease. */
	public static void stripCopiedLease(CompoundTag data) {
		if (data == null) return;
		data.remove(LEASE_KEY);
		data.remove("AFNPrinterActor");
		data.remove("AFNPrinterActorName");
		// Also clears the same keys inside a nested ForgeData compound when one is present.
		if (data.contains("ForgeData", Tag.TAG_COMPOUND)) {
			CompoundTag persistent = data.getCompound("ForgeData");
			persistent.remove(LEASE_KEY);
			persistent.remove("AFNPrinterActor");
			persistent.remove("AFNPrinterActorName");
		}
	}

	/**
	 * Runs the action with the printer's stored actor, or with no actor when none resolves.
	 */
	public static void withPrinter(BlockEntity cannon, Runnable action) {
		withActor(stored(cannon).orElse(null), action);
	}

	public static void withPlayer(ServerPlayer player, Runnable action) {
		Actor actor = null;
		// Gives an actor only on the server thread and only for the exact player instance the
		// player list holds for that UUID; a stale or disconnected player object runs the action
		// with no actor.
		if (player != null && player.getServer() != null && player.getServer().isSameThread()
				&& player.getServer().getPlayerList().getPlayer(player.getUUID()) == player) {
			actor = new Actor(player.getUUID(), player.getGameProfile().getName());
		}
		withActor(actor, action);
	}

	/**
	 * The previous value is restored in finally, so nested calls unwind correctly and an exception
	 * never leaves this actor set on the thread.
	 */
	private static void withActor(Actor actor, Runnable action) {
		Actor previous = ACTIVE.get();
		if (actor == null) ACTIVE.remove(); else ACTIVE.set(actor);
		try {
			action.run();
		} finally {
			if (previous == null) ACTIVE.remove(); else ACTIVE.set(previous);
		}
	}

	private record ActorLease(String dimension, long position, Actor actor) {}

	private static final class ActorLeases extends SavedData {
		/**
		 * Insertion order is what capturePlay relies on to evict the oldest lease first.
		 */
		private final Map<UUID, ActorLease> records = new LinkedHashMap<>();

		private static ActorLeases get(ServerLevel level) {
			return level.getServer().overworld().getDataStorage().computeIfAbsent(
					new Factory<>(ActorLeases::new, ActorLeases::load), "create_afn_printer_actor_leases");
		}

		/**
		 * Reads at most maxPrinterClaims rows and skips rows missing the lease or actor UUID.
		 */
		private static ActorLeases load(CompoundTag tag, HolderLookup.Provider registries) {
			ActorLeases data = new ActorLeases();
			ListTag rows = tag.getList("Leases", Tag.TAG_COMPOUND);
			for (int i = 0; i < Math.min(rows.size(), BlueprintConfig.maxPrinterClaims()); i++) {
				CompoundTag row = rows.getCompound(i);
				if (!row.hasUUID("Id") || !row.hasUUID("Actor")) continue;
				data.records.put(row.getUUID("Id"), new ActorLease(row.getString("Dimension"),
						row.getLong("Position"), new Actor(row.getUUID("Actor"), row.getString("Name"))));
			}
			data.setDirty(false);
			return data;
		}

		@Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
			ListTag rows = new ListTag();
			records.forEach((id, lease) -> {
				CompoundTag row = new CompoundTag();
				row.putUUID("Id", id);
				row.putString("Dimension", lease.dimension);
				row.putLong("Position", lease.position);
				row.putUUID("Actor", lease.actor.uuid());
				row.putString("Name", lease.actor.name());
				rows.add(row);
			});
			tag.put("Leases", rows);
			return tag;
		}
	}
}
