package com.daltedex.remote;
import com.daltedex.data.BoardData;
import com.daltedex.information.InformationFlowQueue;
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class AFNRemoteWakeService {
    // Marks specifications that disagree on their physical structure.
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    public record EndpointKey(UUID deviceId, UUID channelId) {
        public EndpointKey {
            requireUuid(deviceId, "remote device");
            requireUuid(channelId, "remote channel");
        }
    }

    private record NormalizedSpec(
            EndpointKey key,
            UUID owner,
            Couple<RedstoneLinkNetworkHandler.Frequency> frequencyKey,
            BoardData credential,
            boolean receiveEnabled,
            List<ChunkPos> footprint,
            UUID physicalStructureId,
            AFNPhysicalStructureAdapter.StoragePointer physicalStoragePointer,
            AFNKey compiledKey,
            String deviceLabelKey) {
    }

    private static final Comparator<EndpointEntry> ENDPOINT_ORDER = Comparator
            .comparingLong((EndpointEntry endpoint) -> endpoint.sequence)
            .thenComparing(endpoint -> endpoint.key.deviceId())
            .thenComparing(endpoint -> endpoint.key.channelId());

    private static final class LiveDevice {
        final ResourceKey<Level> dimension;
        final BlockPos controllerPos;
        final UUID physicalStructureId;
        final RemoteWakeTarget target;

        LiveDevice(ResourceKey<Level> dimension, BlockPos controllerPos,
                UUID physicalStructureId, RemoteWakeTarget target) {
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
            this(source, targetChannel, source.channelId);
        }
    }

    private record InformationDeliveryKey(DeliveryKey delivery, UUID targetDevice) {
    }

    private static final class Delivery {
        final DeliveryKey key;
        final EndpointKey target;
        final UUID sourceOwner;
        final ResourceKey<Level> dimension;
        final Couple<RedstoneLinkNetworkHandler.Frequency> sourceKey;
        final AFNKey compiledSourceKey;
        final boolean oneShot;
        int oneShotDurationTicks;
        int strength;
        AFNWirelessPayload payload;
        long clearAt = -1L;

        Delivery(EmissionState emission, EndpointEntry target) {
            this.key = new DeliveryKey(emission.source, target.key.channelId);
            this.target = target.key;
            this.sourceOwner = admittedOwner(target.credential, emission.authenticationOwners);
            this.dimension = emission.dimension;
            this.sourceKey = copyKey(emission.key);
            this.compiledSourceKey = emission.compiledKey;
            this.oneShot = false;
            this.oneShotDurationTicks = 0;
            this.strength = emission.strength;
            this.payload = emission.payload;
        }

        Delivery(EndpointEntry source, EndpointEntry target, int strength,
                AFNWirelessPayload payload, int durationTicks) {
            this.key = new DeliveryKey(
                    source.key, target.key.channelId, timedPulseChannel(source.key.channelId));
            this.target = target.key;
            this.sourceOwner = admittedOwner(target.credential,
                    authenticationOwners(source.compiledKey, source.owner));
            this.dimension = source.dimension;
            this.sourceKey = copyKey(source.frequencyKey);
            this.compiledSourceKey = source.compiledKey;
            this.oneShot = true;
            this.oneShotDurationTicks = Math.max(1, Math.min(1200, durationTicks));
            this.strength = Math.max(1, Math.min(15, strength));
            this.payload = payload;
        }

        void update(EmissionState emission) {
            strength = emission.strength;
            payload = emission.payload;
        }

        void updatePulse(int strength, AFNWirelessPayload payload, int durationTicks) {
            this.strength = Math.max(1, Math.min(15, strength));
            this.payload = payload;
            if (durationTicks > oneShotDurationTicks) {
                oneShotDurationTicks = Math.min(1200, durationTicks);
            }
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

    private static final class SourceHold {
        final UUID sourceDevice;
        ResourceKey<Level> dimension;
        BlockPos controllerPos;
        List<ChunkPos> footprint;
        UUID physicalStructureId;
        AFNPhysicalStructureAdapter.StoragePointer physicalStoragePointer;
        final Set<EndpointKey> reasons = new HashSet<>();
        final List<ChunkPos> acquiredChunks = new ArrayList<>();
        final List<ChunkPos> physicalHoldingChunks = new ArrayList<>();
        AFNPhysicalStructureAdapter.Lease physicalLease;
        long releaseAt = -1L;
        long retryAt;
        long lastFailureLog = Long.MIN_VALUE;
        boolean acquiring;
        boolean releasing;
        boolean acquisitionIncomplete;

        SourceHold(EndpointEntry source, long now) {
            sourceDevice = source.key.deviceId;
            updateIdentity(source);
            retryAt = now;
        }

        boolean physical() {
            return physicalStructureId != null;
        }

        boolean hasLease() {
            return physicalLease != null || (!acquiredChunks.isEmpty() && !acquisitionIncomplete);
        }

        boolean sameIdentity(EndpointEntry source) {
            return dimension.equals(source.dimension)
                    && Objects.equals(physicalStructureId, source.physicalStructureId)
                    && (physical() || controllerPos.equals(source.controllerPos));
        }

        boolean sameFootprint(EndpointEntry source) {
            return physical() || footprint.equals(source.footprint);
        }

        void updateIdentity(EndpointEntry source) {
            dimension = source.dimension;
            controllerPos = source.controllerPos.immutable();
            footprint = List.copyOf(source.footprint);
            physicalStructureId = source.physicalStructureId;
            physicalStoragePointer = source.physicalStoragePointer;
        }
    }

    private static final class ServerState {
        final MinecraftServer server;
        final RemoteDirectoryData directory;
        final AFNRemoteQuotaData quotaData;
        final AFNReceiverAddressIndex<EndpointEntry> receivers = new AFNReceiverAddressIndex<>();
        final AFNRemoteAdmissionCache<EndpointEntry> owners =
                new AFNRemoteAdmissionCache<>(ENDPOINT_ORDER, entry -> entry.key.deviceId, entry -> entry.quotaClaims);
        final Map<UUID, LiveDevice> liveDevices = new HashMap<>();
        final Map<EndpointKey, EmissionState> emissions = new HashMap<>();
        final Map<EndpointKey, Map<InformationDeliveryKey, InformationFlowQueue.Permit>> informationPermits =
                new HashMap<>();
        final LinkedHashMap<UUID, WakeBatch> pending = new LinkedHashMap<>();
        final Map<UUID, WakeBatch> active = new HashMap<>();
        final Map<UUID, SourceHold> sourceHolds = new HashMap<>();
        final Set<UUID> warnedIdentityConflicts = new HashSet<>();
        long tick;
        int queuedDeliveries;
        boolean deliveriesEnabled;

        ServerState(MinecraftServer server, RemoteDirectoryData directory) {
            this.server = server;
            this.directory = directory;
            this.quotaData = AFNRemoteQuotaData.get(server);
            this.deliveriesEnabled = AFNRemoteConfig.enabled();
            for (EndpointEntry endpoint : directory.endpoints.values()) {
                index(endpoint);
            }
        }

        boolean canSyncDevice(ServerLevel level, UUID deviceId,
                BlockPos controllerPos, List<NormalizedSpec> specifications,
                RemoteWakeTarget target) {
            ResourceKey<Level> dimension = level.dimension();
            UUID commonPhysical = commonPhysicalIdentity(specifications);
            if (NIL_UUID.equals(commonPhysical)) return false;
            LiveDevice live = liveDevices.get(deviceId);
            List<EndpointEntry> old = endpointsForDevice(deviceId);
            if (live != null && live.target != target) return false;
            boolean movableOrdinary = commonPhysical == null
                    && ((live != null && live.target == target)
                    || (live == null && movableOrdinaryConfiguration(
                    old, specifications, dimension)));
            boolean physicalIdentityAuthorized = commonPhysical != null
                    && ((live != null && live.target == target && Objects.equals(
                    live.physicalStructureId, commonPhysical))
                    || (live == null && physicalIdentityConfiguration(
                    old, specifications, dimension, commonPhysical)));
            for (EndpointEntry endpoint : old) {
                if ((endpoint.dimension.equals(dimension)
                        && endpoint.controllerPos.equals(controllerPos)
                        && samePhysicalIdentity(endpoint, specifications))
                        || (movableOrdinary && endpoint.physicalStructureId == null
                        && samePhysicalIdentity(endpoint, specifications))
                        || (physicalIdentityAuthorized
                        && Objects.equals(
                        endpoint.physicalStructureId, commonPhysical)
                        && samePhysicalIdentity(
                        endpoint, specifications))) continue;
                return false;
            }
            if (live != null && ((!live.dimension.equals(dimension)
                    || !live.controllerPos.equals(controllerPos)
                    || !Objects.equals(
                    live.physicalStructureId, commonPhysical))
                    && (!movableOrdinary
                    || live.physicalStructureId != null)
                    && (!physicalIdentityAuthorized
                    || !Objects.equals(
                    live.physicalStructureId, commonPhysical)))) {
                return false;
            }
            int projectedSize = directory.endpoints.size() - old.size()
                    + specifications.size();
            if (projectedSize > 65536) return false;
            Set<UUID> oldChannels = new HashSet<>();
            for (EndpointEntry endpoint : old) oldChannels.add(endpoint.key.channelId);
            int newSequences = 0;
            for (NormalizedSpec spec : specifications) {
                if (!oldChannels.contains(spec.key.channelId)) newSequences++;
            }
            return directory.canAllocate(newSequences);
        }

        boolean syncDevice(ServerLevel level, UUID deviceId, BlockPos controllerPos,
                List<NormalizedSpec> specifications, RemoteWakeTarget target) {
            ResourceKey<Level> dimension = level.dimension();
            UUID commonPhysical = commonPhysicalIdentity(specifications);
            if (NIL_UUID.equals(commonPhysical)) {
                diagnostic("state.sync.reject device={} reason=mixed_physical_specs",
                        deviceId);
                return false;
            }
            LiveDevice live = liveDevices.get(deviceId);
            List<EndpointEntry> old = endpointsForDevice(deviceId);
            boolean movableOrdinary = commonPhysical == null
                    && ((live != null && live.target == target)
                    || (live == null && movableOrdinaryConfiguration(
                    old, specifications, dimension)));
            boolean physicalIdentityAuthorized = commonPhysical != null
                    && ((live != null && live.target == target && Objects.equals(
                    live.physicalStructureId, commonPhysical))
                    || (live == null && physicalIdentityConfiguration(
                    old, specifications, dimension, commonPhysical)));
            boolean movablePhysical = physicalIdentityAuthorized
                    && movablePhysicalConfiguration(old, specifications,
                    dimension, commonPhysical);

            for (EndpointEntry endpoint : old) {
                if ((endpoint.dimension.equals(dimension)
                        && endpoint.controllerPos.equals(controllerPos)
                        && samePhysicalIdentity(endpoint, specifications))
                        || (movableOrdinary && endpoint.physicalStructureId == null
                        && samePhysicalIdentity(endpoint, specifications))
                        || (physicalIdentityAuthorized
                        && Objects.equals(
                        endpoint.physicalStructureId, commonPhysical)
                        && samePhysicalIdentity(
                        endpoint, specifications))) continue;
                identityConflict(deviceId, endpoint.dimension, endpoint.controllerPos,
                        dimension, controllerPos);
                liveDevices.remove(deviceId);
                clearDeviceEmissions(deviceId);
                cancelTargetBatch(deviceId);
                releaseSourceHold(deviceId, true);
                diagnostic("state.sync.reject device={} reason=identity_conflict oldPos={} newPos={} oldDim={} newDim={}",
                        deviceId, positionLabel(endpoint.controllerPos),
                        positionLabel(controllerPos), endpoint.dimension.location(),
                        dimension.location());
                return false;
            }
            if (live != null && ((!live.dimension.equals(dimension)
                    || !live.controllerPos.equals(controllerPos)
                    || !Objects.equals(
                    live.physicalStructureId, commonPhysical))
                    && (!movableOrdinary
                    || live.physicalStructureId != null)
                    && (!physicalIdentityAuthorized
                    || !Objects.equals(
                    live.physicalStructureId, commonPhysical)))) {
                identityConflict(deviceId, live.dimension, live.controllerPos,
                        dimension, controllerPos);
                liveDevices.remove(deviceId);
                clearDeviceEmissions(deviceId);
                cancelTargetBatch(deviceId);
                releaseSourceHold(deviceId, true);
                diagnostic("state.sync.reject device={} reason=live_identity_conflict livePos={} newPos={} livePhysical={} newPhysical={}",
                        deviceId, positionLabel(live.controllerPos),
                        positionLabel(controllerPos), live.physicalStructureId,
                        commonPhysical);
                return false;
            }

            Map<UUID, NormalizedSpec> desired = new LinkedHashMap<>();
            for (NormalizedSpec spec : specifications) desired.put(spec.key.channelId, spec);
            int projectedSize = directory.endpoints.size() - old.size() + specifications.size();
            if (projectedSize > 65536) {
                diagnostic("state.sync.reject device={} reason=directory_limit projected={}",
                        deviceId, projectedSize);
                return false;
            }
            int newSequences = 0;
            Set<UUID> oldChannels = new HashSet<>();
            for (EndpointEntry endpoint : old) oldChannels.add(endpoint.key.channelId);
            for (NormalizedSpec spec : specifications) {
                if (!oldChannels.contains(spec.key.channelId)) newSequences++;
            }
            if (!directory.canAllocate(newSequences)) {
                diagnostic("state.sync.reject device={} reason=sequence_limit newSequences={}",
                        deviceId, newSequences);
                return false;
            }

            boolean changed = false;
            for (EndpointEntry endpoint : old) {
                NormalizedSpec spec = desired.remove(endpoint.key.channelId);
                if (spec != null && !genericDeviceLabel(spec.deviceLabelKey())
                        && !endpoint.deviceLabelKey.equals(spec.deviceLabelKey())) {
                    endpoint = endpoint.withDeviceLabelKey(spec.deviceLabelKey());
                    addEndpoint(endpoint);
                    changed = true;
                }
                if (spec != null && endpoint.sameAs(dimension, controllerPos, spec)) continue;
                if (spec != null && endpoint.sameConfigurationAs(dimension, controllerPos, spec)) {
                    AFNPhysicalStructureAdapter.StoragePointer pointer =
                            spec.physicalStoragePointer() == null
                                    ? endpoint.physicalStoragePointer : spec.physicalStoragePointer();
                    if (!Objects.equals(endpoint.physicalStoragePointer, pointer)) {
                        addEndpoint(endpoint.withPhysicalStoragePointer(pointer));
                        changed = true;
                    }
                    continue;
                }
                if (spec != null && movableOrdinary
                        && endpoint.sameMovableConfiguration(dimension, spec)) {
                    replaceEndpointPreservingLinks(endpoint,
                            endpoint(dimension, controllerPos, spec, endpoint.sequence));
                    changed = true;
                    continue;
                }
                if (spec != null && movablePhysical
                        && endpoint.samePhysicalMovableConfiguration(dimension, spec,
                        commonPhysical)) {
                    AFNPhysicalStructureAdapter.StoragePointer pointer =
                            spec.physicalStoragePointer() == null
                                    ? endpoint.physicalStoragePointer : spec.physicalStoragePointer();
                    NormalizedSpec movedSpec = Objects.equals(pointer,
                            spec.physicalStoragePointer())
                            ? spec
                            : new NormalizedSpec(spec.key(), spec.owner(), spec.frequencyKey(),
                            spec.credential(), spec.receiveEnabled(), spec.footprint(),
                            spec.physicalStructureId(), pointer, spec.compiledKey(),
                            spec.deviceLabelKey());
                    replaceEndpointPreservingLinks(endpoint,
                            endpoint(dimension, controllerPos, movedSpec, endpoint.sequence));
                    changed = true;
                    continue;
                }
                if (spec != null && endpoint.physicalStructureId != null
                        && endpoint.physicalStructureId.equals(spec.physicalStructureId())
                        && spec.physicalStoragePointer() == null
                        && endpoint.physicalStoragePointer != null) {
                    spec = new NormalizedSpec(spec.key(), spec.owner(), spec.frequencyKey(),
                            spec.credential(), spec.receiveEnabled(), spec.footprint(),
                            spec.physicalStructureId(), endpoint.physicalStoragePointer,
                            spec.compiledKey(), spec.deviceLabelKey());
                    if (endpoint.sameAs(dimension, controllerPos, spec)) continue;
                }
                removeEndpoint(endpoint);
                changed = true;
                if (spec != null) {
                    EndpointEntry replacement = endpoint(dimension, controllerPos, spec, endpoint.sequence);
                    addEndpoint(replacement);
                }
            }
            for (NormalizedSpec spec : desired.values()) {
                long sequence = directory.allocateSequence();
                if (sequence < 0L) return false;
                addEndpoint(endpoint(dimension, controllerPos, spec, sequence));
                changed = true;
            }
            if (changed) directory.setDirty();
            warnedIdentityConflicts.remove(deviceId);
            liveDevices.put(deviceId, new LiveDevice(
                    dimension, controllerPos, commonPhysical, target));
            diagnostic("state.sync.ok device={} changed={} oldEndpoints={} newEndpoints={} movedOrdinary={} movedPhysical={} physical={} liveCount={}",
                    deviceId, changed, old.size(), specifications.size(),
                    movableOrdinary, movablePhysical, commonPhysical, liveDevices.size());
            replayToLiveDevice(deviceId);
            return true;
        }

    }
}
