/*
 * Binds a signed blueprint packet to the actor who issued it, using one-shot tokens kept in
 * overworld saved data. attach checks the packet on the server thread, and ClaimData.issue stores
 * a Claim under a random UUID token. The Claim holds the dimension, target position, expiry, the
 * packet's proof, digest, task and entry key, and a SHA-256 fingerprint of the packet. The token
 * is then written into the packet. consume removes the token's Claim before any comparison, so
 * each token can be redeemed at most once. It returns the actor only when every stored field and a
 * recomputed fingerprint match the presented packet and the claim has not expired.
 */
package com.daltedex.blueprint.compat.create;

import com.daltedex.blueprint.BlueprintConfig;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/** Single-use claim tokens that bind a signed blueprint packet to the actor who issued it. */
public final class CreatePrinterClaims {
	/**
	 * The token UUID is stored in the packet under this key; packetFingerprint strips it, so the
	 * hash taken before the token exists equals the one recomputed after.
	 */
	private static final String TOKEN = "printerClaim";
	private CreatePrinterClaims() {}

	/**
	 * Returns quietly on a non-server level, off the server thread, or for an unsigned or
	 * oversized packet; the packet only gains a token if issue accepts it.
	 */
	public static void attach(Level level, BlockPos target, CompoundTag packet, CreatePrinterIdentity.Actor actor) {
		if (!(level instanceof ServerLevel serverLevel) || actor == null || packet == null || target == null
				|| !serverLevel.getServer().isSameThread() || !isSignedPacket(packet)
				|| packet.sizeInBytes() > BlueprintConfig.maxUncompressedBytes()) return;
		ClaimData data = ClaimData.get(serverLevel);
		// Overworld game time is used both here and in consume, so claims from every dimension
		// expire against one clock.
		long now = serverLevel.getServer().overworld().getGameTime();
		data.issue(serverLevel.dimension().location().toString(), target.asLong(), now, packet, actor);
	}

	public static Optional<CreatePrinterIdentity.Actor> consume(ServerLevel level, BlockPos target, CompoundTag packet) {
		// Returns before loading the saved data when the packet carries no token.
		if (level == null || target == null || packet == null || !level.getServer().isSameThread() || !packet.hasUUID(TOKEN)) return Optional.empty();
		return ClaimData.get(level).consume(level.dimension().location().toString(), target.asLong(),
				level.getServer().overworld().getGameTime(), packet);
	}

	/**
	 * A packet counts as signed when it has proof and task UUIDs, a digest string and an entry
	 * compound.
	 */
	private static boolean isSignedPacket(CompoundTag packet) {
		return packet.hasUUID("proof") && packet.hasUUID("task") && packet.contains("digest", Tag.TAG_STRING)
				&& packet.contains("entry", Tag.TAG_COMPOUND);
	}

	private static String packetFingerprint(CompoundTag packet) {
		// Works on a copy so removing the token leaves the caller's packet untouched.
		CompoundTag bound = packet.copy();
		bound.remove(TOKEN);
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest(digest, bound, 0);
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	/**
	 * Hashes a tag tree canonically: each tag adds its type id, compound keys are visited in
	 * sorted order so insertion order has no effect, lists are prefixed by their size, and leaves
	 * contribute their string form. Nesting deeper than 64 throws IllegalArgumentException, which
	 * issue and consume treat as a malformed packet.
	 */
	private static void digest(MessageDigest digest, Tag tag, int depth) {
		if (depth > 64) throw new IllegalArgumentException("blueprint entry nesting too deep");
		digest.update(tag.getId());
		if (tag instanceof CompoundTag compound) {
			for (String key : new java.util.TreeSet<>(compound.getAllKeys())) {
				bytes(digest, key);
				digest(digest, compound.get(key), depth + 1);
			}
			// Terminator byte marking where a compound's entries end, so sibling keys after it
			// cannot be read as part of it.
			digest.update((byte) 0);
		} else if (tag instanceof net.minecraft.nbt.ListTag list) {
			bytes(digest, Integer.toString(list.size()));
			for (Tag child : list) digest(digest, child, depth + 1);
		} else {
			bytes(digest, tag.toString());
		}
	}

	/**
	 * Each string gets a 4-byte big-endian length prefix, so "a"+"bc" (00000001 61, 00000002 62
	 * 63) hashes differently from "ab"+"c".
	 */
	private static void bytes(MessageDigest digest, String value) {
		byte[] data = value.getBytes(StandardCharsets.UTF_8);
		digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(data.length).array());
		digest.update(data);
	}

	private record Claim(String dimension, long target, long expiresAt, UUID proof, String digest, UUID task,
			String entryKey, String packetFingerprint, CreatePrinterIdentity.Actor actor) {}

