/*
 * Pure functions that count owner UUID claims and admit candidates in the given order while
 * per-owner quotas last. claimCounts and deviceClaimCounts validate and count claims, returning
 * null for invalid input, and the admitters skip such candidates. firstAtomic admits candidates
 * one by one. firstAtomicByDevice groups candidates by device and admits or skips each group
 * whole. Quotas are read lazily, once per owner per call, and decremented locally, with no state
 * kept between calls. claimGeneration separately folds senders' generations into one UUID.
 */
package com.daltedex.remote;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/** Pure claim and quota admission algebra. */
final class AFNRemoteAdmissionPlanner {
	private static final int MAX_CLAIMS_PER_ENDPOINT = 128;
	/**
	 * The nil UUID means no value and is refused as a sender, generation, claim or device.
	 */
	private static final UUID NIL_UUID = new UUID(0L, 0L);

	private AFNRemoteAdmissionPlanner() {}

	/**
	 * Returns the combined claim generation for a set of senders.
	 *
	 * <p>No active sender yields the nil UUID, a single one yields its own generation, and several
	 * yield a deterministic name-based UUID over all sender/generation pairs.
	 */
	static UUID claimGeneration(Collection<UUID> senders, Function<UUID, UUID> generation) {
		if (senders == null || senders.isEmpty()) return NIL_UUID;
		// Sorting senders makes the result independent of input order and collapses duplicate
		// senders.
		Map<UUID, UUID> active = new TreeMap<>();
		for (UUID sender : senders) {
			if (sender == null || NIL_UUID.equals(sender)) continue;
			UUID current = generation.apply(sender);
			// Missing or nil generations are not active claims.
			if (current == null || NIL_UUID.equals(current)) continue;
			active.put(sender, current);
		}
		if (active.isEmpty()) return NIL_UUID;
		if (active.size() == 1) return active.values().iterator().next();
		// Example: senders A and B with generations g1 and g2 hash
		// "create_afn:long_signal_claims:A=g1:B=g2" into a name-based UUID.
		StringBuilder fingerprint = new StringBuilder("create_afn:long_signal_claims");
		active.forEach((sender, protocolClaim) ->
				fingerprint.append(':').append(sender).append('=').append(protocolClaim));
		return UUID.nameUUIDFromBytes(fingerprint.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Map<UUID, Integer> claimCounts(List<UUID> claims) {
		// One null or nil claim voids the whole list rather than being skipped; otherwise [X, X,
		// Y] becomes {X=2, Y=1} in first-seen order.
		if (claims == null || claims.size() > MAX_CLAIMS_PER_ENDPOINT) return null;
		Map<UUID, Integer> out = new LinkedHashMap<>();
		for (UUID claim : claims) {
			if (claim == null || NIL_UUID.equals(claim)) return null;
			out.merge(claim, 1, Integer::sum);
		}
		return out;
	}

	/**
	 * Aggregates several channel endpoint claims for one device.
	 *
	 * <p>Each owner counts once per device, however many of the device's channels claim it.
	 */
	static Map<UUID, Integer> deviceClaimCounts(Iterable<? extends List<UUID>> channels) {
		if (channels == null) return null;
		Map<UUID, Integer> out = new LinkedHashMap<>();
		int seen = 0;
		for (List<UUID> claims : channels) {
			// More than 128 channels, or any invalid channel list, voids the whole device.
			if (++seen > MAX_CLAIMS_PER_ENDPOINT) return null;
			Map<UUID, Integer> once = claimCounts(claims);
			if (once == null) return null;
			// Example: channels [X, X] and [X, Y] give {X=1, Y=1}, since each owner counts once
			// per device.
			for (UUID claim : once.keySet()) out.putIfAbsent(claim, 1);
		}
		return out;
	}

	/** Expands a claim multiset into a flat list of owners. */
	static List<UUID> expandClaimCounts(Map<UUID, Integer> counts) {
		if (counts == null) return null;
		List<UUID> out = new ArrayList<>();
		for (Map.Entry<UUID, Integer> entry : counts.entrySet()) {
			UUID claim = entry.getKey();
			Integer count = entry.getValue();
			if (claim == null || NIL_UUID.equals(claim) || count == null || count <= 0)
				return null;
			// Written as a subtraction so a huge count cannot overflow; with 120 owners already
			// listed, a count of 10 fails because 120 > 118.
			if (out.size() > MAX_CLAIMS_PER_ENDPOINT - count) return null;
			for (int i = 0; i < count; i++) out.add(claim);
		}
		return List.copyOf(out);
	}

	static boolean multisetContains(Map<UUID, Integer> haystack, Map<UUID, Integer> needle) {
		for (Map.Entry<UUID, Integer> required : needle.entrySet())
			if (haystack.getOrDefault(required.getKey(), 0) < required.getValue()) return false;
		return true;
	}

	/** Admits, in order, each candidate whose claims all fit the remaining quotas. */
	static <E> List<E> firstAtomic(Iterable<E> orderedCandidates, Function<? super E, List<UUID>> claimsFor,
			ToIntFunction<UUID> quotaFor) {
		Map<UUID, Integer> remaining = new HashMap<>();
		List<E> admitted = new ArrayList<>();
		for (E candidate : orderedCandidates) {
			Map<UUID, Integer> required = claimCounts(claimsFor.apply(candidate));
			// Candidates with invalid or empty claims are never admitted.
			if (required == null || required.isEmpty()) continue;
			boolean fits = true;
			for (Map.Entry<UUID, Integer> claim : required.entrySet()) {
				Integer available = remaining.get(claim.getKey());
				if (available == null) {
					available = quotaFor.applyAsInt(claim.getKey());
					remaining.put(claim.getKey(), available);
				}
				// A negative quota blocks its owner entirely; nothing is subtracted until every
				// claim fits, so a rejected candidate consumes no quota. Example: with quota X=2,
				// [X, X] is admitted and leaves 0, then [X] is rejected.
				if (available < 0 || claim.getValue() > available) { fits = false; break; }
			}
			if (!fits) continue;
			for (Map.Entry<UUID, Integer> claim : required.entrySet())
				remaining.compute(claim.getKey(), (ignored, current) -> current - claim.getValue());
			admitted.add(candidate);
		}
		return List.copyOf(admitted);
	}

	/**
	 * Atomically admits each device group only if all of its channel claims fit.
	 */
	static <E> List<E> firstAtomicByDevice(Iterable<E> orderedCandidates,
			Function<? super E, UUID> deviceId, Function<? super E, List<UUID>> claimsFor,
			ToIntFunction<UUID> quotaFor) {
		// Groups keep the order in which each device first appears; candidates with a null or nil
		// device are dropped.
		Map<UUID, List<E>> groups = new LinkedHashMap<>();
		for (E candidate : orderedCandidates) {
			UUID device = deviceId.apply(candidate);
			if (device == null || NIL_UUID.equals(device)) continue;
			groups.computeIfAbsent(device, ignored -> new ArrayList<>()).add(candidate);
		}
		Map<UUID, Integer> remaining = new HashMap<>();
		List<E> admitted = new ArrayList<>();
		for (List<E> group : groups.values()) {
			List<List<UUID>> allClaims = new ArrayList<>(group.size());
			for (E candidate : group) allClaims.add(claimsFor.apply(candidate));
			Map<UUID, Integer> required = deviceClaimCounts(allClaims);
			// Claims are deduplicated per device, so three channels claiming X use one unit of X's
			// quota.
			if (required == null || required.isEmpty()) continue;
			boolean fits = true;
			for (Map.Entry<UUID, Integer> claim : required.entrySet()) {
				Integer available = remaining.get(claim.getKey());
				if (available == null) {
					available = quotaFor.applyAsInt(claim.getKey());
					remaining.put(claim.getKey(), available);
				}
				if (available < 0 || claim.getValue() > available) { fits = false; break; }
			}
			if (!fits) continue;
			for (Map.Entry<UUID, Integer> claim : required.entrySet())
				remaining.compute(claim.getKey(), (ignored, current) -> current - claim.getValue());
			// The whole group is admitted together, including members whose own claims would not
			// fit separately.
			admitted.addAll(group);
		}
		return List.copyOf(admitted);
	}
}
