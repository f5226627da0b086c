// Stand-in for Minecraft: the server side of a connection; packets sent go to the Connection's list.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl implements ServerCommonPacketListener {
    protected final MinecraftServer server;
    protected final Connection connection;
    private final GameProfile owner;
    private final int latency;

    public ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.owner = cookie.gameProfile();
        this.latency = cookie.latency();
    }

    public void send(Packet<?> packet) { send(packet, null); }

    public void send(Packet<?> packet, PacketSendListener listener) { connection.send(packet, listener); }

    public void send(CustomPacketPayload payload) { send(new net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket(payload)); }

    public void disconnect(Component reason) { connection.disconnect(reason); }

    /**
     * Any channel counts while connected here, where NeoForge checks the channels agreed with the
     * client.
     */
    public boolean hasChannel(ResourceLocation id) { return connection.isConnected(); }
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return hasChannel(type.id()); }
    public boolean hasChannel(CustomPacketPayload payload) { return hasChannel(payload.type()); }

    public Connection getConnection() { return connection; }
    public int latency() { return latency; }
    protected GameProfile playerProfile() { return owner; }
    public GameProfile getOwner() { return owner; }
    protected boolean isSingleplayerOwner() { return false; }
}
