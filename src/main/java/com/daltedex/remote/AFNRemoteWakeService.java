package com.daltedex.remote;
import com.daltedex.DalteDex;
import com.daltedex.data.BoardData;
import com.daltedex.network.AFNLinkRange;
import com.daltedex.network.AFNWirelessPayload;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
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
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

/** Server-side registry of remote wake endpoints, their live devices and Owner quotas. */
public final class AFNRemoteWakeService {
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

    private static final String DIRECTORY_NAME = "create_afn_remote_endpoints";
    private static final int MAX_PERSISTED_ENDPOINTS = 65536;
    private static final int MAX_PERSISTED_OWNER_GENERATIONS = 65_536;
    private static final UUID NIL_UUID = new UUID(0L, 0L);
    /** Result reported when an Owner clear is rejected. */
    public static final int CLEAR_OWNER_REJECTED = -1;
    /**
     * The loading validator drops every block and entity ticket this controller had saved, so no
     * remote-wake chunk stays forced across a restart. The key sets are copied first because
     * removing tickets while iterating the live sets would modify them mid-loop.
     */
    private static final TicketController TICKETS = new TicketController(DalteDex.id("remote_wake"),
            (level, helper) -> {
                for (var owner : new java.util.ArrayList<>(helper.getBlockTickets().keySet())) {
                    helper.removeAllTickets(owner);
                }
                for (var owner : new java.util.ArrayList<>(helper.getEntityTickets().keySet())) {
                    helper.removeAllTickets(owner);
                }
            });
    /**
     * Keyed by server identity rather than equals, with one state per running server instance.
     * Wrapped as synchronized because the lifecycle events and callers may reach it from different
     * threads.
     */
    private static final Map<MinecraftServer, ServerState> STATES =
            Collections.synchronizedMap(new IdentityHashMap<>());
    private static boolean registered;


