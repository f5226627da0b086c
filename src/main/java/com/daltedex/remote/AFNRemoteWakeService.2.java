package com.daltedex.remote;
import com.daltedex.DalteDex;
import com.daltedex.data.BoardData;
import com.daltedex.network.AFNKey;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Admits remote-wake channels against per-Owner quotas and owner generations, and syncs devices
 * into the server-wide remote directory.
 */
public final class AFNRemoteWakeService {
    /**
     * This all-zero UUID stands for an absent generation, and it also signals mixed physical
     * identity in the returned results.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    private record NormalizedSpec(EndpointKey key, UUID owner,
            Couple<RedstoneLinkNetworkHandler.Frequency> frequencyKey, BoardData credential, boolean receiveEnabled,
            List<ChunkPos> footprint, UUID physicalStructureId,
            AFNPhysicalStructureAdapter.StoragePointer physicalStoragePointer, AFNKey compiledKey,
            String deviceLabelKey) {}

    public record ReplacementValidation(boolean accepted, String errorKey, int quota, int requested) {
        private static ReplacementValidation accepted(int quota, int requested) {
            return new ReplacementValidation(true, "", quota, requested);
        }

        private static ReplacementValidation rejected(String key, int quota, int requested) {
            return new ReplacementValidation(false, key, quota, requested);
        }

        /**
         * These match on the error key string, so the keys passed to rejected must stay identical
         * for the checks to work.
         */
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

    public static ReplacementValidation validateReplacement(MinecraftServer server, UUID deviceId,
                                                            UUID owner, Collection<UUID> currentRemoteIds,
                                                            Collection<UUID> newRemoteIds) {
        Objects.requireNonNull(server, "server");
        if (!validUuid(deviceId) || !validUuid(owner)) {
            return ReplacementValidation.rejected("message.create_afn.bridge.remote_invalid_identity", 0, 0);
        }
        Set<UUID> current = cleanIds(currentRemoteIds);
        Set<UUID> replacement = cleanIds(newRemoteIds);
        if (current == null || replacement == null) {
            return ReplacementValidation.rejected("message.create_afn.bridge.remote_invalid_identity", 0, 0);
        }
        // Removal never requires new acceptance.
        boolean pureRemoval = current.containsAll(replacement) && replacement.size() <= current.size();
        int quota = AFNRemoteQuotaData.quotaFor(server, owner);
        if (!AFNRemoteConfig.enabled() && !pureRemoval) {
            return ReplacementValidation.rejected(
                    "message.create_afn.bridge.remote_disabled", quota, replacement.size());
        }
        RemoteDirectoryData directory = existingDirectory(server);
        Map<UUID, List<List<UUID>>> otherDevices = new HashMap<>();
        if (directory != null) {
            for (EndpointEntry entry : directory.endpoints.values()) {
                if (!entry.key.deviceId().equals(deviceId)) {
                    otherDevices.computeIfAbsent(entry.key.deviceId(), ignored -> new ArrayList<>())
                            .add(entry.quotaClaims);
                }
            }
        }
        int other = deviceClaimTotal(otherDevices.values(), owner);
        // A negative total signals malformed claims on other devices, not an empty count, so it is
        // rejected as an identity error.
        if (other < 0) {
            return ReplacementValidation.rejected("message.create_afn.bridge.remote_invalid_identity",
                    quota, replacement.isEmpty() ? 0 : 1);
        }
        // The device adds at most one claim for its Owner, however many remote ids it lists. For
        // example, if other devices hold 2 claims, any non-empty replacement requests 3, and an
        // empty one requests 2.
        int requested = saturatingAdd(other, replacement.isEmpty() ? 0 : 1);
        if (requested > quota && !pureRemoval) {
            return ReplacementValidation.rejected("message.create_afn.bridge.remote_quota_exceeded",
                    quota, requested);
        }
        return ReplacementValidation.accepted(quota, requested);
    }

