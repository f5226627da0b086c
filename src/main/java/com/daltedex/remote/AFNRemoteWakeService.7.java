package com.daltedex.remote;
import com.daltedex.DalteDex;
import com.daltedex.network.AFNKey;
import com.daltedex.network.AFNReceiverAddressIndex;
import com.daltedex.network.AFNWirelessPayload;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class AFNRemoteWakeService {

    public record EndpointKey(UUID deviceId, UUID channelId) {
        public EndpointKey {
            requireUuid(deviceId, "remote device");
            requireUuid(channelId, "remote channel");
        }
    }

    private static final Comparator<EndpointEntry> ENDPOINT_ORDER = Comparator
            .comparingLong((EndpointEntry entry) -> entry.sequence)
            .thenComparing(entry -> entry.key.deviceId())
            .thenComparing(entry -> entry.key.channelId());

    private static final class LiveDevice {
        final ResourceKey<Level> dimension;
        final BlockPos controllerPos;
        final UUID physicalStructureId;
        final RemoteWakeTarget target;

        LiveDevice(
                ResourceKey<Level> dimension,
                BlockPos controllerPos,
                UUID physicalStructureId,
                RemoteWakeTarget target) {
            this.dimension = dimension;
            // An immutable copy is stored so a mutable position passed in cannot change later.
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
            owner = source.owner;
            authenticationOwners = authenticationOwners(source.compiledKey, source.owner);
            dimension = source.dimension;
            key = copyKey(source.frequencyKey);
            compiledKey = source.compiledKey;
            this.strength = strength;
            this.payload = payload;
        }
    }

    /**
     * A delivery answers on the source's own channel unless a separate callback channel is given.
     */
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
        long startedAt = -1L;
        long releaseAt = -1L;

        WakeBatch(UUID targetDevice) {
            this.targetDevice = targetDevice;
        }
    }

    private static final class ServerState {
        final MinecraftServer server;
        final RemoteDirectoryData directory;
        final AFNReceiverAddressIndex<EndpointEntry> receivers = new AFNReceiverAddressIndex<>();
        final Map<UUID, LiveDevice> liveDevices = new HashMap<>();
        final Map<EndpointKey, EmissionState> emissions = new HashMap<>();
        final LinkedHashMap<UUID, WakeBatch> pending = new LinkedHashMap<>();
        final Map<UUID, WakeBatch> active = new HashMap<>();
        final Map<UUID, SourceHold> sourceHolds = new HashMap<>();
        long tick;

        private void rematchEmission(EmissionState emission, boolean refreshExisting) {
            EndpointEntry source = directory.endpoints.get(emission.source);
            if (source == null) {
                diagnostic("rematch.drop source={} reason=endpoint_removed", endpointLabel(emission.source));
                clearEmission(emission.source);
                return;
            }
            LiveDevice sourceLive = liveDevices.get(emission.source.deviceId());
            // When the source device is not validly live but a hold still has reasons and the
            // strength is positive, the emission keeps its targets and waits for the source chunks
            // to load. Any other invalid source clears the emission entirely.
            if (!validSourceLive(sourceLive, source)) {
                diagnosticSourceLiveFailure("rematch", source, sourceLive);
                SourceHold hold = sourceHolds.get(emission.source.deviceId());
                if (hold != null
                        && !hold.reasons.isEmpty()
                        && emission.strength > 0) {
                    diagnostic("rematch.defer source={} reason=source_unloaded holdReasons={} targets={}",
                            endpointLabel(emission.source), Integer.valueOf(hold.reasons.size()),
                            Integer.valueOf(emission.targets.size()));
                } else {
                    diagnostic("rematch.drop source={} reason=invalid_source_live hold={} holdReasons={} strength={}",
                            endpointLabel(emission.source), Boolean.valueOf(hold != null),
                            Integer.valueOf(hold == null ? 0 : hold.reasons.size()), Integer.valueOf(emission.strength));
                    clearEmission(emission.source);
                }
                return;
            }
            // A disabled feature or a failed source quota clears only the targets. The emission
            // itself stays so a later rematch can replan it.
            if (!AFNRemoteConfig.enabled() || !admitted(source)) {
                diagnostic("rematch.drop source={} reason=feature_or_source_quota enabled={} admitted={}",
                        endpointLabel(emission.source), Boolean.valueOf(AFNRemoteConfig.enabled()),
                        Boolean.valueOf(admitted(source)));
                clearEmissionTargets(emission);
                return;
            }
            List<EndpointEntry> candidates = new ArrayList<>(receivers.candidates(source.compiledKey));
            // Sorting by sequence, then device, then channel gives a stable order. The fanout cap
            // then always keeps the same receivers for the same candidate set.
            candidates.sort(ENDPOINT_ORDER);
            // Receivers must be on another device, in the same dimension, able to receive,
            // admitted, authenticated by one of the emission's owners, and key-compatible. At most
            // maxFanoutPerEmission of them are taken, in sorted order.
            List<EndpointEntry> selected = AFNRemoteWakePlanner.firstEligible(
                    candidates,
                    AFNRemoteConfig.maxFanoutPerEmission(),
                    candidate -> !candidate.key.deviceId().equals(emission.source.deviceId())
                            && candidate.dimension.equals(emission.dimension)
                            && candidate.receiveEnabled
                            && admitted(candidate)
                            && admittedOwner(candidate.credential, emission.authenticationOwners) != null
                            && candidate.compiledKey.accepts(emission.compiledKey));
            diagnostic("rematch.plan source={} strength={} refresh={} candidates={} selected={} receivers={} directory={}",
                    endpointLabel(emission.source), Integer.valueOf(emission.strength), Boolean.valueOf(refreshExisting),
                    Integer.valueOf(candidates.size()), Integer.valueOf(selected.size()),
                    Integer.valueOf(receivers.size()), Integer.valueOf(directory.endpoints.size()));
            if (AFNRemoteConfig.diagnostics()) {
                for (EndpointEntry endpoint : directory.endpoints.values()) {
                    diagnostic("directory.endpoint key={} dim={} pos={} receive={} physical={} owner={} admitted={} live={} validLive={} keyActive={} authOwners={}",
                            endpointLabel(endpoint.key), endpoint.dimension.location(), positionLabel(endpoint.controllerPos),
                            Boolean.valueOf(endpoint.receiveEnabled), endpoint.physicalStructureId, endpoint.owner,
                            Boolean.valueOf(admitted(endpoint)), Boolean.valueOf(liveDevices.containsKey(endpoint.key.deviceId())),
                            Boolean.valueOf(validLive(liveDevices.get(endpoint.key.deviceId()), endpoint)),
                            Boolean.valueOf(endpoint.compiledKey.active()), endpoint.compiledKey.authOwners());
                }
            }
            Set<EndpointKey> selectedKeys = new HashSet<>();
            for (EndpointEntry target : selected)
                selectedKeys.add(target.key);
            // Targets that fell out of the selection are removed and cancelled before any new
            // deliveries are queued. A slot freed by the fanout cap is therefore released first.
            for (EndpointKey stale : new ArrayList<>(emission.targets)) {
                if (!selectedKeys.contains(stale)) {
                    emission.targets.remove(stale);
                    removeLoaded(stale, emission.source);
                    cancelDelivery(emission.source, stale);
                }
            }
            Set<EndpointKey> retained = new HashSet<>();
            for (EndpointEntry target : selected) {
                boolean existing = emission.targets.contains(target.key);
                // A target that is already known is left alone when it still has a held delivery.
                // Otherwise it is queued again. Only refreshExisting forces the redelivery path
                // below.
                if (existing && !refreshExisting) {
                    boolean stillLeased = heldDelivery(emission.source, target);
                    if (stillLeased) {
                        diagnostic("rematch.retain source={} target={} existing=true leased=true live={}",
                                endpointLabel(emission.source), endpointLabel(target.key),
                                Boolean.valueOf(liveDevices.containsKey(target.key.deviceId())));
                        retained.add(target.key);
                    } else {
                        emission.targets.remove(target.key);
                        boolean queued = enqueue(emission, target);
                        diagnostic("rematch.retry source={} target={} existing=true leased=false queued={}",
                                endpointLabel(emission.source), endpointLabel(target.key), Boolean.valueOf(queued));
                        if (queued)
                            retained.add(target.key);
                    }
                    continue;
                }
                // A new or refreshed target with a held delivery gets the payload directly. If
                // that fails, the held delivery is dropped and a fresh wake is queued instead.
                if (heldDelivery(emission.source, target)) {
                    if (deliverLoaded(emission, target)) {
                        diagnostic("rematch.deliver source={} target={} physical={} leased=true result=true",
                                endpointLabel(emission.source), endpointLabel(target.key),
                                Boolean.valueOf(target.physicalStructureId != null));
                        retained.add(target.key);
                    } else {
                        dropHeldDelivery(emission.source, target);
                        emission.targets.remove(target.key);
                        boolean queued = enqueue(emission, target);
                        diagnostic("rematch.enqueue source={} target={} physical={} leased=true result=false queued={}",
                                endpointLabel(emission.source), endpointLabel(target.key), Boolean.valueOf(target.physicalStructureId != null),
                                Boolean.valueOf(queued));
                        if (queued)
                            retained.add(target.key);
                    }
                    continue;
                }
                boolean queued = enqueue(emission, target);
                diagnostic("rematch.enqueue source={} target={} physical={} leased=false queued={}",
                        endpointLabel(emission.source), endpointLabel(target.key), Boolean.valueOf(target.physicalStructureId != null),
                        Boolean.valueOf(queued));
                if (queued)
                    retained.add(target.key);
            }
            // Anything still in the target set that was not retained, such as a failed enqueue,
            // has its loaded state and pending delivery cleaned up here.
            for (EndpointKey stale : new ArrayList<>(emission.targets)) {
                if (!retained.contains(stale)) {
                    removeLoaded(stale, emission.source);
                    cancelDelivery(emission.source, stale);
                }
            }
            // The target set becomes exactly the retained set, so it never holds a receiver whose
            // delivery was neither held nor queued.
            emission.targets.clear();
            emission.targets.addAll(retained);
            diagnostic("rematch.end source={} retained={} sourceHold={} pending={} active={}",
                    endpointLabel(emission.source), Integer.valueOf(emission.targets.size()),
                    Boolean.valueOf(sourceHolds.containsKey(emission.source.deviceId())),
                    Integer.valueOf(pending.size()), Integer.valueOf(active.size()));
            // This must run after the target set is final, because hold eligibility depends on the
            // targets and their batch deliveries.
            reconcileSourceHold(emission);
        }

        private void reconcileSourceHold(EmissionState emission) {
            EndpointKey sourceKey = emission.source;
            SourceHold hold = sourceHolds.get(sourceKey.deviceId());
            EndpointEntry source = directory.endpoints.get(sourceKey);
            // A source hold is wanted only while this emission is the current one for its key, has
            // positive strength, and reaches at least one target that passes the selection checks
            // again and has a queued or held delivery.
            boolean eligible = source != null
                    && emissions.get(sourceKey) == emission
                    && emission.strength > 0
                    && !emission.targets.isEmpty()
                    && AFNRemoteConfig.enabled()
                    && admitted(source)
                    && hasRealTarget(emission);
            if (!eligible) {
                // Each endpoint of the device is one reason. The release is armed only when the
                // last reason goes away.
                if (hold != null && hold.reasons.remove(sourceKey) && hold.reasons.isEmpty())
                    armSourceRelease(hold);
                return;
            }
            LiveDevice live = liveDevices.get(sourceKey.deviceId());
            if (!validSourceLive(live, source)) {
                diagnosticSourceLiveFailure("source_hold", source, live);
                if (hold != null && hold.reasons.remove(sourceKey) && hold.reasons.isEmpty())
                    armSourceRelease(hold);
                return;
            }
            // If the source moved or changed footprint, the old hold must be fully released before
            // a new one is created. If that release cannot finish, the method returns and a later
            // pass retries.
            if (hold != null && (!hold.sameIdentity(source) || !hold.sameFootprint(source))) {
                hold.reasons.clear();
                if (!releaseSourceHoldNow(hold))
                    return;
                hold = null;
            }
            if (hold == null) {
                hold = new SourceHold(source, tick);
                sourceHolds.put(sourceKey.deviceId(), hold);
            } else {
                // Only the storage pointer is refreshed on a matching hold, since identity and
                // footprint were just checked as equal.
                hold.physicalStoragePointer = source.physicalStoragePointer;
            }
            hold.reasons.add(sourceKey);
            // A new reason cancels any release that was already scheduled.
            hold.releaseAt = -1L;
            ensureSourceLease(hold);
        }

        private boolean hasRealTarget(EmissionState emission) {
            for (EndpointKey targetKey : emission.targets) {
                EndpointEntry target = directory.endpoints.get(targetKey);
                if (target != null
                        && target.receiveEnabled
                        && !target.key.deviceId().equals(emission.source.deviceId())
                        && target.dimension.equals(emission.dimension)
                        && admitted(target)
                        && admittedOwner(target.credential, emission.authenticationOwners) != null
                        && target.compiledKey.accepts(emission.compiledKey)
                        && hasBatchDelivery(emission.source, target)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A target counts as having a delivery whether that delivery is still queued or already
         * held.
         */
        private boolean hasBatchDelivery(EndpointKey source, EndpointEntry target) {
            WakeBatch batch = batchFor(target.key.deviceId());
            if (batch == null)
                return false;
            DeliveryKey key = new DeliveryKey(source, target.key.channelId());
            return batch.deliveries.containsKey(key) || batch.heldDeliveries.contains(key);
        }

        private void ensureSourceLease(SourceHold hold) {
            // The acquiring and releasing flags stop re-entrant calls while a ticket operation is
            // in progress. retryAt spaces out failed attempts.
            if (hold.reasons.isEmpty()
                    || hold.hasLease()
                    || hold.acquiring
                    || hold.releasing
                    || tick < hold.retryAt
                    || !AFNRemoteConfig.enabled())
                return;
            hold.acquiring = true;
            try {
                attemptSourceLease(hold);
            } finally {
                hold.acquiring = false;
            }
        }

        private void attemptSourceLease(SourceHold hold) {
            ServerLevel level = server.getLevel(hold.dimension);
            if (level == null) {
                // A missing level is retried after 20 ticks rather than treated as a failure.
                hold.retryAt = tick + 20L;
                return;
            }
            // Chunks left over from an interrupted attempt are released before trying again. If
            // any could not be released, acquisition waits so the ticket set never grows stale.
            if (hold.acquisitionIncomplete) {
                releaseSourceChunks(hold, level);
                if (!hold.acquiredChunks.isEmpty()) {
                    hold.retryAt = tick + 20L;
                    return;
                }
                hold.acquisitionIncomplete = false;
            }
            if (hold.physical()) {
                Optional<AFNPhysicalStructureAdapter.Lease> lease = AFNPhysicalStructureAdapter.acquire(
                        level, hold.physicalStructureId, hold.physicalStoragePointer);
                if (lease.isPresent()) {
                    hold.physicalLease = lease.get();
                    // Setting retryAt to the current tick leaves the hold eligible immediately on
                    // later calls.
                    hold.retryAt = tick;
                } else {
                    // When the physical lease is not available, the storage pointer's chunk is
                    // force-loaded so a later acquire can find the structure.
                    ensurePhysicalHoldingChunk(hold, level);
                    hold.retryAt = tick + 20L;
                    logSourceFailure(hold, "physical");
                }
                return;
            }
            // A non-physical source must cover one or two chunks. Any other count is treated as a
            // retryable error.
            if (hold.footprint.isEmpty() || hold.footprint.size() > 2) {
                hold.retryAt = tick + 20L;
                logSourceFailure(hold, "invalid footprint");
                return;
            }
            boolean failed = false;
            for (ChunkPos chunk : hold.footprint) {
                // The loop stops if the reasons empty or the feature turns off partway, and that
                // counts as a failure so the partial tickets are rolled back.
                if (hold.reasons.isEmpty() || !AFNRemoteConfig.enabled()) {
                    failed = true;
                    break;
                }
                try {
                    if (TICKETS.forceChunk(level, hold.sourceDevice, chunk.x, chunk.z, true, true)) {
                        hold.acquiredChunks.add(chunk);
                    } else {
                        failed = true;
                        break;
                    }
                } catch (RuntimeException | LinkageError exception) {
                    failed = true;
                    DalteDex.LOGGER.warn("Unable to acquire AFN source hold for {}", chunk, exception);
                    break;
                }
            }
            // On failure every chunk gained in this attempt is released. acquisitionIncomplete
            // stays set so the next attempt cleans up whatever the release missed.
            if (failed) {
                hold.acquisitionIncomplete = true;
                releaseSourceChunks(hold, level);
                hold.retryAt = tick + 20L;
                logSourceFailure(hold, "chunk");
            } else {
                hold.acquisitionIncomplete = false;
                hold.retryAt = tick;
            }
        }

        private void logSourceFailure(SourceHold hold, String kind) {
            // Failure logs are limited to one per 100 ticks per hold.
            if (tick - hold.lastFailureLog >= 100L) {
                hold.lastFailureLog = tick;
                DalteDex.LOGGER.debug("AFN source hold {} pending for device {}", kind, hold.sourceDevice);
            }
        }

        private void armSourceRelease(SourceHold hold) {
            if (!hold.reasons.isEmpty()) {
                hold.releaseAt = -1L;
                return;
            }
            // A hold that owns nothing and is not mid-operation is dropped at once, with no delay.
            if (!hold.acquiring
                    && !hold.releasing
                    && hold.physicalLease == null
                    && hold.acquiredChunks.isEmpty()
                    && hold.physicalHoldingChunks.isEmpty()) {
                sourceHolds.remove(hold.sourceDevice, hold);
                hold.releaseAt = -1L;
                return;
            }
            int delay = AFNRemoteConfig.forceLoadReleaseDelayTicks();
            // A delay of zero or less means release immediately instead of scheduling it.
            if (delay <= 0) {
                releaseSourceHoldNow(hold);
                return;
            }
            long candidate = tick + delay;
            // Saturate instead of wrapping around on overflow
            hold.releaseAt = candidate < tick ? Long.MAX_VALUE : candidate;
        }

        private boolean releaseSourceHoldNow(SourceHold hold) {
            if (hold.releasing)
                return false;
            // A release requested during acquisition is pushed to the next tick and reports that
            // it did not happen.
            if (hold.acquiring) {
                hold.releaseAt = tick + 1L;
                return false;
            }
            hold.releasing = true;
            try {
                return attemptReleaseSourceHold(hold);
            } finally {
                hold.releasing = false;
            }
        }

        /**
         * The physical lease is released first, then the footprint tickets, then the holding
         * chunks. Any step that cannot finish schedules a retry in 20 ticks and leaves the hold
         * registered.
         */
        private boolean attemptReleaseSourceHold(SourceHold hold) {
            if (hold.physicalLease != null) {
                if (!AFNPhysicalStructureAdapter.release(hold.physicalLease)) {
                    hold.releaseAt = tick + 20L;
                    return false;
                }
                hold.physicalLease = null;
            }
            if (!hold.acquiredChunks.isEmpty()) {
                ServerLevel level = server.getLevel(hold.dimension);
                if (level == null) {
                    hold.releaseAt = tick + 20L;
                    return false;
                }
                releaseSourceChunks(hold, level);
            }
            if (!hold.physicalHoldingChunks.isEmpty()) {
                ServerLevel level = server.getLevel(hold.dimension);
                if (level == null) {
                    hold.releaseAt = tick + 20L;
                    return false;
                }
                releasePhysicalHoldingChunks(hold, level);
            }
            // The chunk release helpers swallow per-chunk errors, so the sets are checked again
            // before the hold is forgotten.
            if (hold.physicalLease != null
                    || !hold.acquiredChunks.isEmpty()
                    || !hold.physicalHoldingChunks.isEmpty()) {
                hold.releaseAt = tick + 20L;
                return false;
            }
            sourceHolds.remove(hold.sourceDevice, hold);
            hold.releaseAt = -1L;
            hold.reasons.clear();
            return true;
        }

        private void releaseSourceChunks(SourceHold hold, ServerLevel level) {
            // The set is iterated over a copy because it is modified inside the loop. A chunk
            // whose release throws stays in the set for the next try.
            for (ChunkPos chunk : new ArrayList<>(hold.acquiredChunks)) {
                try {
                    TICKETS.forceChunk(level, hold.sourceDevice, chunk.x, chunk.z, false, true);
                    hold.acquiredChunks.remove(chunk);
                } catch (RuntimeException | LinkageError exception) {
                    DalteDex.LOGGER.warn("Unable to release AFN source hold for {}", chunk, exception);
                }
            }
        }

        private void ensurePhysicalHoldingChunk(SourceHold hold, ServerLevel level) {
            AFNPhysicalStructureAdapter.StoragePointer pointer = hold.physicalStoragePointer;
            // Each storage pointer gets at most one holding chunk, and none is forced while that
            // chunk is already loaded.
            if (pointer == null || hold.physicalHoldingChunks.contains(pointer.chunkPos()))
                return;
            ChunkPos holding = pointer.chunkPos();
            if (level.getChunkSource().hasChunk(holding.x, holding.z))
                return;
            try {
                // Holding chunks are ticketed under controllerPos while footprint chunks use
                // sourceDevice. Each release must use the same owner it was acquired with.
                if (TICKETS.forceChunk(level, hold.controllerPos, holding.x, holding.z, true, true))
                    hold.physicalHoldingChunks.add(holding);
            } catch (RuntimeException | LinkageError exception) {
                DalteDex.LOGGER.debug("Unable to bootstrap AFN physical source holding chunk {}", holding, exception);
            }
        }

        private void releasePhysicalHoldingChunks(SourceHold hold, ServerLevel level) {
            for (ChunkPos chunk : new ArrayList<>(hold.physicalHoldingChunks)) {
                try {
                    TICKETS.forceChunk(level, hold.controllerPos, chunk.x, chunk.z, false, true);
                    hold.physicalHoldingChunks.remove(chunk);
                } catch (RuntimeException | LinkageError exception) {
                    DalteDex.LOGGER.warn("Unable to release AFN physical source holding chunk {}", chunk, exception);
                }
            }
        }

    }
}
