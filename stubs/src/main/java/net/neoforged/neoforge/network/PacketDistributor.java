// Stand-in for NeoForge: sends payloads; here every send is kept in a queue that a run can read.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public final class PacketDistributor {
    private static final List<Sent> SENT = new ArrayList<>();

    private PacketDistributor() {
    }

    /** One payload sent: to whom ("server", "player", "all", "dimension", "near", "tracking_chunk", "tracking_entity"), the receiver object if any, and the payload. */
    public record Sent(String target, Object receiver, CustomPacketPayload payload) {
    }

    public static synchronized void record(String target, Object receiver, CustomPacketPayload payload) {
        SENT.add(new Sent(target, receiver, payload));
    }

    private static void recordAll(String target, Object receiver, CustomPacketPayload payload, CustomPacketPayload... more) {
        record(target, receiver, payload);
        for (CustomPacketPayload p : more) {
            record(target, receiver, p);
        }
    }

    /** Everything sent so far, oldest first. */
    public static synchronized List<Sent> sent() {
        return new ArrayList<>(SENT);
    }

    /** Takes everything sent so far out of the queue. */
    public static synchronized List<Sent> drain() {
        List<Sent> out = new ArrayList<>(SENT);
        SENT.clear();
        return out;
    }

    /**
     * Only records the payloads with target "server"; nothing is sent, unlike NeoForge, which
     * sends them over the client's connection.
     */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        recordAll("server", null, payload, payloads);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        recordAll("player", player, payload, payloads);
        if (player.connection != null) { player.connection.send(payload); for (CustomPacketPayload p : payloads) player.connection.send(p); }
    }

    /**
     * Only records the payloads; no player in the level receives them, unlike NeoForge, which
     * sends them to each player in that dimension.
     */
    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        recordAll("dimension", level, payload, payloads);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
            CustomPacketPayload payload, CustomPacketPayload... payloads) {
        recordAll("near", level, payload, payloads);
        for (ServerPlayer player : level.players()) {
            if (player != excluded && player.connection != null && player.distanceToSqr(x, y, z) < radius * radius) {
                player.connection.send(payload); for (CustomPacketPayload p : payloads) player.connection.send(p);
            }
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        recordAll("all", null, payload, payloads);
        var server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.connection != null) { player.connection.send(payload); for (CustomPacketPayload p : payloads) player.connection.send(p); }
        }
    }

    /**
     * This and the two methods below only record the payloads; no tracking player receives them,
     * unlike NeoForge.
     */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        recordAll("tracking_entity", entity, payload, payloads);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        recordAll("tracking_entity_and_self", entity, payload, payloads);
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        recordAll("tracking_chunk", level, payload, payloads);
    }
}
