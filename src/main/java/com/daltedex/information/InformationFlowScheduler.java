/*
 * Keeps one InformationFlowQueue per server, created on first request with the server's tick count
 * as its clock and the live config budget. After each server tick the queue is drained if anything
 * is pending. When the server stops, the queue is removed and cleared so a later server starts
 * fresh.
 */
package com.daltedex.information;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class InformationFlowScheduler {
    private static final Map<MinecraftServer, InformationFlowQueue> SERVERS = new IdentityHashMap<>();

    private InformationFlowScheduler() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(InformationFlowScheduler::tick);
        NeoForge.EVENT_BUS.addListener(InformationFlowScheduler::stop);
    }

    /**
     * The map is keyed by identity, so the same server instance always gets the same queue.
     */
    public static InformationFlowQueue queue(MinecraftServer server) {
        return SERVERS.computeIfAbsent(server, key -> new InformationFlowQueue(key::getTickCount, InformationFlowConfig::budget));
    }

    private static void tick(ServerTickEvent.Post event) {
        InformationFlowQueue queue = SERVERS.get(event.getServer());
        if (queue != null && !queue.empty()) {
            queue.tick();
        }
    }

    private static void stop(ServerStoppedEvent event) {
        InformationFlowQueue queue = SERVERS.remove(event.getServer());
        if (queue != null) {
            queue.clear();
        }
    }
}
