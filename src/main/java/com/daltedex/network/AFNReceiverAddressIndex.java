/*
 * Maps receivers, compared by identity, to their compiled AFNKey and to entries in a
 * ReceiverAddressIndex for each active indexed expression of that key. A lookup compiles the
 * transmitter's key, gathers receivers from the address index over the transmitter's active
 * expressions, then keeps only those whose stored key accepts the transmitter.
 */
package com.daltedex.network;

import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.createmod.catnip.data.Couple;

/**
 * Candidate selector for AFN receiver addresses. Indexed wildcard positions are a superset; the
 * compiled key still decides the final receiver set.
 */
public final class AFNReceiverAddressIndex<T> {
    private final ReceiverAddressIndex<T> addresses = new ReceiverAddressIndex<>();
    private final IdentityHashMap<T, AFNKey> keys = new IdentityHashMap<>();

    public void add(T receiver, Couple<RedstoneLinkNetworkHandler.Frequency> key) {
        if (receiver == null || key == null) return;
        add(receiver, AFNKey.compile(key));
    }

    /**
     * Adding a receiver that is already present replaces its previous key and index entries.
     * Inactive expressions stay in the stored key but are never indexed.
     */
    public void add(T receiver, AFNKey key) {
        if (receiver == null || key == null) return;
        remove(receiver);
        keys.put(receiver, key);
        for (AFNKey.IndexedExpression indexed : key.indexedExpressions()) {
            if (indexed.expression().active()) {
                addresses.add(receiver, indexed.expression().segments(), indexed.crossLayer());
            }
        }
    }

    public void remove(T receiver) {
        if (receiver == null) return;
        keys.remove(receiver);
        addresses.remove(receiver);
    }

    public Set<T> candidates(Couple<RedstoneLinkNetworkHandler.Frequency> transmitter) {
        return transmitter == null ? Collections.emptySet() : candidates(AFNKey.compile(transmitter));
    }

    public Set<T> candidates(AFNKey transmitter) {
        if (transmitter == null
                || !transmitter.active()
                || transmitter.indexedExpressions().isEmpty()) {
            return Collections.emptySet();
        }
        // The set is identity-backed, so distinct receivers that are equal by equals are all kept.
        Set<T> result = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AFNKey.IndexedExpression indexed : transmitter.indexedExpressions()) {
            if (indexed.expression().active()) {
                addresses.collectCandidates(indexed.expression(), result);
            }
        }
        result.removeIf(receiver -> {
            AFNKey key = keys.get(receiver);
            return key == null || !key.accepts(transmitter);
        });
        return result;
    }

    public int size() {
        return keys.size();
    }

    public void clear() {
        // Each known receiver is removed from the address index one at a time before the key map
        // is emptied.
        for (T receiver : new ArrayList<>(keys.keySet())) addresses.remove(receiver);
        keys.clear();
    }
}