	/**
	 * Maps token UUID to Claim and is persisted once for the whole server under the overworld's
	 * data storage.
	 */
	static final class ClaimData extends SavedData {
		private final Map<UUID, Claim> claims = new HashMap<>();
		/**
		 * Starts at the minimum long so the first purge always runs.
		 */
		private long nextPurge = Long.MIN_VALUE;
		private static ClaimData get(ServerLevel level) {
			return level.getServer().overworld().getDataStorage().computeIfAbsent(
					new Factory<>(ClaimData::new, ClaimData::load), "create_afn_printer_claims");
		}
		static ClaimData load(CompoundTag tag, HolderLookup.Provider registries) {
			ClaimData result = new ClaimData();
			ListTag rows = tag.getList("Claims", Tag.TAG_COMPOUND);
			// Loads at most maxPrinterClaims rows. Rows missing a UUID, or whose fingerprint is
			// not 64 characters (the hex length of SHA-256), are skipped.
			for (int i = 0; i < Math.min(rows.size(), BlueprintConfig.maxPrinterClaims()); i++) {
				CompoundTag row = rows.getCompound(i);
				if (!row.hasUUID("Id") || !row.hasUUID("Actor") || !row.hasUUID("Proof") || !row.hasUUID("Task")
						|| row.getString("Fingerprint").length() != 64) continue;
				result.claims.put(row.getUUID("Id"), new Claim(row.getString("Dimension"), row.getLong("Target"),
						row.getLong("Expires"), row.getUUID("Proof"), row.getString("Digest"), row.getUUID("Task"),
						row.getString("Entry"), row.getString("Fingerprint"),
						new CreatePrinterIdentity.Actor(row.getUUID("Actor"), row.getString("ActorName"))));
			}
			// Data just read from disk matches what is saved, so it is not marked for rewriting.
			result.setDirty(false);
			return result;
		}
		void issue(String dimension, long target, long now, CompoundTag packet, CreatePrinterIdentity.Actor actor) {
			if (packet == null || actor == null || !CreatePrinterClaims.isSignedPacket(packet)
					|| packet.sizeInBytes() > BlueprintConfig.maxUncompressedBytes()) return;
			// Purging first lets expired claims free room before the capacity check; if the map is
			// still full, no token is issued.
			purge(now);
			if (claims.size() >= BlueprintConfig.maxPrinterClaims()) return;
			String fingerprint;
			try {
				fingerprint = CreatePrinterClaims.packetFingerprint(packet);
			} catch (IllegalArgumentException malformed) {
				return;
			}
			UUID token = UUID.randomUUID();
			// Expiry is now plus the TTL; with now 1000 and TTL 200 the claim expires at 1200 and
			// is still accepted at tick 1200, because consume rejects only expiresAt < now.
			claims.put(token, new Claim(dimension, target, now + BlueprintConfig.printerClaimTtl(),
					packet.getUUID("proof"), packet.getString("digest"), packet.getUUID("task"),
					packet.getCompound("entry").getString("key"), fingerprint, actor));
			packet.putUUID(TOKEN, token);
			setDirty();
		}
		Optional<CreatePrinterIdentity.Actor> consume(String dimension, long target, long now, CompoundTag packet) {
			if (packet == null || !packet.hasUUID(TOKEN)) return Optional.empty();
			purge(now);
			// The claim is removed before any comparison, so a token presented with a mismatching
			// packet is still spent.
			Claim claim = claims.remove(packet.getUUID(TOKEN));
			if (claim != null) setDirty();
			if (claim == null || !CreatePrinterClaims.isSignedPacket(packet)
					|| packet.sizeInBytes() > BlueprintConfig.maxUncompressedBytes()
					|| !claim.dimension.equals(dimension) || claim.target != target ||
					claim.expiresAt < now || !claim.proof.equals(packet.getUUID("proof")) ||
					!claim.digest.equals(packet.getString("digest")) || !claim.task.equals(packet.getUUID("task"))) return Optional.empty();
			try {
				// The fingerprint is recomputed over the presented packet, minus the token, and
				// covers every field, so a change anywhere in the packet makes it differ.
				if (!claim.entryKey.equals(packet.getCompound("entry").getString("key")) ||
						!claim.packetFingerprint.equals(CreatePrinterClaims.packetFingerprint(packet))) return Optional.empty();
			} catch (IllegalArgumentException malformed) {
				return Optional.empty();
			}
			return Optional.of(claim.actor);
		}
		/**
		 * Throttled to once per 20 ticks unless the map is at capacity; after a purge at tick
		 * 1000, a call at 1010 below capacity is skipped.
		 */
		private void purge(long now) {
			if (now < nextPurge && claims.size() < BlueprintConfig.maxPrinterClaims()) return;
			nextPurge = now + 20L;
			if (claims.values().removeIf(claim -> claim.expiresAt < now)) setDirty();
		}
		/**
		 * Writes every live claim; actor names are stored after Actor has already cleaned them.
		 */
		@Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
			ListTag rows = new ListTag();
			claims.forEach((id, claim) -> {
				CompoundTag row = new CompoundTag();
				row.putUUID("Id", id);
				row.putString("Dimension", claim.dimension);
				row.putLong("Target", claim.target);
				row.putLong("Expires", claim.expiresAt);
				row.putUUID("Proof", claim.proof);
				row.putString("Digest", claim.digest);
				row.putUUID("Task", claim.task);
				row.putString("Entry", claim.entryKey);
				row.putString("Fingerprint", claim.packetFingerprint);
				row.putUUID("Actor", claim.actor.uuid());
				row.putString("ActorName", claim.actor.name());
				rows.add(row);
			});
			tag.put("Claims", rows);
			return tag;
		}
	}
}