    // --- Runtime diagnostics ---
    public static void diagnostic(String message) {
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

    public static boolean diagnosticsEnabled() { return AFNRemoteConfig.diagnostics(); }
    private static String endpointLabel(EndpointKey key) { return key == null ? "<none>" : key.deviceId() + "/" + key.channelId(); }
    /**
     * Derives a per-source channel id for timed pulses as a name-based UUID, so the same source
     * channel always maps to the same pulse channel. A null source maps to the nil UUID. A derived
     * id equal to nil is replaced by a fixed high half with the source's low bits forced odd, so
     * the result is never nil.
     */
    private static UUID timedPulseChannel(UUID sourceChannel) { if (sourceChannel == null) return NIL_UUID; UUID id = UUID.nameUUIDFromBytes(("create_afn:timed-pulse:" + sourceChannel).getBytes(StandardCharsets.UTF_8)); return id.equals(NIL_UUID) ? new UUID(6073470532380022092L, sourceChannel.getLeastSignificantBits() | 1L) : id; }
    /**
     * Negative inputs are clamped to zero, and the sum stops at Long.MAX_VALUE instead of
     * wrapping. For example, a tick of Long.MAX_VALUE - 5 plus a delta of 10 returns
     * Long.MAX_VALUE, and a tick of -3 plus 4 returns 4.
     */
    private static long saturatedTickAdd(long tick, long delta) { long base = Math.max(0L, tick); long amount = Math.max(0L, delta); return base > Long.MAX_VALUE - amount ? Long.MAX_VALUE : base + amount; }
    private static String positionLabel(BlockPos pos) { return pos == null ? "<none>" : pos.getX() + "," + pos.getY() + "," + pos.getZ(); }


    /**
     * Endpoints are ordered by registration sequence, then device id, then channel id, so listings
     * and the choice of "first" endpoint do not depend on hash-map order.
     */
    private static final Comparator<EndpointEntry> ENDPOINT_ORDER =
            Comparator.<EndpointEntry>comparingLong(entry -> entry.sequence)
                    .thenComparing(entry -> entry.key.deviceId())
                    .thenComparing(entry -> entry.key.channelId());

    private AFNRemoteWakeService() {}

    /** Registers ticket-controller and server-lifecycle hooks exactly once. */
    public static synchronized void register(IEventBus modBus) {
        Objects.requireNonNull(modBus, "mod bus");
        if (registered) return;
        registered = true;
        AFNPhysicalStructureAdapter.setPointerListener(AFNRemoteWakeService::physicalPointerChanged);
        modBus.addListener(AFNRemoteWakeService::registerTicketController);
        NeoForge.EVENT_BUS.addListener(AFNRemoteWakeService::afterServerTick);
        NeoForge.EVENT_BUS.addListener(AFNRemoteWakeService::serverStarted);
        NeoForge.EVENT_BUS.addListener(AFNRemoteWakeService::serverStopping);
        NeoForge.EVENT_BUS.addListener(AFNRemoteWakeService::serverStopped);
    }

    private static void registerTicketController(RegisterTicketControllersEvent event) {
        event.register(TICKETS);
    }

    /** Stable identity of one remote device channel. */
    public record EndpointKey(UUID deviceId, UUID channelId) {
        /**
         * Both ids must pass requireUuid, so a key never carries a missing id.
         */
        public EndpointKey {
            requireUuid(deviceId, "remote device");
            requireUuid(channelId, "remote channel");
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
         * The frequency key and footprint list are copied, so later changes to the caller's
         * objects do not reach a stored spec. The label is normalized here, so every construction
         * path agrees on the stored value. A storage pointer is accepted only together with a
         * structure id.
         */
        public EndpointSpec {
            requireUuid(channelId, "remote channel");
            requireUuid(owner, "remote Owner");
            key = copyKey(Objects.requireNonNull(key, "remote frequency key"));
            credential = Objects.requireNonNull(credential, "remote credential");
            footprintChunks = copyChunks(footprintChunks);
            deviceLabelKey = normalizedDeviceLabel(deviceLabelKey);
            if (physicalStructureId != null) {
                requireUuid(physicalStructureId, "physical structure");
            } else if (physicalStoragePointer != null) {
                throw new IllegalArgumentException("physical storage pointer requires a physical structure");
            }
        }

        /**
         * The convenience constructors below all delegate to the canonical one with the generic
         * device label. Omitted physical fields become null.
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

        public EndpointSpec(UUID channelId, UUID owner,
                            Couple<RedstoneLinkNetworkHandler.Frequency> key,
                            boolean receiveEnabled, List<ChunkPos> footprintChunks) {
            // This form derives the credential from the frequency key instead of taking one
            // explicitly.
            this(channelId, owner, key, credentialFromKey(key), receiveEnabled,
                    footprintChunks, null, null,
                    "commands.create_afn.long_signal.find.generic_device");
        }

        public EndpointSpec(UUID channelId, UUID owner,
                            Couple<RedstoneLinkNetworkHandler.Frequency> key,
                            BoardData credential, boolean receiveEnabled,
                            List<ChunkPos> footprintChunks,
                            AFNPhysicalStructureAdapter.PhysicalDescriptor physical) {
            // A null descriptor yields no structure and no pointer, so the canonical constructor's
            // pointer check cannot fail here.
            this(channelId, owner, key, credential, receiveEnabled, footprintChunks,
                    physical == null ? null : physical.structureId(),
                    physical == null ? null : physical.pointer(),
                    "commands.create_afn.long_signal.find.generic_device");
        }

        /**
         * Returns a new spec with only the label changed, and that label is normalized again by
         * the canonical constructor.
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
            // Block entities report their block's translation key; any other target falls back to
            // the generic device label.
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
            // Channels share the device-wide generation unless a target overrides this method.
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
            // By default a channel clear clears every channel of that Owner, so targets that keep
            // per-channel state must override this.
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
        // A missing server, an invalid Owner or an absent directory all read as the nil generation
        // rather than as an error.
        if (server == null || !validUuid(owner)) return NIL_UUID;
        RemoteDirectoryData data = existingDirectory(server);
        return data == null ? NIL_UUID : data.ownerGeneration(owner);
    }

    /** Current positional Owner generations for the active quota set of one endpoint. */
    public static UUID currentClaimGeneration(MinecraftServer server, Collection<UUID> owners) {
        return claimGeneration(owners, owner -> currentOwnerGeneration(server, owner));
    }

    /** Combined claim fingerprint computed by the admission planner. */
    public static UUID claimGeneration(Collection<UUID> owners, Function<UUID, UUID> generations) {
        return AFNRemoteAdmissionPlanner.claimGeneration(owners, generations);
    }

    /** Owner quota usage and effective global quota. */
    public record QuotaUsage(int used, int quota) {
        /**
         * Negative values are rejected. The all-zero QuotaUsage returned for a null server or
         * invalid Owner passes this check.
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
        public RemoteDeviceLocation {
            Objects.requireNonNull(deviceId, "deviceId");
            Objects.requireNonNull(dimension, "dimension");
            // The position is stored as an immutable copy so a mutable BlockPos from the caller
            // cannot shift it later.
            position = Objects.requireNonNull(position, "position").map(BlockPos::immutable);
            displayNameKey = displayNameKey == null || displayNameKey.isBlank()
                    ? "commands.create_afn.long_signal.find.unknown_device" : displayNameKey;
            // A located device always stands for at least one channel, so this bound holds for
            // every grouped entry below.
            if (channelCount < 1) throw new IllegalArgumentException("channelCount");
        }
    }

    /** Finds the transport devices claimed by an Owner through any channel. */
    public static List<RemoteDeviceLocation> findOwnerDevices(
            MinecraftServer server, UUID owner) {
        // Live world state is read here, so the lookup answers only on the server thread and
        // returns an empty list from any other thread.
        if (server == null || !server.isSameThread() || !validUuid(owner)) return List.of();
        RemoteDirectoryData data = existingDirectory(server);
        if (data == null) return List.of();
        Map<UUID, List<EndpointEntry>> grouped = new LinkedHashMap<>();
        // Entries are sorted before grouping, so each group is in endpoint order and the
        // LinkedHashMap keeps devices in order of their earliest endpoint.
        data.endpoints.values().stream().sorted(ENDPOINT_ORDER)
                .filter(endpoint -> endpoint.quotaClaims.contains(owner))
                .forEach(endpoint -> grouped.computeIfAbsent(endpoint.key.deviceId(), ignored -> new ArrayList<>()).add(endpoint));
        List<RemoteDeviceLocation> located = new ArrayList<>(grouped.size());
        grouped.forEach((deviceId, endpoints) -> {
            EndpointEntry representative = endpoints.getFirst();
            // A label is chosen in this order: the first non-generic persisted label, then a
            // non-generic label from the live device, then the block at the controller position if
            // that chunk is loaded and the block is not air. This fills in a readable name even
            // for endpoints saved with the generic key.
            String label = endpoints.stream()
                    .map(endpoint -> endpoint.deviceLabelKey)
                    .filter(value -> !genericDeviceLabel(value))
                    .findFirst()
                    .orElse(representative.deviceLabelKey);
            ServerState state = existingState(server);
            LiveDevice live = state == null ? null : state.liveDevices.get(deviceId);
            if (live != null) {
                String liveLabel = normalizedDeviceLabel(live.target.remoteDeviceNameKey());
                if (!genericDeviceLabel(liveLabel)) label = liveLabel;
            }
            if (genericDeviceLabel(label)) {
                ServerLevel level = server.getLevel(representative.dimension);
                if (level != null && level.hasChunkAt(representative.controllerPos)
                        && !level.getBlockState(representative.controllerPos).isAir()) {
                    label = level.getBlockState(representative.controllerPos).getBlock().getDescriptionId();
                }
            }
            located.add(new RemoteDeviceLocation(
                    deviceId, representative.dimension,
                    findDisplayPosition(server, representative), label, endpoints.size()));
        });
        return List.copyOf(located);
    }

    private static java.util.Optional<BlockPos> findDisplayPosition(
            MinecraftServer server, EndpointEntry endpoint) {
        // Endpoints without a physical structure show their stored controller position directly.
        if (endpoint.physicalStructureId == null) return java.util.Optional.of(endpoint.controllerPos);
        ServerLevel level = server.getLevel(endpoint.dimension);
        if (level == null || !level.hasChunkAt(endpoint.controllerPos)) return java.util.Optional.empty();
        AFNPhysicalStructureAdapter.Resolution current = AFNPhysicalStructureAdapter.resolve(
                level, endpoint.controllerPos);
        // The position is hidden unless the loaded structure resolves cleanly to the same
        // structure id that was recorded, since a different or unresolved structure would report a
        // misleading location.
        if (!current.resolvedSafely() || current.physical().isEmpty()
                || !endpoint.physicalStructureId.equals(current.physical().get().structureId())) {
            return java.util.Optional.empty();
        }
        Vec3 projected = AFNLinkRange.projectedCenter(level, endpoint.controllerPos);
        if (projected == null || !Double.isFinite(projected.x)
                || !Double.isFinite(projected.y) || !Double.isFinite(projected.z)) {
            return java.util.Optional.empty();
        }
        // A projection equal to the controller's own block center is treated as giving no separate
        // position, so the result is empty instead of repeating the controller position.
        return projected.equals(Vec3.atCenterOf(endpoint.controllerPos))
                ? java.util.Optional.empty() : java.util.Optional.of(BlockPos.containing(projected));
    }

    /** Immutable sorted Owner identities currently present in durable endpoint state. */
    public static List<UUID> configuredOwners(MinecraftServer server) {
        if (server == null) return List.of();
        RemoteDirectoryData data = existingDirectory(server);
        if (data == null) return List.of();
        // The TreeSet removes duplicates between owners and claimants and gives the UUID-sorted
        // order the method promises.
        Set<UUID> owners = new TreeSet<>();
        for (EndpointEntry endpoint : data.endpoints.values()) {
            owners.add(endpoint.owner);
            owners.addAll(endpoint.quotaClaims);
        }
        return List.copyOf(owners);
    }

    /** Computes the Owner's active quota claims from durable endpoint state. */
    public static QuotaUsage quotaUsage(MinecraftServer server, UUID owner) {
        if (server == null || !validUuid(owner)) return new QuotaUsage(0, 0);
        int defaultQuota = AFNRemoteQuotaData.defaultQuota(server);
        AFNRemoteQuotaData quotas = server.overworld().getDataStorage().get(
                AFNRemoteQuotaData.factory(), "create_afn_remote_quotas");
        // A per-Owner override from the quota data wins when that data exists; otherwise the
        // server default applies.
        int quota = quotas == null ? defaultQuota : quotas.quotaFor(owner, defaultQuota);
        RemoteDirectoryData directory = existingDirectory(server);
        // With no directory the Owner has used nothing, but the effective quota is still reported.
        if (directory == null) return new QuotaUsage(0, quota);
        int used = directory.quotaUsage(owner);
        return new QuotaUsage(used, quota);
    }

    /** Returns the endpoint's claim generation only when this Owner is its registered owner. */
    public static Optional<UUID> registeredOwnerGeneration(
            ServerLevel level, UUID transportDeviceId, UUID channelId, UUID owner) {
        if (level == null || !validUuid(transportDeviceId) || !validUuid(channelId) || !validUuid(owner)) {
            return Optional.empty();
        }
        RemoteDirectoryData data = existingDirectory(level.getServer());
        if (data == null) return Optional.empty();
        EndpointEntry endpoint = data.endpoints.get(new EndpointKey(transportDeviceId, channelId));
        // A generation is given only to the registered owner. It is computed over all quota
        // claimants of the endpoint, not just the owner.
        return endpoint == null || !owner.equals(endpoint.owner) ? Optional.empty()
                : Optional.of(currentClaimGeneration(level.getServer(), endpoint.quotaClaims));
    }

    public static Optional<UUID> registeredEndpointOwner(ServerLevel level, UUID transportDeviceId, UUID channelId) {
        if (level == null || !validUuid(transportDeviceId) || !validUuid(channelId)) return Optional.empty();
        RemoteDirectoryData data = existingDirectory(level.getServer());
        if (data == null) return Optional.empty();
        EndpointEntry endpoint = data.endpoints.get(new EndpointKey(transportDeviceId, channelId));
        return endpoint == null ? Optional.empty() : Optional.of(endpoint.owner);
    }

    public static Optional<List<UUID>> registeredEndpointClaims(ServerLevel level, UUID transportDeviceId, UUID channelId) {
        if (level == null || !validUuid(transportDeviceId) || !validUuid(channelId)) return Optional.empty();
        RemoteDirectoryData data = existingDirectory(level.getServer());
        EndpointEntry endpoint = data == null ? null : data.endpoints.get(new EndpointKey(transportDeviceId, channelId));
        // Returns the endpoint's claim list as stored, not a copy.
        return endpoint == null ? Optional.empty() : Optional.of(endpoint.quotaClaims);
    }
}
