package com.daltedex.remote;

import com.daltedex.AFNItems;
import com.daltedex.DalteDex;
import com.daltedex.data.BoardData;
import com.daltedex.information.InformationFlowQueue;
import com.daltedex.network.AFNKey;
import com.daltedex.network.AFNWirelessPayload;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.util.ArrayList;
import java.util.Arrays;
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
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class AFNRemoteWakeService {
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    public record EndpointKey(UUID deviceId, UUID channelId) {
        public EndpointKey {
            requireUuid(deviceId, "remote device");
            requireUuid(channelId, "remote channel");
        }
    }

    /**
     * Sequence first, then device and channel ids break ties so the order is total.
     */
    private static final Comparator<EndpointEntry> ENDPOINT_ORDER =
            Comparator.comparingLong((EndpointEntry entry) -> entry.sequence)
                    .thenComparing(entry -> entry.key.deviceId())
                    .thenComparing(entry -> entry.key.channelId());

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

    private record InformationDeliveryKey(DeliveryKey delivery, UUID targetDevice) {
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
        final RemoteDirectoryData directory;
        final Map<UUID, LiveDevice> liveDevices = new HashMap<>();
        final Map<EndpointKey, EmissionState> emissions = new HashMap<>();
        final Map<EndpointKey, Map<InformationDeliveryKey,
                InformationFlowQueue.Permit>> informationPermits = new HashMap<>();
        final LinkedHashMap<UUID, WakeBatch> pending = new LinkedHashMap<>();
                final Map<UUID, WakeBatch> active = new HashMap<>();
                final Map<UUID, SourceHold> sourceHolds = new HashMap<>();
        final Set<UUID> warnedIdentityConflicts = new HashSet<>();
        int queuedDeliveries;

        private void removeEndpoint(EndpointEntry endpoint) {
            // Only the entry currently registered under this key is removed; a stale or replaced
            // entry is ignored so it cannot tear down its successor's state.
            if (directory.endpoints.get(endpoint.key) != endpoint) {
                return;
            }
            // Copied because handling a target can change the emission map while iterating.
            for (EmissionState emission : new ArrayList<>(emissions.values())) {
                if (emission.targets.remove(endpoint.key)) {
                    removeLoaded(endpoint.key, emission.source);
                    cancelDelivery(emission.source, endpoint.key);
                    reconcileSourceHold(emission);
                }
            }
            cancelInformationTarget(endpoint.key);
            cancelDeliveriesTo(endpoint.key);
            cancelPulse(endpoint.key);
            clearEmission(endpoint.key);
            directory.endpoints.remove(endpoint.key, endpoint);
            directory.removeDeviceEndpointKey(endpoint.key);
            directory.quotaUsageIndex.invalidate();
            unindex(endpoint);
        }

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

        private void cancelDeliveriesTo(WakeBatch batch, UUID targetChannel,
                                        boolean isActive) {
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
            // The counter drops by the number of deliveries removed here and is clamped at zero.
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

        private void suspendDeliveries() {
            for (Map<InformationDeliveryKey,
                    InformationFlowQueue.Permit> permits : informationPermits.values()) {
                for (InformationFlowQueue.Permit permit : permits.values()) {
                    permit.close();
                }
            }
            informationPermits.clear();
            for (EmissionState emission : new ArrayList<>(emissions.values())) {
                clearEmissionTargets(emission);
            }
            for (WakeBatch batch : new ArrayList<>(pending.values())) {
                discardPending(batch);
            }
            for (WakeBatch batch : new ArrayList<>(active.values())) {
                // Deliveries of active batches are subtracted before they are cleared; the counter
                // is then forced to zero once every batch is gone.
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
            queuedDeliveries = 0;
            releaseAllSourceHolds();
        }

        void close() {
            suspendDeliveries();
            emissions.clear();
            liveDevices.clear();
        }

        /**
         * True only when no endpoint, device, emission, batch, hold or queued delivery remains.
         */
        boolean disposable() {
            return directory.endpoints.isEmpty() && liveDevices.isEmpty()
                    && emissions.isEmpty() && pending.isEmpty() && active.isEmpty()
                    && sourceHolds.isEmpty() && queuedDeliveries == 0;
        }

        private void identityConflict(UUID deviceId, ResourceKey<Level> oldDimension,
                                      BlockPos oldPos, ResourceKey<Level> newDimension,
                                      BlockPos newPos) {
            // Only the first conflict per device is logged, so repeated presentations do not flood
            // the log.
            if (warnedIdentityConflicts.add(deviceId)) {
                DalteDex.LOGGER.warn(
                        "Rejected duplicate AFN remote device id {}: registered at {} {} but presented at {} {}",
                        deviceId, oldDimension.location(), oldPos,
                        newDimension.location(), newPos);
            }
        }
    }

    private static final class RemoteDirectoryData extends SavedData {
        private static final String ENTRIES_TAG = "endpoints";
        private static final String NEXT_SEQUENCE_TAG = "next_sequence";
        private static final String OWNER_GENERATIONS_TAG = "owner_generations";
        private static final String OWNER_TAG = "owner";
        private static final String GENERATION_TAG = "generation";

        private final Map<EndpointKey, EndpointEntry> endpoints = new HashMap<>();
        private final Map<UUID, Set<EndpointKey>> deviceEndpointKeys = new HashMap<>();
        private final AFNRemoteQuotaUsageIndex<EndpointEntry> quotaUsageIndex =
                new AFNRemoteQuotaUsageIndex<>(entry -> entry.key.deviceId(),
                        entry -> entry.quotaClaims);
        private final Map<UUID, UUID> ownerGenerations = new HashMap<>();
        private long nextSequence;

        int quotaUsage(UUID owner) {
            return quotaUsageIndex.used(owner, endpoints::values);
        }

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

        List<EndpointEntry> endpointsForDevice(UUID deviceId) {
            Set<EndpointKey> keys = deviceEndpointKeys.get(deviceId);
            // A device with no endpoints yields an empty immutable list.
            if (keys == null) {
                return List.of();
            }
            List<EndpointEntry> result = new ArrayList<>(keys.size());
            for (EndpointKey key : keys) {
                // Keys whose entry is no longer in the endpoint map are skipped.
                EndpointEntry endpoint = endpoints.get(key);
                if (endpoint != null) {
                    result.add(endpoint);
                }
            }
            return result;
        }

        static SavedData.Factory<RemoteDirectoryData> factory() {
            return new SavedData.Factory<>(RemoteDirectoryData::new,
                    RemoteDirectoryData::load);
        }

        long allocateSequence() {
            // A negative counter marks the sequence space as spent; once Long.MAX_VALUE is reached
            // no value is handed out, so every allocated sequence stays unique and non-negative.
            // -1 tells the caller allocation failed.
            if (nextSequence < 0L || nextSequence == Long.MAX_VALUE) {
                return -1L;
            }
            return nextSequence++;
        }

        boolean canAllocate(int count) {
            // True when count more sequences fit without overflow, e.g. nextSequence =
            // Long.MAX_VALUE - 3 allows count 3 but not 4. A count of zero always fits unless the
            // counter is already spent.
            return count >= 0 && nextSequence >= 0L
                    && (count == 0 || nextSequence <= Long.MAX_VALUE - count);
        }

        UUID ownerGeneration(UUID owner) {
            return validUuid(owner)
                    ? ownerGenerations.getOrDefault(owner, NIL_UUID)
                    : NIL_UUID;
        }

        UUID rotateOwnerGeneration(UUID owner) {
            // A new owner is refused once 65536 owners are tracked, matching the cap applied on
            // load and save; owners already present may still rotate.
            if (!validUuid(owner) || !ownerGenerations.containsKey(owner)
                    && ownerGenerations.size() >= 65536) {
                return null;
            }
            UUID previous = ownerGenerations.get(owner);
            UUID next;
            // The new generation must differ from the previous one and be a valid UUID, so a
            // rotation always changes the value callers compare against.
            do {
                next = UUID.randomUUID();
            } while (!validUuid(next) || next.equals(previous));
            ownerGenerations.put(owner, next);
            setDirty();
            return next;
        }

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
                // Entries are replaced, not mutated; the copy of the entry set keeps iteration
                // valid while putting.
                endpoints.put(mapEntry.getKey(), endpoint.withPhysicalStoragePointer(pointer));
                changed = true;
            }
            if (changed) {
                setDirty();
            }
        }

        static RemoteDirectoryData load(CompoundTag tag,
                                        HolderLookup.Provider registries) {
            RemoteDirectoryData data = new RemoteDirectoryData();
            ListTag generations = tag.getList(OWNER_GENERATIONS_TAG, Tag.TAG_COMPOUND);
            // Rows past the cap are not read, so the saved data is marked dirty to rewrite it
            // without them.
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
                // Invalid ids or a second row for the same owner are skipped and the data
                // rewritten; the first row for an owner wins.
                if (!validUuid(owner) || !validUuid(generation)
                        || data.ownerGenerations.putIfAbsent(owner, generation)
                            != null) {
                    data.setDirty();
                }
            }
            ListTag entries = tag.getList(ENTRIES_TAG, Tag.TAG_COMPOUND);
            long maximumSequence = -1L;
            // Endpoints are capped at 65536; duplicate keys keep the first decoded entry and later
            // ones do not count toward the sequence maximum.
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
            // The first endpoint seen for each device is the reference; any other endpoint of that
            // device with a different dimension, controller or structure id marks the whole device
            // corrupt.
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
            // The per-device index is rebuilt only after corrupt devices are removed, so it never
            // points at dropped endpoints.
            for (EndpointKey key : data.endpoints.keySet()) {
                data.addDeviceEndpointKey(key);
            }
            long storedNext = tag.contains(NEXT_SEQUENCE_TAG, Tag.TAG_ANY_NUMERIC)
                    ? tag.getLong(NEXT_SEQUENCE_TAG) : 0L;
            // If a stored endpoint already holds Long.MAX_VALUE there is no next value, so the
            // counter is marked spent instead of overflowing to a negative number.
            if (maximumSequence == Long.MAX_VALUE) {
                data.nextSequence = -1L;
            } else {
                // The next sequence is at least one past every loaded endpoint, even if the stored
                // counter is missing or lower, so new endpoints never reuse a loaded sequence.
                // Example: stored 5 with an endpoint at 9 gives 10.
                data.nextSequence = Math.max(Math.max(0L, storedNext),
                        maximumSequence + 1L);
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag generations = new ListTag();
            // Rows are sorted before the 65536 limit so the same entries are kept on every save,
            // independent of HashMap order.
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
            // Sorting by sequence, then device and channel, gives a stable order so the limit
            // keeps the oldest endpoints.
            endpoints.values().stream()
                    .sorted(ENDPOINT_ORDER)
                    .limit(65536L)
                    .forEach(endpoint -> entries.add(encode(endpoint, registries)));
            tag.put(ENTRIES_TAG, entries);
            tag.putLong(NEXT_SEQUENCE_TAG, nextSequence);
            return tag;
        }

        private static CompoundTag encode(EndpointEntry endpoint,
                                          HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("device", endpoint.key.deviceId());
            tag.putUUID("channel", endpoint.key.channelId());
            tag.putUUID("owner", endpoint.owner);
            tag.putString("dimension", endpoint.dimension.location().toString());
            tag.putLong("controller", endpoint.controllerPos.asLong());
            tag.putLong("sequence", endpoint.sequence);
            // The flag is written only when true; a missing tag reads back as false.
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
            if (endpoint.deviceLabelKey != null && !endpoint.deviceLabelKey.isBlank()) {
                tag.putString("device_label", endpoint.deviceLabelKey);
            }
            tag.put("first", endpoint.frequencyKey.get(true).getStack()
                    .saveOptional(registries));
            tag.put("second", endpoint.frequencyKey.get(false).getStack()
                    .saveOptional(registries));
            ItemStack credential = endpoint.credential
                    .applyTo(new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()));
            tag.put("credential", credential.saveOptional(registries));
            return tag;
        }

        private static EndpointEntry decode(CompoundTag tag,
                                            HolderLookup.Provider registries) {
            try {
                // Every required field must be present with the right type, otherwise the row is
                // skipped rather than partly filled.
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
                // A storage pointer is only accepted together with a physical structure id and all
                // three typed fields.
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
                // At most two chunks. Without a physical structure at least one chunk is required
                // and one of them must hold the controller.
                if (encodedChunks.length > 2
                        || physicalStructure == null && encodedChunks.length < 1) {
                    return null;
                }
                List<ChunkPos> chunks = Arrays.stream(encodedChunks)
                        .distinct()
                        .mapToObj(ChunkPos::new)
                        .toList();
                // Duplicate chunk entries make the size differ after distinct, which rejects the
                // row.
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
                AFNKey compiled = AFNKey.compile(frequencyKey);
                // Endpoints whose frequency pair does not compile to an active key are dropped.
                if (!compiled.active()) {
                    return null;
                }
                return new EndpointEntry(key, owner, dimension, controller, chunks,
                        physicalStructure, physicalPointer, frequencyKey, credential,
                        tag.getBoolean("receive"), sequence, compiled,
                        tag.contains("device_label", Tag.TAG_STRING)
                                ? tag.getString("device_label")
                                : "commands.create_afn.long_signal.find.generic_device");
            } catch (RuntimeException | LinkageError exception) {
                return null;
            }
        }
    }

}
