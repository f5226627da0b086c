// Stand-in for Minecraft's client connection base: packets and payloads sent are kept in order; every channel is open.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public abstract class ClientCommonPacketListenerImpl {
    protected final Minecraft minecraft;
    protected final Connection connection;
    private final List<Object> sent = new ArrayList<>();

    protected ClientCommonPacketListenerImpl(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public void send(Packet<?> packet) {
        // Only records the packet; the real listener passes it to the connection.
        sent.add(packet);
    }

    public void send(CustomPacketPayload payload) {
        sent.add(payload);
    }

    /** What was sent through this listener, oldest first. */
    public List<Object> sentPackets() {
        return sent;
    }

    public boolean hasChannel(ResourceLocation channel) {
        return true;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return hasChannel(type.id());
    }

    public Connection getConnection() {
        return connection;
    }
}
