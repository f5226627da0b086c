/*
 * Counts, for each owner UUID, how many distinct devices claim it, and caches the counts until
 * invalidate marks them stale. The constructor supplies how to read a device id and its owners
 * from an endpoint, and each used call supplies the endpoints, which are only read on a rebuild.
 */
package com.daltedex.remote;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

/** Lazily rebuilt count of distinct devices claimed by each owner. */
final class AFNRemoteQuotaUsageIndex<E> {
    private final Function<E, UUID> deviceId;
    private final Function<E, ? extends Iterable<UUID>> owners;
    private Map<UUID, Integer> counts = Map.of();
    private boolean dirty = true;

    AFNRemoteQuotaUsageIndex(
        final Function<E, UUID> deviceId,
        final Function<E, ? extends Iterable<UUID>> owners) {
        this.deviceId = deviceId;
        this.owners = owners;
    }

    void invalidate() {
        dirty = true;
    }

    int used(
        final UUID owner,
        final Supplier<? extends Iterable<E>> endpoints) {
        // Devices are collected in sets, so a repeated device id counts once per owner. For
        // example, endpoints d1:[A,B], d1:[A] and d2:[A] give A=2 and B=1. An owner that is not
        // found gets 0.
        if (dirty) {
            final Map<UUID, Set<UUID>> devicesByOwner = new HashMap<>();
            for (final E endpoint : endpoints.get()) {
                final UUID device = deviceId.apply(endpoint);
                for (final UUID claim : owners.apply(endpoint)) {
                    devicesByOwner.computeIfAbsent(claim, ignored -> new HashSet<>())
                        .add(device);
                }
            }
            final Map<UUID, Integer> replacement = new HashMap<>();
            devicesByOwner.forEach((claimedOwner, devices) ->
                replacement.put(claimedOwner, devices.size()));
            counts = Map.copyOf(replacement);
            dirty = false;
        }
        return counts.getOrDefault(owner, 0);
    }
}
