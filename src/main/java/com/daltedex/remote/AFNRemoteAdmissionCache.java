/*
 * Caches which entries the admission planner admits when entries are grouped by device. add and
 * remove only mark the cache dirty. A query reruns AFNRemoteAdmissionPlanner.firstAtomicByDevice
 * over all entries in comparator order when the cache is dirty, or when the quota revision or
 * default quota differs from the cached values. Otherwise it answers from the stored admitted set.
 * Comparator order decides which devices win when quotas run short.
 */
package com.daltedex.remote;

import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;

/**
 * Holds an admission scan until its entries, the quota revision, or the default quota change.
 *
 * <p>Entries are added and removed explicitly; the admitted set is recomputed lazily on the next query.
 */
final class AFNRemoteAdmissionCache<T> {
	/**
	 * TreeSet semantics: entries that compare as equal are treated as one, so adding a second such
	 * entry keeps only the first.
	 */
	private final NavigableSet<T> ordered;
	/**
	 * Membership is by identity, so T's equals plays no part in the admitted check.
	 */
	private final Set<T> admitted = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Function<T, UUID> deviceId;
	private final Function<T, List<UUID>> claims;
	/**
	 * The sentinel values, together with dirty starting true, force a full scan on the first
	 * query.
	 */
	private long cachedQuotaRevision = Long.MIN_VALUE;
	private int cachedDefaultQuota = Integer.MIN_VALUE;
	private boolean dirty = true;

	AFNRemoteAdmissionCache(Comparator<T> order, Function<T, UUID> deviceId, Function<T, List<UUID>> claims) {
		this.ordered = new TreeSet<>(order);
		this.deviceId = deviceId;
		this.claims = claims;
	}

	void add(T value) { ordered.add(value); dirty = true; }
	/**
	 * Also drops the value from the admitted set at once, although the next query rebuilds it
	 * anyway.
	 */
	void remove(T value) { ordered.remove(value); admitted.remove(value); dirty = true; }

	boolean admitted(AFNRemoteQuotaData quotas, int defaultQuota, T value) {
		long revision = quotas.revision();
		if (dirty || revision != cachedQuotaRevision || defaultQuota != cachedDefaultQuota) {
			admitted.clear();
			admitted.addAll(AFNRemoteAdmissionPlanner.firstAtomicByDevice(ordered, deviceId, claims,
					owner -> quotas.quotaFor(owner, defaultQuota)));
			cachedQuotaRevision = revision;
			cachedDefaultQuota = defaultQuota;
			dirty = false;
		}
		return admitted.contains(value);
	}
}