    public static ReplacementValidation validateClaimReplacement(MinecraftServer server, UUID deviceId,
                                                                 List<UUID> currentClaims, List<UUID> replacementClaims) {
        Objects.requireNonNull(server, "server");
        if (!validUuid(deviceId)) {
            return ReplacementValidation.rejected("message.create_afn.bridge.remote_invalid_identity", 0, 0);
        }
        Map<UUID, Integer> current = AFNRemoteAdmissionPlanner.deviceClaimCounts(
                Collections.singletonList(currentClaims));
        Map<UUID, Integer> replacement = AFNRemoteAdmissionPlanner.deviceClaimCounts(
                Collections.singletonList(replacementClaims));
        if (current == null || replacement == null) {
            return ReplacementValidation.rejected("message.create_afn.bridge.remote_invalid_identity", 0, 0);
        }
        // Pure removal here is checked per Owner, as a multiset. The change counts as removal only
        // if no Owner's claim count rises, so moving a claim from one Owner to another is not
        // removal.
        boolean pureRemoval = multisetContains(current, replacement);
        if (!AFNRemoteConfig.enabled() && !pureRemoval) {
            return ReplacementValidation.rejected(
                    "message.create_afn.bridge.remote_disabled", 0, replacement.values().stream().mapToInt(
                            Integer::intValue).sum());
        }
        Map<UUID, List<List<UUID>>> otherDevices = new HashMap<>();
        RemoteDirectoryData directory = existingDirectory(server);
        if (directory != null) {
            for (EndpointEntry entry : directory.endpoints.values()) {
                if (!entry.key.deviceId().equals(deviceId)) {
                    otherDevices.computeIfAbsent(entry.key.deviceId(), ignored -> new ArrayList<>())
                            .add(entry.quotaClaims);
                }
            }
        }
        Map<UUID, Integer> otherClaims = deviceClaimTotals(otherDevices.values());
        if (otherClaims == null) {
            return ReplacementValidation.rejected("message.create_afn.bridge.remote_invalid_identity", 0, 0);
        }
        // The accepted result reports the tightest quota and the largest demand across all Owners
        // in the replacement. For example, Owner A has quota 4 and requests 2, and Owner B has
        // quota 2 and requests 2, so the result holds quota 2 and requested 2.
        int acceptedQuota = Integer.MAX_VALUE;
        int acceptedRequested = 0;
        for (Map.Entry<UUID, Integer> claim : replacement.entrySet()) {
            int quota = AFNRemoteQuotaData.quotaFor(server, claim.getKey());
            // Claims held by this device are excluded from the other-device totals, so
            // re-registering the same claims does not count them twice.
            int requested = saturatingAdd(otherClaims.getOrDefault(claim.getKey(), 0), claim.getValue());
            if (requested > quota && !pureRemoval) {
                return ReplacementValidation.rejected("message.create_afn.bridge.remote_quota_exceeded",
                        quota, requested);
            }
            acceptedQuota = Math.min(acceptedQuota, quota);
            acceptedRequested = Math.max(acceptedRequested, requested);
        }
        // An empty replacement reports quota 0 rather than the MAX_VALUE seed, because no Owner
        // was checked.
        return ReplacementValidation.accepted(replacement.isEmpty() ? 0 : acceptedQuota, acceptedRequested);
    }

    public static ReplacementValidation validateRegisteredClaimReplacement(MinecraftServer server, UUID deviceId,
                                                                           List<UUID> replacementClaims) {
        Objects.requireNonNull(server, "server");
        List<List<UUID>> currentChannels = new ArrayList<>();
        RemoteDirectoryData directory = existingDirectory(server);
        if (directory != null && validUuid(deviceId)) {
            // Channels are read in ENDPOINT_ORDER so the expanded current claims line up with the
            // order used when upsertChannelDetailed builds its replacement.
            directory.endpointsForDevice(deviceId).stream()
                    .sorted(ENDPOINT_ORDER)
                    .forEach(entry -> currentChannels.add(entry.quotaClaims));
        }
        List<UUID> current = AFNRemoteAdmissionPlanner.expandClaimCounts(
                AFNRemoteAdmissionPlanner.deviceClaimCounts(currentChannels));
        if (current == null) {
            return ReplacementValidation.rejected("message.create_afn.bridge.remote_invalid_identity", 0, 0);
        }
        return validateClaimReplacement(server, deviceId, current, replacementClaims);
    }

