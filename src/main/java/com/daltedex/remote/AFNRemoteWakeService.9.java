package com.daltedex.remote;
import com.daltedex.DalteDex;
import com.daltedex.network.AFNKey;
import com.daltedex.network.AFNWirelessPayload;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class AFNRemoteWakeService {

    /** Identifies one channel on a remote device. */
    public record EndpointKey(UUID deviceId, UUID channelId) {
        public EndpointKey {
            requireUuid(deviceId, "remote device");
            requireUuid(channelId, "remote channel");
        }
    }

    private static final class LiveDevice {
        final ResourceKey<Level> dimension;
        final BlockPos controllerPos;
        final UUID physicalStructureId;
        final RemoteWakeTarget target;

        LiveDevice(ResourceKey<Level> dimension, BlockPos controllerPos, UUID physicalStructureId,
                RemoteWakeTarget target) {
            this.dimension = dimension;
            this.controllerPos = controllerPos.immutable();
            this.physicalStructureId = physicalStructureId;
            this.target = target;
        }
    }

    private static final class EmissionState {
        final EndpointKey source;
        final UUID owner;
        final List<UUID> authenticationOwners;
        final ResourceKey<Level> dimension;
        final Couple<RedstoneLinkNetworkHandler.Frequency> key;
        final AFNKey compiledKey;
        int strength;
        AFNWirelessPayload payload;
        final Set<EndpointKey> targets = new HashSet<>();

        EmissionState(EndpointEntry source, int strength, AFNWirelessPayload payload) {
            this.source = source.key;
            this.owner = source.owner;
            this.authenticationOwners = authenticationOwners(source.compiledKey, source.owner);
            this.dimension = source.dimension;
            this.key = copyKey(source.frequencyKey);
            this.compiledKey = source.compiledKey;
            this.strength = strength;
            this.payload = payload;
        }
    }

    private record DeliveryKey(EndpointKey source, UUID targetChannel, UUID callbackChannel) {
        DeliveryKey(EndpointKey source, UUID targetChannel) {
            this(source, targetChannel, source.channelId());
        }
    }

    private static final class WakeBatch {
        final UUID targetDevice;
        final LinkedHashMap<DeliveryKey, Delivery> deliveries = new LinkedHashMap<>();
        final Set<DeliveryKey> heldDeliveries = new HashSet<>();
        final LinkedHashMap<DeliveryKey, Delivery> pulseDeliveries = new LinkedHashMap<>();
        ResourceKey<Level> dimension;
        BlockPos controllerPos;
        List<ChunkPos> forcedChunks = List.of();
        UUID physicalStructureId;
        boolean physicalIdentityInitialized;
        AFNPhysicalStructureAdapter.Lease physicalLease;
        long startedAt = -1;
        long releaseAt = -1;

        WakeBatch(UUID targetDevice) {
            this.targetDevice = targetDevice;
        }
    }

    private static final class ServerState {
        final MinecraftServer server;
        final RemoteDirectoryData directory;
        final Map<UUID, LiveDevice> liveDevices = new HashMap<>();
        final Map<EndpointKey, EmissionState> emissions = new HashMap<>();
        final LinkedHashMap<UUID, WakeBatch> pending = new LinkedHashMap<>();
        final Map<UUID, WakeBatch> active = new HashMap<>();
        final Map<UUID, SourceHold> sourceHolds = new HashMap<>();
        long tick;
        int queuedDeliveries;
        boolean deliveriesEnabled;

        private void removeLoaded(EndpointKey targetKey, EndpointKey sourceKey) {
            EndpointEntry target = directory.endpoints.get(targetKey);
            if (target == null) return;
            LiveDevice live = liveDevices.get(targetKey.deviceId());
            if (!validLive(live, target)) return;
            try { live.target.removeRemoteWake(targetKey.channelId(), sourceKey.deviceId(), sourceKey.channelId()); }
            catch (RuntimeException | LinkageError exception) {
                DalteDex.LOGGER.warn("Unable to clear remote AFN delivery from {} to {}",
                        sourceKey, targetKey, exception);
            }
        }

        private void removePulseLoaded(Delivery delivery) {
            cancelInformationDelivery(delivery.key, delivery.target.deviceId());
            EndpointEntry target = directory.endpoints.get(delivery.target);
            if (target == null) return;
            LiveDevice live = liveDevices.get(target.key.deviceId());
            if (!validLive(live, target)) return;
            try {
                live.target.removeRemoteWake(target.key.channelId(), delivery.key.source().deviceId(),
                        delivery.key.callbackChannel());
            } catch (RuntimeException | LinkageError exception) {
                DalteDex.LOGGER.debug("Unable to clear one-shot AFN delivery to {}", target.key, exception);
            }
        }

        private boolean enqueue(EmissionState emission, EndpointEntry target) {
            WakeBatch batch = active.get(target.key.deviceId());
            if (batch == null) batch = pending.get(target.key.deviceId());
            Delivery delivery = new Delivery(emission, target);
            if (batch != null) {
                // A repeat emission on an already held delivery only cancels any armed release; it
                // is not queued again and does not count against the global limit.
                if (batch.heldDeliveries.contains(delivery.key)) {
                    batch.releaseAt = -1;
                    return true;
                }
                Delivery old = batch.deliveries.get(delivery.key);
                if (old != null) {
                    // An existing queued delivery is updated in place so the same key never
                    // occupies two queue slots.
                    old.update(emission); return true;
                }
            }
            // The global limit is checked only for new deliveries; updates to existing ones always
            // succeed even when the queue is full.
            if (queuedDeliveries >= AFNRemoteConfig.maxPendingWakeups()) {
                diagnostic("enqueue.reject source={} target={} reason=global_queue_full queued={} limit={}",
                        endpointLabel(emission.source), endpointLabel(target.key),
                        queuedDeliveries, AFNRemoteConfig.maxPendingWakeups());
                return false;
            }
            if (batch == null) {
                batch = new WakeBatch(target.key.deviceId());
                pending.put(batch.targetDevice, batch);
            }
            // The first target added fixes the batch's physical structure identity, including a
            // null one.
            if (!batch.physicalIdentityInitialized) {
                batch.physicalStructureId = target.physicalStructureId;
                batch.physicalIdentityInitialized = true;
            } else if (!Objects.equals(batch.physicalStructureId, target.physicalStructureId)) {
                // One wake batch never mixes targets of different physical structures.
                diagnostic("enqueue.reject source={} target={} reason=mixed_batch_physical_identity existing={} requested={}",
                        endpointLabel(emission.source), endpointLabel(target.key),
                        batch.physicalStructureId, target.physicalStructureId);
                return false;
            }
            batch.deliveries.put(delivery.key, delivery);
            batch.releaseAt = -1;
            queuedDeliveries++;
            diagnostic("enqueue.ok source={} target={} physical={} pending={} active={} queued={}",
                    endpointLabel(emission.source), endpointLabel(target.key),
                    target.physicalStructureId != null, pending.size(), active.size(), queuedDeliveries);
            return true;
        }

        private boolean enqueuePulse(EndpointEntry source, EndpointEntry target, int strength,
                AFNWirelessPayload payload, int durationTicks) {
            WakeBatch batch = active.get(target.key.deviceId());
            if (batch == null) batch = pending.get(target.key.deviceId());
            Delivery candidate = new Delivery(source, target, strength, payload, durationTicks);
            if (batch != null) {
                Delivery queued = batch.deliveries.get(candidate.key);
                if (queued != null) {
                    queued.updatePulse(strength, payload, durationTicks);
                    batch.releaseAt = -1;
                    return true;
                }
                Delivery delivered = batch.pulseDeliveries.get(candidate.key);
                if (delivered != null) {
                    delivered.updatePulse(strength, payload, durationTicks);
                    // Extend the expiry from the server's tick clock, only when the target accepted the pulse.
                    if (deliverLoaded(delivered, target)) {
                        // Saturating add so a huge duration cannot wrap clearAt into the past; the
                        // later of old and new expiry wins, so a re-pulse never shortens a pulse.
                        long candidateExpiry = saturatedTickAdd(tick, delivered.oneShotDurationTicks);
                        delivered.clearAt = Math.max(delivered.clearAt, candidateExpiry);
                    }
                    batch.releaseAt = -1;
                    return true;
                }
            }
            if (queuedDeliveries >= AFNRemoteConfig.maxPendingWakeups()) {
                diagnostic("pulse.enqueue.reject source={} target={} reason=global_queue_full",
                        endpointLabel(source.key), endpointLabel(target.key));
                return false;
            }
            if (batch == null) {
                batch = new WakeBatch(target.key.deviceId());
                pending.put(batch.targetDevice, batch);
            }
            if (!batch.physicalIdentityInitialized) {
                batch.physicalStructureId = target.physicalStructureId;
                batch.physicalIdentityInitialized = true;
            } else if (!Objects.equals(batch.physicalStructureId, target.physicalStructureId)) {
                diagnostic("pulse.enqueue.reject source={} target={} reason=mixed_physical_identity",
                        endpointLabel(source.key), endpointLabel(target.key));
                return false;
            }
            batch.deliveries.put(candidate.key, candidate);
            batch.releaseAt = -1;
            queuedDeliveries++;
            return true;
        }

        private void markDelivered(Delivery delivery) {
            WakeBatch batch = active.get(delivery.target.deviceId());
            if (batch == null) {
                diagnostic("delivery.mark source={} target={} batch=absent",
                        endpointLabel(delivery.key.source()), endpointLabel(delivery.target));
                return;
            }
            // Only count down when the delivery was still queued; replayed held deliveries are not
            // in the queue and must not lower the counter.
            if (batch.deliveries.remove(delivery.key) != null) {
                // The counter is clamped at zero everywhere so mismatched decrements cannot make
                // it negative.
                queuedDeliveries = Math.max(0, queuedDeliveries - 1);
            }
            // One-shot pulses move to pulseDeliveries with an expiry tick; persistent wakes become
            // held until cancelled.
            if (delivery.oneShot) {
                delivery.clearAt = saturatedTickAdd(tick, delivery.oneShotDurationTicks);
                batch.pulseDeliveries.put(delivery.key, delivery);
                batch.releaseAt = -1;
                diagnostic("delivery.pulse source={} target={} clearAt={}",
                        endpointLabel(delivery.key.source()), endpointLabel(delivery.target), delivery.clearAt);
                return;
            }
            batch.heldDeliveries.add(delivery.key);
            batch.releaseAt = -1;
            diagnostic("delivery.held source={} target={} heldCount={} pending={} active={}",
                    endpointLabel(delivery.key.source()), endpointLabel(delivery.target),
                    batch.heldDeliveries.size(), pending.size(), active.size());
        }

        private void cancelDelivery(EndpointKey source, EndpointKey target) {
            // The callback channel defaults to the source channel, so this only matches persistent
            // deliveries, not timed pulses.
            DeliveryKey key = new DeliveryKey(source, target.channelId());
            cancelInformationDelivery(key, target.deviceId());
            // Both pending and active batches are checked because a delivery may sit in either,
            // depending on whether loading has started.
            cancelDeliveryIn(pending.get(target.deviceId()), key, false);
            cancelDeliveryIn(active.get(target.deviceId()), key, true);
        }

        private void cancelDeliveriesFrom(EndpointKey source) {
            // Copies of the maps are iterated because finishing an empty batch can remove it from
            // pending or active.
            for (WakeBatch batch : new ArrayList<>(pending.values())) {
                removeSourceDeliveries(batch, source, false);
            }
            for (WakeBatch batch : new ArrayList<>(active.values())) {
                removeSourceDeliveries(batch, source, true);
            }
        }

        private void cancelTargetBatch(UUID targetDevice) {
            WakeBatch queued = pending.get(targetDevice);
            if (queued != null) discardPending(queued);
            WakeBatch loading = active.get(targetDevice);
            if (loading != null) {
                // Only queued deliveries count toward queuedDeliveries; held and pulse entries are
                // not subtracted.
                queuedDeliveries = Math.max(0, queuedDeliveries - loading.deliveries.size());
                dropBatchSelections(loading);
                // Pulses already delivered are actively cleared on the target before the batch is
                // emptied.
                for (Delivery delivery : new ArrayList<>(loading.pulseDeliveries.values())) {
                    removePulseLoaded(delivery);
                }
                loading.deliveries.clear();
                loading.heldDeliveries.clear();
                loading.pulseDeliveries.clear();
                releaseBatch(loading);
            }
        }

        private void removeSourceDeliveries(WakeBatch batch, EndpointKey source, boolean isActive) {
            int before = batch.deliveries.size();
            // Queued timed pulses from this source are kept.
            batch.deliveries.entrySet().removeIf(entry -> entry.getKey().source().equals(source)
                    && !entry.getKey().callbackChannel().equals(timedPulseChannel(source.channelId())));
            batch.heldDeliveries.removeIf(key -> key.source().equals(source));
            queuedDeliveries = Math.max(0, queuedDeliveries - (before - batch.deliveries.size()));
            finishEmptyBatch(batch, isActive);
        }

        private void cancelDeliveryIn(WakeBatch batch, DeliveryKey key, boolean isActive) {
            if (batch == null) return;
            boolean queued = batch.deliveries.remove(key) != null;
            boolean held = batch.heldDeliveries.remove(key);
            if (!queued && !held) return;
            // Removing only a held key does not change the counter, since held keys were already
            // counted off in markDelivered.
            if (queued) queuedDeliveries = Math.max(0, queuedDeliveries - 1);
            finishEmptyBatch(batch, isActive);
        }

        private void finishEmptyBatch(WakeBatch batch, boolean isActive) {
            // A batch with queued work or unexpired pulses is never finished; held deliveries
            // alone keep an active batch but not a pending one.
            if (!batch.deliveries.isEmpty() || !batch.pulseDeliveries.isEmpty()) return;
            if (!isActive) {
                // The two-argument remove only succeeds if this exact batch is still the pending
                // entry for the device, so chunks are released once.
                if (pending.remove(batch.targetDevice, batch)) releasePendingChunks(batch);
            } else if (batch.heldDeliveries.isEmpty()) {
                armRelease(batch);
            }
        }

        private void armRelease(WakeBatch batch) {
            // An already armed release keeps its original deadline; every enqueue resets releaseAt
            // to -1 to disarm it.
            if (batch.releaseAt >= 0) return;
            int delay = AFNRemoteConfig.forceLoadReleaseDelayTicks();
            // A zero or negative delay releases the batch immediately instead of waiting a tick.
            if (delay <= 0) { releaseBatch(batch); return; }
            long candidate = tick + delay;
            // Overflow guard: if tick plus delay wraps negative, the release is pinned to
            // Long.MAX_VALUE so the batch is never released early.
            batch.releaseAt = candidate < tick ? Long.MAX_VALUE : candidate;
        }

        private void replayToLiveDevice(UUID deviceId) {
            // Re-delivers held persistent wakes and unexpired pulses to a device that became live.
            List<EndpointEntry> targets = endpointsForDevice(deviceId);
            for (EmissionState emission : new ArrayList<>(emissions.values())) {
                // Targets on this device that the emission selected before rematching; only those
                // still selected afterwards are replayed.
                Set<EndpointKey> previouslySelected = new HashSet<>();
                for (EndpointEntry target : targets) {
                    if (emission.targets.contains(target.key)) previouslySelected.add(target.key);
                }
                // Rematching first refreshes emission.targets against current admissions before
                // deciding what to replay.
                rematchEmission(emission, false);
                for (EndpointKey targetKey : previouslySelected) {
                    if (!emission.targets.contains(targetKey)) continue;
                    EndpointEntry target = directory.endpoints.get(targetKey);
                    if (target == null || !heldDelivery(emission.source, target)) continue;
                    if (deliverLoaded(emission, target)) markDelivered(new Delivery(emission, target));
                    // A false return leaves the existing held delivery intact.
                }
            }
            WakeBatch batch = active.get(deviceId);
            if (batch == null || batch.pulseDeliveries.isEmpty()) return;
            for (Delivery delivery : new ArrayList<>(batch.pulseDeliveries.values())) {
                // Expired pulses are cleared and dropped instead of replayed.
                if (tick >= delivery.clearAt) { removePulseLoaded(delivery); batch.pulseDeliveries.remove(delivery.key); continue; }
                EndpointEntry target = directory.endpoints.get(delivery.target);
                if (target == null || !deliverLoaded(delivery, target)) continue;
                diagnostic("pulse.replay target={} clearAt={}",
                        endpointLabel(delivery.target), delivery.clearAt);
            }
            // With nothing left to hold, the batch starts its release countdown.
            if (batch.deliveries.isEmpty() && batch.heldDeliveries.isEmpty() && batch.pulseDeliveries.isEmpty()) {
                armRelease(batch);
            }
        }

        void tick() {
            // The tick counter advances even while disabled so stored expiries stay comparable.
            tick++;
            if (!AFNRemoteConfig.enabled()) {
                // Disabling is handled once, on the transition; later disabled ticks only drain
                // source holds.
                if (deliveriesEnabled) {
                    suspendDeliveries();
                    deliveriesEnabled = false;
                } else if (!sourceHolds.isEmpty()) {
                    // Existing source holds are still processed while disabled.
                    tickSourceHolds();
                    maybeDispose(server, this);
                }
                return;
            }
            // Re-enabling reconciles every emission at once; afterwards it is rechecked every 20
            // ticks.
            if (!deliveriesEnabled) {
                deliveriesEnabled = true;
                reconcileAdmissions();
            } else if (tick % 20 == 0) {
                // Periodic audit of all emissions.
                reconcileAdmissions();
            }
            // Active batches are processed before pending ones start, so a batch started this tick
            // gets its first delivery pass on the next tick.
            tickActive();
            startPending();
            tickSourceHolds();
            maybeDispose(server, this);
        }

        private void reconcileAdmissions() {
            if (emissions.isEmpty()) return;
            for (EmissionState emission : new ArrayList<>(emissions.values())) {
                rematchEmission(emission, false);
            }
        }

        private void tickActive() {
            if (active.isEmpty()) return;
            for (WakeBatch batch : new ArrayList<>(active.values())) {
                // The physical lease is refreshed only every 5 ticks and only while the batch
                // still has work; a failed refresh hands the batch to the retry path.
                if (batch.physicalLease != null && (!batch.deliveries.isEmpty() || !batch.heldDeliveries.isEmpty()
                        || !batch.pulseDeliveries.isEmpty()) && Math.floorMod(tick, 5L) == 0
                        && !AFNPhysicalStructureAdapter.refresh(batch.physicalLease)) {
                    retryPhysicalBatch(batch);
                    continue;
                }
                if (!batch.deliveries.isEmpty()) {
                    for (Delivery delivery : new ArrayList<>(batch.deliveries.values())) {
                        EndpointEntry target = directory.endpoints.get(delivery.target);
                        if (target == null) {
                            // Pulses have no persistent selection, so only persistent deliveries
                            // drop their selection when the target endpoint is gone.
                            if (!delivery.oneShot) dropSelection(delivery.key, batch.targetDevice);
                            batch.deliveries.remove(delivery.key);
                            batch.heldDeliveries.remove(delivery.key);
                            queuedDeliveries = Math.max(0, queuedDeliveries - 1);
                            continue;
                        }
                        if (deliverLoaded(delivery, target)) markDelivered(delivery);
                        // Undelivered work stays queued for a later tick.
                    }
                }
                if (!batch.pulseDeliveries.isEmpty()) {
                    for (Delivery delivery : new ArrayList<>(batch.pulseDeliveries.values())) {
                        EndpointEntry target = directory.endpoints.get(delivery.target);
                        if (target == null) { batch.pulseDeliveries.remove(delivery.key); continue; }
                        if (tick >= delivery.clearAt) {
                            removePulseLoaded(delivery);
                            batch.pulseDeliveries.remove(delivery.key);
                            continue;
                        }
                        LiveDevice live = liveDevices.get(target.key.deviceId());
                        // Pulses are re-sent only while the target device is not validly live; a
                        // live device already holds them.
                        if (!validLive(live, target)) deliverLoaded(delivery, target);
                    }
                }
                if (batch.deliveries.isEmpty() && batch.heldDeliveries.isEmpty() && batch.pulseDeliveries.isEmpty()) {
                    armRelease(batch);
                    // releaseAt was just armed, so with a positive delay this releases only once
                    // the countdown has passed.
                    if (tick >= batch.releaseAt) releaseBatch(batch);
                    continue;
                }
                // The load timeout applies only to non-physical batches with no live pulses and no
                // outstanding information request.
                if (batch.pulseDeliveries.isEmpty() && batch.physicalStructureId == null
                        && !waitingForInformation(batch)
                        && tick - batch.startedAt >= AFNRemoteConfig.chunkLoadTimeoutTicks()) {
                    queuedDeliveries = Math.max(0, queuedDeliveries - batch.deliveries.size());
                    dropQueuedSelections(batch);
                    batch.deliveries.clear();
                    // Timed-out queued work is dropped; held selections keep the batch and restart its timer.
                    if (batch.heldDeliveries.isEmpty()) {
                        releaseBatch(batch);
                    } else {
                        batch.startedAt = tick;
                    }
                }
            }
        }
    }
}
