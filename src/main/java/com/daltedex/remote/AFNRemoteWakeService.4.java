package com.daltedex.remote;

import com.daltedex.AFNItems;
import com.daltedex.data.BoardData;
import com.daltedex.internal.channel.ChannelApiBridge;
import com.daltedex.network.AFNKey;
import com.daltedex.network.AFNLinkRange;
import com.daltedex.network.AFNWirelessPayload;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class AFNRemoteWakeService {
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    private static final Map<MinecraftServer, ServerState> STATES =
        Collections.synchronizedMap(new IdentityHashMap<>());

    private static void afterServerTick(ServerTickEvent.Post event) {
        ServerState state = existingState(event.getServer());
        if (state != null) state.tick();
    }

    /**
     * The state is closed before physical structures are released, so its shutdown still sees
     * them.
     */
    private static void serverStopping(ServerStoppingEvent event) {
        ServerState state = existingState(event.getServer());
        if (state != null) state.close();
        AFNPhysicalStructureAdapter.releaseAll(event.getServer());
    }

    /**
     * Cleans up orphaned tickets once the server has started.
     */
    private static void serverStarted(ServerStartedEvent event) {
        AFNPhysicalStructureAdapter.cleanupOrphanedTickets(event.getServer());
    }

    /**
     * Runs after stopping has closed the state, so the map entry is dropped last and the
     * IdentityHashMap keeps no reference to the stopped server.
     */
    private static void serverStopped(ServerStoppedEvent event) {
        STATES.remove(event.getServer());
        ChannelApiBridge.serverStopped(event.getServer());
        AFNPhysicalStructureAdapter.serverStopped(event.getServer());
    }

    private static void physicalPointerChanged(ServerLevel rootLevel, UUID structureId,
        AFNPhysicalStructureAdapter.StoragePointer pointer) {
        if (rootLevel == null || rootLevel.getServer() == null
            || !validUuid(structureId) || pointer == null) return;
        MinecraftServer server = rootLevel.getServer();
        // Pointer updates may arrive off the server thread; they are re-posted to it so live state
        // and saved directory data are only touched on the server thread.
        if (!server.isSameThread()) {
            server.execute(() -> physicalPointerChanged(rootLevel, structureId, pointer));
            return;
        }
        // A live state takes the update; the saved directory is written directly only when no
        // state exists for this server.
        ServerState state = existingState(server);
        if (state != null) {
            state.updatePhysicalPointer(rootLevel.dimension(), structureId, pointer);
            return;
        }

        RemoteDirectoryData data = existingDirectory(server);
        if (data != null) data.updatePhysicalPointer(rootLevel.dimension(), structureId, pointer);
    }

    /**
     * Synchronized on the class as well as using a synchronized map, so lookups, creation and
     * disposal of a server's state are serialized together and maybeDispose cannot race with
     * state().
     */
    private static synchronized ServerState existingState(MinecraftServer server) {
        return STATES.get(server);
    }

    private static synchronized ServerState state(MinecraftServer server,
        RemoteDirectoryData directory) {
        return STATES.computeIfAbsent(server, ignored -> new ServerState(server, directory));
    }

    /**
     * Removes only if the stored state is still this exact instance, so a state created after this
     * one was replaced is never dropped by a stale caller.
     */
    private static synchronized void maybeDispose(MinecraftServer server, ServerState state) {
        if (STATES.get(server) == state && state.disposable()) STATES.remove(server);
    }

    private static RemoteDirectoryData directory(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
            RemoteDirectoryData.factory(), "create_afn_remote_endpoints");
    }

    private static RemoteDirectoryData existingDirectory(MinecraftServer server) {
        return server.overworld().getDataStorage().get(
            RemoteDirectoryData.factory(), "create_afn_remote_endpoints");
    }

    private static boolean canonicalLevel(ServerLevel level) {
        return level != null && AFNLinkRange.rootLevel(level) == level;
    }

    private static ServerLevel serverRoot(Level level) {
        if (level == null) return null;
        if (level instanceof ServerLevel serverLevel) {
            Level projected = AFNLinkRange.rootLevel(serverLevel);
            return projected instanceof ServerLevel root ? root : serverLevel;
        }

        return AFNPhysicalStructureAdapter.rootLevel(level);
    }

    /**
     * All-or-nothing: any null or nil id rejects the whole collection with null rather than
     * dropping that id; duplicates collapse.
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
     * Sums each owner's claims across devices, saturating at Integer.MAX_VALUE instead of
     * wrapping; one device with unreadable claims rejects the whole total with null.
     */
    private static Map<UUID, Integer> deviceClaimTotals(Collection<? extends Collection<List<UUID>>> devices) {
        if (devices == null) return null;
        Map<UUID, Integer> result = new HashMap<>();
        for (Collection<List<UUID>> channels : devices) {
            Map<UUID, Integer> weights = AFNRemoteAdmissionPlanner.deviceClaimCounts(channels);
            if (weights == null) return null;
            for (Map.Entry<UUID, Integer> claim : weights.entrySet()) {
                result.merge(claim.getKey(), claim.getValue(), AFNRemoteWakeService::saturatingAdd);
            }
        }

        return result;
    }

    /**
     * Returns -1 when the totals cannot be computed or the owner is null or nil, and 0 when the
     * owner holds no claims.
     */
    private static int deviceClaimTotal(Collection<? extends Collection<List<UUID>>> devices, UUID owner) {
        Map<UUID, Integer> totals = deviceClaimTotals(devices);
        return totals == null || !validUuid(owner) ? -1 : totals.getOrDefault(owner, 0);
    }

    private static boolean multisetContains(Map<UUID, Integer> containing, Map<UUID, Integer> contained) {
        return AFNRemoteAdmissionPlanner.multisetContains(containing, contained);
    }

    /**
     * Returns null for the whole list if any spec fails: too many channels, a null spec, a
     * repeated channel id, a credential not owned by the spec's owner, a bad footprint, or a key
     * that fails to compile or is inactive.
     */
    private static List<NormalizedSpec> normalizeSpecifications(UUID deviceId, BlockPos controllerPos,
        List<EndpointSpec> specifications) {
        if (specifications.size() > AFNRemoteConfig.maxChannelsPerDevice()) return null;
        Set<UUID> channels = new HashSet<>();
        List<NormalizedSpec> result = new ArrayList<>(specifications.size());
        ChunkPos controllerChunk = new ChunkPos(controllerPos);
        for (EndpointSpec spec : specifications) {
            if (spec == null || !channels.add(spec.channelId())
                || !validCredential(spec.owner(), spec.credential())) return null;
            List<ChunkPos> chunks = spec.footprintChunks();
            // Without a physical structure the footprint must hold one or two chunks and include
            // the controller's chunk; with one it may be empty but still holds at most two.
            if (spec.physicalStructureId() == null
                && (chunks.isEmpty() || chunks.size() > 2
                || !chunks.contains(controllerChunk))) return null;
            if (spec.physicalStructureId() != null
                && chunks.size() > 2) return null;
            AFNKey compiled;
            // Compile failures, including linkage errors, reject the spec instead of propagating.
            try {
                compiled = AFNKey.compile(spec.key());
            } catch (RuntimeException | LinkageError exception) {
                return null;
            }

            if (!compiled.active()) return null;
            result.add(new NormalizedSpec(
                new EndpointKey(deviceId, spec.channelId()), spec.owner(), copyKey(spec.key()),
                spec.credential(), spec.receiveEnabled(), chunks, spec.physicalStructureId(),
                spec.physicalStoragePointer(), compiled, spec.deviceLabelKey()));
        }
        return result;
    }

    private static List<EndpointSpec> labelSpecifications(List<EndpointSpec> specifications,
        RemoteWakeTarget target) {
        // An empty list is returned unchanged, and a label that normalizes to the generic key
        // leaves every spec's own label as is.
        if (specifications.isEmpty()) return specifications;
        String label = normalizedDeviceLabel(target.remoteDeviceNameKey());
        if (genericDeviceLabel(label)) return specifications;
        return specifications.stream()
            .map(specification -> specification.withDeviceLabelKey(label))
            .toList();
    }

    /**
     * Null, blank, longer than 256 characters or multi-line labels fall back to the generic device
     * key.
     */
    private static String normalizedDeviceLabel(String label) {
        return label == null || label.isBlank() || label.length() > 256
            || label.indexOf('\n') >= 0 || label.indexOf('\r') >= 0
            ? "commands.create_afn.long_signal.find.generic_device" : label;
    }

    private static boolean genericDeviceLabel(String label) {
        return "commands.create_afn.long_signal.find.generic_device".equals(label);
    }

    /**
     * A credential needs a non-empty frequency and an owner equal to the given owner; a null owner
     * never matches.
     */
    private static boolean validCredential(UUID owner, BoardData credential) {
        return credential != null && !credential.frequency().isEmpty()
            && credential.owner().filter(owner::equals).isPresent();
    }

    private static BoardData credentialFromKey(Couple<RedstoneLinkNetworkHandler.Frequency> key) {
        // The first side of the key is checked before the second, so when both hold auth boards
        // the first side's board wins.
        if (key != null) for (boolean first : new boolean[]{true, false}) {
            ItemStack stack = key.get(first).getStack();
            if (AFNItems.isAuthBoard(stack)) return BoardData.from(stack);
        }

        return BoardData.empty();
    }

    /**
     * Claims come from auth boards on both sides in order, then the fallback owner if not already
     * present; the same owner on both boards is kept twice. Example: boards owned by A and A with
     * fallback B give [A, A, B].
     */
    private static List<UUID> quotaClaims(Couple<RedstoneLinkNetworkHandler.Frequency> key, UUID fallbackOwner) {
        List<UUID> claims = new ArrayList<>(2);
        if (key != null) for (boolean first : new boolean[]{true, false}) {
            ItemStack stack = key.get(first).getStack();
            if (AFNItems.isAuthBoard(stack)) BoardData.from(stack).owner()
                .filter(AFNRemoteWakeService::validUuid).ifPresent(claims::add);
        }

        if (validUuid(fallbackOwner) && !claims.contains(fallbackOwner)) claims.add(fallbackOwner);
        return List.copyOf(claims);
    }

    /**
     * An empty owner list from the key falls back to the single fallback owner when it is valid;
     * otherwise it stays empty.
     */
    private static List<UUID> authenticationOwners(AFNKey key, UUID fallbackOwner) {
        List<UUID> owners = key == null ? List.of() : key.authOwners();
        return owners.isEmpty() && validUuid(fallbackOwner) ? List.of(fallbackOwner) : owners;
    }

    /**
     * Owners are tried in list order, and the first valid one the credential admits is returned.
     */
    private static UUID admittedOwner(BoardData credential, List<UUID> owners) {
        if (credential == null || owners == null) return null;
        for (UUID owner : owners) {
            if (validUuid(owner) && credential.admitsTransmitterOwner(owner)) return owner;
        }

        return null;
    }

    private static Couple<RedstoneLinkNetworkHandler.Frequency> copyKey(
        Couple<RedstoneLinkNetworkHandler.Frequency> key) {
        return Couple.create(
            RedstoneLinkNetworkHandler.Frequency.of(key.get(true).getStack().copy()),
            RedstoneLinkNetworkHandler.Frequency.of(key.get(false).getStack().copy()));
    }

    /**
     * Keeps at most three distinct chunks in first-seen order, skipping nulls; a null list gives
     * an empty one.
     */
    private static List<ChunkPos> copyChunks(List<ChunkPos> chunks) {
        if (chunks == null) return List.of();
        LinkedHashSet<Long> unique = new LinkedHashSet<>();
        for (ChunkPos chunk : chunks) {
            if (chunk != null && unique.size() < 3)
                unique.add(chunk.toLong());
        }

        return unique.stream().map(ChunkPos::new).toList();
    }

    /**
     * The all-zero UUID counts as absent, like null.
     */
    private static boolean validUuid(UUID value) {
        return value != null && !NIL_UUID.equals(value);
    }

    private static void requireUuid(UUID value, String label) {
        if (!validUuid(value)) throw new IllegalArgumentException(label + " must be a non-zero UUID");
    }

    /**
     * Widening to long before adding keeps the sum from wrapping, so MAX_VALUE plus 1 stays
     * MAX_VALUE.
     */
    private static int saturatingAdd(int first, int second) {
        long result = (long) first + second;
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    private static boolean credentialsEqual(BoardData first, BoardData second) {
        return first.equals(second);
    }

    /**
     * When the endpoint's channel is not in the specs there is nothing to contradict, so the
     * result is true.
     */
    private static boolean samePhysicalIdentity(EndpointEntry endpoint, List<NormalizedSpec> specifications) {
        for (NormalizedSpec spec : specifications) {
            if (spec.key().channelId().equals(endpoint.key.channelId()))
                return Objects.equals(endpoint.physicalStructureId, spec.physicalStructureId());
        }

        return true;
    }

    private static UUID commonPhysicalIdentity(List<NormalizedSpec> specifications) {
        UUID result = null;
        boolean sawOrdinary = false;
        for (NormalizedSpec spec : specifications) {
            UUID id = spec.physicalStructureId();
            if (id == null) {
                sawOrdinary = true;
                // An ordinary (null id) spec mixed with any physical one, or two different
                // structure ids, collapses to NIL_UUID; all-ordinary lists return null, so callers
                // can tell "none" from "conflict".
                if (result != null) return NIL_UUID;
                continue;
            }
            // Once an ordinary spec has been seen, any later physical id is a mix and yields
            // NIL_UUID.
            if (sawOrdinary) return NIL_UUID;
            if (result == null) result = id;
            else if (!result.equals(id)) return NIL_UUID;
        }

        return result;
    }

    /**
     * Compares item and components of both sides, ignoring stack count.
     */
    private static boolean keysEqual(Couple<RedstoneLinkNetworkHandler.Frequency> first,
        Couple<RedstoneLinkNetworkHandler.Frequency> second) {
        return ItemStack.isSameItemSameComponents(first.get(true).getStack(), second.get(true).getStack())
            && ItemStack.isSameItemSameComponents(first.get(false).getStack(), second.get(false).getStack());
    }

    private record NormalizedSpec(EndpointKey key, UUID owner,
        Couple<RedstoneLinkNetworkHandler.Frequency> frequencyKey, BoardData credential, boolean receiveEnabled,
        List<ChunkPos> footprint, UUID physicalStructureId,
        AFNPhysicalStructureAdapter.StoragePointer physicalStoragePointer,
        AFNKey compiledKey, String deviceLabelKey) {}

    public record EndpointKey(UUID deviceId, UUID channelId) {
        public EndpointKey {
            requireUuid(deviceId, "remote device");
            requireUuid(channelId, "remote channel");
        }
    }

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
            this.controllerPos = controllerPos.immutable();
            // The footprint and key are copied so later changes to the caller's list or stacks do
            // not reach this entry.
            this.footprint = List.copyOf(footprint);
            this.physicalStructureId = physicalStructureId;
            this.physicalStoragePointer = physicalStoragePointer;
            this.frequencyKey = copyKey(frequencyKey);
            this.credential = credential;
            this.receiveEnabled = receiveEnabled;
            this.sequence = sequence;
            // A missing compiled key is rebuilt from the copied frequency key.
            this.compiledKey = compiledKey == null ? AFNKey.compile(this.frequencyKey) : compiledKey;
            this.deviceLabelKey = normalizedDeviceLabel(deviceLabelKey);
            // Quota claims are derived from the copied key, so they always match the stored
            // frequency.
            this.quotaClaims = AFNRemoteWakeService.quotaClaims(this.frequencyKey, owner);
        }

        /**
         * Unlike sameConfigurationAs, this also requires the storage pointer to match.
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
         * Both sides must carry exactly the expected structure id; a null expected id matches only
         * endpoints with no structure.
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

    /**
     * Orders by creation sequence, with device and channel ids breaking ties so the order stays
     * total.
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
            this.authenticationOwners = AFNRemoteWakeService.authenticationOwners(
                source.compiledKey, source.owner);
            this.dimension = source.dimension;
            this.key = copyKey(source.frequencyKey);
            this.compiledKey = source.compiledKey;
            this.strength = strength;
            this.payload = payload;
        }
    }

    private record DeliveryKey(EndpointKey source, UUID targetChannel, UUID callbackChannel) {
        DeliveryKey(EndpointKey source, UUID targetChannel) {
            // With no callback channel given, replies go back to the source's own channel.
            this(source, targetChannel, source.channelId());
        }
    }

    private record InformationDeliveryKey(DeliveryKey delivery, UUID targetDevice) {
    }
}