    public static boolean syncDevice(ServerLevel level, UUID deviceId, BlockPos controllerPos, List<EndpointSpec> specifications,
                                     RemoteWakeTarget target) {
        diagnostic("sync.begin device={} pos={} dim={} specs={} target={}", deviceId,
                positionLabel(controllerPos), level == null ? "<none>" : level.dimension().location(),
                specifications == null ? -1 : specifications.size(),
                target == null ? "<none>" : target.remoteDeviceId());
        if (!canonicalLevel(level) || !validUuid(deviceId) || controllerPos == null
                || specifications == null || target == null || !deviceId.equals(target.remoteDeviceId())) {
            diagnostic("sync.reject device={} reason=argument_or_noncanonical_level", deviceId);
            return false;
        }
        List<NormalizedSpec> normalized = normalizeSpecifications(deviceId, controllerPos,
                labelSpecifications(specifications, target));
        if (normalized == null) {
            diagnostic("sync.reject device={} reason=normalization", deviceId);
            return false;
        }
        UUID commonPhysical = commonPhysicalIdentity(normalized);
        // NIL_UUID from commonPhysicalIdentity means the specs name different physical structures.
        // Null means none of them names one, and the physical check below is then skipped.
        if (NIL_UUID.equals(commonPhysical)) {
            diagnostic("sync.reject device={} reason=mixed_physical_identity", deviceId);
            return false;
        }
        RemoteDirectoryData generations = null;
        if (!normalized.isEmpty()) {
            generations = existingDirectory(level.getServer());
            UUID staleOwner = null;
            UUID staleChannel = null;
            for (NormalizedSpec spec : normalized) {
                UUID owner = spec.owner();
                UUID presented;
                try {
                    presented = target.remoteChannelOwnerGeneration(spec.key().channelId(), owner);
                } catch (RuntimeException | LinkageError exception) {
                    DalteDex.LOGGER.warn("Unable to read AFN long-signal Owner generation for device {}", deviceId, exception);
                    // Fail closed on verifier faults instead of treating them as an authoritative first generation.
                    staleOwner = owner;
                    staleChannel = spec.key().channelId();
                    break;
                }
                // A missing generation is compared as NIL_UUID, so a channel that presents nothing
                // passes only while the expected generation is also NIL_UUID.
                if (presented == null) {
                    presented = NIL_UUID;
                }
                UUID expected = AFNRemoteWakeService.currentClaimGeneration(
                        level.getServer(), quotaClaims(spec.frequencyKey(), owner));
                if (!expected.equals(presented)) {
                    staleOwner = owner;
                    staleChannel = spec.key().channelId();
                        diagnostic("sync.reject device={} reason=stale_owner_generation owner={} expected={} presented={}",
                                deviceId, staleOwner, expected, presented);
                    break;
                }
            }
            if (staleOwner != null) {
                // The target's channel configuration is cleared only after the device was removed
                // from the directory, so a failed removal leaves both sides unchanged. The sync
                // reports false in either case.
                if (removeStaleDevice(level, deviceId, generations, staleChannel, target)) {
                    try {
                        target.clearLongSignalChannelConfiguration(staleChannel, staleOwner);
                    } catch (RuntimeException | LinkageError exception) {
                        DalteDex.LOGGER.warn("Unable to clear stale AFN long-signal channel {} on device {}",
                                staleChannel, deviceId, exception);
                    }
                }
                return false;
            }
        }
        if (!normalized.isEmpty() && commonPhysical != null) {
            AFNPhysicalStructureAdapter.Resolution resolution = AFNPhysicalStructureAdapter.resolve(level, controllerPos);
            UUID actualPhysical = resolution.physical()
                    .map(AFNPhysicalStructureAdapter.PhysicalDescriptor::structureId)
                    .orElse(null);
            if (!resolution.resolvedSafely() || !Objects.equals(commonPhysical, actualPhysical)) {
                diagnostic("sync.reject device={} reason=physical_resolution expected={} actual={} safe={}",
                        deviceId, commonPhysical, actualPhysical, resolution.resolvedSafely());
                return false;
            }
        }
        // An empty spec list means unregistering the device. It reuses the existing state, or
        // builds one over an existing directory, but it never creates a directory just to remove
        // from it.
        if (normalized.isEmpty()) {
            ServerState existing = existingState(level.getServer());
            if (existing == null) {
                RemoteDirectoryData data = existingDirectory(level.getServer());
                if (data != null) {
                    existing = state(level.getServer(), data);
                }
            }
            if (existing != null) {
                existing.removeDevice(level.dimension(), deviceId, controllerPos, true);
                maybeDispose(level.getServer(), existing);
            }
            diagnostic("sync.remove device={} pos={}", deviceId, positionLabel(controllerPos));
            return true;
        }
        RemoteDirectoryData directory = directory(level.getServer());
        ServerState state = state(level.getServer(), directory);
        boolean synced = state.syncDevice(level, deviceId, controllerPos, normalized, target);
        diagnostic("sync.end device={} ok={} pos={} physical={} directory={} live={}",
                deviceId, synced, positionLabel(controllerPos), commonPhysical,
                state.directory.endpoints.size(), state.liveDevices.containsKey(deviceId));
        maybeDispose(level.getServer(), state);
        return synced;
    }

