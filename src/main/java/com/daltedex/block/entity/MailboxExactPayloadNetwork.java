/*
 * Tracks, per server world, which mailboxes share an exact two-item frequency key, and for each
 * key works out which transmitting mailbox's payload each receiving mailbox gets. refresh is the
 * entry point after a mailbox changes: it detaches mailboxes that are off-server, removed or
 * spatial receivers, evicts the mailbox from other worlds, then upserts its key, which recomputes
 * the old and new buckets. detach removes a mailbox everywhere. Every mutation goes through these
 * two synchronized static methods, so the per-world maps are changed only under the class lock.
 * Worlds, endpoints and bucket members are held weakly.
 */
package com.daltedex.block.entity;

import com.daltedex.AFNItems;
import com.daltedex.block.MailboxMode;
import com.daltedex.network.AFNWirelessValue;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.createmod.catnip.data.Couple;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

final class MailboxExactPayloadNetwork {
    /**
     * The weak keys let the state of an unloaded world be collected. An entry is also removed
     * explicitly once its world has no endpoints.
     */
    private static final Map<ServerLevel, WorldState> WORLDS = new WeakHashMap<>();

    private MailboxExactPayloadNetwork() {}

    static synchronized void refresh(MailboxBlockEntity mailbox) {
        if (!(mailbox.getLevel() instanceof ServerLevel level) || mailbox.isRemoved()) {
            detach(mailbox);
            return;
        }
        // Spatial receivers are not tracked by this exact-key network.
        if (mailbox.mailboxKind().spatialReceiver()) {
            detach(mailbox);
            return;
        }
        // Evict the mailbox from every other world before keying it in its current one.
        for (var entry : new ArrayList<>(WORLDS.entrySet())) {
            if (entry.getKey() != level && entry.getValue().contains(mailbox)) {
                entry.getValue().remove(mailbox);
                if (entry.getValue().empty()) WORLDS.remove(entry.getKey());
            }
        }
        // computeIfAbsent may create a fresh state that upsert leaves empty when the key is null,
        // which is why the check on the next line removes it again.
        var state = WORLDS.computeIfAbsent(level, ignored -> new WorldState());
        state.upsert(mailbox, exactKey(mailbox.frequencyKey()));
        if (state.empty()) WORLDS.remove(level);
    }

    static synchronized void detach(MailboxBlockEntity mailbox) {
        if (mailbox == null) return;
        for (var entry : new ArrayList<>(WORLDS.entrySet())) {
            var state = entry.getValue();
            if (state.contains(mailbox)) state.remove(mailbox);
            if (state.empty()) WORLDS.remove(entry.getKey());
        }
    }

    /**
     * Returns null, meaning the mailbox is not on the exact network, when the key is missing, when
     * either slot holds a board, or when both slots are empty. One filled slot plus one empty slot
     * still forms a key. The stacks are copied so that the stored key does not share the slot's
     * stack objects.
     */
    private static ExactKey exactKey(Couple<RedstoneLinkNetworkHandler.Frequency> key) {
        if (key == null) return null;
        var first = key.get(true).getStack();
        var second = key.get(false).getStack();
        if (AFNItems.isBoard(first) || AFNItems.isBoard(second) || (first.isEmpty() && second.isEmpty()))
            return null;
        return new ExactKey(RedstoneLinkNetworkHandler.Frequency.of(first.copy()),
                RedstoneLinkNetworkHandler.Frequency.of(second.copy()));
    }

    /**
     * Record equality compares both frequencies by position, so swapping the two slot items gives
     * a different bucket.
     */
    private record ExactKey(RedstoneLinkNetworkHandler.Frequency first,
            RedstoneLinkNetworkHandler.Frequency second) {}

    /** Per-world endpoint keys and the frequency buckets they belong to. */
    private static final class WorldState {
        /**
         * This is the reverse index of buckets. Each endpoint here sits in the bucket for its key,
         * and every method below updates both maps together.
         */
        private final WeakHashMap<MailboxBlockEntity, ExactKey> endpointKeys = new WeakHashMap<>();
        private final Map<ExactKey, Set<MailboxBlockEntity>> buckets = new HashMap<>();

        boolean contains(MailboxBlockEntity mailbox) {
            return endpointKeys.containsKey(mailbox);
        }

        boolean empty() {
            return endpointKeys.isEmpty();
        }

