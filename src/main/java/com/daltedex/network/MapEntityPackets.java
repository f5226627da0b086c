/*
 * Answers client requests for the entity contacts shown on a map. A Request names either a bridge
 * block or a portable terminal; the server resolves it to an Origin (a projected center plus a
 * display mask), scans entities through MapEntityMarkers and replies with a Snapshot. Per-player
 * and per-level counters cap how many requests and scans run in one game tick. Scan results are
 * cached per level and Target, and bridgeContacts and terminalContact only read that cache, so
 * they see contacts only after a recent request has scanned. On the client, received snapshots go
 * to the handler set by installClientHandler.
 */
package com.daltedex.network;

import com.daltedex.DalteDex;
import com.daltedex.bridge.BridgeBlockEntity;
import com.daltedex.bridge.MapEntityMarkers;
import com.daltedex.network.terminal.PortableMapTerminalPackets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MapEntityPackets {
    /**
     * Starts as a no-op, so snapshots that arrive before installClientHandler is called are
     * dropped.
     */
    private static Consumer<Snapshot> clientHandler = ignored -> {
    };
    /**
     * Weak keys let an entry go once its level or player is no longer referenced elsewhere.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();
    private static final Map<ServerPlayer, Budget> BUDGETS = new WeakHashMap<>();

    private MapEntityPackets() {
    }

    public static void installClientHandler(Consumer<Snapshot> handler) {
        clientHandler = handler;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The version string must match on both sides for the payloads to register.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(Request.TYPE, Request.STREAM_CODEC, (payload, context) -> {
            Player maybePlayer = context.player();
            // Only server players get a reply, and the work runs through enqueueWork rather than
            // on the network thread.
            if (maybePlayer instanceof ServerPlayer player)
                context.enqueueWork(() -> respond(player, payload.target()));
        });
        registrar.playToClient(Snapshot.TYPE, Snapshot.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> clientHandler.accept(payload)));
    }

    /**
     * Sends nothing when the request budget is spent, when the target has no origin or an empty
     * mask, or when a rescan is needed but the level's scan budget is spent.
     */
    private static void respond(ServerPlayer player, Target target) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        Budget budget = BUDGETS.computeIfAbsent(player, ignored -> new Budget());

        // The counter resets whenever game time moves on, so the limit is 16 requests per player
        // per tick.
        if (budget.tick != now) {
            budget.tick = now;
            budget.requests = 0;
        }
        // With the pre-increment, requests 1 to 16 pass and the 17th in the same tick is dropped
        // silently.
        if (++budget.requests > 16)
            return;

        Origin origin = target.terminal()
                ? PortableMapTerminalPackets.mapEntityOrigin(player, target.id(), target.token())
                : bridgeOrigin(player, target);
        if (origin == null || origin.mask() == 0)
            return;

        State state = STATES.computeIfAbsent(level, ignored -> new State());
        if (state.tick != now) {
            state.tick = now;
            state.scans = 0;
        }

        Cached cached = state.cache.get(target);
        // A cached scan is reused unless it is missing, game time went backwards, it is 10 or more
        // ticks old, the mask changed, or the center moved over 4 blocks (squared distance 16).
        // For example, a scan at tick 100 serves ticks 100 to 109 and is redone at 110.
        if (cached == null || now < cached.tick() || now - cached.tick() >= 10
                || cached.origin.mask() != origin.mask()
                || cached.origin.center().distanceToSqr(origin.center()) > 16) {
            // Allows at most 8 scans per level per tick across all players; beyond that, the
            // request gets no reply at all, not even stale data.
            if (state.scans >= 8)
                return;
            state.scans++;
            // Cache keys are whole Targets, so the terminal flag, position, id and token must all
            // match for a later hit.
            cached = new Cached(now, origin, MapEntityMarkers.scan(level, origin.center(), origin.mask()));
            state.cache.put(target, cached);
        }
        PacketDistributor.sendToPlayer(player, new Snapshot(level.dimension().location(), target, cached.markers()));
    }

    private static Origin bridgeOrigin(ServerPlayer player, Target target) {
        ServerLevel level = player.serverLevel();
        // Checks that the chunk is loaded before reading the block entity, so an unloaded position
        // yields null.
        if (!level.hasChunkAt(target.pos())
                || !(level.getBlockEntity(target.pos()) instanceof BridgeBlockEntity bridge))
            return null;
        Vec3 center = AFNLinkRange.projectedCenter(level, bridge.getBlockPos());
        Vec3 viewer = AFNLinkRange.projectedPosition(level, player.position());
        // The viewer's projected position must be within 128 blocks of the projected bridge
        // center.
        if (center.distanceToSqr(viewer) > 128.0 * 128.0)
            return null;
        return new Origin(center, bridge.mapEntityDisplayMask(target.id()));
    }

    /**
     * Never scans. It accepts cached data up to 40 ticks old, looser than the 10 ticks that
     * trigger a rescan. It returns an empty list if this level has never served a request.
     */
    private static List<MapEntityMarkers.Marker> recentContacts(ServerPlayer player, Target target, Origin origin) {
        if (origin == null || origin.mask() == 0)
            return List.of();
        State state = STATES.get(player.serverLevel());
        Cached cached = state == null ? null : state.cache.get(target);
        long now = player.serverLevel().getGameTime();
        return cached == null || now < cached.tick()
                || now - cached.tick() > 40
                || cached.origin.center().distanceToSqr(origin.center()) > 16
                        ? List.of()
                        : cached.markers();
    }

    /** Recently cached contacts for a bridge channel, or an empty list; never scans or sends packets. */
    public static List<MapEntityMarkers.Marker> bridgeContacts(ServerPlayer player, BlockPos pos, UUID channel) {
        // Token 0 means this lookup only hits cache entries from bridge requests for the same
        // position and channel that also carried token 0.
        Target target = new Target(false, pos, channel, 0);
        return recentContacts(player, target, bridgeOrigin(player, target));
    }

    /**
     * Returns the live entity behind a recently cached terminal contact with the given
     * entity ID, or null if it is gone, no longer matches, or is out of range of the origin.
     */
    public static Entity terminalContact(ServerPlayer player, UUID id, long token, int entityId) {
        // A null origin makes recentContacts return an empty list, so the loop body never reads a
        // null origin.
        Origin origin = PortableMapTerminalPackets.mapEntityOrigin(player, id, token);
        for (MapEntityMarkers.Marker marker : recentContacts(player, new Target(true, BlockPos.ZERO, id, token), origin))
            if (marker.entityId() == entityId && marker.visible(origin.mask())) {
                Level root = AFNLinkRange.rootLevel(player.serverLevel());
                Entity entity = root.getEntity(entityId);
                // The live entity must still be alive, not a spectator, and have the same Enemy
                // status that the marker recorded.
                if (entity == null || !entity.isAlive() || entity.isSpectator()
                        || entity instanceof Enemy != marker.hostile())
                    return null;
                Vec3 point = AFNLinkRange.projectedPosition(root, entity.position());
                // The range is a cylinder around the origin: within 64 blocks vertically and a
                // 64-block horizontal radius. For example, dx = dz = 50 gives 5000, which exceeds
                // 4096, so the result is null.
                return point == null || Math.abs(point.y - origin.center().y) > 64.0
                        || Math.pow(point.x - origin.center().x, 2) + Math.pow(point.z - origin.center().z, 2) > 64.0 * 64.0
                                ? null
                                : entity;
            }
        return null;
    }

    public record Target(boolean terminal, BlockPos pos, UUID id, long token) {
        public Target {
            // Takes an immutable copy so a mutable BlockPos cannot change a cache key's hash after
            // insertion.
            pos = pos.immutable();
        }

        /**
         * The read order must mirror write: flag, position, UUID, token.
         */
        private static Target read(RegistryFriendlyByteBuf buf) {
            return new Target(buf.readBoolean(), buf.readBlockPos(), buf.readUUID(), buf.readLong());
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeBoolean(this.terminal);
            buf.writeBlockPos(this.pos);
            buf.writeUUID(this.id);
            buf.writeLong(this.token);
        }
    }

    public record Request(Target target) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(DalteDex.id("map_entity_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public Request decode(RegistryFriendlyByteBuf buf) {
                return new Request(Target.read(buf));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, Request value) {
                value.target().write(buf);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Snapshot(ResourceLocation dimension, Target target, List<MapEntityMarkers.Marker> markers)
            implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(DalteDex.id("map_entity_snapshot"));

        public Snapshot {
            // The 256-marker limit also holds for snapshots built on the server, and List.copyOf
            // makes the stored list unmodifiable.
            if (markers.size() > 256)
                throw new IllegalArgumentException("Too many map contacts");
            markers = List.copyOf(markers);
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public Snapshot decode(RegistryFriendlyByteBuf buf) {
                ResourceLocation dimension = buf.readResourceLocation();
                Target target = Target.read(buf);
                int size = buf.readVarInt();
                // The size is checked before allocating, so a corrupt or hostile varint cannot
                // request a huge list capacity.
                if (size < 0 || size > 256)
                    throw new IllegalArgumentException("Too many map contacts");
                List<MapEntityMarkers.Marker> markers = new ArrayList<>(size);
                // Each marker is read as an int id, three doubles and a boolean, the same order
                // encode writes them.
                for (int i = 0; i < size; i++)
                    markers.add(new MapEntityMarkers.Marker(
                            buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readBoolean()));
                return new Snapshot(dimension, target, markers);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, Snapshot value) {
                buf.writeResourceLocation(value.dimension());
                value.target().write(buf);
                buf.writeVarInt(value.markers().size());
                for (MapEntityMarkers.Marker marker : value.markers()) {
                    buf.writeInt(marker.entityId());
                    buf.writeDouble(marker.x());
                    buf.writeDouble(marker.y());
                    buf.writeDouble(marker.z());
                    buf.writeBoolean(marker.hostile());
                }
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Origin(Vec3 center, int mask) {
    }

    private record Cached(long tick, Origin origin, List<MapEntityMarkers.Marker> markers) {
    }

    private static final class State {
        /**
         * Long.MIN_VALUE never equals a real game time, so the first call always resets the scan
         * count.
         */
        long tick = Long.MIN_VALUE;
        int scans;
        // Access-ordered, so the least recently used target is evicted past 128 entries
        final Map<Target, Cached> cache = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Target, Cached> entry) {
                // Runs after each put, so inserting a 129th target evicts the least recently used
                // one.
                return size() > 128;
            }
        };
    }

    private static final class Budget {
        /**
         * Game time of the tick that requests is counting; it starts at Long.MIN_VALUE so the
         * first request resets it.
         */
        long tick = Long.MIN_VALUE;
        int requests;
    }
}
