package com.daltedex.remote;

import com.daltedex.AFNItems;
import com.daltedex.DalteDex;
import com.daltedex.data.BoardData;
import com.daltedex.information.InformationFlowQueue;
import com.daltedex.information.InformationFlowScheduler;
import com.daltedex.internal.channel.ChannelApiBridge;
import com.daltedex.network.AFNKey;
import com.daltedex.network.AFNLinkRange;
import com.daltedex.network.AFNReceiverAddressIndex;
import com.daltedex.network.AFNWirelessPayload;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server-side registry of remote wake endpoints, their live devices and Owner quotas. */
public final class AFNRemoteWakeService {

    /**
     * Current loaded registration of one device: where it sits, its physical structure id (null
     * for an ordinary device) and its callback object. Other methods compare the target by
     * reference, not by device id, so a second object reporting the same device id counts as an
     * identity conflict rather than the same device.
     */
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
            // Stored as an immutable copy, so a mutable BlockPos handed in by the caller cannot
            // later shift the recorded controller position.
            this.controllerPos = controllerPos.immutable();
            this.physicalStructureId = physicalStructureId;
            this.target = target;
        }
    }

    /**
     * Live output of one source endpoint while its strength is positive. The owner, authentication
     * owners, dimension and keys are snapshots taken when the state is built; emit() keeps the
     * object and only updates strength and payload while the frequency key is unchanged, and
     * builds a new one when the key changes. targets holds the endpoint keys currently selected to
     * receive this emission.
     */
    private static final class EmissionState {
        final EndpointKey source;
        final UUID owner;
        final List<UUID> authenticationOwners;
        final ResourceKey<Level> dimension;
        final Couple<RedstoneLinkNetworkHandler.Frequency> key;
        final AFNKey compiledKey;
        int strength;
        AFNWirelessPayload payload;
        /**
         * Rewritten as a whole by rematchEmission; other methods only remove from it, and
         * reconcileSourceHold re-checks the hold whenever it shrinks.
         */
        final Set<EndpointKey> targets = new HashSet<>();

        EmissionState(EndpointEntry source, int strength, AFNWirelessPayload payload) {
            this.source = source.key;
            this.owner = source.owner;
            // Taken from the compiled key's own auth owners, falling back to the endpoint owner
            // when the key lists none, and computed once per emission, so an admission check
            // against a target credential uses this list rather than re-reading the endpoint.
            this.authenticationOwners = AFNRemoteWakeService.authenticationOwners(
                source.compiledKey, source.owner);
            this.dimension = source.dimension;
            // Copies the item stacks, so later edits to the endpoint's stacks cannot change the
            // key this emission was matched with.
            this.key = copyKey(source.frequencyKey);
            this.compiledKey = source.compiledKey;
            this.strength = strength;
            this.payload = payload;
        }
    }

    /**
     * Identifies one delivery by source endpoint, target channel and callback channel. A steady
     * emission uses the source's own channel as callback channel, while a timed pulse uses
     * timedPulseChannel of it, so a pulse and a steady wake from the same source to the same
     * target are different keys and can sit in one batch together. Code elsewhere tells them apart
     * by comparing callbackChannel with the source channel id.
     */
    private record DeliveryKey(EndpointKey source, UUID targetChannel,
        UUID callbackChannel) {
        /**
         * Steady-emission form: the callback channel is the source's own channel.
         */
        DeliveryKey(EndpointKey source, UUID targetChannel) {
            this(source, targetChannel, source.channelId());
        }
    }

    /**
     * Adds the target device to a DeliveryKey, which only holds the target channel;
     * information-flow permits are stored under this key so two devices sharing a channel id get
     * separate permits.
     */
    private record InformationDeliveryKey(DeliveryKey delivery,
        UUID targetDevice) {
    }

    /**
     * One wake bound for one target endpoint, either queued in a batch, or, once accepted,
     * recorded as held (steady) or kept in pulseDeliveries (one-shot). oneShot marks timed pulses;
     * clearAt is the tick at which an accepted pulse is withdrawn from the target and stays -1
     * until markDelivered sets it.
     */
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

        /**
         * Builds a steady delivery from an emission; the key uses the source's own channel as
         * callback channel.
         */
        Delivery(EmissionState emission, EndpointEntry target) {
            this.key = new DeliveryKey(emission.source, target.key.channelId);
            this.target = target.key;
            // First authentication owner that the target credential admits, or null when none
            // does; rematchEmission and emitPulse filter such targets out before a Delivery is
            // ever built.
            this.sourceOwner = admittedOwner(target.credential, emission.authenticationOwners);
            this.dimension = emission.dimension;
            this.sourceKey = copyKey(emission.key);
            this.compiledSourceKey = emission.compiledKey;
            this.oneShot = false;
            this.oneShotDurationTicks = 0;
            this.strength = emission.strength;
            this.payload = emission.payload;
        }

        /**
         * Builds a timed pulse delivery directly from the source endpoint, without an
         * EmissionState.
         */
        Delivery(EndpointEntry source, EndpointEntry target, int strength,
                AFNWirelessPayload payload, int durationTicks) {
            // Pulse keys use the derived pulse channel as callback channel, which keeps them apart
            // from the source's steady delivery to the same target.
            this.key = new DeliveryKey(
                    source.key, target.key.channelId, timedPulseChannel(source.key.channelId));
            this.target = target.key;
            this.sourceOwner = admittedOwner(target.credential,
                    authenticationOwners(source.compiledKey, source.owner));
            this.dimension = source.dimension;
            this.sourceKey = copyKey(source.frequencyKey);
            this.compiledSourceKey = source.compiledKey;
            this.oneShot = true;
            // Duration is clamped to 1..1200 ticks, e.g. 0 becomes 1 and 5000 becomes 1200.
            this.oneShotDurationTicks = Math.max(1, Math.min(1200, durationTicks));
            // Strength is clamped to 1..15, so a pulse never carries zero power.
            this.strength = Math.max(1, Math.min(15, strength));
            this.payload = payload;
        }

        /**
         * Refreshes a queued steady delivery in place, so a repeat enqueue neither duplicates the
         * entry nor counts it again in queuedDeliveries.
         */
        void update(EmissionState emission) {
            strength = emission.strength;
            payload = emission.payload;
        }

        /**
         * A repeated pulse takes the new strength and payload but only ever lengthens the
         * duration: with 100 stored, a 40-tick pulse leaves 100 and a 300-tick pulse raises it to
         * 300, never past 1200.
         */
        void updatePulse(int strength, AFNWirelessPayload payload, int durationTicks) {
            this.strength = Math.max(1, Math.min(15, strength));
            this.payload = payload;
            if (durationTicks > oneShotDurationTicks) {
                oneShotDurationTicks = Math.min(1200, durationTicks);
            }
        }
    }

    /**
     * Re-registers an ordinary device's channels in one step: every already registered channel is
     * carried forward and re-anchored to the controller's chunk, the supplied specs replace or add
     * channels, each supplied channel must present the current Owner generation, and quota is
     * re-checked only when the device's per-Owner claim counts change. canSyncDevice runs before
     * syncDevice so a rejection leaves runtime state untouched.
     */
    public static ChannelUpsertResult refreshChannelsDetailed(
        ServerLevel level,
        UUID deviceId,
        BlockPos controllerPos,
        List<EndpointSpec> specifications,
        RemoteWakeTarget target
    ) {
        // Runs only on the server thread of a root level, with a non-empty spec list and a target
        // whose device id matches; anything else is rejected before any state is read.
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
        // Claim lists of the channels as registered now, used below to tell whether the device's
        // per-Owner counts change.
        List<List<UUID>> existingClaims = new ArrayList<>();
        RemoteDirectoryData existing = existingDirectory(level.getServer());
        if (existing != null) {
            // Any registered sibling with a physical structure rejects the whole refresh; this
            // path only handles ordinary devices.
            for (EndpointEntry sibling : existing.endpointsForDevice(deviceId)) {
                if (sibling.physicalStructureId != null) {
                    return ChannelUpsertResult.REGISTRATION_REJECTED;
                }
                // specificationOf rebuilds the spec from the stored entry so it can be merged with
                // the supplied ones.
                EndpointSpec old = specificationOf(sibling);
                existingClaims.add(sibling.quotaClaims);
                // The carried channel keeps owner, key, credential, receive flag and label, but
                // its footprint shrinks to the controller's chunk only.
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
        // Records the channels supplied by the caller; only these are generation-checked below.
        Set<UUID> liveChannels = new HashSet<>();
        // Each supplied spec must be non-null, ordinary and appear once; a second spec for the
        // same channel id rejects the call.
        for (EndpointSpec specification : specifications) {
            if (specification == null || specification.physicalStructureId() != null
                || !liveChannels.add(specification.channelId())) {
                return ChannelUpsertResult.REGISTRATION_REJECTED;
            }
            EndpointSpec old = replacement.get(specification.channelId());
            // A supplied spec may not change the Owner of a registered channel.
            if (old != null && !old.owner().equals(specification.owner())) {
                return ChannelUpsertResult.REGISTRATION_REJECTED;
            }
            // Overwrites the carried spec for that channel; LinkedHashMap keeps carried channels
            // first and appends new ones.
            replacement.put(specification.channelId(), specification);
        }
        // labelSpecifications stamps the target's current name key on every spec unless it is
        // generic; normalization returns null for too many channels, an invalid credential, a bad
        // footprint or an inactive key.
        List<NormalizedSpec> normalized = normalizeSpecifications(deviceId, controllerPos,
            labelSpecifications(List.copyOf(replacement.values()), target));
        if (normalized == null) {
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        // One claim list per normalized channel, compared with the previous claims to decide
        // whether quota must be checked.
        List<List<UUID>> channelClaims = new ArrayList<>(normalized.size());
        for (NormalizedSpec specification : normalized) {
            channelClaims.add(quotaClaims(specification.frequencyKey(), specification.owner()));
        }
        // Every channel supplied by the caller must present the current owner generation.
        for (NormalizedSpec specification : normalized) {
            // Carried channels not supplied this time are exempt from the generation check.
            if (!liveChannels.contains(specification.key().channelId())) {
                continue;
            }
            UUID owner = specification.owner();
            UUID presented;
            // An exception from the target counts as a rejection, never as a missing generation.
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
            // A null from the target is compared as the nil UUID.
            if (!expected.equals(presented == null ? NIL_UUID : presented)) {
                return ChannelUpsertResult.REGISTRATION_REJECTED;
            }
        }
        // Per-Owner claim counts for the whole device, before and after; a null from the planner
        // means the claims could not be counted and rejects the refresh.
        Map<UUID, Integer> previousClaims = AFNRemoteAdmissionPlanner.deviceClaimCounts(existingClaims);
        Map<UUID, Integer> replacementClaims = AFNRemoteAdmissionPlanner.deviceClaimCounts(channelClaims);
        if (previousClaims == null || replacementClaims == null) {
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        // Replacement counts expanded back into a flat claim list for the quota check.
        List<UUID> claims = AFNRemoteAdmissionPlanner.expandClaimCounts(replacementClaims);
        if (claims == null) {
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        // Quota is checked only when the counts change; e.g. a refresh that only moves the anchor
        // or relabels keeps equal counts and skips the check.
        if (!previousClaims.equals(replacementClaims)) {
            ReplacementValidation admission = validateRegisteredClaimReplacement(
                level.getServer(), deviceId, claims);
            if (!admission.accepted()) {
                // Maps the validation's error key onto the result enum, defaulting to a plain
                // rejection.
                return admission.ownerQuotaExceeded()
                    ? ChannelUpsertResult.OWNER_QUOTA_EXCEEDED
                    : admission.featureDisabled()
                        ? ChannelUpsertResult.FEATURE_DISABLED
                        : ChannelUpsertResult.REGISTRATION_REJECTED;
            }
        }

        // directory() creates the saved directory if absent, and state() creates the ServerState
        // if none exists yet.
        ServerState state = state(level.getServer(), directory(level.getServer()));
        // Dry run of syncDevice's identity and capacity checks; syncDevice itself tears down the
        // device's live state on an identity conflict, which this preflight avoids.
        if (!state.canSyncDevice(level, deviceId, controllerPos, normalized, target)) {
            maybeDispose(level.getServer(), state);
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        // Any failure inside syncDevice after the preflight is still reported as a rejection.
        boolean refreshed = state.syncDevice(level, deviceId, controllerPos, normalized, target);
        maybeDispose(level.getServer(), state);
        return refreshed ? ChannelUpsertResult.ADMITTED : ChannelUpsertResult.REGISTRATION_REJECTED;
    }

    /**
     * Unregisters one channel of a device. Returns true when nothing is registered for it, false
     * on bad arguments, a wrong thread or a registration at a different location, and otherwise
     * the result of the state's removal.
     */
    public static boolean removeChannel(
        ServerLevel level,
        UUID deviceId,
        UUID channelId,
        BlockPos controllerPos,
        RemoteWakeTarget target
    ) {
        if (!canonicalLevel(level) || level.getServer() == null || !level.getServer().isSameThread()
            || !validUuid(deviceId) || !validUuid(channelId)
            || controllerPos == null || target == null || !deviceId.equals(target.remoteDeviceId())) {
            diagnostic("channel.remove.reject device={} channel={} reason=argument_thread_or_level",
                deviceId, channelId);
            return false;
        }
        // No saved directory means nothing to remove, which counts as success.
        RemoteDirectoryData data = existingDirectory(level.getServer());
        if (data == null) {
            return true;
        }
        // An unknown channel is likewise already removed.
        EndpointEntry endpoint = data.endpoints.get(new EndpointKey(deviceId, channelId));
        if (endpoint == null) {
            return true;
        }
        // Only a caller at the registered dimension and controller position may remove the
        // channel; a reused device id elsewhere gets false and a diagnostic.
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
        // Creates the state if needed so the removal also tears down emissions and batches.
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
        // Both levels must be root levels of the same server and the same dimension, so relocation
        // never crosses dimensions; it runs only on the server thread.
        if (!canonicalLevel(from) || !canonicalLevel(to) || !validUuid(deviceId)
            || from.getServer() != to.getServer() || !from.getServer().isSameThread()
            || !from.dimension().equals(to.dimension())
            || oldPos == null || newPos == null || target == null
            || !deviceId.equals(target.remoteDeviceId())) {
            return false;
        }
        // A device with no saved directory cannot be relocated.
        RemoteDirectoryData directory = existingDirectory(from.getServer());
        if (directory == null) {
            return false;
        }
        List<EndpointEntry> old = new ArrayList<>();
        // Every endpoint of the device must be registered at oldPos in the source dimension and
        // present the current claim generation; the first mismatch aborts before anything is
        // changed.
        for (EndpointEntry entry : directory.endpoints.values()) {
            if (!entry.key.deviceId().equals(deviceId)) {
                continue;
            }
            if (!entry.dimension.equals(from.dimension()) || !entry.controllerPos.equals(oldPos)) {
                return false;
            }
            // A null generation from the target fails the equality below and aborts.
            UUID generation = target.remoteChannelOwnerGeneration(entry.key.channelId(), entry.owner);
            if (!currentClaimGeneration(from.getServer(), entry.quotaClaims).equals(generation)) {
                return false;
            }
            old.add(entry);
        }
        // A device with no endpoints has nothing to relocate.
        if (old.isEmpty()) {
            return false;
        }
        // Decides whether newPos now lies inside a physical structure; an unsafe resolution
        // aborts.
        AFNPhysicalStructureAdapter.Resolution resolution =
            AFNPhysicalStructureAdapter.resolve(to, newPos);
        if (!resolution.resolvedSafely()) {
            return false;
        }
        // Null means the new position is ordinary.
        AFNPhysicalStructureAdapter.PhysicalDescriptor physical = resolution.physical().orElse(null);

        ServerState state = state(from.getServer(), directory);
        // A live registration with a different callback object or a different location aborts.
        LiveDevice live = state.liveDevices.get(deviceId);
        if (live != null && (live.target != target
            || !live.dimension.equals(from.dimension())
            || !live.controllerPos.equals(oldPos))) {
            return false;
        }
        // The batch's physical lease and the device's source hold are released before the batch is
        // cancelled; a failed release returns false with the endpoints still at the old position.
        WakeBatch batch = state.active.get(deviceId);
        if (batch != null && batch.physicalLease != null) {
            if (!AFNPhysicalStructureAdapter.release(batch.physicalLease)) {
                return false;
            }
            batch.physicalLease = null;
        }
        // releaseSourceHoldNow returns false while an acquisition or release is in progress, which
        // also aborts.
        SourceHold hold = state.sourceHolds.get(deviceId);
        if (hold != null && !state.releaseSourceHoldNow(hold)) {
            return false;
        }
        // Drops the device's queued and held wakes as a target; replayToLiveDevice below rematches
        // emissions so they are enqueued again at the new position.
        state.cancelTargetBatch(deviceId);

        // Physical identity and storage pointer for the new position, both null for an ordinary
        // position.
        UUID physicalId = physical == null ? null : physical.structureId();
        AFNPhysicalStructureAdapter.StoragePointer pointer = physical == null ? null : physical.pointer();
        // The new footprint is only the new controller's chunk.
        List<ChunkPos> footprint = List.of(new ChunkPos(newPos));
        for (EndpointEntry entry : old) {
            // addEndpoint replaces each entry under its key and reindexes it; sequence, owner,
            // key, credential and label are kept, so ordering and saved order stay the same.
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
        // Marks the directory for saving.
        directory.setDirty();
        // The live registration moves with the endpoints and keeps the same callback object.
        state.liveDevices.put(deviceId, new LiveDevice(to.dimension(), newPos, physicalId, target));
        state.warnedIdentityConflicts.remove(deviceId);
        // Rematches every emission so the device's channels are selected and delivered to again.
        state.replayToLiveDevice(deviceId);
        return true;
    }

    /**
     * Converts a stored entry back into an EndpointSpec, used when merging a device's existing
     * channels with new ones; the spec constructor copies and re-validates the values.
     */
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

    /**
     * Removes the channel whose presented generation was stale. Returns true when no state or
     * entry exists; when it is the device's last endpoint, ServerState.removeChannel removes the
     * whole device. False means the registry refused, and the caller then does not clear the
     * target's configuration.
     */
    private static boolean removeStaleDevice(
        ServerLevel level,
        UUID deviceId,
        RemoteDirectoryData directory,
        UUID channelId,
        RemoteWakeTarget target
    ) {
        // Reuses the running state, or builds one from the directory so removal also cleans
        // runtime state.
        ServerState state = existingState(level.getServer());
        if (state == null && directory != null) {
            state = state(level.getServer(), directory);
        }
        if (state == null) {
            return true;
        }
        // Looked up in the state's own directory rather than the one passed in.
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
        // The state may be empty after the removal.
        maybeDispose(level.getServer(), state);
        return true;
    }

    /**
     * Asks a target to drop its long-signal configuration for an Owner; failures are logged and
     * swallowed so one failing target does not stop clearOwner from notifying the rest.
     */
    private static void clearStaleTarget(
        RemoteWakeTarget target,
        UUID deviceId,
        UUID owner
    ) {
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

    /**
     * Accepts any Level and maps it to its root server level before delegating; returns false when
     * no server root can be found.
     */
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

    /**
     * Returns the device's physical structure id only when every endpoint shares it; a device with
     * no endpoints or any ordinary endpoint gets empty.
     */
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
        // E.g. endpoints with ids {S, S} give S; {S, T} or {S, null} give empty; no endpoints
        // leave result null and also give empty.
        for (EndpointEntry endpoint : data.endpointsForDevice(deviceId)) {
            UUID physical = endpoint.physicalStructureId;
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

    /**
     * Reports one channel's state in a fixed order: missing endpoint first, then disabled feature,
     * then quota admission.
     */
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
        // Checked after the lookup, so an unregistered channel reports MISSING even while the
        // feature is off.
        if (!AFNRemoteConfig.enabled()) {
            return RegistrationStatus.FEATURE_DISABLED;
        }
        if (state == null) {
            state = state(level.getServer(), data);
        }
        // A state is created if none exists so the admission cache can answer.
        return state.admitted(endpoint) ? RegistrationStatus.ADMITTED : RegistrationStatus.QUOTA_DENIED;
    }

    /**
     * Outcomes of registrationStatus, in the order they are checked.
     */
    public enum RegistrationStatus {
        MISSING,
        FEATURE_DISABLED,
        QUOTA_DENIED,
        ADMITTED
    }

    /**
     * Called when a device unloads; does nothing when no state exists.
     */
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

    /**
     * Permanently removes a device registered at controllerPos; if any of its endpoints sits
     * elsewhere, nothing is removed and an identity conflict is logged once.
     */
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
        // fromEmptySync false so a position mismatch is warned about.
        state.removeDevice(level.dimension(), deviceId, controllerPos, false);
        maybeDispose(level.getServer(), state);
    }

    public static void removeDevice(Level level, UUID deviceId, BlockPos controllerPos) {
        ServerLevel root = serverRoot(level);
        if (root != null) {
            removeDevice(root, deviceId, controllerPos);
        }
    }

    /**
     * Rotates the Owner's generation first, so any device still presenting the old one is rejected
     * at its next sync even if it is not loaded now, then removes every channel whose quota claims
     * include the Owner. Returns the number of devices that lost at least one endpoint, 0 for bad
     * input or a wrong thread, and -1 when the generation table is full.
     */
    public static int clearOwner(MinecraftServer server, UUID owner) {
        if (server == null || !validUuid(owner) || !server.isSameThread()) {
            return 0;
        }
        RemoteDirectoryData data = directory(server);
        // Rotation is saved even when no endpoint is affected.
        UUID generation = data.rotateOwnerGeneration(owner);
        if (generation == null) {
            diagnostic("owner.clear.reject owner={} reason=generation_capacity size={}",
                owner,
                data.ownerGenerations.size());
            return -1;
        }
        // An empty directory needs no state.
        if (data.endpoints.size() == 0) {
            diagnostic("owner.clear owner={} devices=0 remaining=0 generation={}", owner, generation);
            return 0;
        }
        ServerState state = existingState(server);
        if (state == null) {
            state = state(server, data);
        }
        // Candidate devices are collected first because removal changes data.endpoints while it
        // would be iterated.
        Set<UUID> candidates = new LinkedHashSet<>();
        for (EndpointEntry endpoint : data.endpoints.values()) {
            if (endpoint.quotaClaims.contains(owner)) {
                candidates.add(endpoint.key.deviceId());
            }
        }
        int removed = 0;
        Map<UUID, RemoteWakeTarget> callbacks = new LinkedHashMap<>();
        // Each candidate device is processed once; LinkedHashSet keeps discovery order.
        for (UUID deviceId : candidates) {
            List<EndpointEntry> entries = state.endpointsForDevice(deviceId);
            if (entries.isEmpty()) {
                continue;
            }
            // Read before removal, which may unregister the live device.
            LiveDevice live = state.liveDevices.get(deviceId);
            int before = data.endpoints.size();
            state.removeOwnerChannels(deviceId, owner);
            // A device counts once when the endpoint total dropped; e.g. removing 2 of its 3
            // channels adds 1.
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

    /**
     * Sets a source endpoint's steady output; 0 clears it and values outside 0..15 are ignored.
     * Only acts when a state already exists, which registration creates, so an emission before any
     * registration does nothing.
     */
    public static void emit(ServerLevel level, EndpointKey source, int strength, AFNWirelessPayload payload) {
        if (level == null || source == null || strength < 0 || strength > 15) {
            return;
        }
        ServerState state = existingState(level.getServer());
        if (state == null) {
            return;
        }
        // Checked after the state lookup; a non-root level is ignored here, while the Level
        // overload maps it to its root first.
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

    /**
     * Sends a timed pulse; strength must be 1..15 and the duration positive, and the duration is
     * capped at 1200 ticks before the state clamps it again.
     */
    public static void emitPulse(
        ServerLevel level,
        EndpointKey source,
        int strength,
        AFNWirelessPayload payload,
        int durationTicks
    ) {
        if (level == null || source == null || strength <= 0 || strength > 15 || durationTicks <= 0) {
            return;
        }
        ServerState state = existingState(level.getServer());
        if (state == null || !canonicalLevel(level)) {
            return;
        }
        // Pulses need an existing state, like steady emissions.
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

    /**
     * Withdraws every queued and delivered pulse from this source and closes its pulse information
     * permits.
     */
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
     * All work for one target device. deliveries are queued and not yet accepted; heldDeliveries
     * are keys of steady wakes the target accepted, which keep the batch and its loaded chunks or
     * lease alive; pulseDeliveries are accepted pulses kept until their clearAt. A batch sits in
     * pending until startPending loads it and then moves to active. startedAt drives the
     * chunk-load timeout, releaseAt the delayed release once the batch is empty (-1 when not
     * armed).
     */
    private static final class WakeBatch {
        final UUID targetDevice;
        /**
         * Insertion order decides which delivery's target startPending uses to pick the dimension
         * and controller.
         */
        final LinkedHashMap<DeliveryKey, Delivery> deliveries = new LinkedHashMap<>();
        /**
         * Keys only; the Delivery objects of held steady wakes are not kept.
         */
        final Set<DeliveryKey> heldDeliveries = new HashSet<>();
        /**
         * Accepted pulses stay here until clearAt, so they can be replayed to a reloaded target
         * and withdrawn on expiry.
         */
        final LinkedHashMap<DeliveryKey, Delivery> pulseDeliveries = new LinkedHashMap<>();
        ResourceKey<Level> dimension;
        BlockPos controllerPos;
        List<ChunkPos> forcedChunks = List.of();
        /**
         * Set from the first enqueued target; enqueue rejects a later target with a different
         * structure id.
         */
        UUID physicalStructureId;
        /**
         * Distinguishes "not yet set" from "set to null for an ordinary target".
         */
        boolean physicalIdentityInitialized;
        AFNPhysicalStructureAdapter.Lease physicalLease;
        /**
         * Kept across requeues, so the timeout counts from the first start.
         */
        long startedAt = -1L;
        long releaseAt = -1L;

        WakeBatch(UUID targetDevice) {
            this.targetDevice = targetDevice;
        }
    }

    /**
     * Keeps a source device's chunks or physical structure loaded while at least one of its
     * emissions has a real target, so the emission persists while nobody is near the source.
     * reasons holds the source endpoint keys that need the hold; an empty set arms a delayed
     * release. The acquiring and releasing flags stop a release and an acquisition from running
     * inside one another.
     */
    private static final class SourceHold {
        final UUID sourceDevice;
        ResourceKey<Level> dimension;
        BlockPos controllerPos;
        List<ChunkPos> footprint;
        UUID physicalStructureId;
        AFNPhysicalStructureAdapter.StoragePointer physicalStoragePointer;
        /**
         * One entry per emitting endpoint of this device; the hold lives while any remains.
         */
        final Set<EndpointKey> reasons = new HashSet<>();
        /**
         * Ordinary chunks force-loaded under the device UUID as ticket owner.
         */
        final List<ChunkPos> acquiredChunks = new ArrayList<>();
        /**
         * Storage-pointer chunks force-loaded for a physical source under its controller position
         * as ticket owner.
         */
        final List<ChunkPos> physicalHoldingChunks = new ArrayList<>();
        AFNPhysicalStructureAdapter.Lease physicalLease;
        long releaseAt = -1L;
        /**
         * Starts at the creation tick so the first acquisition may run at once.
         */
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

        /**
         * A chunk hold counts as a lease only once every footprint chunk was acquired; a partial
         * acquisition does not.
         */
        boolean hasLease() {
            return physicalLease != null || (!acquiredChunks.isEmpty() && !acquisitionIncomplete);
        }

        /**
         * A physical hold matches on dimension and structure id only, since the structure may move
         * its controller; an ordinary hold also needs the same controller position.
         */
        boolean sameIdentity(EndpointEntry source) {
            return dimension.equals(source.dimension)
                    && Objects.equals(physicalStructureId, source.physicalStructureId)
                    && (physical() || controllerPos.equals(source.controllerPos));
        }

        /**
         * Footprints are compared only for ordinary holds.
         */
        boolean sameFootprint(EndpointEntry source) {
            return physical() || footprint.equals(source.footprint);
        }

        /**
         * Copies the source's location data; the footprint list is copied so later changes to the
         * source cannot alter it.
         */
        void updateIdentity(EndpointEntry source) {
            dimension = source.dimension;
            controllerPos = source.controllerPos.immutable();
            footprint = List.copyOf(source.footprint);
            physicalStructureId = source.physicalStructureId;
            physicalStoragePointer = source.physicalStoragePointer;
        }
    }

    /**
     * Runtime view of one server's directory plus everything transient: live devices, emissions,
     * information permits, pending and active wake batches and source holds. receivers indexes
     * receiving endpoints by compiled key, owners answers quota admission, and queuedDeliveries
     * counts queued entries across all batches. The static helpers create it lazily and dispose of
     * it when disposable() holds.
     */
    private static final class ServerState {
		final MinecraftServer server;
		final RemoteDirectoryData directory;
		final AFNRemoteQuotaData quotaData;
		/**
		 * Only receive-enabled endpoints are added, by index().
		 */
		final AFNReceiverAddressIndex<EndpointEntry> receivers = new AFNReceiverAddressIndex<>();
		/**
		 * Admission cache in ENDPOINT_ORDER, grouping endpoints by device and weighing each by its
		 * quota claims; admitted() queries it with the server's default quota.
		 */
		final AFNRemoteAdmissionCache<EndpointEntry> owners = new AFNRemoteAdmissionCache<>(
			ENDPOINT_ORDER, endpoint -> endpoint.key.deviceId(), endpoint -> endpoint.quotaClaims);
        final Map<UUID, LiveDevice> liveDevices = new HashMap<>();
		final Map<EndpointKey, EmissionState> emissions = new HashMap<>();
        /**
         * Information-flow permits for payload deliveries still waiting for capacity, grouped by
         * source endpoint; empty inner maps are removed so isEmpty() stays a cheap check.
         */
        final Map<EndpointKey, Map<InformationDeliveryKey, InformationFlowQueue.Permit>> informationPermits =
                new HashMap<>();
        /**
         * LinkedHashMap so startPending starts batches in the order they were queued.
         */
        final LinkedHashMap<UUID, WakeBatch> pending = new LinkedHashMap<>();
		final Map<UUID, WakeBatch> active = new HashMap<>();
		final Map<UUID, SourceHold> sourceHolds = new HashMap<>();
        final Set<UUID> warnedIdentityConflicts = new HashSet<>();
		/**
		 * Counter advanced once per tick(); every retry, release and expiry time is in these
		 * ticks, not world time.
		 */
		long tick;

        /**
         * Clears every reason and then either releases at once or arms the delayed release.
         */
        private void releaseSourceHold(UUID device, boolean immediate) {
            SourceHold hold = sourceHolds.get(device);
            if (hold == null) {
                return;
            }
            hold.reasons.clear();
            if (immediate) {
                releaseSourceHoldNow(hold);
            } else {
                armSourceRelease(hold);
            }
        }

        /**
         * Iterates a copy because a successful release removes the hold from the map.
         */
        private void releaseAllSourceHolds() {
            for (SourceHold hold : new ArrayList<>(sourceHolds.values())) {
                hold.reasons.clear();
                releaseSourceHoldNow(hold);
            }
        }

        /**
         * Per tick: a hold without reasons is released once its delay expires; otherwise every 20
         * ticks, or sooner when it has no lease and its retry time is due, each reason is
         * re-checked and dropped when its emission ended, lost its targets or admission, or its
         * source is neither live nor merely unloaded. Surviving holds refresh a physical lease
         * every 5 ticks and then (re)acquire their lease.
         */
        private void tickSourceHolds() {
            if (sourceHolds.isEmpty()) return;
            for (SourceHold hold : new ArrayList<>(sourceHolds.values())) {
                if (hold.reasons.isEmpty()) {
                    // Arms the release on the first tick the reasons are found empty; -1 means not
                    // armed.
                    if (hold.releaseAt < 0L) {
                        armSourceRelease(hold);
                    }
                    if (hold.releaseAt >= 0L && tick >= hold.releaseAt) {
                        releaseSourceHoldNow(hold);
                    }
                    continue;
                }
                // Any remaining reason cancels a pending release.
                hold.releaseAt = -1L;
                // The full audit runs every 20 ticks; e.g. at tick 40 all holds are audited, at
                // tick 41 only those without a lease whose retry is due.
                if ((tick % 20L) == 0L
                    || (!hold.hasLease() && tick >= hold.retryAt)) {
                    // Iterates a copy because reasons are removed inside the loop.
                    for (EndpointKey reason : new ArrayList<>(hold.reasons)) {
                        EmissionState emission = emissions.get(reason);
                        EndpointEntry entry = directory.endpoints.get(reason);
                        if (emission == null || entry == null || emission.strength <= 0
                            || emission.targets.isEmpty()
                            || !AFNRemoteConfig.enabled()
                            || !admitted(entry) || !hasRealTarget(emission)
                            || (!validSourceLive(liveDevices.get(reason.deviceId()), entry)
                                && !isSourceTemporarilyUnloaded(emission))) {
                            hold.reasons.remove(reason);
                        }
                    }
                }
                if (hold.reasons.isEmpty()) {
                    armSourceRelease(hold);
                    continue;
                }
                // Refreshes the lease every 5 ticks; on failure the lease is released so
                // acquisition starts fresh next tick, or retried in 20 ticks if even the release
                // fails.
                if (hold.physicalLease != null && Math.floorMod(tick, 5L) == 0L
                    && !AFNPhysicalStructureAdapter.refresh(hold.physicalLease)) {
                    if (AFNPhysicalStructureAdapter.release(hold.physicalLease)) {
                        hold.physicalLease = null;
                        hold.retryAt = tick + 1L;
                    } else {
                        hold.retryAt = tick + 20L;
                    }
                }
                // Skips itself when the hold already has a lease or its retry time has not come.
                ensureSourceLease(hold);
            }
        }

        /**
         * True when the emission is positive, its device has no live registration, but the source
         * endpoint is still registered; this lets a hold keep a source whose chunk unloaded.
         */
        private boolean isSourceTemporarilyUnloaded(EmissionState emission) {
            if (emission == null || emission.strength <= 0) {
                return false;
            }
            LiveDevice live = liveDevices.get(emission.source.deviceId());
            EndpointEntry entry = directory.endpoints.get(emission.source);
            return live == null && entry != null;
        }

        /**
         * Re-delivers an emission straight to an already selected target, outside any queue.
         */
        private boolean deliverLoaded(EmissionState emission, EndpointEntry target) {
            return deliverLoaded(new Delivery(emission, target), target);
        }

        /**
         * Re-checks every delivery rule at delivery time because the directory may have changed
         * since queuing: source and target still registered, target the same entry object as
         * expected, Owner still authenticated, same dimension, receive enabled, both admitted,
         * credential and compiled key accepted. The target must then be live and loaded and any
         * payload permit ready; true only when acceptRemoteWake returned normally.
         */
        private boolean deliverLoaded(Delivery delivery, EndpointEntry expectedTarget) {
            EndpointEntry source = directory.endpoints.get(delivery.key.source());
            EndpointEntry target = directory.endpoints.get(delivery.target);
            // The identity test catches a target entry replaced by addEndpoint after the caller
            // looked it up.
            if (source == null || target == null || target != expectedTarget
                || !authenticationOwners(source.compiledKey, source.owner)
                    .contains(delivery.sourceOwner)
                || !source.dimension.equals(delivery.dimension)
                || !target.dimension.equals(delivery.dimension)
                || !target.receiveEnabled || !admitted(source) || !admitted(target)
                || !target.credential.admitsTransmitterOwner(delivery.sourceOwner)
                || !target.compiledKey.accepts(delivery.compiledSourceKey)) {
                if (AFNRemoteConfig.diagnostics()) {
                    diagnostic("deliver.reject source={} target={} reason={}",
                        endpointLabel(delivery.key.source()), endpointLabel(delivery.target),
                        deliveryRejectReason(source, target, expectedTarget, delivery));
                }
                return false;
            }
            // The live check comes after the registry checks, so an unloaded target leaves its
            // delivery queued.
            LiveDevice live = liveDevices.get(target.key.deviceId());
            if (!validLive(live, target)) {
                diagnosticTargetLiveFailure(target, live);
                diagnostic("deliver.reject source={} target={} reason=invalid_target_live live={} targetPhysical={}",
                    endpointLabel(delivery.key.source()), endpointLabel(delivery.target),
                    live == null ? "absent" : "present",
                    target.physicalStructureId);
                return false;
            }
            // A payload still waiting for information capacity returns false without diagnostics;
            // the caller keeps the delivery queued.
            if (!informationReady(delivery)) return false;
            try {
                // Passes a copy of the source key so the target cannot change the stored key.
                live.target.acceptRemoteWake(target.key.channelId(), delivery.key.source().deviceId(),
                    delivery.key.callbackChannel(), delivery.sourceOwner,
                    copyKey(delivery.sourceKey), delivery.strength, delivery.payload);
                diagnostic("deliver.accept source={} target={} strength={} payload={}",
                    endpointLabel(delivery.key.source()), endpointLabel(delivery.target),
                    delivery.strength, delivery.payload == null ? "<none>" : delivery.payload.revision());
                return true;
            } catch (RuntimeException | LinkageError runtimeException) {
                DalteDex.LOGGER.warn("Remote AFN delivery to {} failed",
                    target.key, runtimeException);
                return false;
            }
        }

        /**
         * Deliveries without payload or with zero strength pass at once. The first attempt tries
         * an immediate acquire from the server's queue; failing that, a permit is taken and stored
         * under the delivery and target device. Later calls wait until the permit reports ready,
         * then close and remove it and let the delivery proceed.
         */
        private boolean informationReady(Delivery delivery) {
            if (delivery.payload == null || delivery.strength <= 0) return true;
            Map<InformationDeliveryKey, InformationFlowQueue.Permit> byTarget =
                informationPermits.get(delivery.key.source());
            InformationDeliveryKey key = new InformationDeliveryKey(
                delivery.key, delivery.target.deviceId());
            InformationFlowQueue.Permit permit = byTarget == null
                ? null : byTarget.get(key);
            // No stored permit means this is the first attempt for this delivery.
            if (permit == null) {
                InformationFlowQueue queue = InformationFlowScheduler.queue(server);
                if (queue.tryAcquire(delivery.payload)) return true;
                if (byTarget == null) {
                    byTarget = new HashMap<>();
                    informationPermits.put(delivery.key.source(), byTarget);
                }
                permit = queue.permit();
                byTarget.put(key, permit);
            }
            // Still waiting; the permit stays stored for the next try.
            if (!permit.ready(delivery.payload)) return false;
            permit.close();
            byTarget.remove(key);
            // Empty inner maps are dropped so waitingForInformation can stop early on an empty
            // map.
            if (byTarget.isEmpty()) {
                informationPermits.remove(delivery.key.source());
            }
            return true;
        }

        /**
         * True when any queued delivery of the batch holds a pending permit; tickActive uses it to
         * keep such a batch from timing out.
         */
        private boolean waitingForInformation(WakeBatch batch) {
            if (informationPermits.isEmpty()) return false;
            for (Delivery delivery : batch.deliveries.values()) {
                Map<InformationDeliveryKey, InformationFlowQueue.Permit> byTarget =
                    informationPermits.get(delivery.key.source());
                InformationFlowQueue.Permit permit = byTarget == null
                    ? null : byTarget.get(new InformationDeliveryKey(delivery.key,
                        delivery.target.deviceId()));
                if (permit != null && permit.pending()) return true;
            }
            return false;
        }

        /**
         * pulses selects which permits close: a permit whose callback channel differs from the
         * source's own channel belongs to a timed pulse. clearEmission passes false to close only
         * steady ones, cancelPulse passes true.
         */
        private void cancelInformation(EndpointKey source, boolean pulses) {
            Map<InformationDeliveryKey, InformationFlowQueue.Permit> byTarget =
                informationPermits.get(source);
            if (byTarget == null) return;
            byTarget.entrySet().removeIf(entry -> {
                // Same test as the DeliveryKey kinds: only steady deliveries use the source
                // channel as callback.
                boolean pulse = !entry.getKey().delivery().callbackChannel()
                    .equals(source.channelId());
                if (pulse != pulses) return false;
                entry.getValue().close();
                return true;
            });
            if (byTarget.isEmpty()) informationPermits.remove(source);
        }

        /**
         * Closes the single permit for one delivery to one device, if any.
         */
        private void cancelInformationDelivery(DeliveryKey delivery, UUID targetDevice) {
            Map<InformationDeliveryKey, InformationFlowQueue.Permit> byTarget =
                informationPermits.get(delivery.source());
            if (byTarget == null) return;
            InformationFlowQueue.Permit permit = byTarget.remove(
                new InformationDeliveryKey(delivery, targetDevice));
            if (permit != null) permit.close();
            if (byTarget.isEmpty()) informationPermits.remove(delivery.source());
        }

        /**
         * Closes every permit addressed to one target endpoint, across all sources, then drops the
         * emptied inner maps.
         */
        private void cancelInformationTarget(EndpointKey target) {
            for (Map<InformationDeliveryKey, InformationFlowQueue.Permit> byTarget
                : informationPermits.values()) {
                byTarget.entrySet().removeIf(entry -> {
                    if (!entry.getKey().targetDevice().equals(target.deviceId())
                        || !entry.getKey().delivery().targetChannel().equals(target.channelId())) {
                        return false;
                    }
                    entry.getValue().close();
                    return true;
                });
            }
            informationPermits.values().removeIf(Map::isEmpty);
        }

        /**
         * Mirrors deliverLoaded's checks in the same order, so the first failing one names the
         * reason; keep both lists in step. Returns "unknown" when none fails.
         */
        private String deliveryRejectReason(EndpointEntry source, EndpointEntry target,
            EndpointEntry expectedTarget, Delivery delivery) {
            if (source == null) return "source_endpoint_absent";
            if (target == null) return "target_endpoint_absent";
            if (target != expectedTarget) return "target_entry_replaced";
            if (!authenticationOwners(source.compiledKey, source.owner)
                .contains(delivery.sourceOwner)) return "source_owner_not_in_emission";
            if (!source.dimension.equals(delivery.dimension)) return "source_dimension_mismatch";
            if (!target.dimension.equals(delivery.dimension)) return "target_dimension_mismatch";
            if (!target.receiveEnabled) return "target_receive_disabled";
            if (!admitted(source)) return "source_quota_denied";
            if (!admitted(target)) return "target_quota_denied";
            if (!target.credential.admitsTransmitterOwner(delivery.sourceOwner))
                return "target_credential_denied";
            if (!target.compiledKey.accepts(delivery.compiledSourceKey)) return "compiled_key_rejected";
            return "unknown";
        }

        /**
         * Prefers the active batch over the pending one for the device.
         */
        private WakeBatch batchFor(UUID device) {
            WakeBatch activeBatch = active.get(device);
            return activeBatch != null ? activeBatch : pending.get(device);
        }

        /**
         * True when the target already accepted a steady wake from this source.
         */
        private boolean heldDelivery(EndpointKey source, EndpointEntry target) {
            WakeBatch batch = batchFor(target.key.deviceId());
            return batch != null && batch.heldDeliveries.contains(
                new DeliveryKey(source, target.key.channelId()));
        }

        /**
         * Forgets a held wake and lets finishEmptyBatch arm a release or drop the batch.
         */
        private void dropHeldDelivery(EndpointKey source, EndpointEntry target) {
            DeliveryKey key = new DeliveryKey(source, target.key.channelId());
            WakeBatch batch = batchFor(target.key.deviceId());
            if (batch == null || !batch.heldDeliveries.remove(key)) return;
            // Tells finishEmptyBatch whether this batch is the active one.
            finishEmptyBatch(batch, active.get(batch.targetDevice) == batch);
        }

        /**
         * Logs each condition of validSourceLive separately to show which one failed; returns at
         * once when diagnostics are off.
         */
        private void diagnosticSourceLiveFailure(String reason, EndpointEntry source,
            LiveDevice live) {
            if (!diagnosticsEnabled() || source == null) return;
            ServerLevel level = server.getLevel(source.dimension);
            boolean dimension = live != null && live.dimension.equals(source.dimension);
            boolean callback = live != null && live.target != null
                && source.key.deviceId().equals(live.target.remoteDeviceId());
            boolean physicalExpected = source.physicalStructureId != null;
            boolean physical = physicalExpected && live != null
                && Objects.equals(live.physicalStructureId, source.physicalStructureId);
            boolean anchor = !physicalExpected && live != null
                && sameOrdinaryAnchor(live, source);
            // Shifting a block coordinate right by 4 gives its chunk coordinate, e.g. x = 31 gives
            // chunk 1 and x = -1 gives chunk -1.
            boolean loaded = level != null && level.getChunkSource().hasChunk(
                source.controllerPos.getX() >> 4, source.controllerPos.getZ() >> 4);
            diagnostic("source.live.reject phase={} source={} endpointPos={} livePos={} endpointPhysical={} livePhysical={} dimension={} callback={} physicalIdentity={} ordinaryAnchor={} controllerChunkLoaded={} livePresent={}",
                reason, endpointLabel(source.key), positionLabel(source.controllerPos),
                live == null ? "<none>" : positionLabel(live.controllerPos),
                source.physicalStructureId, live == null ? null : live.physicalStructureId,
                dimension, callback, physical, anchor, loaded, live != null);
        }

        /**
         * Target-side counterpart of diagnosticSourceLiveFailure; additionally reports whether the
         * whole footprint is loaded.
         */
        private void diagnosticTargetLiveFailure(EndpointEntry target,
            LiveDevice live) {
            if (!diagnosticsEnabled() || target == null) return;
            ServerLevel level = server.getLevel(target.dimension);
            boolean dimension = live != null && live.dimension.equals(target.dimension);
            boolean callback = live != null && live.target != null
                && target.key.deviceId().equals(live.target.remoteDeviceId());
            boolean physicalExpected = target.physicalStructureId != null;
            boolean physical = physicalExpected && live != null
                && Objects.equals(live.physicalStructureId, target.physicalStructureId);
            boolean anchor = !physicalExpected && live != null
                && sameOrdinaryAnchor(live, target);
            boolean controllerLoaded = level != null && level.getChunkSource().hasChunk(
                target.controllerPos.getX() >> 4, target.controllerPos.getZ() >> 4);
            // Physical targets skip the footprint check, so the value stays equal to the
            // controller check.
            boolean footprintLoaded = controllerLoaded;
            if (level != null && !physicalExpected) {
                for (ChunkPos chunk : target.footprint) {
                    if (!level.getChunkSource().hasChunk(chunk.x, chunk.z)) {
                        footprintLoaded = false;
                        break;
                    }
                }
            }
            diagnostic("target.live.reject target={} endpointPos={} livePos={} endpointPhysical={} livePhysical={} dimension={} callback={} physicalIdentity={} ordinaryAnchor={} controllerChunkLoaded={} footprintLoaded={} livePresent={}",
                endpointLabel(target.key), positionLabel(target.controllerPos),
                live == null ? "<none>" : positionLabel(live.controllerPos),
                target.physicalStructureId, live == null ? null : live.physicalStructureId,
                dimension, callback, physical, anchor, controllerLoaded, footprintLoaded, live != null);
        }

        /**
         * Decides whether a target can receive now. The live registration must be in the same
         * dimension and its callback must report the same device id. A physical target also needs
         * the same structure id and a block entity that is not removed; an ordinary one needs a
         * matching anchor, its controller chunk and every footprint chunk loaded.
         */
        private boolean validLive(LiveDevice live, EndpointEntry target) {
            if (live == null || !live.dimension.equals(target.dimension)
                || !target.key.deviceId().equals(live.target.remoteDeviceId()))
                return false;
            ServerLevel level = server.getLevel(target.dimension);
            // Physical targets are checked without chunk loading.
            if (target.physicalStructureId != null) {
                return level != null
                    && Objects.equals(live.physicalStructureId,
                        target.physicalStructureId)
                    && (!(live.target instanceof BlockEntity blockEntity)
                        || !blockEntity.isRemoved());
            }
            // Rejects a live registration anchored elsewhere.
            if (!sameOrdinaryAnchor(live, target)) return false;
            if (level == null || !level.getChunkSource().hasChunk(
                target.controllerPos.getX() >> 4, target.controllerPos.getZ() >> 4))
                return false;
            for (ChunkPos chunk : target.footprint) {
                if (!level.getChunkSource().hasChunk(chunk.x, chunk.z))
                    return false;
            }
            // A block entity target must be the very block entity now at the controller, which
            // rejects a stale instance after the block was replaced.
            return !(live.target instanceof BlockEntity blockEntity)
                || level.getBlockEntity(target.controllerPos) == blockEntity;
        }

        /**
         * Decides whether a source endpoint can emit now; used by emit, pulses, rematching and
         * source holds.
         */
        private boolean validSourceLive(LiveDevice live, EndpointEntry source) {
            if (live == null || !live.dimension.equals(source.dimension)
                || !source.key.deviceId().equals(live.target.remoteDeviceId()))
                return false;
            ServerLevel level = server.getLevel(source.dimension);
            if (source.physicalStructureId != null) {
                return level != null
                    && Objects.equals(live.physicalStructureId,
                        source.physicalStructureId)
                    && (!(live.target instanceof BlockEntity blockEntity)
                        || !blockEntity.isRemoved());
            }
            // Unlike a target, a source only needs its controller chunk loaded,
            // not the whole footprint.
            if (!sameOrdinaryAnchor(live, source)) return false;
            if (level == null || !level.getChunkSource().hasChunk(
                source.controllerPos.getX() >> 4, source.controllerPos.getZ() >> 4))
                return false;
            return !(live.target instanceof BlockEntity blockEntity)
                || level.getBlockEntity(source.controllerPos) == blockEntity;
        }

        /**
         * Decides whether a live registration is still at an endpoint's anchor. E.g. live at
         * (5,64,5) and endpoint at (10,64,12) share chunk (0,0), so a target that is not a block
         * entity matches, while a block entity only matches at the exact position.
         */
        private boolean sameOrdinaryAnchor(LiveDevice live, EndpointEntry entry) {
            if (live.controllerPos.equals(entry.controllerPos)) return true;
            // A BlockEntity occupies one controller cell. Neighboring
            // compatible blocks therefore cannot share an anchor.
            if (live.target instanceof BlockEntity) return false;
            // Other targets keep their anchor anywhere within the same chunk.
            return new ChunkPos(live.controllerPos)
                .equals(new ChunkPos(entry.controllerPos));
        }

        /**
         * Recomputes which receivers an emission reaches. A removed source drops the emission; an
         * invalid source drops it too unless its hold still has reasons and strength is positive;
         * a disabled feature or unadmitted source only clears its targets. Otherwise up to
         * maxFanoutPerEmission eligible receivers are selected, stale targets withdrawn, and each
         * selected target kept, re-delivered or enqueued. refreshExisting true, from emit, pushes
         * new strength and payload to targets already selected.
         */
        private void rematchEmission(EmissionState emission, boolean refreshExisting) {
            EndpointEntry source = directory.endpoints.get(emission.source);
            if (source == null) {
                diagnostic("rematch.drop source={} reason=endpoint_removed", endpointLabel(emission.source));
                clearEmission(emission.source);
                return;
            }
            // The source must be live and loaded to emit.
            LiveDevice sourceLive = liveDevices.get(emission.source.deviceId());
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
            // The emission object survives, so it can be rematched once the feature or admission
            // returns.
            if (!AFNRemoteConfig.enabled() || !admitted(source)) {
                diagnostic("rematch.drop source={} reason=feature_or_source_quota enabled={} admitted={}",
                        endpointLabel(emission.source), Boolean.valueOf(AFNRemoteConfig.enabled()),
                        Boolean.valueOf(admitted(source)));
                clearEmissionTargets(emission);
                return;
            }
            // Sorting by ENDPOINT_ORDER means the selection sees receivers in registration order
            // rather than index order.
            List<EndpointEntry> candidates = new ArrayList<>(receivers.candidates(source.compiledKey));
            candidates.sort(ENDPOINT_ORDER);
            // A device never wakes itself, and only receivers in the same dimension whose
            // credential admits an authentication owner and whose key accepts the source key are
            // eligible.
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
            // Keys of the new selection, used to withdraw targets no longer selected.
            Set<EndpointKey> selectedKeys = new HashSet<>();
            for (EndpointEntry target : selected)
                selectedKeys.add(target.key);
            // First pass: a previous target not in the new selection is withdrawn from the loaded
            // device and its queued or held delivery cancelled.
            for (EndpointKey stale : new ArrayList<>(emission.targets)) {
                if (!selectedKeys.contains(stale)) {
                    emission.targets.remove(stale);
                    removeLoaded(stale, emission.source);
                    cancelDelivery(emission.source, stale);
                }
            }
            Set<EndpointKey> retained = new HashSet<>();
            // retained collects the targets that end up selected; targets not placed here are
            // withdrawn below.
            for (EndpointEntry target : selected) {
                boolean existing = emission.targets.contains(target.key);
                // During an audit (refreshExisting false) a target that still holds its wake is
                // left alone, and one that lost it is re-enqueued.
                if (existing && !refreshExisting) {
                    boolean stillLeased = heldDelivery(emission.source, target);
                    if (stillLeased) {
                        diagnostic("rematch.retain source={} target={} existing=true leased=true live={}",
                                endpointLabel(emission.source), endpointLabel(target.key),
                                Boolean.valueOf(liveDevices.containsKey(target.key.deviceId())));
                        retained.add(target.key);
                    } else {
                        // Removed before enqueue so only the retained set decides final
                        // membership.
                        emission.targets.remove(target.key);
                        boolean queued = enqueue(emission, target);
                        diagnostic("rematch.retry source={} target={} existing=true leased=false queued={}",
                                endpointLabel(emission.source), endpointLabel(target.key), Boolean.valueOf(queued));
                        if (queued)
                            retained.add(target.key);
                    }
                    continue;
                }
                // A target holding this source's wake is re-delivered directly, so a new strength
                // or payload reaches it at once; if that fails the held mark is dropped and the
                // wake queued again.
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
                // A new target is queued; enqueue fails when the global queue is full or the batch
                // belongs to another physical identity, and the target is then not retained.
                boolean queued = enqueue(emission, target);
                diagnostic("rematch.enqueue source={} target={} physical={} leased=false queued={}",
                        endpointLabel(emission.source), endpointLabel(target.key), Boolean.valueOf(target.physicalStructureId != null),
                        Boolean.valueOf(queued));
                if (queued)
                    retained.add(target.key);
            }
            // Second pass: targets that were not retained, such as failed enqueues, are also
            // withdrawn.
            for (EndpointKey stale : new ArrayList<>(emission.targets)) {
                if (!retained.contains(stale)) {
                    removeLoaded(stale, emission.source);
                    cancelDelivery(emission.source, stale);
                }
            }
            // Replaces the target set with the retained one.
            emission.targets.clear();
            emission.targets.addAll(retained);
            diagnostic("rematch.end source={} retained={} sourceHold={} pending={} active={}",
                    endpointLabel(emission.source), Integer.valueOf(emission.targets.size()),
                    Boolean.valueOf(sourceHolds.containsKey(emission.source.deviceId())),
                    Integer.valueOf(pending.size()), Integer.valueOf(active.size()));
            // The hold depends on having a real target, so it is reconsidered after every rematch.
            reconcileSourceHold(emission);
        }

        /**
         * Adds the emission as a reason to its device's source hold when it is eligible and the
         * source is live; otherwise removes the reason and arms a release once the hold has none
         * left. A hold for another identity or footprint is released first, and if that cannot
         * finish yet no hold is attached this time.
         */
        private void reconcileSourceHold(EmissionState emission) {
            EndpointKey sourceKey = emission.source;
            SourceHold hold = sourceHolds.get(sourceKey.deviceId());
            EndpointEntry source = directory.endpoints.get(sourceKey);
            // The identity check against the map rejects an emission object that was cleared or
            // replaced.
            boolean eligible = source != null
                    && emissions.get(sourceKey) == emission
                    && emission.strength > 0
                    && !emission.targets.isEmpty()
                    && AFNRemoteConfig.enabled()
                    && admitted(source)
                    && hasRealTarget(emission);
            if (!eligible) {
                if (hold != null && hold.reasons.remove(sourceKey) && hold.reasons.isEmpty())
                    armSourceRelease(hold);
                return;
            }
            // A hold is only created or extended while the source is loaded; a source that
            // unloaded keeps an existing hold through tickSourceHolds instead.
            LiveDevice live = liveDevices.get(sourceKey.deviceId());
            if (!validSourceLive(live, source)) {
                diagnosticSourceLiveFailure("source_hold", source, live);
                if (hold != null && hold.reasons.remove(sourceKey) && hold.reasons.isEmpty())
                    armSourceRelease(hold);
                return;
            }
            // A hold bound to an old location is released before a new one is built.
            if (hold != null && (!hold.sameIdentity(source) || !hold.sameFootprint(source))) {
                hold.reasons.clear();
                if (!releaseSourceHoldNow(hold))
                    return;
                hold = null;
            }
            // A new hold starts with its retry time at this tick, so ensureSourceLease can acquire
            // at once.
            if (hold == null) {
                hold = new SourceHold(source, tick);
                sourceHolds.put(sourceKey.deviceId(), hold);
            } else {
                // The storage pointer can change without changing identity, so it is refreshed in
                // place.
                hold.physicalStoragePointer = source.physicalStoragePointer;
            }
            hold.reasons.add(sourceKey);
            hold.releaseAt = -1L;
            ensureSourceLease(hold);
        }

        /**
         * True when at least one selected target still passes the delivery rules and has a queued
         * or held delivery from this source; without such a target a source hold would load chunks
         * for nothing.
         */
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
         * Looks up the steady-delivery key in both the queued and the held sets.
         */
        private boolean hasBatchDelivery(EndpointKey source, EndpointEntry target) {
            WakeBatch batch = batchFor(target.key.deviceId());
            if (batch == null)
                return false;
            DeliveryKey key = new DeliveryKey(source, target.key.channelId());
            return batch.deliveries.containsKey(key) || batch.heldDeliveries.contains(key);
        }

        /**
         * Acquires the hold's lease only when needed: reasons present, no lease yet, no
         * acquisition or release running, retry time reached and the feature enabled. The flag is
         * reset in finally so an exception cannot leave the hold stuck as acquiring.
         */
        private void ensureSourceLease(SourceHold hold) {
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

        /**
         * Physical sources get a structure lease from the adapter; on failure the chunk named by
         * the storage pointer is force-loaded and the attempt repeats in 20 ticks. Ordinary
         * sources force-load each footprint chunk under the device UUID, and any failure releases
         * what was taken and retries in 20 ticks.
         */
        private void attemptSourceLease(SourceHold hold) {
            ServerLevel level = server.getLevel(hold.dimension);
            if (level == null) {
                hold.retryAt = tick + 20L;
                return;
            }
            // Leftover chunks of a partial attempt must all be released before a new attempt
            // starts.
            if (hold.acquisitionIncomplete) {
                releaseSourceChunks(hold, level);
                if (!hold.acquiredChunks.isEmpty()) {
                    hold.retryAt = tick + 20L;
                    return;
                }
                hold.acquisitionIncomplete = false;
            }
            // Physical holds never use ordinary chunk tickets.
            if (hold.physical()) {
                Optional<AFNPhysicalStructureAdapter.Lease> lease = AFNPhysicalStructureAdapter.acquire(
                        level, hold.physicalStructureId, hold.physicalStoragePointer);
                if (lease.isPresent()) {
                    hold.physicalLease = lease.get();
                    hold.retryAt = tick;
                } else {
                    // Loads the storage chunk so the structure can become available for the next
                    // attempt.
                    ensurePhysicalHoldingChunk(hold, level);
                    hold.retryAt = tick + 20L;
                    logSourceFailure(hold, "physical");
                }
                return;
            }
            // Only footprints of one or two chunks are loaded.
            if (hold.footprint.isEmpty() || hold.footprint.size() > 2) {
                hold.retryAt = tick + 20L;
                logSourceFailure(hold, "invalid footprint");
                return;
            }
            // Tracks whether any chunk failed, so the partial acquisition can be rolled back.
            boolean failed = false;
            for (ChunkPos chunk : hold.footprint) {
                // Re-checked per chunk, so a hold that lost its reasons or a disabled feature
                // stops taking tickets mid-way.
                if (hold.reasons.isEmpty() || !AFNRemoteConfig.enabled()) {
                    failed = true;
                    break;
                }
                try {
                    // Adds a ticking force-load ticket owned by the device UUID; false means the
                    // ticket was not added.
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
            // A partial acquisition is marked incomplete so hasLease reports false and the next
            // attempt releases the rest first.
            if (failed) {
                hold.acquisitionIncomplete = true;
                releaseSourceChunks(hold, level);
                hold.retryAt = tick + 20L;
                logSourceFailure(hold, "chunk");
            } else {
                hold.acquisitionIncomplete = false;
                // Success lets ensureSourceLease run again without waiting.
                hold.retryAt = tick;
            }
        }

        /**
         * Logs a pending acquisition at most once per 100 ticks per hold.
         */
        private void logSourceFailure(SourceHold hold, String kind) {
            if (tick - hold.lastFailureLog >= 100L) {
                hold.lastFailureLog = tick;
                DalteDex.LOGGER.debug("AFN source hold {} pending for device {}", kind, hold.sourceDevice);
            }
        }

        /**
         * A hold that owns nothing is removed at once; otherwise the release is scheduled after
         * the configured delay, or done now when the delay is 0 or less. E.g. tick 1000 with a
         * delay of 100 sets releaseAt to 1100.
         */
        private void armSourceRelease(SourceHold hold) {
            if (!hold.reasons.isEmpty()) {
                hold.releaseAt = -1L;
                return;
            }
            // Nothing is loaded and no operation is running, so the hold can simply be forgotten.
            if (!hold.acquiring
                    && !hold.releasing
                    && hold.physicalLease == null
                    && hold.acquiredChunks.isEmpty()
                    && hold.physicalHoldingChunks.isEmpty()) {
                sourceHolds.remove(hold.sourceDevice, hold);
                hold.releaseAt = -1L;
                return;
            }
            // Configured release delay in ticks.
            int delay = AFNRemoteConfig.forceLoadReleaseDelayTicks();
            if (delay <= 0) {
                releaseSourceHoldNow(hold);
                return;
            }
            long candidate = tick + delay;
            // Saturate instead of wrapping around on overflow
            hold.releaseAt = candidate < tick ? Long.MAX_VALUE : candidate;
        }

        /**
         * Returns false without action while a release is already running; during an acquisition
         * it only schedules a retry on the next tick.
         */
        private boolean releaseSourceHoldNow(SourceHold hold) {
            if (hold.releasing)
                return false;
            // Releasing during an acquisition would undo tickets mid-loop, so it is deferred by
            // one tick.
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
         * Releases the physical lease, then ordinary chunks, then holding chunks. Anything left
         * behind, because the level is missing or a ticket release threw, schedules a retry in 20
         * ticks and keeps the hold registered; only full success removes it.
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
            // A chunk whose release threw is still listed, which blocks removal.
            if (hold.physicalLease != null
                    || !hold.acquiredChunks.isEmpty()
                    || !hold.physicalHoldingChunks.isEmpty()) {
                hold.releaseAt = tick + 20L;
                return false;
            }
            // remove(key, value) leaves a newer hold for the same device in place.
            sourceHolds.remove(hold.sourceDevice, hold);
            hold.releaseAt = -1L;
            hold.reasons.clear();
            return true;
        }

        /**
         * Removes each chunk only after its ticket release returned, so a chunk whose release
         * threw stays listed for a later attempt.
         */
        private void releaseSourceChunks(SourceHold hold, ServerLevel level) {
            for (ChunkPos chunk : new ArrayList<>(hold.acquiredChunks)) {
                try {
                    TICKETS.forceChunk(level, hold.sourceDevice, chunk.x, chunk.z, false, true);
                    // Removal follows the release call, so an exception skips it.
                    hold.acquiredChunks.remove(chunk);
                } catch (RuntimeException | LinkageError exception) {
                    DalteDex.LOGGER.warn("Unable to release AFN source hold for {}", chunk, exception);
                }
            }
        }

        /**
         * Force-loads the storage chunk a physical source needs, only when it is not loaded and
         * not already held; the ticket owner is the controller position, matching
         * releasePhysicalHoldingChunks.
         */
        private void ensurePhysicalHoldingChunk(SourceHold hold, ServerLevel level) {
            AFNPhysicalStructureAdapter.StoragePointer pointer = hold.physicalStoragePointer;
            if (pointer == null || hold.physicalHoldingChunks.contains(pointer.chunkPos()))
                return;
            ChunkPos holding = pointer.chunkPos();
            // An already loaded chunk needs no ticket.
            if (level.getChunkSource().hasChunk(holding.x, holding.z))
                return;
            try {
                // Recorded only when the ticket was actually added.
                if (TICKETS.forceChunk(level, hold.controllerPos, holding.x, holding.z, true, true))
                    hold.physicalHoldingChunks.add(holding);
            } catch (RuntimeException | LinkageError exception) {
                DalteDex.LOGGER.debug("Unable to bootstrap AFN physical source holding chunk {}", holding, exception);
            }
        }

        /**
         * Releases with the controller position as owner, as the chunk was added.
         */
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
        /**
         * Number of entries in the deliveries maps of all pending and active batches; enqueue
         * compares it with maxPendingWakeups, and every decrement clamps at 0.
         */
        int queuedDeliveries;

        /**
         * Fully unlinks one endpoint: it is withdrawn as a target of every emission, its permits,
         * queued deliveries and pulses are cancelled, its own emission is cleared, and it leaves
         * the directory, the device index, the quota usage index and the receiver and owner
         * indexes. Ignored when the directory holds a different object for the key.
         */
        private void removeEndpoint(EndpointEntry endpoint) {
            if (directory.endpoints.get(endpoint.key) != endpoint) {
                return;
            }
            // Iterates a copy because reconcileSourceHold can clear emissions.
            for (EmissionState emission : new ArrayList<>(emissions.values())) {
                if (emission.targets.remove(endpoint.key)) {
                    removeLoaded(endpoint.key, emission.source);
                    cancelDelivery(emission.source, endpoint.key);
                    reconcileSourceHold(emission);
                }
            }
            // Permits are closed before the queued deliveries that hold them are dropped.
            cancelInformationTarget(endpoint.key);
            cancelDeliveriesTo(endpoint.key);
            cancelPulse(endpoint.key);
            clearEmission(endpoint.key);
            // remove(key, value) only removes this exact entry.
            directory.endpoints.remove(endpoint.key, endpoint);
            directory.removeDeviceEndpointKey(endpoint.key);
            // Quota usage is recomputed lazily on the next query.
            directory.quotaUsageIndex.invalidate();
            unindex(endpoint);
        }

        /**
         * Drops every delivery addressed to one target endpoint, in its pending and in its active
         * batch.
         */
        private void cancelDeliveriesTo(EndpointKey target) {
            WakeBatch queued = pending.get(target.deviceId());
            if (queued != null) {
                cancelDeliveriesTo(queued, target.channelId(), false);
            }
            WakeBatch loaded = active.get(target.deviceId());
            if (loaded != null) {
                cancelDeliveriesTo(loaded, target.channelId(), true);
            }
        }

        /**
         * Removes queued entries, held keys and accepted pulses for one target channel,
         * withdrawing the pulses from the device, then lets finishEmptyBatch drop or arm the
         * batch.
         */
        private void cancelDeliveriesTo(WakeBatch batch, UUID targetChannel,
                                        boolean isActive) {
            // Permits for the channel are closed before the entries that hold them go.
            cancelInformationTarget(new EndpointKey(batch.targetDevice, targetChannel));
            int before = batch.deliveries.size();
            batch.deliveries.entrySet()
                    .removeIf(entry -> entry.getKey().targetChannel()
                            .equals(targetChannel));
            batch.heldDeliveries.removeIf(
                    key -> key.targetChannel().equals(targetChannel));
            for (Delivery delivery : new ArrayList<>(batch.pulseDeliveries.values())) {
                if (!delivery.target.channelId().equals(targetChannel)) {
                    continue;
                }
                removePulseLoaded(delivery);
                batch.pulseDeliveries.remove(delivery.key);
            }
            // Subtracts exactly the queued entries removed, e.g. 5 before and 3 after subtracts 2.
            queuedDeliveries = Math.max(0,
                    queuedDeliveries - (before - batch.deliveries.size()));
            finishEmptyBatch(batch, isActive);
        }

        private List<EndpointEntry> endpointsForDevice(UUID deviceId) {
            return directory.endpointsForDevice(deviceId);
        }

        private void clearDeviceEmissions(UUID deviceId) {
            for (EndpointKey source : new ArrayList<>(emissions.keySet())) {
                if (source.deviceId().equals(deviceId)) {
                    clearEmission(source);
                }
            }
        }

        /**
         * Stops all delivery, used when the feature is disabled or the server stops: permits
         * closed, every emission's targets cleared, pending batches discarded, active batches
         * emptied and released, then every source hold released. Emissions themselves stay so they
         * can be rematched once deliveries resume.
         */
        private void suspendDeliveries() {
            for (Map<InformationDeliveryKey,
                    InformationFlowQueue.Permit> permits : informationPermits.values()) {
                for (InformationFlowQueue.Permit permit : permits.values()) {
                    permit.close();
                }
            }
            informationPermits.clear();
            // Clearing targets also cancels their deliveries and reconciles holds.
            for (EmissionState emission : new ArrayList<>(emissions.values())) {
                clearEmissionTargets(emission);
            }
            for (WakeBatch batch : new ArrayList<>(pending.values())) {
                discardPending(batch);
            }
            // Held and queued selections are dropped from emissions before the batch is released.
            for (WakeBatch batch : new ArrayList<>(active.values())) {
                queuedDeliveries = Math.max(0, queuedDeliveries - batch.deliveries.size());
                dropBatchSelections(batch);
                for (Delivery delivery : new ArrayList<>(batch.pulseDeliveries.values())) {
                    removePulseLoaded(delivery);
                }
                batch.deliveries.clear();
                batch.heldDeliveries.clear();
                batch.pulseDeliveries.clear();
                releaseBatch(batch);
            }
            // Reset as a final reconciliation once every batch has been emptied.
            queuedDeliveries = 0;
            releaseAllSourceHolds();
        }

        /**
         * Used when the server stops: after suspension, emissions and live registrations are
         * dropped too.
         */
        void close() {
            suspendDeliveries();
            emissions.clear();
            liveDevices.clear();
        }

        /**
         * True when neither the directory nor any transient structure holds anything; maybeDispose
         * then removes the state from STATES.
         */
        boolean disposable() {
            return directory.endpoints.isEmpty() && liveDevices.isEmpty()
                    && emissions.isEmpty() && pending.isEmpty() && active.isEmpty()
                    && sourceHolds.isEmpty() && queuedDeliveries == 0;
        }

        /**
         * Warns once per device id until a successful sync or removal clears the mark.
         */
        private void identityConflict(UUID deviceId, ResourceKey<Level> oldDimension,
                                      BlockPos oldPos, ResourceKey<Level> newDimension,
                                      BlockPos newPos) {
            if (warnedIdentityConflicts.add(deviceId)) {
                DalteDex.LOGGER.warn(
                        "Rejected duplicate AFN remote device id {}: registered at {} {} but presented at {} {}",
                        deviceId, oldDimension.location(), oldPos,
                        newDimension.location(), newPos);
            }
        }

        /**
         * Handles a device unloading: its live registration is removed only when it is in the same
         * dimension.
         */
        void unregisterLive(ResourceKey<Level> dimension, UUID deviceId) {
            LiveDevice live = liveDevices.get(deviceId);
            // An unload reported from another dimension keeps the registration.
            if (live != null && live.dimension.equals(dimension)) {
                liveDevices.remove(deviceId);
            }
            SourceHold sourceHold = sourceHolds.get(deviceId);
            // Captured before the decision so the diagnostic shows what was seen.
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

        /**
         * True when any emission of the device has positive strength.
         */
        private boolean hasPositiveEmission(UUID deviceId) {
            for (EmissionState emission : emissions.values()) {
                if (emission.source.deviceId().equals(deviceId) && emission.strength > 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * All or nothing: if any endpoint of the device is registered elsewhere, nothing is
         * removed. fromEmptySync suppresses the conflict warning. Even a device without endpoints
         * has its emissions, target batch, source hold and live registration cleared.
         */
        void removeDevice(ResourceKey<Level> dimension, UUID deviceId, BlockPos controllerPos, boolean fromEmptySync) {
            List<EndpointEntry> entries = endpointsForDevice(deviceId);
            // A single endpoint at another place aborts the whole removal.
            for (EndpointEntry entry : entries) {
                if (entry.dimension.equals(dimension) && entry.controllerPos.equals(controllerPos)) {
                    continue;
                }
                if (!fromEmptySync) {
                    identityConflict(deviceId, entry.dimension, entry.controllerPos, dimension, controllerPos);
                }
                return;
            }
            // Emissions go first so clearing them does not reconcile holds against endpoints being
            // removed.
            clearDeviceEmissions(deviceId);
            for (EndpointEntry endpoint : entries) {
                removeEndpoint(endpoint);
            }
            cancelTargetBatch(deviceId);
            releaseSourceHold(deviceId, true);
            liveDevices.remove(deviceId);
            // Marks the directory for saving only when persisted endpoints were removed.
            if (!entries.isEmpty()) {
                directory.setDirty();
            }
            warnedIdentityConflicts.remove(deviceId);
        }

        /**
         * Removes the device's endpoints whose claims include the Owner. When every endpoint
         * claims the Owner the whole device is removed at the first endpoint's anchor; otherwise
         * only those endpoints go, e.g. 1 of 3 channels, leaving the device registered.
         */
        private void removeOwnerChannels(UUID deviceId, UUID owner) {
            List<EndpointEntry> entries = endpointsForDevice(deviceId);
            List<EndpointEntry> revoked = entries.stream()
                    .filter(entry -> entry.quotaClaims.contains(owner))
                    .toList();
            if (revoked.isEmpty()) {
                return;
            }
            // fromEmptySync true, so no conflict warning is logged.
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

        /**
         * Removes one channel. Returns true when it is not registered, false when it is registered
         * elsewhere or the live target is a different object. Removing the last endpoint removes
         * the whole device, so its live registration, hold and batches go too, and the result says
         * whether the key is really gone.
         */
        boolean removeChannel(
                ResourceKey<Level> dimension,
                UUID deviceId,
                UUID channelId,
                BlockPos controllerPos,
                RemoteWakeTarget target
        ) {
            EndpointKey key = new EndpointKey(deviceId, channelId);
            EndpointEntry endpoint = directory.endpoints.get(key);
            if (endpoint == null) {
                return true;
            }
            if (!endpoint.dimension.equals(dimension) || !endpoint.controllerPos.equals(controllerPos)) {
                return false;
            }
            // A live registration with a different callback object may not remove the channel.
            LiveDevice live = liveDevices.get(deviceId);
            if (live != null && live.target != target) {
                return false;
            }
            List<EndpointEntry> siblings = endpointsForDevice(deviceId);
            // With one endpoint left the whole device is removed.
            if (siblings.size() <= 1) {
                removeDevice(dimension, deviceId, controllerPos, false);
                return !directory.endpoints.containsKey(key);
            }
            removeEndpoint(endpoint);
            directory.setDirty();
            warnedIdentityConflicts.remove(deviceId);
            return true;
        }

        /**
         * Strength 0 or less clears the emission, except when the source is invalid only because
         * it unloaded while its hold still has reasons; then the retained positive emission is
         * kept. An unchanged strength, payload and key is a no-op. The same key updates the
         * emission in place; a changed key clears the old targets and starts a new EmissionState.
         * Every accepted change rematches with refreshExisting true.
         */
        void emit(ServerLevel level, EndpointKey sourceKey, int strength, AFNWirelessPayload payload) {
            EndpointEntry source = directory.endpoints.get(sourceKey);
            diagnostic("emit.begin tick={} source={} strength={} payload={} sourceEndpoint={} live={}",
                    tick,
                    endpointLabel(sourceKey),
                    strength,
                    payload == null ? "<none>" : payload.revision(),
                    source == null ? "absent" : "present",
                    liveDevices.containsKey(sourceKey.deviceId()));
            // A source missing from the directory or in another dimension has its emission
            // dropped.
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
            // A live source reporting 0 clears its emission.
            if (strength <= 0) {
                diagnostic("emit.clear source={} hadEmission={}", endpointLabel(sourceKey), emissions.containsKey(sourceKey));
                clearEmission(sourceKey);
                return;
            }
            // Payload compared with equals, keys by item and components.
            EmissionState emission = emissions.get(sourceKey);
            if (emission != null && emission.strength == strength && Objects.equals(emission.payload, payload)
                    && keysEqual(emission.key, source.frequencyKey)) {
                diagnostic("emit.noop source={} reason=unchanged", endpointLabel(sourceKey));
                return;
            }
            // Same key: update in place, keeping the selected targets for rematch to refresh.
            if (emission != null && keysEqual(emission.key, source.frequencyKey)) {
                emission.strength = strength;
                emission.payload = payload;
            } else {
                // A changed key may select different receivers, so the old targets are withdrawn
                // first.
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
            // refreshExisting true pushes the new strength and payload to targets already holding
            // this source's wake.
            rematchEmission(emission, true);
        }

        /**
         * Pulses are not stored as emissions and take no source hold; each selected receiver gets
         * a one-shot queued delivery. Silently dropped when the feature is off, the source is
         * missing, in another dimension, not live or not admitted.
         */
        void emitPulse(ServerLevel level, EndpointKey sourceKey, int strength, AFNWirelessPayload payload, int durationTicks) {
            if (!AFNRemoteConfig.enabled() || strength <= 0) {
                return;
            }
            EndpointEntry source = directory.endpoints.get(sourceKey);
            if (source == null || !source.dimension.equals(level.dimension())) {
                diagnostic("pulse.drop source={} reason=missing_endpoint_or_dimension", endpointLabel(sourceKey));
                return;
            }
            // Unlike a steady emission, an unloaded source cannot send a pulse.
            boolean sourceOk = validSourceLive(liveDevices.get(sourceKey.deviceId()), source)
                    && admitted(source);
            if (!sourceOk) {
                diagnostic("pulse.drop source={} reason=invalid_source_live_or_quota", endpointLabel(sourceKey));
                return;
            }
            // Same selection rules as rematchEmission, computed from the source endpoint directly.
            List<EndpointEntry> candidates = new ArrayList<>(receivers.candidates(source.compiledKey));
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

            // Duration clamped to 1..1200 ticks, e.g. 5000 becomes 1200.
            int normalizedDuration = Math.max(1, Math.min(20 * 60, durationTicks));
            for (EndpointEntry endpoint : selected) {
                enqueuePulse(source, endpoint, strength, payload, normalizedDuration);
            }
            diagnostic("pulse.plan source={} selected={} duration={} pending={} active={}",
                    endpointLabel(sourceKey), selected.size(), normalizedDuration, pending.size(), active.size());
        }

        /**
         * Pulse permits are closed first; the null check after that only guards the batch scans.
         */
        void cancelPulse(EndpointKey source) {
            cancelInformation(source, true);
            if (source == null) {
                return;
            }
            // Copies are scanned because removePulseFromBatch can drop batches from the maps.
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
            // Keys are collected first so the map is not changed while it is iterated.
            for (DeliveryKey key : keys) {
                if (batch.deliveries.remove(key) != null) {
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
            // The batch is dropped or armed for release if nothing remains.
            finishEmptyBatch(batch, isActive);
        }

        /**
         * Steady permits are closed first. Without a stored emission the source's steady
         * deliveries are still cancelled, which cleans batches that outlived their emission.
         */
        void clearEmission(EndpointKey source) {
            cancelInformation(source, false);
            EmissionState emission = emissions.remove(source);
            if (emission == null) {
                diagnostic("emission.clear source={} hadState=false", endpointLabel(source));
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
         * Withdraws the emission from each loaded target, cancels its queued and held steady
         * deliveries (queued pulses are kept), and reconciles its hold, which now has no target
         * and loses this reason.
         */
        private void clearEmissionTargets(EmissionState emission) {
            for (EndpointKey target : emission.targets) {
                removeLoaded(target, emission.source);
            }
            emission.targets.clear();
            cancelDeliveriesFrom(emission.source);
            reconcileSourceHold(emission);
        }
        /**
         * Last observed feature state, so tick() can detect switching on or off; the constructor
         * sets it from the config.
         */
        boolean deliveriesEnabled;

        /**
         * Tells a valid live target to drop one source's wake; a missing or unloaded target gets
         * no callback, and callback exceptions are logged.
         */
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

        /**
         * Closes the pulse's permit, then tells a valid live target to drop it using the pulse
         * callback channel, which keeps a steady wake from the same source in place.
         */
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

        /**
         * In an existing batch, a wake already held only cancels a pending release and a queued
         * one is updated in place; neither uses queue capacity. A new entry needs room in the
         * global queue and the batch's physical identity, and is added to the device's active or
         * pending batch, creating a pending one if needed.
         */
        private boolean enqueue(EmissionState emission, EndpointEntry target) {
            WakeBatch batch = active.get(target.key.deviceId());
            if (batch == null) batch = pending.get(target.key.deviceId());
            Delivery delivery = new Delivery(emission, target);
            if (batch != null) {
                // The held wake is already at the target; keeping the batch alive is enough.
                if (batch.heldDeliveries.contains(delivery.key)) {
                    batch.releaseAt = -1;
                    return true;
                }
                // Same key already queued: update strength and payload only.
                Delivery old = batch.deliveries.get(delivery.key);
                if (old != null) {
                    old.update(emission); return true;
                }
            }
            // Only queued entries count toward the limit; held wakes and accepted pulses do not.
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
            // The first target sets the batch's physical identity, null for ordinary.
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

        /**
         * Merges a pulse into an existing queued or accepted one for the same source and target,
         * else queues a new one-shot delivery under the same capacity and identity rules as
         * enqueue.
         */
        private boolean enqueuePulse(EndpointEntry source, EndpointEntry target, int strength,
                AFNWirelessPayload payload, int durationTicks) {
            WakeBatch batch = active.get(target.key.deviceId());
            if (batch == null) batch = pending.get(target.key.deviceId());
            Delivery candidate = new Delivery(source, target, strength, payload, durationTicks);
            if (batch != null) {
                // A queued pulse absorbs the new one through updatePulse.
                Delivery queued = batch.deliveries.get(candidate.key);
                if (queued != null) {
                    queued.updatePulse(strength, payload, durationTicks);
                    batch.releaseAt = -1;
                    return true;
                }
                // An accepted pulse is updated and re-delivered at once.
                Delivery delivered = batch.pulseDeliveries.get(candidate.key);
                if (delivered != null) {
                    delivered.updatePulse(strength, payload, durationTicks);
                    // Extend the expiry from the server's tick clock, only when the target accepted the pulse.
                    if (deliverLoaded(delivered, target)) {
                        long candidateExpiry = saturatedTickAdd(tick, delivered.oneShotDurationTicks);
                        delivered.clearAt = Math.max(delivered.clearAt, candidateExpiry);
                    }
                    batch.releaseAt = -1;
                    return true;
                }
            }
            // New pulses count toward the same global queue limit.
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

        /**
         * Moves an accepted delivery out of the queue. A pulse goes to pulseDeliveries with
         * clearAt = tick + duration, e.g. tick 500 with 40 ticks gives 540; a steady wake is
         * recorded as held. Without an active batch for the target nothing is recorded.
         */
        private void markDelivered(Delivery delivery) {
            WakeBatch batch = active.get(delivery.target.deviceId());
            if (batch == null) {
                diagnostic("delivery.mark source={} target={} batch=absent",
                        endpointLabel(delivery.key.source()), endpointLabel(delivery.target));
                return;
            }
            if (batch.deliveries.remove(delivery.key) != null) {
                queuedDeliveries = Math.max(0, queuedDeliveries - 1);
            }
            // Pulses are kept as whole Delivery objects so they can be replayed and withdrawn on
            // expiry.
            if (delivery.oneShot) {
                delivery.clearAt = saturatedTickAdd(tick, delivery.oneShotDurationTicks);
                batch.pulseDeliveries.put(delivery.key, delivery);
                batch.releaseAt = -1;
                diagnostic("delivery.pulse source={} target={} clearAt={}",
                        endpointLabel(delivery.key.source()), endpointLabel(delivery.target), delivery.clearAt);
                return;
            }
            // Held keys keep the batch active until the emission ends or moves.
            batch.heldDeliveries.add(delivery.key);
            batch.releaseAt = -1;
            diagnostic("delivery.held source={} target={} heldCount={} pending={} active={}",
                    endpointLabel(delivery.key.source()), endpointLabel(delivery.target),
                    batch.heldDeliveries.size(), pending.size(), active.size());
        }

        /**
         * Cancels one steady delivery from a source to a target endpoint in both the pending and
         * the active batch, closing its permit.
         */
        private void cancelDelivery(EndpointKey source, EndpointKey target) {
            DeliveryKey key = new DeliveryKey(source, target.channelId());
            cancelInformationDelivery(key, target.deviceId());
            cancelDeliveryIn(pending.get(target.deviceId()), key, false);
            cancelDeliveryIn(active.get(target.deviceId()), key, true);
        }

        /**
         * Drops a source's steady deliveries from every batch.
         */
        private void cancelDeliveriesFrom(EndpointKey source) {
            for (WakeBatch batch : new ArrayList<>(pending.values())) {
                removeSourceDeliveries(batch, source, false);
            }
            for (WakeBatch batch : new ArrayList<>(active.values())) {
                removeSourceDeliveries(batch, source, true);
            }
        }

        /**
         * Discards the device's pending batch and empties its active batch: selections are dropped
         * from emissions, accepted pulses withdrawn, then chunks or lease released.
         */
        private void cancelTargetBatch(UUID targetDevice) {
            WakeBatch queued = pending.get(targetDevice);
            if (queued != null) discardPending(queued);
            WakeBatch loading = active.get(targetDevice);
            if (loading != null) {
                // Only queued entries are counted in queuedDeliveries.
                queuedDeliveries = Math.max(0, queuedDeliveries - loading.deliveries.size());
                dropBatchSelections(loading);
                for (Delivery delivery : new ArrayList<>(loading.pulseDeliveries.values())) {
                    removePulseLoaded(delivery);
                }
                loading.deliveries.clear();
                loading.heldDeliveries.clear();
                loading.pulseDeliveries.clear();
                releaseBatch(loading);
            }
        }

        /**
         * Removes the source's queued steady deliveries and all its held keys from one batch,
         * adjusting the global count by the queued entries removed.
         */
        private void removeSourceDeliveries(WakeBatch batch, EndpointKey source, boolean isActive) {
            int before = batch.deliveries.size();
            // Queued timed pulses from this source are kept.
            batch.deliveries.entrySet().removeIf(entry -> entry.getKey().source().equals(source)
                    && !entry.getKey().callbackChannel().equals(timedPulseChannel(source.channelId())));
            batch.heldDeliveries.removeIf(key -> key.source().equals(source));
            queuedDeliveries = Math.max(0, queuedDeliveries - (before - batch.deliveries.size()));
            finishEmptyBatch(batch, isActive);
        }

        /**
         * Removes one key from a batch's queue and held set; the global count drops only when a
         * queued entry was removed.
         */
        private void cancelDeliveryIn(WakeBatch batch, DeliveryKey key, boolean isActive) {
            if (batch == null) return;
            boolean queued = batch.deliveries.remove(key) != null;
            boolean held = batch.heldDeliveries.remove(key);
            if (!queued && !held) return;
            // A held key was never counted in queuedDeliveries.
            if (queued) queuedDeliveries = Math.max(0, queuedDeliveries - 1);
            finishEmptyBatch(batch, isActive);
        }

        /**
         * Acts only when a batch has no queued work and no accepted pulses. A pending batch is
         * removed and any chunk it holds released; an active one is armed for release once it also
         * holds no steady wake.
         */
        private void finishEmptyBatch(WakeBatch batch, boolean isActive) {
            if (!batch.deliveries.isEmpty() || !batch.pulseDeliveries.isEmpty()) return;
            if (!isActive) {
                if (pending.remove(batch.targetDevice, batch)) releasePendingChunks(batch);
            } else if (batch.heldDeliveries.isEmpty()) {
                armRelease(batch);
            }
        }

        /**
         * Arming is idempotent: an already armed batch keeps its earlier time. E.g. tick 200 with
         * a delay of 100 gives 300; a delay of 0 or less releases at once.
         */
        private void armRelease(WakeBatch batch) {
            if (batch.releaseAt >= 0) return;
            int delay = AFNRemoteConfig.forceLoadReleaseDelayTicks();
            if (delay <= 0) { releaseBatch(batch); return; }
            long candidate = tick + delay;
            batch.releaseAt = candidate < tick ? Long.MAX_VALUE : candidate;
        }

        private void replayToLiveDevice(UUID deviceId) {
            // Re-delivers held persistent wakes and unexpired pulses to a device that became live.
            List<EndpointEntry> targets = endpointsForDevice(deviceId);
            for (EmissionState emission : new ArrayList<>(emissions.values())) {
                // Remembers which of the device's endpoints were selected before the rematch,
                // since an audit rematch leaves held targets as they are.
                Set<EndpointKey> previouslySelected = new HashSet<>();
                for (EndpointEntry target : targets) {
                    if (emission.targets.contains(target.key)) previouslySelected.add(target.key);
                }
                // refreshExisting false keeps held targets and re-enqueues targets that lost their
                // wake.
                rematchEmission(emission, false);
                // Targets still selected and held are re-delivered directly so the reloaded device
                // regains its state; success records the delivery again.
                for (EndpointKey targetKey : previouslySelected) {
                    if (!emission.targets.contains(targetKey)) continue;
                    EndpointEntry target = directory.endpoints.get(targetKey);
                    if (target == null || !heldDelivery(emission.source, target)) continue;
                    if (deliverLoaded(emission, target)) markDelivered(new Delivery(emission, target));
                    // A false return leaves the existing held delivery intact.
                }
            }
            // Accepted pulses are replayed only from the device's active batch.
            WakeBatch batch = active.get(deviceId);
            if (batch == null || batch.pulseDeliveries.isEmpty()) return;
            // Expired pulses are withdrawn; live ones are re-delivered without extending clearAt.
            for (Delivery delivery : new ArrayList<>(batch.pulseDeliveries.values())) {
                if (tick >= delivery.clearAt) { removePulseLoaded(delivery); batch.pulseDeliveries.remove(delivery.key); continue; }
                EndpointEntry target = directory.endpoints.get(delivery.target);
                if (target == null || !deliverLoaded(delivery, target)) continue;
                diagnostic("pulse.replay target={} clearAt={}",
                        endpointLabel(delivery.target), delivery.clearAt);
            }
            if (batch.deliveries.isEmpty() && batch.heldDeliveries.isEmpty() && batch.pulseDeliveries.isEmpty()) {
                armRelease(batch);
            }
        }

        /**
         * Advances the tick counter. While disabled, the first tick suspends all deliveries and
         * later ticks only process remaining source holds so they can release. While enabled, the
         * first tick after a switch rematches every emission and later ticks do so every 20 ticks,
         * then active batches are ticked, pending batches started, source holds ticked, and the
         * state disposed when empty.
         */
        void tick() {
            tick++;
            if (!AFNRemoteConfig.enabled()) {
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
            // Turning the feature on rebuilds every emission's targets at once.
            if (!deliveriesEnabled) {
                deliveriesEnabled = true;
                reconcileAdmissions();
            } else if (tick % 20 == 0) {
                // Periodic audit of all emissions.
                reconcileAdmissions();
            }
            // Active batches run before pending ones start, so a batch started this tick is first
            // delivered on the next.
            tickActive();
            startPending();
            tickSourceHolds();
            maybeDispose(server, this);
        }

        /**
         * Rematches every emission without forcing redelivery to held targets.
         */
        private void reconcileAdmissions() {
            if (emissions.isEmpty()) return;
            for (EmissionState emission : new ArrayList<>(emissions.values())) {
                rematchEmission(emission, false);
            }
        }

        /**
         * For each active batch: a physical lease is refreshed every 5 ticks while there is work
         * and a lost lease restarts the batch; queued deliveries are attempted and those whose
         * target vanished dropped; accepted pulses expire at clearAt. An empty batch is released
         * when its delay passes, and an ordinary batch with only queued work that is not waiting
         * for information is timed out after chunkLoadTimeoutTicks.
         */
        private void tickActive() {
            if (active.isEmpty()) return;
            for (WakeBatch batch : new ArrayList<>(active.values())) {
                // Only batches with some work refresh their lease; a failed refresh rebuilds the
                // batch through retryPhysicalBatch.
                if (batch.physicalLease != null && (!batch.deliveries.isEmpty() || !batch.heldDeliveries.isEmpty()
                        || !batch.pulseDeliveries.isEmpty()) && Math.floorMod(tick, 5L) == 0
                        && !AFNPhysicalStructureAdapter.refresh(batch.physicalLease)) {
                    retryPhysicalBatch(batch);
                    continue;
                }
                if (!batch.deliveries.isEmpty()) {
                    for (Delivery delivery : new ArrayList<>(batch.deliveries.values())) {
                        // A target endpoint removed since queuing drops its delivery.
                        EndpointEntry target = directory.endpoints.get(delivery.target);
                        if (target == null) {
                            // Only steady deliveries are selections of an emission; pulses are
                            // not.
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
                // Expired pulses are withdrawn; a pulse whose target endpoint is gone is
                // forgotten.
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
                        if (!validLive(live, target)) deliverLoaded(delivery, target);
                    }
                }
                // Arms the release, then releases once the armed tick is reached.
                if (batch.deliveries.isEmpty() && batch.heldDeliveries.isEmpty() && batch.pulseDeliveries.isEmpty()) {
                    armRelease(batch);
                    if (tick >= batch.releaseAt) releaseBatch(batch);
                    continue;
                }
                // Physical batches and batches with accepted pulses are exempt from the timeout,
                // and so is a batch still waiting for information capacity.
                if (batch.pulseDeliveries.isEmpty() && batch.physicalStructureId == null
                        && !waitingForInformation(batch)
                        && tick - batch.startedAt >= AFNRemoteConfig.chunkLoadTimeoutTicks()) {
                    // Timed-out queued work leaves the global count and its emissions.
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

        /**
         * Builds the receiver and admission indexes from the persisted endpoints.
         */
        ServerState(MinecraftServer server, RemoteDirectoryData directory) {
            this.server = server;
            this.directory = directory;
            this.quotaData = AFNRemoteQuotaData.get(server);
            // Taken from the config so the first tick sees no transition while the feature is on.
            this.deliveriesEnabled = AFNRemoteConfig.enabled();
            for (EndpointEntry endpoint : directory.endpoints.values()) {
                index(endpoint);
            }
        }

        /**
         * Side-effect-free preflight of syncDevice: rejects mixed physical and ordinary specs and
         * a different live callback object, requires every existing endpoint to be at the same
         * place or covered by an ordinary move or the authorized physical identity, checks a live
         * registration elsewhere the same way, and checks the 65536-endpoint limit and sequence
         * capacity for new channels.
         */
        boolean canSyncDevice(ServerLevel level, UUID deviceId,
                BlockPos controllerPos, List<NormalizedSpec> specifications,
                RemoteWakeTarget target) {
            ResourceKey<Level> dimension = level.dimension();
            UUID commonPhysical = commonPhysicalIdentity(specifications);
            // The nil result marks specs mixing physical and ordinary channels or different
            // structures.
            if (NIL_UUID.equals(commonPhysical)) return false;
            LiveDevice live = liveDevices.get(deviceId);
            List<EndpointEntry> old = endpointsForDevice(deviceId);
            if (live != null && live.target != target) return false;
            // An ordinary device may move when its live callback is the same object, or, with no
            // live registration, when every existing endpoint matches its spec apart from
            // position.
            boolean movableOrdinary = commonPhysical == null
                    && ((live != null && live.target == target)
                    || (live == null && movableOrdinaryConfiguration(
                    old, specifications, dimension)));
            // A physical device may change anchor when its live registration has the same
            // structure, or, with none, when all existing endpoints and all specs share the
            // structure.
            boolean physicalIdentityAuthorized = commonPhysical != null
                    && ((live != null && live.target == target && Objects.equals(
                    live.physicalStructureId, commonPhysical))
                    || (live == null && physicalIdentityConfiguration(
                    old, specifications, dimension, commonPhysical)));
            // Each existing endpoint must satisfy one of the three rules; samePhysicalIdentity is
            // true for a channel the specs drop.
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
            // A live registration at another place or with another structure is accepted only
            // under one of the two move rules.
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
            // E.g. 65530 endpoints, 2 of them this device's, replaced by 10 specs gives 65538,
            // which is over the limit.
            int projectedSize = directory.endpoints.size() - old.size()
                    + specifications.size();
            if (projectedSize > 65536) return false;
            // Channels new to the device each need a sequence number.
            Set<UUID> oldChannels = new HashSet<>();
            for (EndpointEntry endpoint : old) oldChannels.add(endpoint.key.channelId);
            int newSequences = 0;
            for (NormalizedSpec spec : specifications) {
                if (!oldChannels.contains(spec.key.channelId)) newSequences++;
            }
            return directory.canAllocate(newSequences);
        }

        /**
         * Same checks as canSyncDevice, but an identity conflict here also tears down the device's
         * live registration, emissions, target batch and source hold. Each existing endpoint is
         * then reconciled with its spec (label update, unchanged, pointer-only change, ordinary
         * move, physical move, inherited pointer, or remove and re-add under the same sequence),
         * new channels get fresh sequences, and the device is registered as live and replayed.
         */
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
            // A physical move additionally needs the same channel count and each endpoint matching
            // its spec apart from position.
            boolean movablePhysical = physicalIdentityAuthorized
                    && movablePhysicalConfiguration(old, specifications,
                    dimension, commonPhysical);

            // Same three rules as the preflight, now with teardown on failure.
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
                // Conflicts are warned once, and runtime state for the device is cleared so no
                // stale wake survives.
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
            // Live-registration conflict, with the same teardown.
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

            // Channel to spec; entries matched with existing endpoints are removed, so the rest
            // are new channels.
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

            // Tracks whether anything persisted changed, to mark the directory for saving.
            boolean changed = false;
            for (EndpointEntry endpoint : old) {
                NormalizedSpec spec = desired.remove(endpoint.key.channelId);
                // A specific label replaces a different stored one, and endpoint then refers to
                // the relabelled entry for the comparisons below; a generic label never overwrites
                // a stored specific one.
                if (spec != null && !genericDeviceLabel(spec.deviceLabelKey())
                        && !endpoint.deviceLabelKey.equals(spec.deviceLabelKey())) {
                    endpoint = endpoint.withDeviceLabelKey(spec.deviceLabelKey());
                    addEndpoint(endpoint);
                    changed = true;
                }
                // Identical entry: kept with all its links.
                if (spec != null && endpoint.sameAs(dimension, controllerPos, spec)) continue;
                // Only the storage pointer may differ; a spec without a pointer keeps the stored
                // one.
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
                // Ordinary move: the entry is replaced in place under its old sequence, keeping
                // emissions that target it.
                if (spec != null && movableOrdinary
                        && endpoint.sameMovableConfiguration(dimension, spec)) {
                    replaceEndpointPreservingLinks(endpoint,
                            endpoint(dimension, controllerPos, spec, endpoint.sequence));
                    changed = true;
                    continue;
                }
                // Physical move: same, carrying the stored pointer when the spec has none.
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
                // A spec without a pointer for the same structure inherits the stored pointer, and
                // an otherwise identical entry is kept.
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
                // Fallback: full unlink and re-add under the same sequence; a null spec means the
                // channel was dropped.
                removeEndpoint(endpoint);
                changed = true;
                if (spec != null) {
                    EndpointEntry replacement = endpoint(dimension, controllerPos, spec, endpoint.sequence);
                    addEndpoint(replacement);
                }
            }
            // New channels take fresh sequence numbers; capacity was checked above, and
            // allocateSequence returns -1 when exhausted.
            for (NormalizedSpec spec : desired.values()) {
                long sequence = directory.allocateSequence();
                if (sequence < 0L) return false;
                addEndpoint(endpoint(dimension, controllerPos, spec, sequence));
                changed = true;
            }
            // Saved only when an endpoint changed.
            if (changed) directory.setDirty();
            warnedIdentityConflicts.remove(deviceId);
            // Live registration records the common structure id, null for ordinary devices.
            liveDevices.put(deviceId, new LiveDevice(
                    dimension, controllerPos, commonPhysical, target));
            diagnostic("state.sync.ok device={} changed={} oldEndpoints={} newEndpoints={} movedOrdinary={} movedPhysical={} physical={} liveCount={}",
                    deviceId, changed, old.size(), specifications.size(),
                    movableOrdinary, movablePhysical, commonPhysical, liveDevices.size());
            // Rematches emissions so the device's channels receive again.
            replayToLiveDevice(deviceId);
            return true;
        }

		/**
		 * Rebuilds a physical batch whose lease refresh failed: accepted pulses are withdrawn,
		 * steady targets detached from their emissions, and the batch emptied and released; each
		 * affected source is then rematched once, which queues a new batch that acquires a fresh
		 * lease, and unexpired pulses are re-queued with their remaining time, e.g. clearAt 700 at
		 * tick 650 gives 50 ticks.
		 */
		private void retryPhysicalBatch(WakeBatch batch) {
			// Held keys first, then queued ones not already listed.
			List<DeliveryKey> retry = new ArrayList<>(batch.heldDeliveries);
			for (Delivery queued : batch.deliveries.values()) if (!retry.contains(queued.key)) retry.add(queued.key);
			List<Delivery> pulseRetry = new ArrayList<>();
			// Only pulses that have not yet expired are retried, but all are withdrawn.
			for (Delivery delivery : batch.pulseDeliveries.values()) {
				if (delivery.clearAt > tick) pulseRetry.add(delivery);
				removePulseLoaded(delivery);
			}
			// Detaches the target from each still-positive emission so the rematch below reselects
			// it.
			for (DeliveryKey key : retry) {
				EndpointEntry source = directory.endpoints.get(key.source());
				EmissionState emission = emissions.get(key.source());
				if (emission == null || source == null || emission.strength <= 0) continue;
				for (EndpointKey selected : new ArrayList<>(emission.targets)) {
					if (selected.deviceId().equals(batch.targetDevice) && selected.channelId().equals(key.targetChannel())) {
						removeLoaded(selected, emission.source);
						emission.targets.remove(selected);
					}
				}
			}
			// Queued entries leave the global count before the batch is cleared.
			queuedDeliveries = Math.max(0, queuedDeliveries - batch.deliveries.size());
			dropBatchSelections(batch); batch.deliveries.clear(); batch.heldDeliveries.clear();
			batch.pulseDeliveries.clear();
			releaseBatch(batch);
			// Each source is rematched once even if it had several deliveries.
			Set<EndpointKey> sources = new HashSet<>();
			for (DeliveryKey key : retry) {
				if (!sources.add(key.source())) continue;
				EmissionState emission = emissions.get(key.source());
				if (emission != null && emission.strength > 0) rematchEmission(emission, false);
			}
			// Remaining duration is capped at 1200 and never below 1.
			for (Delivery delivery : pulseRetry) {
				EndpointEntry source = directory.endpoints.get(delivery.key.source());
				EndpointEntry target = directory.endpoints.get(delivery.target);
				if (source != null && target != null && delivery.clearAt > tick)
					enqueuePulse(source, target, delivery.strength, delivery.payload,
						(int) Math.min(1200L, Math.max(1L, delivery.clearAt - tick)));
			}
		}

		/**
		 * Starts up to maxWakeupsPerTick pending batches in queue order. The first queued
		 * delivery's target decides dimension, controller and whether the batch is physical. An
		 * ordinary batch force-loads its footprint chunks under the controller position, while a
		 * physical one takes an adapter lease and goes back to pending, with its storage chunk
		 * loaded, when none is available.
		 */
		private void startPending() {
			if (pending.isEmpty()) return;
			// Per-tick limit on batch starts.
			int starts = AFNRemoteConfig.maxWakeupsPerTick();
			// Scans a snapshot, so a batch requeued during this loop moves to the end of pending
			// and is not revisited this tick.
			ArrayDeque<WakeBatch> scan = new ArrayDeque<>(pending.values());
			while (starts-- > 0 && !scan.isEmpty()) {
				WakeBatch batch = scan.removeFirst();
				// Skips batches discarded or replaced earlier in the loop.
				if (pending.get(batch.targetDevice) != batch) continue;
				// Empty for physical or inconsistent batches.
				List<ChunkPos> chunks = batchFootprint(batch);
				// The first queued delivery's target anchors the whole batch.
				Delivery first = batch.deliveries.values().stream().findFirst().orElse(null);
				EndpointEntry target = first == null ? null : directory.endpoints.get(first.target);
				if (target == null) { discardPending(batch); continue; }
				// Ordinary batches need one or two chunks and no more than
				// maxConcurrentChunkLoads.
				if (target.physicalStructureId == null && (chunks.isEmpty()
					|| chunks.size() > AFNRemoteConfig.maxConcurrentChunkLoads())) {
					discardPending(batch); continue;
				}
				ServerLevel level = server.getLevel(target.dimension);
				if (level == null) { discardPending(batch); continue; }
				// Moved to active before loading, so release helpers treat it as active.
				pending.remove(batch.targetDevice, batch);
				active.put(batch.targetDevice, batch);
				batch.dimension = target.dimension;
				batch.controllerPos = target.controllerPos;
				// Only set the first time, so a requeued batch keeps counting toward its timeout.
				if (batch.startedAt < 0L) batch.startedAt = tick;
				// Physical batches are kept loaded by the lease instead of tickets.
				if (target.physicalStructureId != null) {
					Optional<AFNPhysicalStructureAdapter.Lease> lease =
						AFNPhysicalStructureAdapter.acquire(level,
							target.physicalStructureId, target.physicalStoragePointer);
					if (lease.isEmpty()) {
						// No lease yet: try to load the holding chunk and requeue the batch.
						ensurePhysicalHoldingChunk(batch, target, level);
						active.remove(batch.targetDevice, batch); pending.put(batch.targetDevice, batch); continue;
					}
					batch.physicalStructureId = target.physicalStructureId;
					batch.physicalLease = lease.get();
					// Physical batches never take ordinary chunk tickets.
					continue;
				}
				// forcedChunks is set before the loop so release paths see every chunk taken.
				batch.forcedChunks = chunks; boolean failed = false; int held = 0;
				for (ChunkPos chunk : chunks) try {
					boolean acquired = TICKETS.forceChunk(level, target.controllerPos, chunk.x, chunk.z, true, true);
					if (acquired) { held++; continue; }
					failed = true;
					DalteDex.LOGGER.warn("AFN remote wake ticket for {} was already owned; cancelling the fail-closed batch", chunk);
					break;
				} catch (RuntimeException | LinkageError exception) {
					failed = true; DalteDex.LOGGER.warn("Unable to acquire AFN remote wake ticket for {}", chunk, exception); break;
				}
				// Trims to the chunks actually acquired, e.g. [A, B] with B failing keeps [A], so
				// release frees exactly those.
				if (held != chunks.size()) batch.forcedChunks = chunks.subList(0, held);
				// A partial load drops the batch's work and releases its tickets.
				if (failed) {
					queuedDeliveries = Math.max(0, queuedDeliveries - batch.deliveries.size());
					dropBatchSelections(batch); batch.deliveries.clear(); releaseBatch(batch);
				}
			}
		}

		/**
		 * Union of the targets' footprints in first-seen order. Any physical target, a second
		 * controller or dimension, or more than 2 distinct chunks gives an empty list, which
		 * startPending treats as invalid.
		 */
		private List<ChunkPos> batchFootprint(WakeBatch batch) {
			LinkedHashSet<Long> chunks = new LinkedHashSet<>(); ResourceKey<Level> dimension = null; BlockPos controller = null;
			for (Delivery delivery : batch.deliveries.values()) {
				EndpointEntry target = directory.endpoints.get(delivery.target); if (target == null) continue;
				// Physical batches have no chunk footprint.
				if (target.physicalStructureId != null) return List.of();
				if (dimension == null) { dimension = target.dimension; controller = target.controllerPos; }
				else if (!dimension.equals(target.dimension) || !controller.equals(target.controllerPos)) return List.of();
				// Deduplicated by packed chunk coordinates and stopped as soon as a third distinct
				// chunk appears.
				for (ChunkPos chunk : target.footprint) { chunks.add(chunk.toLong()); if (chunks.size() > 2) return List.of(); }
			}
			// Unpacks the deduplicated coordinates.
			return chunks.stream().map(ChunkPos::new).toList();
		}
		/**
		 * Force-loads the storage chunk for a physical batch still waiting for a lease and records
		 * it as forcedChunks, so releasePendingChunks or releaseBatch frees it under the same
		 * controller owner.
		 */
		private void ensurePhysicalHoldingChunk(WakeBatch batch, EndpointEntry target, ServerLevel level) {
			AFNPhysicalStructureAdapter.StoragePointer pointer = target.physicalStoragePointer;
			if (pointer == null || batch.forcedChunks.contains(pointer.chunkPos())) return;
			ChunkPos holding = pointer.chunkPos();
			if (level.getChunkSource().hasChunk(holding.x, holding.z)) return;
			try { if (TICKETS.forceChunk(level, target.controllerPos, holding.x, holding.z, true, true))
				batch.forcedChunks = List.of(holding); }
			catch (RuntimeException | LinkageError exception) {
				DalteDex.LOGGER.debug("Unable to bootstrap AFN physical holding chunk {}", holding, exception);
			}
		}

		/**
		 * Only acts when this exact batch is still pending; its selections leave the emissions and
		 * its chunks are released.
		 */
		private void discardPending(WakeBatch batch) {
			if (pending.remove(batch.targetDevice, batch)) {
				dropBatchSelections(batch);
				queuedDeliveries = Math.max(0, queuedDeliveries - batch.deliveries.size());
				batch.deliveries.clear(); batch.heldDeliveries.clear(); batch.pulseDeliveries.clear();
				releasePendingChunks(batch);
			}
		}

		/**
		 * A pending batch can only hold chunks from the physical storage bootstrap. The list is
		 * cleared even when the level is unavailable.
		 */
		private void releasePendingChunks(WakeBatch batch) {
			if (batch.forcedChunks.isEmpty()) return;
			// Dimension and controller were set when the batch was first started.
			ServerLevel level = batch.dimension == null ? null : server.getLevel(batch.dimension);
			if (level != null && batch.controllerPos != null) for (ChunkPos chunk : batch.forcedChunks) try {
				TICKETS.forceChunk(level, batch.controllerPos, chunk.x, chunk.z, false, true);
			} catch (RuntimeException | LinkageError exception) {
				DalteDex.LOGGER.warn("Unable to release AFN pending remote wake ticket for {}", chunk, exception);
			}
			batch.forcedChunks = List.of();
		}

		/**
		 * Only acts on the device's current active batch. Accepted pulses are withdrawn and the
		 * physical lease released; if that release fails the batch stays active and retries in 20
		 * ticks. Otherwise steady selections leave their emissions, chunk tickets are released and
		 * the batch is reset.
		 */
		private void releaseBatch(WakeBatch batch) {
			pending.remove(batch.targetDevice, batch); if (active.get(batch.targetDevice) != batch) return;
			// Keys are collected before any clearing.
			Set<DeliveryKey> releasedDeliveries = new HashSet<>();
			releasedDeliveries.addAll(batch.heldDeliveries);
			releasedDeliveries.addAll(batch.deliveries.keySet());
			for (Delivery delivery : batch.pulseDeliveries.values()) removePulseLoaded(delivery);
			// Released before anything else is dropped, so a failed release leaves the batch
			// intact for the retry.
			if (batch.physicalLease != null && !AFNPhysicalStructureAdapter.release(batch.physicalLease)) {
				// The lease could not be released yet; retry the release later.
				batch.releaseAt = tick + 20L; return;
			}
			// Only steady keys are emission selections.
			for (DeliveryKey key : releasedDeliveries)
				if (!key.callbackChannel()
					.equals(timedPulseChannel(key.source().channelId())))
					dropSelection(key, batch.targetDevice);
			// Removed from active before releasing tickets.
			active.remove(batch.targetDevice, batch);
			ServerLevel level = batch.dimension == null ? null : server.getLevel(batch.dimension);
			if (level != null && batch.controllerPos != null) for (ChunkPos chunk : batch.forcedChunks) try {
				TICKETS.forceChunk(level, batch.controllerPos, chunk.x, chunk.z, false, true);
			} catch (RuntimeException | LinkageError exception) {
				DalteDex.LOGGER.warn("Unable to release AFN remote wake ticket for {}", chunk, exception);
			}
			batch.forcedChunks = List.of();
			batch.physicalLease = null;
			batch.physicalStructureId = null;
			batch.physicalIdentityInitialized = false;
			batch.deliveries.clear();
			batch.heldDeliveries.clear();
			batch.pulseDeliveries.clear();
			batch.releaseAt = -1L;
		}

		/**
		 * Drops both queued and held selections of a batch from their emissions.
		 */
		private void dropBatchSelections(WakeBatch batch) {
			Set<DeliveryKey> keys = new HashSet<>(batch.deliveries.keySet());
			keys.addAll(batch.heldDeliveries);
			for (DeliveryKey key : keys) dropSelection(key, batch.targetDevice);
		}

		/**
		 * Drops only the queued selections, used on timeout so held wakes survive.
		 */
		private void dropQueuedSelections(WakeBatch batch) {
			for (DeliveryKey key : new ArrayList<>(batch.deliveries.keySet())) dropSelection(key, batch.targetDevice);
		}

		/**
		 * Closes the delivery's permit and removes its target from the source emission,
		 * reconciling the source hold when the set changed.
		 */
		private void dropSelection(DeliveryKey key, UUID targetDevice) {
			cancelInformationDelivery(key, targetDevice);
			EmissionState emission = emissions.get(key.source()); if (emission == null) return;
			EndpointKey target = new EndpointKey(targetDevice, key.targetChannel());
			if (emission.targets.remove(target)) reconcileSourceHold(emission);
		}

		/**
		 * Quota admission of one endpoint through the cache, using the server's default quota.
		 */
		private boolean admitted(EndpointEntry endpoint) {
			return owners.admitted(
				quotaData, AFNRemoteQuotaData.defaultQuota(server), endpoint);
		}

		/**
		 * Every endpoint is tracked for admission, but only receive-enabled ones can be found as
		 * receivers.
		 */
		private void index(EndpointEntry endpoint) {
			owners.add(endpoint);
			if (endpoint.receiveEnabled)
				receivers.add(endpoint, endpoint.compiledKey);
		}

		/**
		 * Removes an endpoint from both indexes.
		 */
		private void unindex(EndpointEntry endpoint) {
			receivers.remove(endpoint);
			owners.remove(endpoint);
		}

		/**
		 * Rewrites the storage pointer of every endpoint of a structure in one dimension through
		 * addEndpoint, so indexes stay consistent, and updates matching source holds in place.
		 */
		void updatePhysicalPointer(ResourceKey<Level> dimension, UUID structureId,
				AFNPhysicalStructureAdapter.StoragePointer pointer) {
			boolean changed = false;
			for (EndpointEntry endpoint : new ArrayList<>(directory.endpoints.values()))
				if (endpoint.dimension.equals(dimension) && structureId.equals(endpoint.physicalStructureId)
					&& !pointer.equals(endpoint.physicalStoragePointer)) {
					addEndpoint(endpoint.withPhysicalStoragePointer(pointer)); changed = true;
				}
			// Holds keep their identity; only the pointer changes.
			for (SourceHold hold : sourceHolds.values())
				if (hold.dimension.equals(dimension)
					&& structureId.equals(hold.physicalStructureId))
					hold.physicalStoragePointer = pointer;
			if (changed) directory.setDirty();
		}

		/**
		 * Builds a directory entry from a normalized spec at the given position and sequence.
		 */
		private EndpointEntry endpoint(ResourceKey<Level> dimension, BlockPos controllerPos,
				NormalizedSpec spec, long sequence) {
			return new EndpointEntry(spec.key, spec.owner, dimension, controllerPos,
				spec.footprint, spec.physicalStructureId, spec.physicalStoragePointer,
				spec.frequencyKey, spec.credential, spec.receiveEnabled, sequence,
				spec.compiledKey, spec.deviceLabelKey);
		}

		/**
		 * True when every existing endpoint is ordinary, in the dimension, and has a spec for its
		 * channel that matches apart from position; the spec count must equal the endpoint count,
		 * so adding or dropping a channel does not qualify.
		 */
		private boolean movableOrdinaryConfiguration(List<EndpointEntry> existing,
				List<NormalizedSpec> specifications, ResourceKey<Level> dimension) {
			if (existing == null || existing.isEmpty() || specifications == null
					|| existing.size() != specifications.size()) return false;
			for (EndpointEntry endpoint : existing) {
				if (endpoint.physicalStructureId != null || !endpoint.dimension.equals(dimension))
					return false;
				NormalizedSpec match = null;
				for (NormalizedSpec spec : specifications)
					if (endpoint.key.channelId().equals(spec.key.channelId())) { match = spec; break; }
				if (match == null || !endpoint.sameMovableConfiguration(dimension, match))
					return false;
			}
			return true;
		}

		/**
		 * Physical counterpart: all existing endpoints and their specs share the given structure
		 * and match apart from position, with equal counts.
		 */
		private boolean movablePhysicalConfiguration(List<EndpointEntry> existing,
				List<NormalizedSpec> specifications, ResourceKey<Level> dimension,
				UUID structureId) {
			if (!validUuid(structureId) || existing == null || existing.isEmpty()
					|| specifications == null || existing.size() != specifications.size())
				return false;
			for (EndpointEntry endpoint : existing) {
				if (!endpoint.dimension.equals(dimension)
					|| !Objects.equals(endpoint.physicalStructureId, structureId)) return false;
				NormalizedSpec match = null;
				for (NormalizedSpec spec : specifications)
					if (endpoint.key.channelId().equals(spec.key.channelId())) { match = spec; break; }
				if (match == null || !endpoint.samePhysicalMovableConfiguration(dimension, match, structureId))
					return false;
			}
			return true;
		}

		/**
		 * Looser than the movable check: only requires every existing endpoint and every spec to
		 * share the structure in the dimension, and the counts may differ.
		 */
		private boolean physicalIdentityConfiguration(List<EndpointEntry> existing,
				List<NormalizedSpec> specifications, ResourceKey<Level> dimension,
				UUID structureId) {
			if (!validUuid(structureId) || existing == null || existing.isEmpty()
					|| specifications == null) return false;
			for (EndpointEntry endpoint : existing)
				if (!endpoint.dimension.equals(dimension)
					|| !Objects.equals(endpoint.physicalStructureId, structureId)) return false;
			for (NormalizedSpec specification : specifications)
				if (!Objects.equals(specification.physicalStructureId(), structureId)) return false;
			return true;
		}

		/**
		 * Inserts or replaces an entry under its key. The device index grows only for new keys,
		 * quota usage is invalidated when the entry is new or its claims changed, and a replaced
		 * entry is unindexed before the new one is indexed.
		 */
		private void addEndpoint(EndpointEntry endpoint) {
			EndpointEntry replaced = directory.endpoints.put(endpoint.key, endpoint);
			if (replaced == null) directory.addDeviceEndpointKey(endpoint.key);
			if (replaced == null || !replaced.quotaClaims.equals(endpoint.quotaClaims))
				directory.quotaUsageIndex.invalidate();
			if (replaced != null) unindex(replaced);
			index(endpoint);
		}

		/**
		 * Replaces an entry under the same key without cancelling emissions or deliveries that
		 * target it; the device index is unchanged because the key is.
		 */
		private void replaceEndpointPreservingLinks(EndpointEntry previous,
				EndpointEntry replacement) {
			if (previous == null || replacement == null || !previous.key.equals(replacement.key))
				return;
			// Links are kept, but a batch bound to an ordinary endpoint's old position is detached.
			if (replacement.physicalStructureId == null)
				detachMovedOrdinaryBatch(replacement.key.deviceId());
			// Direct put; the device index already has this key.
			directory.endpoints.put(replacement.key, replacement);
			if (!previous.quotaClaims.equals(replacement.quotaClaims))
				directory.quotaUsageIndex.invalidate();
			unindex(previous);
			index(replacement);
		}

		/**
		 * Unhooks the device's batch from the old position. A pending batch is dropped with its
		 * queued work; an active one has its pulses withdrawn, lease released, chunks released and
		 * work cleared, and is left out of the maps, so later deliveries build a new batch at the
		 * new position.
		 */
		private void detachMovedOrdinaryBatch(UUID targetDevice) {
			// Removed from active up front so it cannot be ticked while being torn down.
			WakeBatch batch = active.remove(targetDevice);
			if (batch == null) {
				batch = pending.remove(targetDevice);
				if (batch == null) return;
				queuedDeliveries = Math.max(0, queuedDeliveries - batch.deliveries.size());
				batch.deliveries.clear();
				batch.heldDeliveries.clear();
				releasePendingChunks(batch);
				return;
			}
			queuedDeliveries = Math.max(0, queuedDeliveries - batch.deliveries.size());
			for (Delivery delivery : new ArrayList<>(batch.pulseDeliveries.values())) removePulseLoaded(delivery);
			batch.pulseDeliveries.clear();
			// A failed lease release puts the batch back and retries in 20 ticks.
			if (batch.physicalLease != null) {
				if (!AFNPhysicalStructureAdapter.release(batch.physicalLease)) {
					batch.releaseAt = tick + 20L;
					active.put(targetDevice, batch);
					return;
				}
				batch.physicalLease = null;
			}
			// Tickets were taken under the old controller position.
			ServerLevel level = batch.dimension == null ? null : server.getLevel(batch.dimension);
			if (level != null && batch.controllerPos != null)
				for (ChunkPos chunk : batch.forcedChunks) try {
					TICKETS.forceChunk(level, batch.controllerPos, chunk.x, chunk.z, false, true);
				} catch (RuntimeException | LinkageError exception) {
					DalteDex.LOGGER.warn("Unable to release moved AFN remote wake ticket for {}", chunk, exception);
				}
			batch.forcedChunks = List.of();
			for (DeliveryKey key : batch.deliveries.keySet()) cancelInformationDelivery(key, targetDevice);
			batch.deliveries.clear();
			batch.heldDeliveries.clear();
			batch.releaseAt = -1L;
			batch.physicalStructureId = null;
			batch.physicalIdentityInitialized = false;
		}
	}

    /**
     * Saved data in the overworld storage: endpoints by key, a per-device key index rebuilt on
     * load, a lazily computed quota usage index, a random generation UUID per Owner rotated by
     * clearOwner, and a sequence counter that gives each endpoint its registration order.
     */
    private static final class RemoteDirectoryData extends SavedData {
        private static final String ENTRIES_TAG = "endpoints";
        private static final String NEXT_SEQUENCE_TAG = "next_sequence";
        private static final String OWNER_GENERATIONS_TAG = "owner_generations";
        private static final String OWNER_TAG = "owner";
        private static final String GENERATION_TAG = "generation";

        /**
         * Every registered endpoint by key; the single source of truth the indexes derive from.
         */
        private final Map<EndpointKey, EndpointEntry> endpoints = new HashMap<>();
        /**
         * Device to its endpoint keys, kept in step by add and remove and rebuilt on load.
         */
        private final Map<UUID, Set<EndpointKey>> deviceEndpointKeys = new HashMap<>();
        /**
         * Per-Owner claim counts over the endpoints, recomputed after invalidate().
         */
        private final AFNRemoteQuotaUsageIndex<EndpointEntry> quotaUsageIndex =
                new AFNRemoteQuotaUsageIndex<>(entry -> entry.key.deviceId(),
                        entry -> entry.quotaClaims);
        /**
         * Owner to its current generation; an Owner without an entry reads as the nil UUID.
         */
        private final Map<UUID, UUID> ownerGenerations = new HashMap<>();
        /**
         * Next sequence to hand out; -1 means exhausted.
         */
        private long nextSequence;

        /**
         * Counts the Owner's claims, recomputing from all endpoints when invalidated.
         */
        int quotaUsage(UUID owner) {
            return quotaUsageIndex.used(owner, endpoints::values);
        }

        /**
         * Adds one key to its device's set, creating the set on first use.
         */
        void addDeviceEndpointKey(EndpointKey key) {
            deviceEndpointKeys.computeIfAbsent(key.deviceId(),
                    ignored -> new HashSet<>()).add(key);
        }

        void removeDeviceEndpointKey(EndpointKey key) {
            Set<EndpointKey> keys = deviceEndpointKeys.get(key.deviceId());
            if (keys == null) {
                return;
            }
            keys.remove(key);
            if (keys.isEmpty()) {
                deviceEndpointKeys.remove(key.deviceId());
            }
        }

        /**
         * Returns a new list each call, in hash-set order; callers that need a stable order sort
         * it.
         */
        List<EndpointEntry> endpointsForDevice(UUID deviceId) {
            Set<EndpointKey> keys = deviceEndpointKeys.get(deviceId);
            if (keys == null) {
                return List.of();
            }
            List<EndpointEntry> result = new ArrayList<>(keys.size());
            for (EndpointKey key : keys) {
                EndpointEntry endpoint = endpoints.get(key);
                if (endpoint != null) {
                    result.add(endpoint);
                }
            }
            return result;
        }

        /**
         * Factory for overworld data storage: empty data when none is saved, load otherwise.
         */
        static SavedData.Factory<RemoteDirectoryData> factory() {
            return new SavedData.Factory<>(RemoteDirectoryData::new,
                    RemoteDirectoryData::load);
        }

        /**
         * Returns -1 when exhausted, Long.MAX_VALUE being kept as the end marker, or when load set
         * the counter to -1.
         */
        long allocateSequence() {
            if (nextSequence < 0L || nextSequence == Long.MAX_VALUE) {
                return -1L;
            }
            return nextSequence++;
        }

        /**
         * True when count more sequences fit, e.g. nextSequence = Long.MAX_VALUE - 3 allows 3 but
         * not 4.
         */
        boolean canAllocate(int count) {
            return count >= 0 && nextSequence >= 0L
                    && (count == 0 || nextSequence <= Long.MAX_VALUE - count);
        }

        /**
         * Nil for an invalid Owner or one without a stored generation.
         */
        UUID ownerGeneration(UUID owner) {
            return validUuid(owner)
                    ? ownerGenerations.getOrDefault(owner, NIL_UUID)
                    : NIL_UUID;
        }

        /**
         * Gives the Owner a new random generation, different from the previous one and never nil.
         * The table holds at most 65536 Owners; a known Owner can always rotate, a new one is
         * refused with null once the table is full.
         */
        UUID rotateOwnerGeneration(UUID owner) {
            if (!validUuid(owner) || !ownerGenerations.containsKey(owner)
                    && ownerGenerations.size() >= 65536) {
                return null;
            }
            UUID previous = ownerGenerations.get(owner);
            UUID next;
            // Redraws until the value is valid and differs from the previous one.
            do {
                next = UUID.randomUUID();
            } while (!validUuid(next) || next.equals(previous));
            ownerGenerations.put(owner, next);
            setDirty();
            return next;
        }

        /**
         * Used when no ServerState exists, so there are no runtime indexes to update.
         */
        void updatePhysicalPointer(ResourceKey<Level> dimension, UUID structureId,
                                   AFNPhysicalStructureAdapter.StoragePointer pointer) {
            boolean changed = false;
            for (Map.Entry<EndpointKey, EndpointEntry> mapEntry
                    : new ArrayList<>(endpoints.entrySet())) {
                EndpointEntry endpoint = mapEntry.getValue();
                if (!endpoint.dimension.equals(dimension)
                        || !structureId.equals(endpoint.physicalStructureId)
                        || pointer.equals(endpoint.physicalStoragePointer)) {
                    continue;
                }
                endpoints.put(mapEntry.getKey(), endpoint.withPhysicalStoragePointer(pointer));
                changed = true;
            }
            if (changed) {
                setDirty();
            }
        }

        /**
         * Tolerant loader: a malformed generation row or endpoint is skipped and the data marked
         * dirty so a cleaned copy is saved. At most 65536 rows of each are read, and duplicate
         * keys keep the first. A device whose endpoints disagree on dimension, controller or
         * structure is dropped entirely, and the sequence counter resumes past every stored one.
         */
        static RemoteDirectoryData load(CompoundTag tag,
                                        HolderLookup.Provider registries) {
            RemoteDirectoryData data = new RemoteDirectoryData();
            ListTag generations = tag.getList(OWNER_GENERATIONS_TAG, Tag.TAG_COMPOUND);
            // Oversized lists are truncated and re-saved.
            if (generations.size() > 65536) {
                data.setDirty();
            }
            for (int index = 0; index < generations.size()
                    && index < 65536; index++) {
                CompoundTag row = generations.getCompound(index);
                if (!row.hasUUID(OWNER_TAG) || !row.hasUUID(GENERATION_TAG)) {
                    data.setDirty();
                    continue;
                }
                UUID owner = row.getUUID(OWNER_TAG);
                UUID generation = row.getUUID(GENERATION_TAG);
                // Invalid ids and duplicate Owners are skipped.
                if (!validUuid(owner) || !validUuid(generation)
                        || data.ownerGenerations.putIfAbsent(owner, generation)
                            != null) {
                    data.setDirty();
                }
            }
            // Endpoints are read until 65536 distinct keys are stored.
            ListTag entries = tag.getList(ENTRIES_TAG, Tag.TAG_COMPOUND);
            // Highest stored sequence, -1 when none.
            long maximumSequence = -1L;
            for (int index = 0; index < entries.size()
                    && data.endpoints.size() < 65536; index++) {
                EndpointEntry endpoint = decode(entries.getCompound(index), registries);
                if (endpoint == null || data.endpoints.putIfAbsent(endpoint.key,
                        endpoint) != null) {
                    continue;
                }
                maximumSequence = Math.max(maximumSequence, endpoint.sequence);
            }
            // A device whose endpoints disagree on its location is dropped entirely.
            Set<UUID> corruptDevices = new HashSet<>();
            Map<UUID, EndpointEntry> deviceIdentities = new HashMap<>();
            for (EndpointEntry endpoint : data.endpoints.values()) {
                EndpointEntry first = deviceIdentities.putIfAbsent(
                        endpoint.key.deviceId(), endpoint);
                if (first != null
                        && (!first.dimension.equals(endpoint.dimension)
                        || !first.controllerPos.equals(endpoint.controllerPos)
                        || !Objects.equals(first.physicalStructureId,
                            endpoint.physicalStructureId))) {
                    corruptDevices.add(endpoint.key.deviceId());
                }
            }
            if (!corruptDevices.isEmpty()) {
                data.endpoints.entrySet()
                        .removeIf(entry -> corruptDevices.contains(
                                entry.getKey().deviceId()));
                data.setDirty();
            }
            // Device index rebuilt from the surviving keys.
            for (EndpointKey key : data.endpoints.keySet()) {
                data.addDeviceEndpointKey(key);
            }
            // A missing counter reads as 0.
            long storedNext = tag.contains(NEXT_SEQUENCE_TAG, Tag.TAG_ANY_NUMERIC)
                    ? tag.getLong(NEXT_SEQUENCE_TAG) : 0L;
            // A stored sequence of Long.MAX_VALUE leaves nothing to allocate. Otherwise the larger
            // of the stored counter and highest + 1 is used, e.g. sequences 3 and 7 with stored 5
            // give 8.
            if (maximumSequence == Long.MAX_VALUE) {
                data.nextSequence = -1L;
            } else {
                data.nextSequence = Math.max(Math.max(0L, storedNext),
                        maximumSequence + 1L);
            }
            return data;
        }

        /**
         * Writes sorted lists so the output is deterministic: Owners by UUID, endpoints in
         * ENDPOINT_ORDER, each capped at 65536.
         */
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag generations = new ListTag();
            ownerGenerations.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .limit(65536L)
                    .forEach(entry -> {
                CompoundTag row = new CompoundTag();
                row.putUUID(OWNER_TAG, entry.getKey());
                row.putUUID(GENERATION_TAG, entry.getValue());
                generations.add(row);
            });
            tag.put(OWNER_GENERATIONS_TAG, generations);
            ListTag entries = new ListTag();
            endpoints.values().stream()
                    .sorted(ENDPOINT_ORDER)
                    .limit(65536L)
                    .forEach(endpoint -> entries.add(encode(endpoint, registries)));
            tag.put(ENTRIES_TAG, entries);
            tag.putLong(NEXT_SEQUENCE_TAG, nextSequence);
            return tag;
        }

        /**
         * Encodes one endpoint. receive is written only when true, since reading an absent boolean
         * gives false. Both frequency stacks are saved, and the credential is stored as an auth
         * frequency board stack with the board data applied.
         */
        private static CompoundTag encode(EndpointEntry endpoint,
                                          HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("device", endpoint.key.deviceId());
            tag.putUUID("channel", endpoint.key.channelId());
            tag.putUUID("owner", endpoint.owner);
            tag.putString("dimension", endpoint.dimension.location().toString());
            tag.putLong("controller", endpoint.controllerPos.asLong());
            tag.putLong("sequence", endpoint.sequence);
            // Absent means false on load.
            if (endpoint.receiveEnabled) {
                tag.putBoolean("receive", true);
            }
            long[] chunks = endpoint.footprint.stream()
                    .mapToLong(ChunkPos::toLong)
                    .toArray();
            tag.putLongArray("chunks", chunks);
            if (endpoint.physicalStructureId != null) {
                tag.putUUID("physical_structure", endpoint.physicalStructureId);
            }
            if (endpoint.physicalStoragePointer != null) {
                CompoundTag pointer = new CompoundTag();
                pointer.putLong("chunk", endpoint.physicalStoragePointer.chunkPos().toLong());
                pointer.putShort("storage", endpoint.physicalStoragePointer.storageIndex());
                pointer.putShort("sublevel", endpoint.physicalStoragePointer.subLevelIndex());
                tag.put("physical_pointer", pointer);
            }
            // A blank label is omitted; load then falls back to the generic key.
            if (endpoint.deviceLabelKey != null && !endpoint.deviceLabelKey.isBlank()) {
                tag.putString("device_label", endpoint.deviceLabelKey);
            }
            // Frequency stacks are saved with the registry lookup so item components survive.
            tag.put("first", endpoint.frequencyKey.get(true).getStack()
                    .saveOptional(registries));
            tag.put("second", endpoint.frequencyKey.get(false).getStack()
                    .saveOptional(registries));
            // The credential is rebuilt on load from this stack through BoardData.from.
            ItemStack credential = endpoint.credential
                    .applyTo(new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()));
            tag.put("credential", credential.saveOptional(registries));
            return tag;
        }

        /**
         * Decodes one endpoint or returns null for any missing or invalid field, including
         * exceptions, so a bad row is skipped. Beyond the required fields it needs a non-nil
         * Owner, a parsable dimension, a non-negative sequence, a pointer only with a structure, a
         * valid footprint, an auth board credential owned by the Owner and an active compiled key.
         */
        private static EndpointEntry decode(CompoundTag tag,
                                            HolderLookup.Provider registries) {
            try {
                if (!tag.hasUUID("device") || !tag.hasUUID("channel")
                        || !tag.hasUUID("owner") || !tag.contains("dimension", Tag.TAG_STRING)
                        || !tag.contains("controller", Tag.TAG_ANY_NUMERIC)
                        || !tag.contains("sequence", Tag.TAG_ANY_NUMERIC)
                        || !tag.contains("first", Tag.TAG_COMPOUND)
                        || !tag.contains("second", Tag.TAG_COMPOUND)
                        || !tag.contains("credential", Tag.TAG_COMPOUND)
                        || !tag.contains("chunks", Tag.TAG_LONG_ARRAY)) {
                    return null;
                }
                EndpointKey key = new EndpointKey(tag.getUUID("device"),
                        tag.getUUID("channel"));
                UUID owner = tag.getUUID("owner");
                // Throws for a nil Owner, which the catch below turns into null.
                requireUuid(owner, "remote Owner");
                ResourceLocation dimensionId =
                        ResourceLocation.tryParse(tag.getString("dimension"));
                if (dimensionId == null) {
                    return null;
                }
                ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION,
                        dimensionId);
                BlockPos controller = BlockPos.of(tag.getLong("controller"));
                long sequence = tag.getLong("sequence");
                if (sequence < 0L) {
                    return null;
                }
                long[] encodedChunks = tag.getLongArray("chunks");
                UUID physicalStructure = tag.hasUUID("physical_structure")
                        ? tag.getUUID("physical_structure") : null;
                if (physicalStructure != null && !validUuid(physicalStructure)) {
                    return null;
                }
                AFNPhysicalStructureAdapter.StoragePointer physicalPointer = null;
                // A pointer without a structure, or not a compound, rejects the row.
                if (tag.contains("physical_pointer")) {
                    if (physicalStructure == null
                            || !tag.contains("physical_pointer", Tag.TAG_COMPOUND)) {
                        return null;
                    }
                    CompoundTag pointer = tag.getCompound("physical_pointer");
                    if (!pointer.contains("chunk", Tag.TAG_LONG)
                            || !pointer.contains("storage", Tag.TAG_SHORT)
                            || !pointer.contains("sublevel", Tag.TAG_SHORT)) {
                        return null;
                    }
                    physicalPointer = new AFNPhysicalStructureAdapter.StoragePointer(
                            new ChunkPos(pointer.getLong("chunk")),
                            pointer.getShort("storage"), pointer.getShort("sublevel"));
                }
                // Ordinary endpoints need 1 or 2 chunks, physical ones at most 2; e.g. an ordinary
                // row with no chunks is rejected, a physical one accepted.
                if (encodedChunks.length > 2
                        || physicalStructure == null && encodedChunks.length < 1) {
                    return null;
                }
                // Duplicates are removed to detect them below.
                List<ChunkPos> chunks = Arrays.stream(encodedChunks)
                        .distinct()
                        .mapToObj(ChunkPos::new)
                        .toList();
                // A duplicated chunk, or an ordinary footprint without the controller's own chunk,
                // rejects the row.
                if (chunks.size() != encodedChunks.length
                        || physicalStructure == null
                        && !chunks.contains(new ChunkPos(controller))) {
                    return null;
                }
                ItemStack first = ItemStack.parseOptional(registries,
                        tag.getCompound("first"));
                ItemStack second = ItemStack.parseOptional(registries,
                        tag.getCompound("second"));
                ItemStack credentialStack = ItemStack.parseOptional(registries,
                        tag.getCompound("credential"));
                // The credential must be an auth board whose owner matches.
                if (!AFNItems.isAuthBoard(credentialStack)) {
                    return null;
                }
                BoardData credential = BoardData.from(credentialStack);
                if (!validCredential(owner, credential)) {
                    return null;
                }
                Couple<RedstoneLinkNetworkHandler.Frequency> frequencyKey =
                        Couple.create(RedstoneLinkNetworkHandler.Frequency.of(first),
                                RedstoneLinkNetworkHandler.Frequency.of(second));
                // An inactive compiled key would never match anything, so such a row is dropped.
                AFNKey compiled = AFNKey.compile(frequencyKey);
                if (!compiled.active()) {
                    return null;
                }
                // A missing label falls back to the generic key.
                return new EndpointEntry(key, owner, dimension, controller, chunks,
                        physicalStructure, physicalPointer, frequencyKey, credential,
                        tag.getBoolean("receive"), sequence, compiled,
                        tag.contains("device_label", Tag.TAG_STRING)
                                ? tag.getString("device_label")
                                : "commands.create_afn.long_signal.find.generic_device");
            } catch (RuntimeException | LinkageError exception) {
                // Any parse failure makes the row invalid.
                return null;
            }
        }
    }

    private static final String DIRECTORY_NAME = "create_afn_remote_endpoints";
    private static final int MAX_PERSISTED_ENDPOINTS = 65536;
    private static final int MAX_PERSISTED_OWNER_GENERATIONS = 65_536;
    /**
     * All-zero UUID used as "no value": validUuid rejects it, a missing generation reads as it,
     * and commonPhysicalIdentity returns it to mark mixed specs.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    /**
     * Validated spec bound to its endpoint key, with its own copy of the key and the compiled key.
     */
    private record NormalizedSpec(EndpointKey key, UUID owner,
            Couple<RedstoneLinkNetworkHandler.Frequency> frequencyKey, BoardData credential, boolean receiveEnabled,
            List<ChunkPos> footprint, UUID physicalStructureId,
            AFNPhysicalStructureAdapter.StoragePointer physicalStoragePointer, AFNKey compiledKey,
            String deviceLabelKey) {}

    /**
     * Quota check outcome: errorKey is empty when accepted, and quota and requested report the
     * numbers used.
     */
    public record ReplacementValidation(boolean accepted, String errorKey, int quota, int requested) {
        private static ReplacementValidation accepted(int quota, int requested) {
            return new ReplacementValidation(true, "", quota, requested);
        }

        private static ReplacementValidation rejected(String key, int quota, int requested) {
            return new ReplacementValidation(false, key, quota, requested);
        }

        /**
         * Tells quota rejections apart by their error key.
         */
        public boolean ownerQuotaExceeded() {
            return !accepted && "message.create_afn.bridge.remote_quota_exceeded".equals(errorKey);
        }

        public boolean featureDisabled() {
            return !accepted && "message.create_afn.bridge.remote_disabled".equals(errorKey);
        }
    }

    /**
     * Outcome of channel registration calls.
     */
    public enum ChannelUpsertResult {
        ADMITTED,
        FEATURE_DISABLED,
        OWNER_QUOTA_EXCEEDED,
        REGISTRATION_REJECTED;

        /**
         * Only ADMITTED counts as success.
         */
        public boolean admitted() {
            return this == ADMITTED;
        }
    }

    /**
     * Whole-device check for one Owner: the device counts as one unit. Requested is the Owner's
     * claims on other devices plus 1 when the replacement is non-empty, e.g. 2 elsewhere with
     * quota 3 gives 3 and is accepted, 3 elsewhere gives 4 and is rejected. A pure removal passes
     * even when over quota or disabled.
     */
    public static ReplacementValidation validateReplacement(MinecraftServer server, UUID deviceId,
                                                            UUID owner, Collection<UUID> currentRemoteIds,
                                                            Collection<UUID> newRemoteIds) {
        Objects.requireNonNull(server, "server");
        if (!validUuid(deviceId) || !validUuid(owner)) {
            return ReplacementValidation.rejected("message.create_afn.bridge.remote_invalid_identity", 0, 0);
        }
        // Null when any id is null or nil; duplicates collapse.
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
        // Claim lists of every other device, grouped per device.
        Map<UUID, List<List<UUID>>> otherDevices = new HashMap<>();
        if (directory != null) {
            for (EndpointEntry entry : directory.endpoints.values()) {
                if (!entry.key.deviceId().equals(deviceId)) {
                    otherDevices.computeIfAbsent(entry.key.deviceId(), ignored -> new ArrayList<>())
                            .add(entry.quotaClaims);
                }
            }
        }
        // -1 marks uncountable claims.
        int other = deviceClaimTotal(otherDevices.values(), owner);
        if (other < 0) {
            return ReplacementValidation.rejected("message.create_afn.bridge.remote_invalid_identity",
                    quota, replacement.isEmpty() ? 0 : 1);
        }
        // Saturating, so a huge count cannot wrap negative.
        int requested = saturatingAdd(other, replacement.isEmpty() ? 0 : 1);
        // Over quota is rejected unless the change only removes.
        if (requested > quota && !pureRemoval) {
            return ReplacementValidation.rejected("message.create_afn.bridge.remote_quota_exceeded",
                    quota, requested);
        }
        return ReplacementValidation.accepted(quota, requested);
    }

    /**
     * Per-Owner check: for each Owner in the replacement, other devices' total plus this device's
     * count must not exceed that Owner's quota, e.g. 2 elsewhere plus 1 here against quota 3
     * passes. A replacement that is a sub-multiset of the current claims always passes. The
     * reported quota is the smallest and requested the largest seen.
     */
    public static ReplacementValidation validateClaimReplacement(MinecraftServer server, UUID deviceId,
                                                                 List<UUID> currentClaims, List<UUID> replacementClaims) {
        Objects.requireNonNull(server, "server");
        if (!validUuid(deviceId)) {
            return ReplacementValidation.rejected("message.create_afn.bridge.remote_invalid_identity", 0, 0);
        }
        // Both lists are counted per Owner; null means invalid claims.
        Map<UUID, Integer> current = AFNRemoteAdmissionPlanner.deviceClaimCounts(
                Collections.singletonList(currentClaims));
        Map<UUID, Integer> replacement = AFNRemoteAdmissionPlanner.deviceClaimCounts(
                Collections.singletonList(replacementClaims));
        if (current == null || replacement == null) {
            return ReplacementValidation.rejected("message.create_afn.bridge.remote_invalid_identity", 0, 0);
        }
        // Pure removal compares counts, so dropping one of two claims by the same Owner qualifies.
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
        // Totals across all other devices, saturating.
        Map<UUID, Integer> otherClaims = deviceClaimTotals(otherDevices.values());
        if (otherClaims == null) {
            return ReplacementValidation.rejected("message.create_afn.bridge.remote_invalid_identity", 0, 0);
        }
        int acceptedQuota = Integer.MAX_VALUE;
        int acceptedRequested = 0;
        // Every Owner in the replacement is checked against its own quota.
        for (Map.Entry<UUID, Integer> claim : replacement.entrySet()) {
            int quota = AFNRemoteQuotaData.quotaFor(server, claim.getKey());
            int requested = saturatingAdd(otherClaims.getOrDefault(claim.getKey(), 0), claim.getValue());
            if (requested > quota && !pureRemoval) {
                return ReplacementValidation.rejected("message.create_afn.bridge.remote_quota_exceeded",
                        quota, requested);
            }
            // Summary numbers for the result.
            acceptedQuota = Math.min(acceptedQuota, quota);
            acceptedRequested = Math.max(acceptedRequested, requested);
        }
        // An empty replacement reports quota 0.
        return ReplacementValidation.accepted(replacement.isEmpty() ? 0 : acceptedQuota, acceptedRequested);
    }

    /**
     * Like validateClaimReplacement, but the current claims come from the device's registered
     * endpoints instead of the caller.
     */
    public static ReplacementValidation validateRegisteredClaimReplacement(MinecraftServer server, UUID deviceId,
                                                                           List<UUID> replacementClaims) {
        Objects.requireNonNull(server, "server");
        // Built in ENDPOINT_ORDER; missing directory or invalid device id leave it empty.
        List<List<UUID>> currentChannels = new ArrayList<>();
        RemoteDirectoryData directory = existingDirectory(server);
        if (directory != null && validUuid(deviceId)) {
            directory.endpointsForDevice(deviceId).stream()
                    .sorted(ENDPOINT_ORDER)
                    .forEach(entry -> currentChannels.add(entry.quotaClaims));
        }
        // Counted and expanded back into a flat list; null means the registered claims are
        // invalid.
        List<UUID> current = AFNRemoteAdmissionPlanner.expandClaimCounts(
                AFNRemoteAdmissionPlanner.deviceClaimCounts(currentChannels));
        if (current == null) {
            return ReplacementValidation.rejected("message.create_afn.bridge.remote_invalid_identity", 0, 0);
        }
        return validateClaimReplacement(server, deviceId, current, replacementClaims);
    }

    /**
     * Replaces the device's whole channel set. An empty list removes the device at this position.
     * A non-empty set must present the current generation for every channel; the first stale one
     * removes that channel and asks the target to clear it, returning false. Physical specs must
     * match the structure the adapter resolves at the controller.
     */
    public static boolean syncDevice(ServerLevel level, UUID deviceId, BlockPos controllerPos, List<EndpointSpec> specifications,
                                     RemoteWakeTarget target) {
        diagnostic("sync.begin device={} pos={} dim={} specs={} target={}", deviceId,
                positionLabel(controllerPos), level == null ? "<none>" : level.dimension().location(),
                specifications == null ? -1 : specifications.size(),
                target == null ? "<none>" : target.remoteDeviceId());
        // No thread check here, unlike the channel upsert paths.
        if (!canonicalLevel(level) || !validUuid(deviceId) || controllerPos == null
                || specifications == null || target == null || !deviceId.equals(target.remoteDeviceId())) {
            diagnostic("sync.reject device={} reason=argument_or_noncanonical_level", deviceId);
            return false;
        }
        // Normalization or mixed physical identity rejects the whole set.
        List<NormalizedSpec> normalized = normalizeSpecifications(deviceId, controllerPos,
                labelSpecifications(specifications, target));
        if (normalized == null) {
            diagnostic("sync.reject device={} reason=normalization", deviceId);
            return false;
        }
        UUID commonPhysical = commonPhysicalIdentity(normalized);
        if (NIL_UUID.equals(commonPhysical)) {
            diagnostic("sync.reject device={} reason=mixed_physical_identity", deviceId);
            return false;
        }
        // Directory read without creating it.
        RemoteDirectoryData generations = null;
        if (!normalized.isEmpty()) {
            generations = existingDirectory(level.getServer());
            UUID staleOwner = null;
            UUID staleChannel = null;
            // Stops at the first channel with a stale or unreadable generation.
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
                // A target without a generation presents the nil UUID.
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
            // The target's stored configuration is cleared only when the registry removal
            // succeeded.
            if (staleOwner != null) {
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
        // The structure claimed by the specs must be the one actually at the controller.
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
        // An empty list removes the device without creating a state or directory when none exist.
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
        // Only a non-empty sync creates the directory.
        RemoteDirectoryData directory = directory(level.getServer());
        ServerState state = state(level.getServer(), directory);
        boolean synced = state.syncDevice(level, deviceId, controllerPos, normalized, target);
        diagnostic("sync.end device={} ok={} pos={} physical={} directory={} live={}",
                deviceId, synced, positionLabel(controllerPos), commonPhysical,
                state.directory.endpoints.size(), state.liveDevices.containsKey(deviceId));
        maybeDispose(level.getServer(), state);
        return synced;
    }

    /**
     * Boolean form of upsertChannelDetailed.
     */
    public static boolean upsertChannel(ServerLevel level, UUID deviceId, BlockPos controllerPos, EndpointSpec specification,
                                        RemoteWakeTarget target) {
        return upsertChannelDetailed(level, deviceId, controllerPos, specification, target).admitted();
    }

    /**
     * Adds or replaces one channel of a device after validating the whole resulting channel set:
     * normalization, physical identity, unchanged Owner, the channel's generation, per-Owner
     * quota, directory size, sequence capacity, physical resolution and the state preflight, all
     * before syncDevice commits.
     */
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
        // Collects the device's registered endpoints in ENDPOINT_ORDER, so the new channel, if
        // appended, comes last.
        RemoteDirectoryData existing = existingDirectory(level.getServer());
        List<EndpointEntry> siblings = new ArrayList<>();
        if (existing != null) {
            for (EndpointEntry endpoint : existing.endpoints.values()) {
                if (endpoint.key.deviceId().equals(deviceId)) {
                    siblings.add(endpoint);
                }
            }
            siblings.sort(ENDPOINT_ORDER);
        }
        // The incoming spec replaces its channel in place or is appended.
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
        // Mixed physical and ordinary channels reject the upsert.
        UUID commonPhysical = commonPhysicalIdentity(normalized);
        if (NIL_UUID.equals(commonPhysical)) {
            diagnostic("channel.upsert.reject device={} channel={} reason=mixed_physical_identity",
                    deviceId, specification.channelId());
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        // A channel keeps the Owner it was registered with.
        UUID incomingOwner = specification.owner();
        // A registered channel keeps its original Owner.
        for (EndpointEntry sibling : siblings) {
            if (sibling.key.channelId().equals(specification.channelId())
                    && !incomingOwner.equals(sibling.owner)) {
                diagnostic("channel.upsert.reject device={} channel={} reason=owner_identity_conflict oldOwner={} newOwner={}",
                        deviceId, specification.channelId(), sibling.owner, incomingOwner);
                return ChannelUpsertResult.REGISTRATION_REJECTED;
            }
        }
        boolean generationReadable = true;
        // Only the upserted channel's generation is checked; siblings carried from the directory
        // are not re-verified here.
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
        // Claims of the whole resulting channel set.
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
        // Quota checked against the device's registered claims.
        ReplacementValidation quota = validateRegisteredClaimReplacement(
                level.getServer(), deviceId, replacementClaims);
        if (!quota.accepted()) {
            diagnostic("channel.upsert.reject device={} channel={} reason=quota requested={} quota={}",
                    deviceId, specification.channelId(), quota.requested(), quota.quota());
            if (quota.ownerQuotaExceeded()) {
                return ChannelUpsertResult.OWNER_QUOTA_EXCEEDED;
            }
            if (quota.featureDisabled()) {
                return ChannelUpsertResult.FEATURE_DISABLED;
            }
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        // Directory size after replacing the device's endpoints.
        int oldCount = siblings.size();
        int projectedSize = (existing == null ? 0 : existing.endpoints.size()) - oldCount + normalized.size();
        if (projectedSize > 65536) {
            diagnostic("channel.upsert.reject device={} channel={} reason=directory_limit projected={}",
                    deviceId, specification.channelId(), projectedSize);
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        // A new channel needs one more sequence; with no directory yet, a fresh one starts at 0.
        if (existing != null && !replaced && !existing.canAllocate(1)) {
            diagnostic("channel.upsert.reject device={} channel={} reason=sequence_limit",
                    deviceId, specification.channelId());
            return ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        // Physical channels must match the structure the adapter resolves at the controller.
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
        // First point where the directory and state may be created.
        RemoteDirectoryData directory = directory(level.getServer());
        ServerState state = state(level.getServer(), directory);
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
    /** Result reported when an Owner clear is rejected. */
    public static final int CLEAR_OWNER_REJECTED = -1;
    /**
     * Chunk ticket controller for all wake and source-hold tickets. Its loading callback removes
     * every saved block and entity ticket, so no ticket is restored from an earlier run; holds and
     * batches acquire them again as needed.
     */
    private static final TicketController TICKETS = new TicketController(DalteDex.id("remote_wake"),
            (level, helper) -> {
                // Copies the owner sets first because removal changes them.
                for (var owner : new java.util.ArrayList<>(helper.getBlockTickets().keySet())) {
                    helper.removeAllTickets(owner);
                }
                for (var owner : new java.util.ArrayList<>(helper.getEntityTickets().keySet())) {
                    helper.removeAllTickets(owner);
                }
            });
    /**
     * One ServerState per running server, keyed by identity; access goes through the synchronized
     * helpers below.
     */
    private static final Map<MinecraftServer, ServerState> STATES =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Drives the state once per server tick, after the tick's other work.
     */
    private static void afterServerTick(ServerTickEvent.Post event) {
        ServerState state = existingState(event.getServer());
        if (state != null) state.tick();
    }

    /**
     * Stops deliveries and releases holds before the adapter releases all of its leases.
     */
    private static void serverStopping(ServerStoppingEvent event) {
        ServerState state = existingState(event.getServer());
        if (state != null) state.close();
        // Adapter leases are released after the state has closed.
        AFNPhysicalStructureAdapter.releaseAll(event.getServer());
    }

    /**
     * Lets the adapter clear tickets it left from a previous run.
     */
    private static void serverStarted(ServerStartedEvent event) {
        AFNPhysicalStructureAdapter.cleanupOrphanedTickets(event.getServer());
    }

    /**
     * Forgets the state and notifies collaborators that the server is gone.
     */
    private static void serverStopped(ServerStoppedEvent event) {
        STATES.remove(event.getServer());
        ChannelApiBridge.serverStopped(event.getServer());
        AFNPhysicalStructureAdapter.serverStopped(event.getServer());
    }

    /**
     * Adapter callback when a structure's storage pointer moves. Called off-thread it is re-queued
     * on the server thread. With a running state the update goes through it to keep indexes in
     * step; otherwise the saved data is updated directly.
     */
    private static void physicalPointerChanged(ServerLevel rootLevel, UUID structureId,
        AFNPhysicalStructureAdapter.StoragePointer pointer) {
        if (rootLevel == null || rootLevel.getServer() == null
            || !validUuid(structureId) || pointer == null) return;
        MinecraftServer server = rootLevel.getServer();
        // Re-run on the server thread with the same arguments.
        if (!server.isSameThread()) {
            server.execute(() -> physicalPointerChanged(rootLevel, structureId, pointer));
            return;
        }
        // The state path also updates source holds.
        ServerState state = existingState(server);
        if (state != null) {
            state.updatePhysicalPointer(rootLevel.dimension(), structureId, pointer);
            return;
        }

        // Without a state only persisted entries need the new pointer.
        RemoteDirectoryData data = existingDirectory(server);
        if (data != null) data.updatePhysicalPointer(rootLevel.dimension(), structureId, pointer);
    }

    /**
     * Returns the running state or null, never creating one.
     */
    private static synchronized ServerState existingState(MinecraftServer server) {
        return STATES.get(server);
    }

    /**
     * Creates the state on first use; an existing state ignores the directory argument.
     */
    private static synchronized ServerState state(MinecraftServer server,
        RemoteDirectoryData directory) {
        return STATES.computeIfAbsent(server, ignored -> new ServerState(server, directory));
    }

    /**
     * Removes the state only when it is still the registered one and holds nothing.
     */
    private static synchronized void maybeDispose(MinecraftServer server, ServerState state) {
        if (STATES.get(server) == state && state.disposable()) STATES.remove(server);
    }

    /**
     * Loads or creates the saved directory.
     */
    private static RemoteDirectoryData directory(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
            RemoteDirectoryData.factory(), "create_afn_remote_endpoints");
    }

    /**
     * Loads the saved directory without creating it, null when none exists, so read-only paths
     * never create saved data.
     */
    private static RemoteDirectoryData existingDirectory(MinecraftServer server) {
        return server.overworld().getDataStorage().get(
            RemoteDirectoryData.factory(), "create_afn_remote_endpoints");
    }

    /**
     * True only for a level that is its own root level.
     */
    private static boolean canonicalLevel(ServerLevel level) {
        return level != null && AFNLinkRange.rootLevel(level) == level;
    }

    /**
     * Maps a level to its root server level: a server level through AFNLinkRange, falling back to
     * itself, and any other level through the physical adapter.
     */
    private static ServerLevel serverRoot(Level level) {
        if (level == null) return null;
        if (level instanceof ServerLevel serverLevel) {
            Level projected = AFNLinkRange.rootLevel(serverLevel);
            return projected instanceof ServerLevel root ? root : serverLevel;
        }

        // Non-server levels are resolved by the adapter.
        return AFNPhysicalStructureAdapter.rootLevel(level);
    }

    /**
     * Returns null when any id is null or nil; otherwise a set, so duplicates collapse.
     */
    private static Set<UUID> cleanIds(Collection<UUID> ids) {
        if (ids == null) return null;
        Set<UUID> result = new HashSet<>();
        for (UUID id : ids) {
            if (!validUuid(id)) return null;
            result.add(id);
        }
        return result;
    }

    /**
     * Sums per-Owner claim counts over many devices, saturating; null when any device's claims
     * cannot be counted.
     */
    private static Map<UUID, Integer> deviceClaimTotals(Collection<? extends Collection<List<UUID>>> devices) {
        if (devices == null) return null;
        Map<UUID, Integer> result = new HashMap<>();
        for (Collection<List<UUID>> channels : devices) {
            Map<UUID, Integer> weights = AFNRemoteAdmissionPlanner.deviceClaimCounts(channels);
            if (weights == null) return null;
            for (Map.Entry<UUID, Integer> claim : weights.entrySet()) {
                // Saturating merge, so totals cap at Integer.MAX_VALUE.
                result.merge(claim.getKey(), claim.getValue(), AFNRemoteWakeService::saturatingAdd);
            }
        }

        return result;
    }

    /**
     * One Owner's total across devices, or -1 for invalid claims or an invalid Owner.
     */
    private static int deviceClaimTotal(Collection<? extends Collection<List<UUID>>> devices, UUID owner) {
        Map<UUID, Integer> totals = deviceClaimTotals(devices);
        return totals == null || !validUuid(owner) ? -1 : totals.getOrDefault(owner, 0);
    }

    /**
     * Delegates the multiset comparison to the planner.
     */
    private static boolean multisetContains(Map<UUID, Integer> containing, Map<UUID, Integer> contained) {
        return AFNRemoteAdmissionPlanner.multisetContains(containing, contained);
    }

    /**
     * Validates and converts specs, returning null on the first problem: too many channels, a null
     * spec, a duplicate channel, an invalid credential, a bad footprint or an inactive key. An
     * ordinary footprint must have 1 or 2 chunks including the controller's chunk; e.g. with the
     * controller in chunk (2,3), [(2,3),(3,3)] passes and [(3,3)] fails. A physical footprint may
     * have 0 to 2 chunks.
     */
    private static List<NormalizedSpec> normalizeSpecifications(UUID deviceId, BlockPos controllerPos,
        List<EndpointSpec> specifications) {
        // Per-device channel limit from config.
        if (specifications.size() > AFNRemoteConfig.maxChannelsPerDevice()) return null;
        Set<UUID> channels = new HashSet<>();
        List<NormalizedSpec> result = new ArrayList<>(specifications.size());
        ChunkPos controllerChunk = new ChunkPos(controllerPos);
        for (EndpointSpec spec : specifications) {
            if (spec == null || !channels.add(spec.channelId())
                || !validCredential(spec.owner(), spec.credential())) return null;
            // Footprint already deduplicated by the spec constructor.
            List<ChunkPos> chunks = spec.footprintChunks();
            if (spec.physicalStructureId() == null
                && (chunks.isEmpty() || chunks.size() > 2
                || !chunks.contains(controllerChunk))) return null;
            // Physical footprints only have an upper bound.
            if (spec.physicalStructureId() != null
                && chunks.size() > 2) return null;
            AFNKey compiled;
            try {
                compiled = AFNKey.compile(spec.key());
            } catch (RuntimeException | LinkageError exception) {
                return null;
            }

            // An inactive key could never match, so it is refused.
            if (!compiled.active()) return null;
            result.add(new NormalizedSpec(
                new EndpointKey(deviceId, spec.channelId()), spec.owner(), copyKey(spec.key()),
                spec.credential(), spec.receiveEnabled(), chunks, spec.physicalStructureId(),
                spec.physicalStoragePointer(), compiled, spec.deviceLabelKey()));
        }
        return result;
    }

    /**
     * Stamps the target's current name key on every spec unless that name is generic; an empty
     * list is returned unchanged.
     */
    private static List<EndpointSpec> labelSpecifications(List<EndpointSpec> specifications,
        RemoteWakeTarget target) {
        if (specifications.isEmpty()) return specifications;
        String label = normalizedDeviceLabel(target.remoteDeviceNameKey());
        if (genericDeviceLabel(label)) return specifications;
        return specifications.stream()
            .map(specification -> specification.withDeviceLabelKey(label))
            .toList();
    }

    /**
     * Blank labels, labels over 256 characters and labels with line breaks become the generic key.
     */
    private static String normalizedDeviceLabel(String label) {
        return label == null || label.isBlank() || label.length() > 256
            || label.indexOf('\n') >= 0 || label.indexOf('\r') >= 0
            ? "commands.create_afn.long_signal.find.generic_device" : label;
    }

    /**
     * True only for the generic device key.
     */
    private static boolean genericDeviceLabel(String label) {
        return "commands.create_afn.long_signal.find.generic_device".equals(label);
    }

    /**
     * A credential is valid when its frequency is not empty and its owner equals the given Owner.
     */
    private static boolean validCredential(UUID owner, BoardData credential) {
        return credential != null && !credential.frequency().isEmpty()
            && credential.owner().filter(owner::equals).isPresent();
    }

    /**
     * Uses the first auth board found, checking the first slot before the second; otherwise empty
     * board data.
     */
    private static BoardData credentialFromKey(Couple<RedstoneLinkNetworkHandler.Frequency> key) {
        if (key != null) for (boolean first : new boolean[]{true, false}) {
            ItemStack stack = key.get(first).getStack();
            if (AFNItems.isAuthBoard(stack)) return BoardData.from(stack);
        }

        return BoardData.empty();
    }

    /**
     * Owners of auth boards in slot order, then the fallback Owner if not already listed. E.g.
     * boards owned by A and C with fallback A give [A, C]; no boards give [fallback].
     */
    private static List<UUID> quotaClaims(Couple<RedstoneLinkNetworkHandler.Frequency> key, UUID fallbackOwner) {
        List<UUID> claims = new ArrayList<>(2);
        if (key != null) for (boolean first : new boolean[]{true, false}) {
            ItemStack stack = key.get(first).getStack();
            if (AFNItems.isAuthBoard(stack)) BoardData.from(stack).owner()
                .filter(AFNRemoteWakeService::validUuid).ifPresent(claims::add);
        }

        // The fallback is added once, after board owners.
        if (validUuid(fallbackOwner) && !claims.contains(fallbackOwner)) claims.add(fallbackOwner);
        return List.copyOf(claims);
    }

    /**
     * The key's own auth owners, or the fallback Owner when the key lists none.
     */
    private static List<UUID> authenticationOwners(AFNKey key, UUID fallbackOwner) {
        List<UUID> owners = key == null ? List.of() : key.authOwners();
        return owners.isEmpty() && validUuid(fallbackOwner) ? List.of(fallbackOwner) : owners;
    }

    /**
     * Returns the first Owner in list order that the credential admits, or null.
     */
    private static UUID admittedOwner(BoardData credential, List<UUID> owners) {
        if (credential == null || owners == null) return null;
        for (UUID owner : owners) {
            if (validUuid(owner) && credential.admitsTransmitterOwner(owner)) return owner;
        }

        return null;
    }

    /**
     * Deep-copies both frequency stacks into a new pair.
     */
    private static Couple<RedstoneLinkNetworkHandler.Frequency> copyKey(
        Couple<RedstoneLinkNetworkHandler.Frequency> key) {
        return Couple.create(
            RedstoneLinkNetworkHandler.Frequency.of(key.get(true).getStack().copy()),
            RedstoneLinkNetworkHandler.Frequency.of(key.get(false).getStack().copy()));
    }

    /**
     * Drops nulls and duplicates and keeps at most 3 distinct chunks, so normalization can still
     * see a footprint over 2; e.g. [a, a, b, c, d] gives [a, b, c].
     */
    private static List<ChunkPos> copyChunks(List<ChunkPos> chunks) {
        if (chunks == null) return List.of();
        LinkedHashSet<Long> unique = new LinkedHashSet<>();
        for (ChunkPos chunk : chunks) {
            // Stops adding at 3, enough to detect the over-2 case.
            if (chunk != null && unique.size() < 3)
                unique.add(chunk.toLong());
        }

        return unique.stream().map(ChunkPos::new).toList();
    }

    /**
     * A valid UUID is non-null and not the nil UUID.
     */
    private static boolean validUuid(UUID value) {
        return value != null && !NIL_UUID.equals(value);
    }

    /**
     * Throws for null or nil, naming the field.
     */
    private static void requireUuid(UUID value, String label) {
        if (!validUuid(value)) throw new IllegalArgumentException(label + " must be a non-zero UUID");
    }

    /**
     * Adds in long arithmetic and caps at Integer.MAX_VALUE, e.g. MAX + 1 gives MAX.
     */
    private static int saturatingAdd(int first, int second) {
        long result = (long) first + second;
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    private static boolean credentialsEqual(BoardData first, BoardData second) {
        return first.equals(second);
    }

    /**
     * Compares an endpoint's structure id with its channel's spec; true when the specs no longer
     * contain the channel.
     */
    private static boolean samePhysicalIdentity(EndpointEntry endpoint, List<NormalizedSpec> specifications) {
        for (NormalizedSpec spec : specifications) {
            if (spec.key().channelId().equals(endpoint.key.channelId()))
                return Objects.equals(endpoint.physicalStructureId, spec.physicalStructureId());
        }

        return true;
    }

    /**
     * Returns the structure id shared by all specs, null when all are ordinary or the list is
     * empty, and the nil UUID for a mix. E.g. [S, S] gives S, [null, S] and [S, T] give nil.
     */
    private static UUID commonPhysicalIdentity(List<NormalizedSpec> specifications) {
        UUID result = null;
        boolean sawOrdinary = false;
        for (NormalizedSpec spec : specifications) {
            UUID id = spec.physicalStructureId();
            if (id == null) {
                sawOrdinary = true;
                if (result != null) return NIL_UUID;
                continue;
            }
            if (sawOrdinary) return NIL_UUID;
            if (result == null) result = id;
            else if (!result.equals(id)) return NIL_UUID;
        }

        return result;
    }

    /**
     * Compares both frequency stacks by item and components, ignoring counts.
     */
    private static boolean keysEqual(Couple<RedstoneLinkNetworkHandler.Frequency> first,
        Couple<RedstoneLinkNetworkHandler.Frequency> second) {
        return ItemStack.isSameItemSameComponents(first.get(true).getStack(), second.get(true).getStack())
            && ItemStack.isSameItemSameComponents(first.get(false).getStack(), second.get(false).getStack());
    }
    /**
     * Set once by register so hooks are added only once.
     */
    private static boolean registered;


    // --- Runtime diagnostics ---
    public static void diagnostic(String message) {
        // Logs at info with a fixed prefix only when diagnostics are enabled; callers still
        // evaluate their arguments, so costly loops check diagnosticsEnabled() first.
        if (AFNRemoteConfig.diagnostics()) DalteDex.LOGGER.info("[AFN-REMOTE-DIAG] " + message);
    }
    public static void diagnostic(String message, Object argument) {
        if (AFNRemoteConfig.diagnostics()) DalteDex.LOGGER.info("[AFN-REMOTE-DIAG] " + message, argument);
    }
    public static void diagnostic(String message, Object first, Object second) {
        if (AFNRemoteConfig.diagnostics()) DalteDex.LOGGER.info("[AFN-REMOTE-DIAG] " + message, first, second);
    }
    public static void diagnostic(String message, Object first, Object second, Object third) {
        if (AFNRemoteConfig.diagnostics()) DalteDex.LOGGER.info("[AFN-REMOTE-DIAG] " + message, first, second, third);
    }
    public static void diagnostic(String message, Object first, Object second, Object third, Object fourth) {
        if (AFNRemoteConfig.diagnostics()) DalteDex.LOGGER.info("[AFN-REMOTE-DIAG] " + message, first, second, third, fourth);
    }
    public static void diagnostic(String message, Object first, Object second, Object third, Object fourth, Object fifth) {
        if (AFNRemoteConfig.diagnostics()) DalteDex.LOGGER.info("[AFN-REMOTE-DIAG] " + message, first, second, third, fourth, fifth);
    }
    public static void diagnostic(String message, Object first, Object second, Object third, Object fourth, Object fifth, Object sixth) {
        if (AFNRemoteConfig.diagnostics()) DalteDex.LOGGER.info("[AFN-REMOTE-DIAG] " + message, first, second, third, fourth, fifth, sixth);
    }
    public static void diagnostic(String message, Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh) {
        if (AFNRemoteConfig.diagnostics()) DalteDex.LOGGER.info("[AFN-REMOTE-DIAG] " + message, first, second, third, fourth, fifth, sixth, seventh);
    }
    public static void diagnostic(String message, Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh, Object eighth) {
        if (AFNRemoteConfig.diagnostics()) DalteDex.LOGGER.info("[AFN-REMOTE-DIAG] " + message, first, second, third, fourth, fifth, sixth, seventh, eighth);
    }
    public static void diagnostic(String message, Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh, Object eighth, Object ninth) {
        if (AFNRemoteConfig.diagnostics()) DalteDex.LOGGER.info("[AFN-REMOTE-DIAG] " + message, first, second, third, fourth, fifth, sixth, seventh, eighth, ninth);
    }
    public static void diagnostic(String message, Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh, Object eighth, Object ninth, Object tenth) {
        if (AFNRemoteConfig.diagnostics()) DalteDex.LOGGER.info("[AFN-REMOTE-DIAG] " + message, first, second, third, fourth, fifth, sixth, seventh, eighth, ninth, tenth);
    }
    public static void diagnostic(String message, Object... arguments) {
        if (AFNRemoteConfig.diagnostics()) DalteDex.LOGGER.info("[AFN-REMOTE-DIAG] " + message, arguments);
    }

    /**
     * Lets callers skip building costly diagnostics.
     */
    public static boolean diagnosticsEnabled() { return AFNRemoteConfig.diagnostics(); }
    /**
     * Printable device/channel pair for logs.
     */
    private static String endpointLabel(EndpointKey key) { return key == null ? "<none>" : key.deviceId() + "/" + key.channelId(); }
    /**
     * Derives a name-based UUID from a fixed prefix and the source channel, so one source always
     * maps to the same pulse channel and it differs from the source's own channel. A nil result is
     * replaced by a value built from the source's low bits with the lowest bit set, so the result
     * is never nil; a null source gives nil.
     */
    private static UUID timedPulseChannel(UUID sourceChannel) { if (sourceChannel == null) return NIL_UUID; UUID id = UUID.nameUUIDFromBytes(("create_afn:timed-pulse:" + sourceChannel).getBytes(StandardCharsets.UTF_8)); return id.equals(NIL_UUID) ? new UUID(6073470532380022092L, sourceChannel.getLeastSignificantBits() | 1L) : id; }
    /**
     * Adds ticks with negatives clamped to 0 and saturation at Long.MAX_VALUE, e.g.
     * (Long.MAX_VALUE - 5, 10) gives Long.MAX_VALUE.
     */
    private static long saturatedTickAdd(long tick, long delta) { long base = Math.max(0L, tick); long amount = Math.max(0L, delta); return base > Long.MAX_VALUE - amount ? Long.MAX_VALUE : base + amount; }
    private static String positionLabel(BlockPos pos) { return pos == null ? "<none>" : pos.getX() + "," + pos.getY() + "," + pos.getZ(); }


    /**
     * Registration order: sequence first, device and channel ids break ties, giving one total
     * order used for saving, admission and selection.
     */
    private static final Comparator<EndpointEntry> ENDPOINT_ORDER =
            Comparator.<EndpointEntry>comparingLong(entry -> entry.sequence)
                    .thenComparing(entry -> entry.key.deviceId())
                    .thenComparing(entry -> entry.key.channelId());

    /**
     * Static service; never instantiated.
     */
    private AFNRemoteWakeService() {}

    /** Registers ticket-controller and server-lifecycle hooks exactly once. */
    public static synchronized void register(IEventBus modBus) {
        Objects.requireNonNull(modBus, "mod bus");
        if (registered) return;
        registered = true;
        // The pointer listener is installed before any server event can fire.
        AFNPhysicalStructureAdapter.setPointerListener(AFNRemoteWakeService::physicalPointerChanged);
        modBus.addListener(AFNRemoteWakeService::registerTicketController);
        NeoForge.EVENT_BUS.addListener(AFNRemoteWakeService::afterServerTick);
        NeoForge.EVENT_BUS.addListener(AFNRemoteWakeService::serverStarted);
        NeoForge.EVENT_BUS.addListener(AFNRemoteWakeService::serverStopping);
        NeoForge.EVENT_BUS.addListener(AFNRemoteWakeService::serverStopped);
    }

    /**
     * Registers the ticket controller through the mod bus event.
     */
    private static void registerTicketController(RegisterTicketControllersEvent event) {
        event.register(TICKETS);
    }

    /** Stable identity of one remote device channel. */
    public record EndpointKey(UUID deviceId, UUID channelId) {
        /**
         * Rejects null and nil ids, so every stored key is valid.
         */
        public EndpointKey {
            requireUuid(deviceId, "remote device");
            requireUuid(channelId, "remote channel");
        }
    }

    /**
     * Immutable directory entry; changes create a new entry through the with methods, and
     * quotaClaims is derived from the key stacks and Owner at construction.
     */
    private static final class EndpointEntry {
        final EndpointKey key;
        final UUID owner;
        final ResourceKey<Level> dimension;
        final BlockPos controllerPos;
        final List<ChunkPos> footprint;
        final UUID physicalStructureId;
        final AFNPhysicalStructureAdapter.StoragePointer physicalStoragePointer;
        final Couple<RedstoneLinkNetworkHandler.Frequency> frequencyKey;
        final BoardData credential;
        final boolean receiveEnabled;
        final long sequence;
        final AFNKey compiledKey;
        final String deviceLabelKey;
        /**
         * Owners this endpoint charges against quota.
         */
        final List<UUID> quotaClaims;

        EndpointEntry(EndpointKey key, UUID owner, ResourceKey<Level> dimension,
            BlockPos controllerPos, List<ChunkPos> footprint, UUID physicalStructureId,
            AFNPhysicalStructureAdapter.StoragePointer physicalStoragePointer,
            Couple<RedstoneLinkNetworkHandler.Frequency> frequencyKey, BoardData credential,
            boolean receiveEnabled, long sequence, AFNKey compiledKey) {
            this(key, owner, dimension, controllerPos, footprint, physicalStructureId,
                physicalStoragePointer, frequencyKey, credential, receiveEnabled, sequence, compiledKey,
                "commands.create_afn.long_signal.find.generic_device");
        }

        EndpointEntry(EndpointKey key, UUID owner, ResourceKey<Level> dimension,
            BlockPos controllerPos, List<ChunkPos> footprint, UUID physicalStructureId,
            AFNPhysicalStructureAdapter.StoragePointer physicalStoragePointer,
            Couple<RedstoneLinkNetworkHandler.Frequency> frequencyKey, BoardData credential,
            boolean receiveEnabled, long sequence, AFNKey compiledKey, String deviceLabelKey) {
            this.key = key;
            this.owner = owner;
            this.dimension = dimension;
            // Defensive copies of position, footprint and key.
            this.controllerPos = controllerPos.immutable();
            this.footprint = List.copyOf(footprint);
            this.physicalStructureId = physicalStructureId;
            this.physicalStoragePointer = physicalStoragePointer;
            this.frequencyKey = copyKey(frequencyKey);
            this.credential = credential;
            this.receiveEnabled = receiveEnabled;
            this.sequence = sequence;
            // Compiled from the copied key when not supplied.
            this.compiledKey = compiledKey == null ? AFNKey.compile(this.frequencyKey) : compiledKey;
            this.deviceLabelKey = normalizedDeviceLabel(deviceLabelKey);
            // Derived from the copied key, so it always matches frequencyKey.
            this.quotaClaims = AFNRemoteWakeService.quotaClaims(this.frequencyKey, owner);
        }

        /**
         * Full equality with a spec at a position, including the storage pointer.
         */
        boolean sameAs(ResourceKey<Level> nextDimension, BlockPos nextPos, NormalizedSpec spec) {
            return dimension.equals(nextDimension) && controllerPos.equals(nextPos)
                && owner.equals(spec.owner) && receiveEnabled == spec.receiveEnabled
                && footprint.equals(spec.footprint)
                && Objects.equals(physicalStructureId, spec.physicalStructureId)
                && Objects.equals(physicalStoragePointer, spec.physicalStoragePointer)
                && credentialsEqual(credential, spec.credential)
                && keysEqual(frequencyKey, spec.frequencyKey);
        }

        /**
         * Like sameAs but ignores the storage pointer.
         */
        boolean sameConfigurationAs(ResourceKey<Level> nextDimension, BlockPos nextPos, NormalizedSpec spec) {
            return dimension.equals(nextDimension) && controllerPos.equals(nextPos)
                && owner.equals(spec.owner) && receiveEnabled == spec.receiveEnabled
                && footprint.equals(spec.footprint)
                && Objects.equals(physicalStructureId, spec.physicalStructureId)
                && credentialsEqual(credential, spec.credential)
                && keysEqual(frequencyKey, spec.frequencyKey);
        }

        /**
         * Compares the configuration without the controller position and footprint; only
         * endpoints without a physical structure on either side can match.
         */
        boolean sameMovableConfiguration(ResourceKey<Level> nextDimension, NormalizedSpec spec) {
            return dimension.equals(nextDimension)
                && physicalStructureId == null && spec.physicalStructureId() == null
                && owner.equals(spec.owner) && receiveEnabled == spec.receiveEnabled
                && credentialsEqual(credential, spec.credential)
                && keysEqual(frequencyKey, spec.frequencyKey);
        }

        /**
         * Ignores the controller position but, unlike the ordinary move, still requires the same
         * footprint and the expected structure on both sides.
         */
        boolean samePhysicalMovableConfiguration(ResourceKey<Level> nextDimension,
            NormalizedSpec spec, UUID expectedStructureId) {
            return dimension.equals(nextDimension)
                && Objects.equals(physicalStructureId, expectedStructureId)
                && Objects.equals(spec.physicalStructureId(), expectedStructureId)
                && owner.equals(spec.owner) && receiveEnabled == spec.receiveEnabled
                && footprint.equals(spec.footprint)
                && credentialsEqual(credential, spec.credential)
                && keysEqual(frequencyKey, spec.frequencyKey);
        }

        /**
         * Copy with a new storage pointer.
         */
        EndpointEntry withPhysicalStoragePointer(AFNPhysicalStructureAdapter.StoragePointer pointer) {
            return new EndpointEntry(key, owner, dimension, controllerPos, footprint,
                physicalStructureId, pointer, frequencyKey, credential, receiveEnabled, sequence,
                compiledKey, deviceLabelKey);
        }

        EndpointEntry withDeviceLabelKey(String label) {
            return new EndpointEntry(key, owner, dimension, controllerPos, footprint,
                physicalStructureId, physicalStoragePointer, frequencyKey, credential, receiveEnabled,
                sequence, compiledKey, label);
        }
    }

    /** Fully resolved durable endpoint registration. */
    public record EndpointSpec(UUID channelId, UUID owner,
                               Couple<RedstoneLinkNetworkHandler.Frequency> key,
                               BoardData credential, boolean receiveEnabled,
                               List<ChunkPos> footprintChunks,
                               UUID physicalStructureId,
                               AFNPhysicalStructureAdapter.StoragePointer physicalStoragePointer,
                               String deviceLabelKey) {
        /**
         * Validates and normalizes: the key is copied, the footprint deduplicated and capped, the
         * label normalized, and a storage pointer without a structure rejected.
         */
        public EndpointSpec {
            requireUuid(channelId, "remote channel");
            requireUuid(owner, "remote Owner");
            // Copied so the caller cannot change the stored key later.
            key = copyKey(Objects.requireNonNull(key, "remote frequency key"));
            credential = Objects.requireNonNull(credential, "remote credential");
            // copyChunks keeps at most 3 distinct chunks for later validation.
            footprintChunks = copyChunks(footprintChunks);
            deviceLabelKey = normalizedDeviceLabel(deviceLabelKey);
            // A structure id, when present, must not be nil.
            if (physicalStructureId != null) {
                requireUuid(physicalStructureId, "physical structure");
            } else if (physicalStoragePointer != null) {
                throw new IllegalArgumentException("physical storage pointer requires a physical structure");
            }
        }

        /**
         * Ordinary or physical spec without a storage pointer.
         */
        public EndpointSpec(UUID channelId, UUID owner,
                            Couple<RedstoneLinkNetworkHandler.Frequency> key,
                            BoardData credential, boolean receiveEnabled,
                            List<ChunkPos> footprintChunks,
                            UUID physicalStructureId) {
            this(channelId, owner, key, credential, receiveEnabled, footprintChunks,
                    physicalStructureId, null, "commands.create_afn.long_signal.find.generic_device");
        }

        public EndpointSpec(UUID channelId, UUID owner,
                            Couple<RedstoneLinkNetworkHandler.Frequency> key,
                            BoardData credential, boolean receiveEnabled,
                            List<ChunkPos> footprintChunks,
                            UUID physicalStructureId,
                            AFNPhysicalStructureAdapter.StoragePointer physicalStoragePointer) {
            this(channelId, owner, key, credential, receiveEnabled, footprintChunks,
                    physicalStructureId, physicalStoragePointer,
                    "commands.create_afn.long_signal.find.generic_device");
        }

        public EndpointSpec(UUID channelId, UUID owner,
                            Couple<RedstoneLinkNetworkHandler.Frequency> key,
                            BoardData credential, boolean receiveEnabled,
                            List<ChunkPos> footprintChunks) {
            this(channelId, owner, key, credential, receiveEnabled, footprintChunks,
                    null, null, "commands.create_afn.long_signal.find.generic_device");
        }

        /**
         * Takes the credential from the key's first auth board, or empty board data when there is
         * none, which normalization then rejects.
         */
        public EndpointSpec(UUID channelId, UUID owner,
                            Couple<RedstoneLinkNetworkHandler.Frequency> key,
                            boolean receiveEnabled, List<ChunkPos> footprintChunks) {
            this(channelId, owner, key, credentialFromKey(key), receiveEnabled,
                    footprintChunks, null, null,
                    "commands.create_afn.long_signal.find.generic_device");
        }

        /**
         * Structure id and pointer taken from a resolved descriptor, both null when it is null.
         */
        public EndpointSpec(UUID channelId, UUID owner,
                            Couple<RedstoneLinkNetworkHandler.Frequency> key,
                            BoardData credential, boolean receiveEnabled,
                            List<ChunkPos> footprintChunks,
                            AFNPhysicalStructureAdapter.PhysicalDescriptor physical) {
            this(channelId, owner, key, credential, receiveEnabled, footprintChunks,
                    physical == null ? null : physical.structureId(),
                    physical == null ? null : physical.pointer(),
                    "commands.create_afn.long_signal.find.generic_device");
        }

        /**
         * Copy with a new label, normalized by the constructor.
         */
        public EndpointSpec withDeviceLabelKey(String deviceLabelKey) {
            return new EndpointSpec(channelId, owner, key, credential, receiveEnabled,
                    footprintChunks, physicalStructureId, physicalStoragePointer,
                    deviceLabelKey);
        }
    }

    /** Object that can receive remote wakes for one transport device. */
    public interface RemoteWakeTarget {
        /** @return stable transport-device identity */
        UUID remoteDeviceId();

        /** @return translation key naming this device */
        default String remoteDeviceNameKey() {
            // Block entities report their block's description id; other targets report the generic
            // key.
            return this instanceof BlockEntity blockEntity
                    ? blockEntity.getBlockState().getBlock().getDescriptionId()
                    : "commands.create_afn.long_signal.find.generic_device";
        }

        /// Current Owner generation used to reject stale clear reports; nil by default.
        default UUID remoteOwnerGeneration(UUID owner) { return NIL_UUID; }

        /**
         * Owner generation for one channel; defaults to the device-wide Owner generation.
         */
        default UUID remoteChannelOwnerGeneration(UUID channelId, UUID owner) {
            return remoteOwnerGeneration(owner);
        }

        /**
         * Clears this Owner's long-signal configuration; does nothing by default.
         */
        default void clearLongSignalConfiguration(UUID owner) {}

        /**
         * Clears the long-signal configuration for one channel and Owner; defaults to
         * the whole-Owner clear.
         */
        default void clearLongSignalChannelConfiguration(UUID channelId, UUID owner) {
            clearLongSignalConfiguration(owner);
        }

        /**
         * Delivers a remote wake to this target.
         */
        void acceptRemoteWake(UUID deviceId, UUID channelId, UUID owner, UUID generation,
                Couple<RedstoneLinkNetworkHandler.Frequency> key, int power,
                AFNWirelessPayload payload);

        /** Removes one remote wake source association. */
        void removeRemoteWake(UUID deviceId, UUID channelId, UUID owner);
    }

    /** Persisted generation of an Owner, or nil when none is stored. */
    public static UUID currentOwnerGeneration(MinecraftServer server, UUID owner) {
        // Nil for a missing server, invalid Owner, no directory or no stored generation.
        if (server == null || !validUuid(owner)) return NIL_UUID;
        RemoteDirectoryData data = existingDirectory(server);
        return data == null ? NIL_UUID : data.ownerGeneration(owner);
    }

    /** Current positional Owner generations for the active quota set of one endpoint. */
    public static UUID currentClaimGeneration(MinecraftServer server, Collection<UUID> owners) {
        // Combines the Owners' stored generations into one fingerprint through the planner.
        return claimGeneration(owners, owner -> currentOwnerGeneration(server, owner));
    }

    /** Combined claim fingerprint computed by the admission planner. */
    public static UUID claimGeneration(Collection<UUID> owners, Function<UUID, UUID> generations) {
        // Delegates to the planner.
        return AFNRemoteAdmissionPlanner.claimGeneration(owners, generations);
    }

    /** Owner quota usage and effective global quota. */
    public record QuotaUsage(int used, int quota) {
        /**
         * Negative values are rejected.
         */
        public QuotaUsage {
            if (used < 0 || quota < 0) {
                throw new IllegalArgumentException("quota values must be non-negative");
            }
        }
    }

    /// Location of one remote transport device.
    public record RemoteDeviceLocation(
            UUID deviceId, ResourceKey<Level> dimension, java.util.Optional<BlockPos> position,
            String displayNameKey, int channelCount) {
        /**
         * The position is copied to an immutable BlockPos and may be empty; a blank name becomes
         * the unknown-device key, and at least one channel is required.
         */
        public RemoteDeviceLocation {
            Objects.requireNonNull(deviceId, "deviceId");
            Objects.requireNonNull(dimension, "dimension");
            position = Objects.requireNonNull(position, "position").map(BlockPos::immutable);
            displayNameKey = displayNameKey == null || displayNameKey.isBlank()
                    ? "commands.create_afn.long_signal.find.unknown_device" : displayNameKey;
            if (channelCount < 1) throw new IllegalArgumentException("channelCount");
        }
    }

    /** Finds the transport devices claimed by an Owner through any channel. */
    public static List<RemoteDeviceLocation> findOwnerDevices(
            MinecraftServer server, UUID owner) {
        // Lists devices with any channel claiming the Owner, in ENDPOINT_ORDER of their first
        // channel. The label is the first non-generic stored label, then a live target's name,
        // then the block at the controller when its chunk is loaded and not air.
        if (server == null || !server.isSameThread() || !validUuid(owner)) return List.of();
        RemoteDirectoryData data = existingDirectory(server);
        if (data == null) return List.of();
        // LinkedHashMap keeps the order of each device's first matching endpoint.
        Map<UUID, List<EndpointEntry>> grouped = new LinkedHashMap<>();
        data.endpoints.values().stream().sorted(ENDPOINT_ORDER)
                .filter(endpoint -> endpoint.quotaClaims.contains(owner))
                .forEach(endpoint -> grouped.computeIfAbsent(endpoint.key.deviceId(), ignored -> new ArrayList<>()).add(endpoint));
        List<RemoteDeviceLocation> located = new ArrayList<>(grouped.size());
        grouped.forEach((deviceId, endpoints) -> {
            // The first endpoint in ENDPOINT_ORDER represents the device.
            EndpointEntry representative = endpoints.getFirst();
            // Prefers any stored specific label over the generic one.
            String label = endpoints.stream()
                    .map(endpoint -> endpoint.deviceLabelKey)
                    .filter(value -> !genericDeviceLabel(value))
                    .findFirst()
                    .orElse(representative.deviceLabelKey);
            // The live callback, when present, can supply a current name.
            ServerState state = existingState(server);
            LiveDevice live = state == null ? null : state.liveDevices.get(deviceId);
            if (live != null) {
                String liveLabel = normalizedDeviceLabel(live.target.remoteDeviceNameKey());
                if (!genericDeviceLabel(liveLabel)) label = liveLabel;
            }
            // Reads the block only from an already loaded chunk.
            if (genericDeviceLabel(label)) {
                ServerLevel level = server.getLevel(representative.dimension);
                if (level != null && level.hasChunkAt(representative.controllerPos)
                        && !level.getBlockState(representative.controllerPos).isAir()) {
                    label = level.getBlockState(representative.controllerPos).getBlock().getDescriptionId();
                }
            }
            // The channel count is the number of endpoints claiming this Owner.
            located.add(new RemoteDeviceLocation(
                    deviceId, representative.dimension,
                    findDisplayPosition(server, representative), label, endpoints.size()));
        });
        return List.copyOf(located);
    }

    /**
     * Ordinary devices report their controller position. Physical ones report a projected world
     * position only when the chunk is loaded, the structure at the controller is still the
     * registered one and the projection is finite; a projection equal to the block's own center
     * gives empty.
     */
    private static java.util.Optional<BlockPos> findDisplayPosition(
            MinecraftServer server, EndpointEntry endpoint) {
        // Ordinary devices need no projection.
        if (endpoint.physicalStructureId == null) return java.util.Optional.of(endpoint.controllerPos);
        ServerLevel level = server.getLevel(endpoint.dimension);
        // Unloaded controllers are not resolved.
        if (level == null || !level.hasChunkAt(endpoint.controllerPos)) return java.util.Optional.empty();
        AFNPhysicalStructureAdapter.Resolution current = AFNPhysicalStructureAdapter.resolve(
                level, endpoint.controllerPos);
        if (!current.resolvedSafely() || current.physical().isEmpty()
                || !endpoint.physicalStructureId.equals(current.physical().get().structureId())) {
            return java.util.Optional.empty();
        }
        Vec3 projected = AFNLinkRange.projectedCenter(level, endpoint.controllerPos);
        if (projected == null || !Double.isFinite(projected.x)
                || !Double.isFinite(projected.y) || !Double.isFinite(projected.z)) {
            return java.util.Optional.empty();
        }
        // An unmoved projection is not reported as a position.
        return projected.equals(Vec3.atCenterOf(endpoint.controllerPos))
                ? java.util.Optional.empty() : java.util.Optional.of(BlockPos.containing(projected));
    }

    /** Immutable sorted Owner identities currently present in durable endpoint state. */
    public static List<UUID> configuredOwners(MinecraftServer server) {
        // Every endpoint Owner and quota claim, sorted by the TreeSet.
        if (server == null) return List.of();
        RemoteDirectoryData data = existingDirectory(server);
        if (data == null) return List.of();
        Set<UUID> owners = new TreeSet<>();
        for (EndpointEntry endpoint : data.endpoints.values()) {
            owners.add(endpoint.owner);
            owners.addAll(endpoint.quotaClaims);
        }
        return List.copyOf(owners);
    }

    /** Computes the Owner's active quota claims from durable endpoint state. */
    public static QuotaUsage quotaUsage(MinecraftServer server, UUID owner) {
        // Reads quota and usage without creating saved data; a missing quota store uses the
        // default quota.
        if (server == null || !validUuid(owner)) return new QuotaUsage(0, 0);
        int defaultQuota = AFNRemoteQuotaData.defaultQuota(server);
        // get() does not create the quota data.
        AFNRemoteQuotaData quotas = server.overworld().getDataStorage().get(
                AFNRemoteQuotaData.factory(), "create_afn_remote_quotas");
        int quota = quotas == null ? defaultQuota : quotas.quotaFor(owner, defaultQuota);
        RemoteDirectoryData directory = existingDirectory(server);
        if (directory == null) return new QuotaUsage(0, quota);
        int used = directory.quotaUsage(owner);
        return new QuotaUsage(used, quota);
    }

    /** Returns the endpoint's claim generation only when this Owner is its registered owner. */
    public static Optional<UUID> registeredOwnerGeneration(
            ServerLevel level, UUID transportDeviceId, UUID channelId, UUID owner) {
        // Returns the claim generation only when the endpoint exists and the given Owner is its
        // registered Owner.
        if (level == null || !validUuid(transportDeviceId) || !validUuid(channelId) || !validUuid(owner)) {
            return Optional.empty();
        }
        RemoteDirectoryData data = existingDirectory(level.getServer());
        if (data == null) return Optional.empty();
        EndpointEntry endpoint = data.endpoints.get(new EndpointKey(transportDeviceId, channelId));
        // Generation over all of the endpoint's quota claims.
        return endpoint == null || !owner.equals(endpoint.owner) ? Optional.empty()
                : Optional.of(currentClaimGeneration(level.getServer(), endpoint.quotaClaims));
    }

    public static Optional<UUID> registeredEndpointOwner(ServerLevel level, UUID transportDeviceId, UUID channelId) {
        // The registered Owner of one endpoint, if any.
        if (level == null || !validUuid(transportDeviceId) || !validUuid(channelId)) return Optional.empty();
        RemoteDirectoryData data = existingDirectory(level.getServer());
        if (data == null) return Optional.empty();
        EndpointEntry endpoint = data.endpoints.get(new EndpointKey(transportDeviceId, channelId));
        return endpoint == null ? Optional.empty() : Optional.of(endpoint.owner);
    }

    public static Optional<List<UUID>> registeredEndpointClaims(ServerLevel level, UUID transportDeviceId, UUID channelId) {
        // The stored quota claims of one endpoint, if any.
        if (level == null || !validUuid(transportDeviceId) || !validUuid(channelId)) return Optional.empty();
        RemoteDirectoryData data = existingDirectory(level.getServer());
        EndpointEntry endpoint = data == null ? null : data.endpoints.get(new EndpointKey(transportDeviceId, channelId));
        return endpoint == null ? Optional.empty() : Optional.of(endpoint.quotaClaims);
    }
}
