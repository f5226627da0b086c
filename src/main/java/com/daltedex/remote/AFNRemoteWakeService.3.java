package com.daltedex.remote;
import com.daltedex.DalteDex;
import com.daltedex.data.BoardData;
import com.daltedex.network.AFNKey;
import com.daltedex.network.AFNWirelessPayload;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    public record EndpointKey(UUID deviceId, UUID channelId) {
        public EndpointKey {
            requireUuid(deviceId, "remote device");
            requireUuid(channelId, "remote channel");
        }
    }

    public record ReplacementValidation(boolean accepted, String errorKey, int quota, int requested) {
        private static ReplacementValidation accepted(int quota, int requested) {
            return new ReplacementValidation(true, "", quota, requested);
        }

        private static ReplacementValidation rejected(String key, int quota, int requested) {
            return new ReplacementValidation(false, key, quota, requested);
        }

        public boolean ownerQuotaExceeded() {
            return !accepted && "message.create_afn.bridge.remote_quota_exceeded".equals(errorKey);
        }

        public boolean featureDisabled() {
            return !accepted && "message.create_afn.bridge.remote_disabled".equals(errorKey);
        }
    }

    public enum ChannelUpsertResult {
        ADMITTED,
        FEATURE_DISABLED,
        OWNER_QUOTA_EXCEEDED,
        REGISTRATION_REJECTED;

        public boolean admitted() {
            return this == ADMITTED;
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
        String deviceLabelKey
    ) {
    }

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
            this.controllerPos = controllerPos.immutable();
            this.physicalStructureId = physicalStructureId;
            this.target = target;
        }
    }

    public static ChannelUpsertResult refreshChannelsDetailed(
        ServerLevel level,
        UUID deviceId,
        BlockPos controllerPos,
        List<EndpointSpec> specifications,
        RemoteWakeTarget target
    ) {
        // Registration runs only on the server thread of a canonical level, needs at least one
        // specification, and the target must report the same device id being refreshed.
        if (!canonicalLevel(level)
            || !level.getServer().isSameThread()
            || !validUuid(deviceId) || controllerPos == null
            || specifications == null || specifications.isEmpty()
            || target == null
            || !deviceId.equals(target.remoteDeviceId())) {
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }

        // Carry the device's already registered channels forward, re-anchored at the controller's chunk.
        Map<UUID, EndpointSpec> replacement = new LinkedHashMap<>();
        List<List<UUID>> existingClaims = new ArrayList<>();
        RemoteDirectoryData existing = existingDirectory(level.getServer());
        if (existing != null) {
            for (EndpointEntry sibling : existing.endpointsForDevice(deviceId)) {
                // A device whose stored endpoints are bound to a physical structure cannot be
                // refreshed here; any such endpoint rejects the whole call.
                if (sibling.physicalStructureId != null) {
                    return ChannelUpsertResult.REGISTRATION_REJECTED;
                }
                EndpointSpec old = specificationOf(sibling);
                // Claims of the stored channels are kept so the quota check below runs only when
                // the device's claim counts actually change.
                existingClaims.add(sibling.quotaClaims);
                replacement.put(old.channelId(), new EndpointSpec(
                    old.channelId(),
                    old.owner(),
                    old.key(),
                    old.credential(),
                    old.receiveEnabled(),
                    List.of(new ChunkPos(controllerPos))
                ).withDeviceLabelKey(old.deviceLabelKey()));
            }
        }
        Set<UUID> liveChannels = new HashSet<>();
        // A null specification, a physical binding or a channel id repeated in the caller's list
        // rejects the whole call rather than letting a later entry win.
        for (EndpointSpec specification : specifications) {
            if (specification == null || specification.physicalStructureId() != null
                || !liveChannels.add(specification.channelId())) {
                return ChannelUpsertResult.REGISTRATION_REJECTED;
            }
            EndpointSpec old = replacement.get(specification.channelId());
            // A stored channel may be replaced only by a specification with the same owner; an
            // ownership change has to go through removal first.
            if (old != null && !old.owner().equals(specification.owner())) {
                return ChannelUpsertResult.REGISTRATION_REJECTED;
            }
            replacement.put(specification.channelId(), specification);
        }
        List<NormalizedSpec> normalized = normalizeSpecifications(deviceId, controllerPos,
            labelSpecifications(List.copyOf(replacement.values()), target));
        // A null result means at least one specification failed normalization, so nothing is
        // registered.
        if (normalized == null) {
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        List<List<UUID>> channelClaims = new ArrayList<>(normalized.size());
        for (NormalizedSpec specification : normalized) {
            channelClaims.add(quotaClaims(specification.frequencyKey(), specification.owner()));
        }
        // Every channel supplied by the caller must present the current owner generation.
        for (NormalizedSpec specification : normalized) {
            // Stored channels that the caller did not resend are carried over without a generation
            // check; only channels in this call must prove they are current.
            if (!liveChannels.contains(specification.key().channelId())) {
                continue;
            }
            UUID owner = specification.owner();
            UUID presented;
            // Any failure inside the target's callback counts as a rejection, so a broken target
            // cannot register channels.
            try {
                presented = target.remoteChannelOwnerGeneration(
                    specification.key().channelId(),
                    owner
                );
            } catch (RuntimeException | LinkageError exception) {
                return ChannelUpsertResult.REGISTRATION_REJECTED;
            }
            UUID expected = currentClaimGeneration(
                level.getServer(),
                quotaClaims(specification.frequencyKey(), owner)
            );
            // A target that reports no generation is compared as the all-zero UUID, so it matches
            // only when the expected generation is that same value.
            if (!expected.equals(presented == null ? NIL_UUID : presented)) {
                return ChannelUpsertResult.REGISTRATION_REJECTED;
            }
        }
        Map<UUID, Integer> previousClaims = AFNRemoteAdmissionPlanner.deviceClaimCounts(existingClaims);
        Map<UUID, Integer> replacementClaims = AFNRemoteAdmissionPlanner.deviceClaimCounts(channelClaims);
        // A null count map rejects the whole refresh; the planner's failure cases are not guessed
        // at here.
        if (previousClaims == null || replacementClaims == null) {
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        List<UUID> claims = AFNRemoteAdmissionPlanner.expandClaimCounts(replacementClaims);
        if (claims == null) {
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        // Quota admission is skipped when the per-owner claim counts are unchanged, so a refresh
        // that only moves or relabels channels is never rejected for quota.
        if (!previousClaims.equals(replacementClaims)) {
            ReplacementValidation admission = validateRegisteredClaimReplacement(
                level.getServer(), deviceId, claims);
            if (!admission.accepted()) {
                // The error key from the validation is turned into the matching result; any other
                // rejection reason becomes REGISTRATION_REJECTED.
                return admission.ownerQuotaExceeded()
                    ? ChannelUpsertResult.OWNER_QUOTA_EXCEEDED
                    : admission.featureDisabled()
                        ? ChannelUpsertResult.FEATURE_DISABLED
                        : ChannelUpsertResult.REGISTRATION_REJECTED;
            }
        }

        ServerState state = state(level.getServer(), directory(level.getServer()));
        // The state is checked before it is synced, so a refused sync leaves it unchanged; in both
        // paths the state may then be disposed if nothing remains in it.
        if (!state.canSyncDevice(level, deviceId, controllerPos, normalized, target)) {
            maybeDispose(level.getServer(), state);
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        boolean refreshed = state.syncDevice(level, deviceId, controllerPos, normalized, target);
        maybeDispose(level.getServer(), state);
        return refreshed ? ChannelUpsertResult.ADMITTED : ChannelUpsertResult.REGISTRATION_REJECTED;
    }

    public static boolean removeChannel(
        ServerLevel level,
        UUID deviceId,
        UUID channelId,
        BlockPos controllerPos,
        RemoteWakeTarget target
    ) {
        // Removal requires the server thread and a target that reports the same device id.
        if (!canonicalLevel(level) || level.getServer() == null || !level.getServer().isSameThread()
            || !validUuid(deviceId) || !validUuid(channelId)
            || controllerPos == null || target == null || !deviceId.equals(target.remoteDeviceId())) {
            diagnostic("channel.remove.reject device={} channel={} reason=argument_thread_or_level",
                deviceId, channelId);
            return false;
        }
        RemoteDirectoryData data = existingDirectory(level.getServer());
        if (data == null) {
            // No directory or no stored endpoint means there is nothing to remove, which counts as
            // success.
            return true;
        }
        EndpointEntry endpoint = data.endpoints.get(new EndpointKey(deviceId, channelId));
        if (endpoint == null) {
            return true;
        }
        // A request from a different dimension or controller position than the one stored is
        // refused and logged, so a stale block cannot drop another block's channel.
        if (!endpoint.dimension.equals(level.dimension()) || !endpoint.controllerPos.equals(controllerPos)) {
            diagnostic("channel.remove.reject device={} channel={} reason=identity_conflict oldPos={} newPos={} oldDim={} newDim={}",
                deviceId,
                channelId,
                positionLabel(endpoint.controllerPos),
                positionLabel(controllerPos),
                endpoint.dimension.location(),
                level.dimension().location());
            return false;
        }
        ServerState state = state(level.getServer(), data);
        boolean removed = state.removeChannel(level.dimension(), deviceId, channelId, controllerPos, target);
        diagnostic("channel.remove.end device={} channel={} ok={}", deviceId, channelId, removed);
        maybeDispose(level.getServer(), state);
        return removed;
    }

    /**
     * Moves a device's registered endpoints to a new controller position after assembly, releasing
     * any physical lease, source hold and pending batch held for the old position.
     */
    public static boolean relocateDeviceAfterAssembly(
        ServerLevel from,
        UUID deviceId,
        BlockPos oldPos,
        ServerLevel to,
        BlockPos newPos,
        RemoteWakeTarget target
    ) {
        // Only the same-dimension moves handled on the server thread are accepted; a
        // cross-dimension relocation returns false.
        if (!canonicalLevel(from) || !canonicalLevel(to) || !validUuid(deviceId)
            || from.getServer() != to.getServer() || !from.getServer().isSameThread()
            || !from.dimension().equals(to.dimension())
            || oldPos == null || newPos == null || target == null
            || !deviceId.equals(target.remoteDeviceId())) {
            return false;
        }
        RemoteDirectoryData directory = existingDirectory(from.getServer());
        if (directory == null) {
            return false;
        }
        List<EndpointEntry> old = new ArrayList<>();
        for (EndpointEntry entry : directory.endpoints.values()) {
            if (!entry.key.deviceId().equals(deviceId)) {
                continue;
            }
            // Every endpoint of the device must still sit at the old position in the source
            // dimension, and each owner generation must still be current; one mismatch aborts the
            // move before anything changes.
            if (!entry.dimension.equals(from.dimension()) || !entry.controllerPos.equals(oldPos)) {
                return false;
            }
            UUID generation = target.remoteChannelOwnerGeneration(entry.key.channelId(), entry.owner);
            if (!currentClaimGeneration(from.getServer(), entry.quotaClaims).equals(generation)) {
                return false;
            }
            old.add(entry);
        }
        // A device with no registered endpoints has nothing to relocate, so the call reports
        // failure.
        if (old.isEmpty()) {
            return false;
        }
        AFNPhysicalStructureAdapter.Resolution resolution =
            AFNPhysicalStructureAdapter.resolve(to, newPos);
        // An unsafe resolution aborts the move; a safe one with no physical structure relocates
        // the device as a plain block.
        if (!resolution.resolvedSafely()) {
            return false;
        }
        AFNPhysicalStructureAdapter.PhysicalDescriptor physical = resolution.physical().orElse(null);

        ServerState state = state(from.getServer(), directory);
        LiveDevice live = state.liveDevices.get(deviceId);
        // A live registration for another target or position means the caller is not the device
        // that is currently live.
        if (live != null && (live.target != target
            || !live.dimension.equals(from.dimension())
            || !live.controllerPos.equals(oldPos))) {
            return false;
        }
        WakeBatch batch = state.active.get(deviceId);
        // The old lease is released first, and the reference is cleared only once the release
        // succeeds, so a failed release leaves the batch's lease in place.
        if (batch != null && batch.physicalLease != null) {
            if (!AFNPhysicalStructureAdapter.release(batch.physicalLease)) {
                return false;
            }
            batch.physicalLease = null;
        }
        SourceHold hold = state.sourceHolds.get(deviceId);
        if (hold != null && !state.releaseSourceHoldNow(hold)) {
            return false;
        }
        // Any pending batch for the device is cancelled so nothing is delivered to the old
        // position.
        state.cancelTargetBatch(deviceId);

        UUID physicalId = physical == null ? null : physical.structureId();
        AFNPhysicalStructureAdapter.StoragePointer pointer = physical == null ? null : physical.pointer();
        // Each relocated endpoint is anchored to a single chunk: the chunk holding the new
        // controller.
        List<ChunkPos> footprint = List.of(new ChunkPos(newPos));
        for (EndpointEntry entry : old) {
            // The key, owner, frequency, credential, sequence and label are carried over
            // unchanged; only the location and physical binding are replaced.
            state.addEndpoint(new EndpointEntry(
                entry.key,
                entry.owner,
                to.dimension(),
                newPos,
                footprint,
                physicalId,
                pointer,
                entry.frequencyKey,
                entry.credential,
                entry.receiveEnabled,
                entry.sequence,
                entry.compiledKey,
                entry.deviceLabelKey
            ));
        }
        // The directory is marked dirty so the new positions are persisted.
        directory.setDirty();
        state.liveDevices.put(deviceId, new LiveDevice(to.dimension(), newPos, physicalId, target));
        state.warnedIdentityConflicts.remove(deviceId);
        // Signals held for the device are replayed to it at its new position.
        state.replayToLiveDevice(deviceId);
        return true;
    }

    private static EndpointSpec specificationOf(EndpointEntry endpoint) {
        return new EndpointSpec(
            endpoint.key.channelId(),
            endpoint.owner,
            endpoint.frequencyKey,
            endpoint.credential,
            endpoint.receiveEnabled,
            endpoint.footprint,
            endpoint.physicalStructureId,
            endpoint.physicalStoragePointer,
            endpoint.deviceLabelKey
        );
    }

    private static boolean removeStaleDevice(
        ServerLevel level,
        UUID deviceId,
        RemoteDirectoryData directory,
        UUID channelId,
        RemoteWakeTarget target
    ) {
        ServerState state = existingState(level.getServer());
        // If the state has not been built yet, it is created from the directory; with neither
        // state nor directory there is nothing to remove.
        if (state == null && directory != null) {
            state = state(level.getServer(), directory);
        }
        if (state == null) {
            return true;
        }
        EndpointEntry entry = state.directory.endpoints.get(new EndpointKey(deviceId, channelId));
        if (entry != null && !state.removeChannel(
            entry.dimension,
            deviceId,
            channelId,
            entry.controllerPos,
            target
        )) {
            return false;
        }
        maybeDispose(level.getServer(), state);
        return true;
    }

    private static void clearStaleTarget(
        RemoteWakeTarget target,
        UUID deviceId,
        UUID owner
    ) {
        // Clearing a stale configuration is best effort; a failing target is logged and does not
        // stop the remaining callbacks.
        try {
            target.clearLongSignalConfiguration(owner);
        } catch (RuntimeException | LinkageError exception) {
            DalteDex.LOGGER.warn(
                "Unable to clear stale AFN long-signal configuration for device {}",
                deviceId,
                exception
            );
        }
    }

    public static boolean syncDevice(
        Level level,
        UUID deviceId,
        BlockPos controllerPos,
        List<EndpointSpec> specifications,
        RemoteWakeTarget target
    ) {
        ServerLevel root = serverRoot(level);
        return root != null && syncDevice(root, deviceId, controllerPos, specifications, target);
    }

    public static Optional<UUID> registeredPhysicalStructure(ServerLevel level, UUID deviceId) {
        ServerLevel root = serverRoot(level);
        if (root == null || !validUuid(deviceId)) {
            return Optional.empty();
        }
        RemoteDirectoryData data = existingDirectory(root.getServer());
        if (data == null) {
            return Optional.empty();
        }
        // Only a structure id shared by every endpoint of the device counts.
        UUID result = null;
        for (EndpointEntry endpoint : data.endpointsForDevice(deviceId)) {
            UUID physical = endpoint.physicalStructureId;
            // Any endpoint without a physical structure, or two endpoints that differ, yields
            // empty; a device with no endpoints also yields empty.
            if (physical == null) {
                return Optional.empty();
            }
            if (result == null) {
                result = physical;
            } else if (!result.equals(physical)) {
                return Optional.empty();
            }
        }
        return Optional.ofNullable(result);
    }

    public static RegistrationStatus registrationStatus(ServerLevel level, UUID deviceId, UUID channelId) {
        if (level == null || !validUuid(deviceId) || !validUuid(channelId)) {
            return RegistrationStatus.MISSING;
        }
        RemoteDirectoryData data = existingDirectory(level.getServer());
        if (data == null) {
            return RegistrationStatus.MISSING;
        }
        EndpointKey key = new EndpointKey(deviceId, channelId);
        EndpointEntry endpoint = data.endpoints.get(key);
        if (endpoint == null) {
            return RegistrationStatus.MISSING;
        }
        ServerState state = existingState(level.getServer());
        // For a registered endpoint, the feature switch is checked before quota, so a disabled
        // feature reports FEATURE_DISABLED whatever the quota state.
        if (!AFNRemoteConfig.enabled()) {
            return RegistrationStatus.FEATURE_DISABLED;
        }
        if (state == null) {
            state = state(level.getServer(), data);
        }
        return state.admitted(endpoint) ? RegistrationStatus.ADMITTED : RegistrationStatus.QUOTA_DENIED;
    }

    public enum RegistrationStatus {
        MISSING,
        FEATURE_DISABLED,
        QUOTA_DENIED,
        ADMITTED
    }

    public static void unregisterLive(ServerLevel level, UUID deviceId) {
        if (level == null || !validUuid(deviceId)) {
            return;
        }
        ServerState state = existingState(level.getServer());
        if (state != null) {
            state.unregisterLive(level.dimension(), deviceId);
            maybeDispose(level.getServer(), state);
        }
    }

    public static void unregisterLive(Level level, UUID deviceId) {
        ServerLevel root = serverRoot(level);
        if (root != null) {
            unregisterLive(root, deviceId);
        }
    }

    public static void removeDevice(ServerLevel level, UUID deviceId, BlockPos controllerPos) {
        if (level == null || !validUuid(deviceId) || controllerPos == null) {
            return;
        }
        ServerState state = existingState(level.getServer());
        if (state == null) {
            RemoteDirectoryData data = existingDirectory(level.getServer());
            if (data == null) {
                return;
            }
            state = state(level.getServer(), data);
        }
        state.removeDevice(level.dimension(), deviceId, controllerPos, false);
        maybeDispose(level.getServer(), state);
    }

    public static void removeDevice(Level level, UUID deviceId, BlockPos controllerPos) {
        ServerLevel root = serverRoot(level);
        if (root != null) {
            removeDevice(root, deviceId, controllerPos);
        }
    }

    public static int clearOwner(MinecraftServer server, UUID owner) {
        if (server == null || !validUuid(owner) || !server.isSameThread()) {
            return 0;
        }
        RemoteDirectoryData data = directory(server);
        // The owner generation rotates before any channel is removed, so a channel that presented
        // the old generation fails the next generation check; if no new generation can be issued
        // the call returns -1 and nothing is removed.
        UUID generation = data.rotateOwnerGeneration(owner);
        if (generation == null) {
            diagnostic("owner.clear.reject owner={} reason=generation_capacity size={}",
                owner,
                data.ownerGenerations.size());
            return -1;
        }
        if (data.endpoints.size() == 0) {
            diagnostic("owner.clear owner={} devices=0 remaining=0 generation={}", owner, generation);
            return 0;
        }
        ServerState state = existingState(server);
        if (state == null) {
            state = state(server, data);
        }
        // Devices are collected first so the endpoint map is not changed while it is being
        // iterated.
        Set<UUID> candidates = new LinkedHashSet<>();
        for (EndpointEntry endpoint : data.endpoints.values()) {
            if (endpoint.quotaClaims.contains(owner)) {
                candidates.add(endpoint.key.deviceId());
            }
        }
        int removed = 0;
        Map<UUID, RemoteWakeTarget> callbacks = new LinkedHashMap<>();
        for (UUID deviceId : candidates) {
            List<EndpointEntry> entries = state.endpointsForDevice(deviceId);
            if (entries.isEmpty()) {
                continue;
            }
            LiveDevice live = state.liveDevices.get(deviceId);
            int before = data.endpoints.size();
            state.removeOwnerChannels(deviceId, owner);
            // A device counts as removed only when the endpoint total actually went down.
            if (data.endpoints.size() < before) {
                removed++;
                if (live != null) {
                    callbacks.put(deviceId, live.target);
                }
            }
        }
        maybeDispose(server, state);
        // Targets are notified only after the state has been updated and possibly disposed.
        for (Map.Entry<UUID, RemoteWakeTarget> callback : callbacks.entrySet()) {
            clearStaleTarget(callback.getValue(), callback.getKey(), owner);
        }
        diagnostic("owner.clear owner={} devices={} remaining={} generation={}",
            owner,
            removed,
            data.endpoints.size(),
            generation);
        return removed;
    }

    public static void emit(ServerLevel level, EndpointKey source, int strength, AFNWirelessPayload payload) {
        // Redstone strength must be in 0 to 15; anything outside is ignored without error.
        if (level == null || source == null || strength < 0 || strength > 15) {
            return;
        }
        ServerState state = existingState(level.getServer());
        if (state == null) {
            return;
        }
        if (!canonicalLevel(level)) {
            return;
        }
        state.emit(level, source, strength, payload);
        maybeDispose(level.getServer(), state);
    }

    public static void emit(Level level, EndpointKey source, int strength, AFNWirelessPayload payload) {
        ServerLevel root = serverRoot(level);
        if (root != null && source != null && strength >= 0 && strength <= 15) {
            emit(root, source, strength, payload);
        }
    }

    public static void emitPulse(
        ServerLevel level,
        EndpointKey source,
        int strength,
        AFNWirelessPayload payload,
        int durationTicks
    ) {
        // A pulse needs a strength of at least 1 and a positive duration; the duration is capped
        // at 1200 ticks, so a request for 5000 runs for 1200.
        if (level == null || source == null || strength <= 0 || strength > 15 || durationTicks <= 0) {
            return;
        }
        ServerState state = existingState(level.getServer());
        if (state == null || !canonicalLevel(level)) {
            return;
        }
        state.emitPulse(level, source, strength, payload, Math.min(durationTicks, 1200));
        maybeDispose(level.getServer(), state);
    }

    public static void emitPulse(
        Level level,
        EndpointKey source,
        int strength,
        AFNWirelessPayload payload,
        int durationTicks
    ) {
        ServerLevel root = serverRoot(level);
        if (root == null) {
            return;
        }
        emitPulse(root, source, strength, payload, durationTicks);
    }

    public static void cancelPulse(ServerLevel level, EndpointKey source) {
        if (level == null || source == null) {
            return;
        }
        ServerState state = existingState(level.getServer());
        if (state == null || !canonicalLevel(level)) {
            return;
        }
        state.cancelPulse(source);
        maybeDispose(level.getServer(), state);
    }

    public static void cancelPulse(Level level, EndpointKey source) {
        ServerLevel root = serverRoot(level);
        if (root != null) {
            cancelPulse(root, source);
        }
    }

    /**
     * Deliveries are kept in LinkedHashMaps so they are delivered in the order they were added.
     */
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
         * A value of -1 means the batch has not started, or has no release time scheduled.
         */
        long startedAt = -1L;
        long releaseAt = -1L;

        WakeBatch(UUID targetDevice) {
            this.targetDevice = targetDevice;
        }
    }

}