        /**
         * When the key is unchanged, nothing moves, but the bucket is still recomputed so that
         * other changes to its endpoints are picked up. A null key takes the mailbox off the
         * network and clears its delivery. Both the old and the new bucket are recomputed, so
         * receivers left in the old bucket lose a transmitter that has departed.
         */
        void upsert(MailboxBlockEntity mailbox, ExactKey next) {
            var previous = endpointKeys.get(mailbox);
            if (previous != null && previous.equals(next)) {
                recompute(previous);
                return;
            }
            if (previous != null) removeFromBucket(mailbox, previous);
            if (next == null) {
                endpointKeys.remove(mailbox);
                mailbox.clearExactPayloadDelivery();
            } else {
                endpointKeys.put(mailbox, next);
                buckets.computeIfAbsent(next, ignored -> Collections.newSetFromMap(new WeakHashMap<>()))
                        .add(mailbox);
            }
            if (previous != null) recompute(previous);
            if (next != null) recompute(next);
        }

        void remove(MailboxBlockEntity mailbox) {
            var key = endpointKeys.remove(mailbox);
            if (key == null) return;
            removeFromBucket(mailbox, key);
            mailbox.clearExactPayloadDelivery();
            recompute(key);
        }

        private void removeFromBucket(MailboxBlockEntity mailbox, ExactKey key) {
            var bucket = buckets.get(key);
            if (bucket == null) return;
            bucket.remove(mailbox);
            // Empty buckets are dropped, so buckets only ever holds keys that have members.
            if (bucket.isEmpty()) buckets.remove(key);
        }

        /**
         * For each receiver, the winner is the attached sending endpoint, other than the receiver
         * itself, that is in range with the highest positive strength. A tie goes to the owner id
         * that compares lower. Example: transmitters at strength 7 with ids A < B, plus one at 9
         * that is out of range, make A the winner at 7. Receivers that cannot receive, are
         * detached, or have no winner get their delivery cleared.
         */
        private void recompute(ExactKey key) {
            var live = buckets.get(key);
            if (live == null || live.isEmpty()) return;
            // Iterate over a copy so dead endpoints can be dropped from the bucket.
            var endpoints = new ArrayList<MailboxBlockEntity>(live);
            for (var endpoint : endpoints) {
                // Dead endpoints are removed from both maps before selection, so they can neither
                // win nor keep a stale delivery.
                if (!endpoint.isWirelessRuntimeAlive()) {
                    endpointKeys.remove(endpoint);
                    live.remove(endpoint);
                    endpoint.clearExactPayloadDelivery();
                }
            }
            if (live.isEmpty()) {
                buckets.remove(key);
                return;
            }
            // The snapshot is taken again after pruning, so both loops see only live endpoints.
            endpoints = new ArrayList<>(live);

            for (var receiver : endpoints) {
                var receiverMode = receiver.mailboxMode();
                if (!receiverMode.canReceive() || !receiver.receiverAttached()) {
                    receiver.clearExactPayloadDelivery();
                    continue;
                }
                MailboxBlockEntity winner = null;
                int bestStrength = 0;
                for (var transmitter : endpoints) {
                    // A mailbox never delivers to itself, and a transmitter with a null emission
                    // value has nothing to send.
                    if (transmitter == receiver || !transmitter.mailboxMode().canSend()
                            || !transmitter.transmitterAttached()
                            || transmitter.wirelessEmissionValue() == null)
                        continue;
                    int strength = transmitter.localTransmittedStrength();
                    if (strength <= 0 || !RedstoneLinkNetworkHandler.withinRange(
                            transmitter.transmitterActor(), receiver.receiverActor())) continue;
                    if (winner == null || strength > bestStrength || (strength == bestStrength
                            && transmitter.wirelessOwnerId().compareTo(winner.wirelessOwnerId()) < 0)) {
                        winner = transmitter;
                        bestStrength = strength;
                    }
                }
                if (winner == null) {
                    receiver.clearExactPayloadDelivery();
                    continue;
                }
                var effective = winner.wirelessEmissionValue();
                if (effective == null) {
                    receiver.clearExactPayloadDelivery();
                    continue;
                }
                // The delivery carries the winner's owner id, its content revision, its value and
                // the winning strength.
                receiver.acceptExactPayload(winner.wirelessOwnerId(), winner.effectiveContentRevision(),
                        effective, bestStrength);
            }
        }
    }
}