    public static boolean upsertChannel(ServerLevel level, UUID deviceId, BlockPos controllerPos, EndpointSpec specification,
                                        RemoteWakeTarget target) {
        return upsertChannelDetailed(level, deviceId, controllerPos, specification, target).admitted();
    }

    public static ChannelUpsertResult upsertChannelDetailed(ServerLevel level, UUID deviceId, BlockPos controllerPos,
                                                            EndpointSpec specification, RemoteWakeTarget target) {
        // Only runs on the server thread, so the quota check, capacity check and commit are not interleaved.
        if (!canonicalLevel(level)
                || level.getServer() == null
                || !level.getServer().isSameThread()
                || !validUuid(deviceId)
                || controllerPos == null
                || specification == null
                || target == null
                || !deviceId.equals(target.remoteDeviceId())) {
            diagnostic("channel.upsert.reject device={} reason=argument_thread_or_level", deviceId);
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        RemoteDirectoryData existing = existingDirectory(level.getServer());
        List<EndpointEntry> siblings = new ArrayList<>();
        if (existing != null) {
            for (EndpointEntry endpoint : existing.endpoints.values()) {
                if (endpoint.key.deviceId().equals(deviceId)) {
                    siblings.add(endpoint);
                }
            }
            // Siblings are sorted so that the replacement list and the claim expansion follow
            // registration order, matching validateRegisteredClaimReplacement.
            siblings.sort(ENDPOINT_ORDER);
        }
        List<EndpointSpec> replacement = new ArrayList<>(siblings.size() + 1);
        boolean replaced = false;
        for (EndpointEntry sibling : siblings) {
            if (sibling.key.channelId().equals(specification.channelId())) {
                replacement.add(specification);
                replaced = true;
            } else {
                replacement.add(specificationOf(sibling));
            }
        }
        // A channel not yet registered is appended last, which matches the order it will get once
        // it is allocated the next sequence.
        if (!replaced) {
            replacement.add(specification);
        }

        // Validate the complete device transition before committing this channel.
        List<NormalizedSpec> normalized = normalizeSpecifications(deviceId, controllerPos,
                labelSpecifications(replacement, target));
        if (normalized == null) {
            diagnostic("channel.upsert.reject device={} channel={} reason=normalization",
                    deviceId, specification.channelId());
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        UUID commonPhysical = commonPhysicalIdentity(normalized);
        if (NIL_UUID.equals(commonPhysical)) {
            diagnostic("channel.upsert.reject device={} channel={} reason=mixed_physical_identity",
                    deviceId, specification.channelId());
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        // A channel keeps the Owner it was registered with.
        UUID incomingOwner = specification.owner();
        for (EndpointEntry sibling : siblings) {
            if (sibling.key.channelId().equals(specification.channelId())
                    && !incomingOwner.equals(sibling.owner)) {
                diagnostic("channel.upsert.reject device={} channel={} reason=owner_identity_conflict oldOwner={} newOwner={}",
                        deviceId, specification.channelId(), sibling.owner, incomingOwner);
                return ChannelUpsertResult.REGISTRATION_REJECTED;
            }
        }
        // Only the incoming channel's generation is checked here. The siblings were already
        // admitted with theirs.
        boolean generationReadable = true;
        for (NormalizedSpec spec : normalized) {
            if (!spec.key().channelId().equals(specification.channelId())) {
                continue;
            }
            UUID owner = spec.owner();
            UUID presented;
            try {
                presented = target.remoteChannelOwnerGeneration(spec.key().channelId(), owner);
            } catch (RuntimeException | LinkageError exception) {
                DalteDex.LOGGER.warn("Unable to read AFN long-signal Owner generation for device {}", deviceId, exception);
                // Do not let a verifier exception be interpreted as an authoritative first AFN generation.
                generationReadable = false;
                break;
            }
            if (presented == null) {
                presented = NIL_UUID;
            }
            UUID expected = AFNRemoteWakeService.currentClaimGeneration(
                    level.getServer(), quotaClaims(spec.frequencyKey(), owner));
            if (!expected.equals(presented)) {
                diagnostic("channel.upsert.reject device={} channel={} reason=stale_owner_generation owner={} expected={} presented={}",
                        deviceId, specification.channelId(), owner, expected, presented);
                generationReadable = false;
                break;
            }
        }
        if (!generationReadable) {
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        // The claims of every channel on the device are validated together, so the whole device's
        // quota impact is checked, not just the new channel's.
        List<List<UUID>> replacementChannelClaims = new ArrayList<>(normalized.size());
        for (NormalizedSpec spec : normalized) {
            replacementChannelClaims.add(quotaClaims(spec.frequencyKey(), spec.owner()));
        }
        List<UUID> replacementClaims = AFNRemoteAdmissionPlanner.expandClaimCounts(
                AFNRemoteAdmissionPlanner.deviceClaimCounts(replacementChannelClaims));
        if (replacementClaims == null) {
            diagnostic("channel.upsert.reject device={} channel={} reason=invalid_device_claims",
                    deviceId, specification.channelId());
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        ReplacementValidation quota = validateRegisteredClaimReplacement(
                level.getServer(), deviceId, replacementClaims);
        if (!quota.accepted()) {
            diagnostic("channel.upsert.reject device={} channel={} reason=quota requested={} quota={}",
                    deviceId, specification.channelId(), quota.requested(), quota.quota());
            // These checks map error keys to results, so they depend on the exact message strings
            // used in the rejections above.
            if (quota.ownerQuotaExceeded()) {
                return ChannelUpsertResult.OWNER_QUOTA_EXCEEDED;
            }
            if (quota.featureDisabled()) {
                return ChannelUpsertResult.FEATURE_DISABLED;
            }
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        int oldCount = siblings.size();
        // The projected directory size replaces this device's old endpoints with the new
        // normalized set. For example, with 10 entries, 3 siblings and 4 normalized specs, the
        // projected size is 11.
        int projectedSize = (existing == null ? 0 : existing.endpoints.size()) - oldCount + normalized.size();
        // Registration is rejected once the directory would exceed 65536 endpoints.
        if (projectedSize > 65536) {
            diagnostic("channel.upsert.reject device={} channel={} reason=directory_limit projected={}",
                    deviceId, specification.channelId(), projectedSize);
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        // A sequence is needed only when a new channel is added. Replacing an existing channel
        // reuses its entry.
        if (existing != null && !replaced && !existing.canAllocate(1)) {
            diagnostic("channel.upsert.reject device={} channel={} reason=sequence_limit",
                    deviceId, specification.channelId());
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        // The physical structure is resolved last, after the cheaper checks, and must match the
        // identity all specs agree on.
        if (commonPhysical != null) {
            AFNPhysicalStructureAdapter.Resolution resolution =
                    AFNPhysicalStructureAdapter.resolve(level, controllerPos);
            UUID actualPhysical = resolution.physical()
                    .map(AFNPhysicalStructureAdapter.PhysicalDescriptor::structureId)
                    .orElse(null);
            if (!resolution.resolvedSafely() || !Objects.equals(commonPhysical, actualPhysical)) {
                diagnostic("channel.upsert.reject device={} channel={} reason=physical_resolution expected={} actual={} safe={}",
                        deviceId, specification.channelId(), commonPhysical, actualPhysical, resolution.resolvedSafely());
                return ChannelUpsertResult.REGISTRATION_REJECTED;
            }
        }
        RemoteDirectoryData directory = directory(level.getServer());
        ServerState state = state(level.getServer(), directory);
        // The preflight lets the state refuse the change before syncDevice mutates it.
        // maybeDispose runs on both the refusal path and the success path, so a state created for
        // this call is not left behind.
        if (!state.canSyncDevice(level, deviceId, controllerPos, normalized, target)) {
            diagnostic("channel.upsert.reject device={} channel={} reason=state_preflight",
                    deviceId, specification.channelId());
            maybeDispose(level.getServer(), state);
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        boolean synced = state.syncDevice(level, deviceId, controllerPos, normalized, target);
        diagnostic("channel.upsert.end device={} channel={} ok={} siblings={}",
                deviceId, specification.channelId(), synced, normalized.size());
        maybeDispose(level.getServer(), state);
        return synced ? ChannelUpsertResult.ADMITTED : ChannelUpsertResult.REGISTRATION_REJECTED;
    }

    /**
     * Endpoints are ordered by allocation sequence first, with device and channel ids only
     * breaking ties, so the order is stable and total.
     */
    private static final Comparator<EndpointEntry> ENDPOINT_ORDER = Comparator
            .comparingLong((EndpointEntry entry) -> entry.sequence)
            .thenComparing(entry -> entry.key.deviceId())
            .thenComparing(entry -> entry.key.channelId());

}
