/*
 * Runs the client end of a fragmented payload transport. enqueue encodes serverbound payloads into
 * OUTGOING, and each client tick drains that queue as Fragment packets within the allowance.
 * Received fragments are reassembled in INCOMING and expired against a tick counter. configure
 * sets the allowance and the size threshold; logging out or losing the connection restores the
 * defaults and empties both queues.
 */
package com.daltedex.client;

import com.daltedex.information.InformationPacketCodecs;
import com.daltedex.information.InformationPacketQueue;
import com.daltedex.information.InformationPacketTransport;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class InformationPacketClient {
    private static final InformationPacketQueue OUTGOING = new InformationPacketQueue();
    private static final InformationPacketQueue.Assembly INCOMING = new InformationPacketQueue.Assembly();
    /**
     * allowance is the byte budget passed to drain each tick (default 1048576); threshold is the
     * size passed to candidate and encode (default 16384).
     */
    private static long allowance = 1048576L;
    private static long tick;
    private static int threshold = 16384;

    private InformationPacketClient() {
    }

    /**
     * A false result tells the caller to send the payload itself. Off the game thread, a candidate
     * is handed to the game thread, and if enqueueing fails there it is sent directly, so true
     * means the payload is dealt with either way.
     */
    public static boolean enqueue(CustomPacketPayload payload) {
        Minecraft game = Minecraft.getInstance();
        if (!game.isSameThread()) {
            if (!InformationPacketTransport.candidate(payload, threshold)) return false;
            game.execute(() -> {
                if (!enqueue(payload)) {
                    PacketDistributor.sendToServer(payload);
                }
            });
            return true;
        }
        // A payload that is not a candidate is still queued if its topic already has data in
        // OUTGOING; with no connection the result is false.
        if (!InformationPacketTransport.candidate(payload, threshold)
                && !OUTGOING.contains(InformationPacketCodecs.topic(payload))) return false;
        return game.getConnection() != null
                && InformationPacketTransport.encode(OUTGOING, payload, PacketFlow.SERVERBOUND,
                game.getConnection().registryAccess(), threshold);
    }

    public static void configure(long bytes, int shortMessageBytes) {
        allowance = bytes;
        threshold = shortMessageBytes;
    }

    public static void receive(InformationPacketTransport.Fragment fragment, IPayloadContext context) {
        InformationPacketTransport.receive(INCOMING, fragment, context, tick);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // The tick count is the clock for fragment expiry, and it advances even when there is no
        // connection.
        tick++;
        INCOMING.expire(tick);
        if (Minecraft.getInstance().getConnection() == null) {
            clear();
            return;
        }
        if (!OUTGOING.empty()) {
            OUTGOING.drain(allowance, part -> PacketDistributor.sendToServer(
                    new InformationPacketTransport.Fragment(part)));
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        OUTGOING.close();
        INCOMING.clear();
        allowance = 1048576L;
        threshold = 16384;
    }
}
