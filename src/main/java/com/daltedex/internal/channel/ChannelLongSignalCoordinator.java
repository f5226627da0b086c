/*
 * Groups the live channel endpoints of one device on one server into a single remote-wake target,
 * held in a static registry keyed first by server identity and then by device id. An endpoint
 * joins to get its device's coordinator, then routes registration (upsert, refreshTogether,
 * removeChannel), emission (publish) and leaving through it. The wake service calls back through
 * the RemoteWakeTarget methods, which are dispatched by channel id to the live endpoint. A
 * coordinator drops its registry entry once its live map is empty, and clearServer drops a whole
 * server's entries. The maps are plain unsynchronized collections, and nearly every method first
 * checks the owning server thread.
 */
package com.daltedex.internal.channel;

import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.remote.AFNRemoteWakeService;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Coordinates the long-range registrations of all live channels of one physical
 * AFN device, which share a single device identity and spatial anchor.
 */
final class ChannelLongSignalCoordinator
        implements AFNRemoteWakeService.RemoteWakeTarget {
    /**
     * Returned as the "no single answer" owner generation when channels disagree or none reports
     * one.
     */
    private static final UUID NIL = new UUID(0L, 0L);
    /**
     * Keyed by server object identity; each inner map goes from device id to its coordinator.
     */
    private static final Map<MinecraftServer, Map<UUID, ChannelLongSignalCoordinator>> SERVERS =
            new IdentityHashMap<>();

    private final MinecraftServer server;
    private final UUID deviceId;
    /**
     * Channel id to the endpoint currently live under it, in insertion order, which sets the order
     * of refresh and clear loops.
     */
    private final Map<UUID, ManagedChannelEndpoint> live = new LinkedHashMap<>();

    private ChannelLongSignalCoordinator(MinecraftServer server, UUID deviceId) {
        this.server = server;
        this.deviceId = deviceId;
    }

    static ChannelLongSignalCoordinator join(ManagedChannelEndpoint endpoint) {
        Objects.requireNonNull(endpoint, "endpoint");
        MinecraftServer server = endpoint.server();
        requireServerThread(server);
        Map<UUID, ChannelLongSignalCoordinator> devices =
                SERVERS.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
        // The first channel of a device creates its coordinator.
        ChannelLongSignalCoordinator result = devices.computeIfAbsent(
                endpoint.identity().deviceId(), id -> new ChannelLongSignalCoordinator(server, id));
        // Joining again with the same endpoint is a no-op, but a different endpoint with an
        // existing channel id throws.
        ManagedChannelEndpoint previous = result.live.putIfAbsent(endpoint.identity().channelId(), endpoint);
        if (previous != null && previous != endpoint) {
            throw new IllegalStateException("A live AFN device cannot expose the same channel identity twice");
        }
        return result;
    }

    void leave(ManagedChannelEndpoint endpoint) {
        requireServerThread(server);
        // The two-argument remove only drops the mapping if it still points at this endpoint.
        live.remove(endpoint.identity().channelId(), endpoint);
        if (!live.isEmpty()) {
            return;
        }
        // When the last channel leaves, the device is unregistered at the leaving endpoint's level
        // before the registry entry goes.
        AFNRemoteWakeService.unregisterLive(endpoint.level(), deviceId);
        discardRegistryEntry();
    }

    AFNRemoteWakeService.ChannelUpsertResult upsert(ManagedChannelEndpoint endpoint) {
        requireServerThread(server);
        // Only the registered endpoint for its id may upsert, and it must share the anchor of
        // every sibling that requests long signal.
        if (live.get(endpoint.identity().channelId()) != endpoint || !commonLiveAnchor(endpoint)) {
            return AFNRemoteWakeService.ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        AFNRemoteWakeService.EndpointSpec specification = endpoint.longSignalSpecification();
        if (specification == null) {
            return AFNRemoteWakeService.ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        // This coordinator is passed as the callback target, so later wakes come back through
        // acceptRemoteWake.
        return AFNRemoteWakeService.upsertChannelDetailed(
                endpoint.level(), deviceId, endpoint.position(), specification, this);
    }

    /**
     * Rejects a move unless it covers every live sibling channel and each
     * requested long-signal channel is the one registered for its identity.
     */
    void validateMovement(List<ManagedChannelEndpoint> endpoints) {
        requireServerThread(server);
        for (ManagedChannelEndpoint endpoint : live.values()) {
            if (!endpoints.contains(endpoint)) {
                throw new IllegalArgumentException(
                        "Moving an AFN device requires every live sibling channel");
            }
        }
        // The first loop checks that the move covers all live channels; this one checks that each
        // requesting channel is the registered one.
        for (ManagedChannelEndpoint endpoint : endpoints) {
            if (endpoint.longSignalRequestedInternally() &&
                    live.get(endpoint.identity().channelId()) != endpoint) {
                throw new IllegalArgumentException("An AFN live channel has another callback identity");
            }
        }
    }

    /**
     * Publishes all outgoing subscriptions at the one device anchor. Failure is
     * reported to the caller.
     */
    AFNRemoteWakeService.ChannelUpsertResult refreshTogether(ServerLevel nextLevel, BlockPos nextPosition) {
        requireServerThread(server);
        List<AFNRemoteWakeService.EndpointSpec> specifications = new ArrayList<>(live.size());
        for (ManagedChannelEndpoint endpoint : live.values()) {
            // Only channels that request long signal contribute a specification.
            if (!endpoint.longSignalRequestedInternally()) {
                continue;
            }
            AFNRemoteWakeService.EndpointSpec specification =
                    endpoint.longSignalSpecification(nextLevel, nextPosition);
            // One missing specification, or one carrying a physical structure id, rejects the
            // whole refresh before anything is sent to the service.
            if (specification == null || specification.physicalStructureId() != null) {
                return AFNRemoteWakeService.ChannelUpsertResult.REGISTRATION_REJECTED;
            }
            specifications.add(specification);
        }
        if (specifications.isEmpty()) {
            // With no requesting channels the move is admitted without calling the service.
            return AFNRemoteWakeService.ChannelUpsertResult.ADMITTED;
        }
        return AFNRemoteWakeService.refreshChannelsDetailed(
                nextLevel, deviceId, nextPosition, specifications, this);
    }

    boolean removeChannel(ManagedChannelEndpoint endpoint) {
        requireServerThread(server);
        // Removal uses the level and position the channel was registered at, which can differ from
        // where it is now.
        boolean removed = AFNRemoteWakeService.removeChannel(
                endpoint.registrationLevel(), deviceId, endpoint.identity().channelId(),
                endpoint.registrationPosition(), this);
        if (!removed) {
            return false;
        }
        // After a successful removal, a zero-strength emission with no payload is sent for the
        // channel's key.
        AFNRemoteWakeService.emit(endpoint.level(),
                new AFNRemoteWakeService.EndpointKey(deviceId, endpoint.identity().channelId()),
                0, null);
        return true;
    }

    void publish(ManagedChannelEndpoint endpoint) {
        requireServerThread(server);
        if (live.get(endpoint.identity().channelId()) != endpoint || !endpoint.longSignalLiveInternally()) {
            return;
        }
        // A channel whose mode cannot send emits 0, and a payload is attached only for positive
        // strength, so strength 0 always goes out with null.
        int strength = endpoint.mode().canSend() ? endpoint.transmittedStrength() : 0;
        AFNRemoteWakeService.emit(endpoint.level(),
                new AFNRemoteWakeService.EndpointKey(deviceId, endpoint.identity().channelId()),
                strength,
                strength > 0 ? endpoint.transmittedPayload() : null);
    }

    static void clearServer(MinecraftServer server) {
        if (server == null) {
            return;
        }
        requireServerThread(server);
        // The whole server map is removed first, so endpoints notified below no longer find their
        // coordinator in the registry.
        Map<UUID, ChannelLongSignalCoordinator> removed = SERVERS.remove(server);
        if (removed == null) {
            return;
        }
        for (ChannelLongSignalCoordinator coordinator : removed.values()) {
            for (ManagedChannelEndpoint endpoint : coordinator.live.values()) {
                endpoint.serverStoppedFromCoordinator();
            }
            coordinator.live.clear();
        }
    }

    @Override public UUID remoteDeviceId() {
        return deviceId;
    }

    @Override public UUID remoteOwnerGeneration(UUID owner) {
        requireServerThread(server);
        UUID result = null;
        // Generations from all live channels must agree: G and G give G, G and H give NIL, and
        // none at all gives NIL.
        for (ManagedChannelEndpoint endpoint : live.values()) {
            UUID generation = endpoint.longSignalOwnerGeneration(owner);
            if (generation == null) {
                continue;
            }
            if (result != null && !result.equals(generation)) {
                return NIL;
            }
            result = generation;
        }
        return result == null ? NIL : result;
    }

    @Override public UUID remoteChannelOwnerGeneration(UUID channelId, UUID owner) {
        requireServerThread(server);
        ManagedChannelEndpoint endpoint = live.get(channelId);
        // An unknown channel or a channel with no generation both answer NIL.
        UUID generation = endpoint == null ? null : endpoint.longSignalOwnerGeneration(owner);
        return generation == null ? NIL : generation;
    }

    @Override public void clearLongSignalConfiguration(UUID owner) {
        requireServerThread(server);
        // Iterates over a copy because matching endpoints are removed from the live map inside the
        // loop.
        for (ManagedChannelEndpoint endpoint : List.copyOf(live.values())) {
            if (endpoint.clearLongSignalFromCoordinator(owner)) {
                live.remove(endpoint.identity().channelId(), endpoint);
            }
        }
        if (live.isEmpty()) {
            discardRegistryEntry();
        }
    }

    @Override public void clearLongSignalChannelConfiguration(UUID channelId, UUID owner) {
        requireServerThread(server);
        ManagedChannelEndpoint endpoint = live.get(channelId);
        if (endpoint != null && endpoint.clearLongSignalFromCoordinator(owner)) {
            live.remove(channelId, endpoint);
        }
        // The registry entry goes once no channels remain; unlike leave, no unregister call is
        // made here.
        if (live.isEmpty()) {
            discardRegistryEntry();
        }
    }

    @Override public void acceptRemoteWake(UUID targetChannelId, UUID sourceDeviceId, UUID sourceChannelId,
            UUID sourceOwner, Couple<RedstoneLinkNetworkHandler.Frequency> sourceKey, int strength,
            AFNWirelessPayload payload) {
        requireServerThread(server);
        ManagedChannelEndpoint endpoint = live.get(targetChannelId);
        // Wakes for channel ids with no live endpoint are dropped silently.
        if (endpoint != null) {
            endpoint.acceptCoordinatedRemoteWake(sourceDeviceId, sourceChannelId, sourceOwner,
                    sourceKey, strength, payload);
        }
    }

    @Override public void removeRemoteWake(UUID targetChannelId, UUID sourceDeviceId, UUID sourceChannelId) {
        requireServerThread(server);
        ManagedChannelEndpoint endpoint = live.get(targetChannelId);
        if (endpoint != null) {
            endpoint.removeCoordinatedRemoteWake(sourceDeviceId, sourceChannelId);
        }
    }

    /**
     * The candidate must report the same remote anchor as every live channel that requests long
     * signal.
     */
    private boolean commonLiveAnchor(ManagedChannelEndpoint candidate) {
        for (ManagedChannelEndpoint endpoint : live.values()) {
            if (endpoint.longSignalRequestedInternally() && !candidate.sameRemoteAnchor(endpoint)) {
                return false;
            }
        }
        return true;
    }

    private void discardRegistryEntry() {
        Map<UUID, ChannelLongSignalCoordinator> devices = SERVERS.get(server);
        if (devices == null) {
            return;
        }
        // The two-argument remove keeps a newer coordinator registered under the same device id,
        // and an emptied server map is pruned.
        devices.remove(deviceId, this);
        if (devices.isEmpty()) {
            SERVERS.remove(server);
        }
    }

    private static void requireServerThread(MinecraftServer server) {
        if (server == null || !server.isSameThread()) {
            throw new IllegalStateException(
                    "AFN long-signal coordinators require the owning server thread");
        }
    }
}
