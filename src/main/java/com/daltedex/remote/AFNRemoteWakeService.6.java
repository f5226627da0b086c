package com.daltedex.remote;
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
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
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

    /**
     * Sorts endpoints by registration sequence, breaking ties by device and then by channel id, so
     * fan-out selection is deterministic.
     */
    private static final Comparator<EndpointEntry> ENDPOINT_ORDER =
            Comparator.comparingLong((EndpointEntry entry) -> entry.sequence)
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
                RemoteWakeTarget target
        ) {
            this.dimension = dimension;
            // The position is stored as an immutable copy so a mutable position passed by the
            // caller cannot change it later.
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
            // Authentication owners are computed once when the state is built; only a change of
            // frequency key builds a new state and recomputes them.
            authenticationOwners = authenticationOwners(source.compiledKey, source.owner);
            dimension = source.dimension;
            key = copyKey(source.frequencyKey);
            compiledKey = source.compiledKey;
            this.strength = strength;
            this.payload = payload;
        }
    }

    private record DeliveryKey(EndpointKey source, UUID targetChannel, UUID callbackChannel) {
        DeliveryKey(EndpointKey source, UUID targetChannel) {
            // By default the callback channel is the source's own channel; pulses use a separate
            // timed channel so they can be cancelled apart from steady emissions.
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
        /**
         * -1 means not yet started or not yet scheduled for release.
         */
        long startedAt = -1;
        long releaseAt = -1;

        WakeBatch(UUID targetDevice) {
            this.targetDevice = targetDevice;
        }
    }

    private static final class ServerState {
        final RemoteDirectoryData directory;
        final AFNReceiverAddressIndex<EndpointEntry> receivers = new AFNReceiverAddressIndex<>();
        final Map<UUID, LiveDevice> liveDevices = new HashMap<>();
        final Map<EndpointKey, EmissionState> emissions = new HashMap<>();
        final LinkedHashMap<UUID, WakeBatch> pending = new LinkedHashMap<>();
        final Map<UUID, WakeBatch> active = new HashMap<>();
        final Map<UUID, SourceHold> sourceHolds = new HashMap<>();
        final Set<UUID> warnedIdentityConflicts = new HashSet<>();
        long tick;
        /**
         * Counts queued deliveries across batches; removals lower it but never below zero.
         */
        int queuedDeliveries;

        ServerState(RemoteDirectoryData directory) {
            this.directory = directory;
        }

        void unregisterLive(ResourceKey<Level> dimension, UUID deviceId) {
            LiveDevice live = liveDevices.get(deviceId);
            // The live record is dropped only when it belongs to the dimension being unloaded, so
            // an unload in one dimension does not remove a device already re-registered in
            // another.
            if (live != null && live.dimension.equals(dimension)) {
                liveDevices.remove(deviceId);
            }
            SourceHold sourceHold = sourceHolds.get(deviceId);
            boolean positiveEmission = hasPositiveEmission(deviceId);
            boolean retainedSource = positiveEmission && sourceHold != null && !sourceHold.reasons.isEmpty();
            diagnostic("live.unregister device={} dim={} positiveEmission={} retainedSource={} endpointCount={} emissionCount={} sourceHold={} targetBatch={}",
                    deviceId,
                    dimension.location(),
                    positiveEmission,
                    retainedSource,
                    endpointsForDevice(deviceId).size(),
                    emissions.values().stream().filter(emission -> emission.source.deviceId().equals(deviceId)).count(),
                    sourceHold != null,
                    batchFor(deviceId) != null);
            // Only a positive emission whose source hold still has reasons survives the unload.
            if (!retainedSource) {
                clearDeviceEmissions(deviceId);
                releaseSourceHold(deviceId, true);
            }
        }

        private boolean hasPositiveEmission(UUID deviceId) {
            for (EmissionState emission : emissions.values()) {
                if (emission.source.deviceId().equals(deviceId) && emission.strength > 0) {
                    return true;
                }
            }
            return false;
        }

        void removeDevice(ResourceKey<Level> dimension, UUID deviceId, BlockPos controllerPos, boolean fromEmptySync) {
            List<EndpointEntry> entries = endpointsForDevice(deviceId);
            // Any endpoint registered at another dimension or controller position aborts the whole
            // removal, so a device is torn down only when every endpoint agrees with the caller's
            // location.
            for (EndpointEntry entry : entries) {
                if (entry.dimension.equals(dimension) && entry.controllerPos.equals(controllerPos)) {
                    continue;
                }
                // Removals driven by an empty sync stay silent about a position mismatch; other
                // callers report it as an identity conflict.
                if (!fromEmptySync) {
                    identityConflict(deviceId, entry.dimension, entry.controllerPos, dimension, controllerPos);
                }
                return;
            }
            // Emissions are cleared before the endpoints are removed, then the batch targeting
            // this device and the source hold are dropped.
            clearDeviceEmissions(deviceId);
            for (EndpointEntry endpoint : entries) {
                removeEndpoint(endpoint);
            }
            cancelTargetBatch(deviceId);
            releaseSourceHold(deviceId, true);
            liveDevices.remove(deviceId);
            // The directory is marked dirty only when endpoints were actually removed.
            if (!entries.isEmpty()) {
                directory.setDirty();
            }
            warnedIdentityConflicts.remove(deviceId);
        }

        private void removeOwnerChannels(UUID deviceId, UUID owner) {
            List<EndpointEntry> entries = endpointsForDevice(deviceId);
            List<EndpointEntry> revoked = entries.stream()
                    .filter(entry -> entry.quotaClaims.contains(owner))
                    .toList();
            if (revoked.isEmpty()) {
                return;
            }
            // When every endpoint of the device is claimed by this owner the whole device goes,
            // through the empty-sync path so no identity conflict is reported; the first entry
            // only supplies the position removeDevice checks against.
            if (revoked.size() == entries.size()) {
                EndpointEntry anchor = entries.get(0);
                removeDevice(anchor.dimension, deviceId, anchor.controllerPos, true);
                return;
            }
            for (EndpointEntry endpoint : revoked) {
                removeEndpoint(endpoint);
            }
            directory.setDirty();
            warnedIdentityConflicts.remove(deviceId);
        }

        boolean removeChannel(
                ResourceKey<Level> dimension,
                UUID deviceId,
                UUID channelId,
                BlockPos controllerPos,
                RemoteWakeTarget target
        ) {
            EndpointKey key = new EndpointKey(deviceId, channelId);
            EndpointEntry endpoint = directory.endpoints.get(key);
            // A missing endpoint counts as already removed, so repeated removals report success.
            if (endpoint == null) {
                return true;
            }
            if (!endpoint.dimension.equals(dimension) || !endpoint.controllerPos.equals(controllerPos)) {
                return false;
            }
            LiveDevice live = liveDevices.get(deviceId);
            // A live registration held by a different target object blocks removal; the comparison
            // is by identity, not equality.
            if (live != null && live.target != target) {
                return false;
            }
            List<EndpointEntry> siblings = endpointsForDevice(deviceId);
            // Removing the last channel removes the whole device; success then means the key is
            // gone from the directory, which is false if removeDevice aborted on a position
            // conflict.
            if (siblings.size() <= 1) {
                removeDevice(dimension, deviceId, controllerPos, false);
                return !directory.endpoints.containsKey(key);
            }
            removeEndpoint(endpoint);
            directory.setDirty();
            warnedIdentityConflicts.remove(deviceId);
            return true;
        }

        void emit(ServerLevel level, EndpointKey sourceKey, int strength, AFNWirelessPayload payload) {
            EndpointEntry source = directory.endpoints.get(sourceKey);
            diagnostic("emit.begin tick={} source={} strength={} payload={} sourceEndpoint={} live={}",
                    tick,
                    endpointLabel(sourceKey),
                    strength,
                    payload == null ? "<none>" : payload.revision(),
                    source == null ? "absent" : "present",
                    liveDevices.containsKey(sourceKey.deviceId()));
            // An endpoint that is unknown or sits in another dimension cannot emit here; any state
            // it left behind is cleared.
            if (source == null || !source.dimension.equals(level.dimension())) {
                diagnostic("emit.drop source={} reason=missing_endpoint_or_dimension", endpointLabel(sourceKey));
                clearEmission(sourceKey);
                return;
            }
            LiveDevice sourceLive = liveDevices.get(sourceKey.deviceId());
            if (!validSourceLive(sourceLive, source)) {
                diagnosticSourceLiveFailure("emit", source, sourceLive);
                EmissionState retained = emissions.get(sourceKey);
                SourceHold hold = sourceHolds.get(sourceKey.deviceId());
                // A temporarily unloaded source keeps its positive emission while its hold has reasons.
                if (strength <= 0 && retained != null && retained.strength > 0 && hold != null && !hold.reasons.isEmpty()) {
                    diagnostic("emit.retain source={} reason=source_temporarily_unloaded strength={} holdReasons={}",
                            endpointLabel(sourceKey), strength, hold.reasons.size());
                    return;
                }
                diagnostic("emit.drop source={} reason=invalid_source_live strength={} hold={}",
                        endpointLabel(sourceKey), strength, hold != null);
                clearEmission(sourceKey);
                return;
            }
            // Zero or negative strength from a valid source always means the emission stops.
            if (strength <= 0) {
                diagnostic("emit.clear source={} hadEmission={}", endpointLabel(sourceKey), emissions.containsKey(sourceKey));
                clearEmission(sourceKey);
                return;
            }
            EmissionState emission = emissions.get(sourceKey);
            // Only a matching strength, an equal payload and the same frequency key make the emit
            // a no-op; any other change falls through and rematches targets.
            if (emission != null && emission.strength == strength && Objects.equals(emission.payload, payload)
                    && keysEqual(emission.key, source.frequencyKey)) {
                diagnostic("emit.noop source={} reason=unchanged", endpointLabel(sourceKey));
                return;
            }
            // With the same frequency key the existing state is updated in place so its target set
            // survives the rematch; a changed key drops every old target first and starts a fresh
            // state.
            if (emission != null && keysEqual(emission.key, source.frequencyKey)) {
                emission.strength = strength;
                emission.payload = payload;
            } else {
                if (emission != null) {
                    clearEmissionTargets(emission);
                }
                emission = new EmissionState(source, strength, payload);
                emissions.put(sourceKey, emission);
            }
            diagnostic("emit.rematch source={} strength={} payload={} authOwners={} keyActive={} targetsBefore={}",
                    endpointLabel(sourceKey),
                    strength,
                    payload == null ? "<none>" : payload.revision(),
                    emission.authenticationOwners,
                    emission.compiledKey.active(),
                    emission.targets.size());
            // Targets are recomputed every time the strength, payload or key changes, including
            // when the state was just created.
            rematchEmission(emission, true);
        }

        void emitPulse(ServerLevel level, EndpointKey sourceKey, int strength, AFNWirelessPayload payload, int durationTicks) {
            // Pulses need the feature enabled and a positive strength; unlike emit, nothing
            // existing is cleared when they are rejected.
            if (!AFNRemoteConfig.enabled() || strength <= 0) {
                return;
            }
            EndpointEntry source = directory.endpoints.get(sourceKey);
            if (source == null || !source.dimension.equals(level.dimension())) {
                diagnostic("pulse.drop source={} reason=missing_endpoint_or_dimension", endpointLabel(sourceKey));
                return;
            }
            boolean sourceOk = validSourceLive(liveDevices.get(sourceKey.deviceId()), source)
                    && admitted(source);
            if (!sourceOk) {
                diagnostic("pulse.drop source={} reason=invalid_source_live_or_quota", endpointLabel(sourceKey));
                return;
            }
            List<EndpointEntry> candidates = new ArrayList<>(receivers.candidates(source.compiledKey));
            // Candidates are sorted by sequence and then by device and channel, so the fan-out cap
            // keeps the same receivers from call to call, whatever order the index returns them
            // in.
            candidates.sort(ENDPOINT_ORDER);
            List<EndpointEntry> selected = AFNRemoteWakePlanner.firstEligible(
                    candidates,
                    AFNRemoteConfig.maxFanoutPerEmission(),
                    target -> !target.key.deviceId().equals(sourceKey.deviceId())
                            && target.dimension.equals(source.dimension)
                            && target.receiveEnabled
                            && admitted(target)
                            && admittedOwner(
                                    target.credential,
                                    authenticationOwners(source.compiledKey, source.owner)) != null
                            && target.compiledKey.accepts(source.compiledKey));

            // Clamps the pulse length to 1..1200 ticks (20 ticks per second, so at most one
            // minute); a request of 0 becomes 1 and one of 5000 becomes 1200.
            int normalizedDuration = Math.max(1, Math.min(20 * 60, durationTicks));
            for (EndpointEntry endpoint : selected) {
                enqueuePulse(source, endpoint, strength, payload, normalizedDuration);
            }
            diagnostic("pulse.plan source={} selected={} duration={} pending={} active={}",
                    endpointLabel(sourceKey), selected.size(), normalizedDuration, pending.size(), active.size());
        }

        void cancelPulse(EndpointKey source) {
            // Pending information is cancelled before the null check, so a null source still
            // passes through cancelInformation.
            cancelInformation(source, true);
            if (source == null) {
                return;
            }
            // Both maps are copied before iterating because removing the last pulse can finish and
            // remove the batch.
            for (WakeBatch batch : new ArrayList<>(pending.values())) {
                removePulseFromBatch(batch, source, false);
            }
            for (WakeBatch batch : new ArrayList<>(active.values())) {
                removePulseFromBatch(batch, source, true);
            }
        }

        // Removes only the deliveries that belong to the source's timed pulse channel.
        private void removePulseFromBatch(WakeBatch batch, EndpointKey source, boolean isActive) {
            List<DeliveryKey> keys = new ArrayList<>();
            for (DeliveryKey key : batch.deliveries.keySet()) {
                if (key.source().equals(source) && key.callbackChannel().equals(timedPulseChannel(source.channelId()))) {
                    keys.add(key);
                }
            }
            for (DeliveryKey key : keys) {
                if (batch.deliveries.remove(key) != null) {
                    // Every removed queued delivery lowers the global count, which never drops
                    // below zero.
                    queuedDeliveries = Math.max(0, queuedDeliveries - 1);
                }
            }
            keys.clear();
            for (DeliveryKey key : batch.pulseDeliveries.keySet()) {
                if (key.source().equals(source) && key.callbackChannel().equals(timedPulseChannel(source.channelId()))) {
                    keys.add(key);
                }
            }
            for (DeliveryKey key : keys) {
                Delivery delivery = batch.pulseDeliveries.remove(key);
                if (delivery != null) {
                    removePulseLoaded(delivery);
                }
            }
            // A batch left with no deliveries is closed out; isActive tells whether it came from
            // the pending or the active map.
            finishEmptyBatch(batch, isActive);
        }

        void clearEmission(EndpointKey source) {
            cancelInformation(source, false);
            EmissionState emission = emissions.remove(source);
            if (emission == null) {
                diagnostic("emission.clear source={} hadState=false", endpointLabel(source));
                // Even with no stored state, queued deliveries from this source are still
                // cancelled so none of them reach a receiver after the stop.
                cancelDeliveriesFrom(source);
                return;
            }
            diagnostic("emission.clear source={} strength={} payload={} targets={} hold={}",
                    endpointLabel(source),
                    emission.strength,
                    emission.payload == null ? "<none>" : emission.payload.revision(),
                    emission.targets.size(),
                    sourceHolds.containsKey(source.deviceId()));
            clearEmissionTargets(emission);
        }

        /**
         * Loaded targets are detached first, then queued deliveries are cancelled, and only then
         * is the source hold reconciled against what remains.
         */
        private void clearEmissionTargets(EmissionState emission) {
            for (EndpointKey target : emission.targets) {
                removeLoaded(target, emission.source);
            }
            emission.targets.clear();
            cancelDeliveriesFrom(emission.source);
            reconcileSourceHold(emission);
        }
    }
}
