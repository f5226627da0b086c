// Stand-in for Minecraft: a playing player's server-side connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() { return player; }

    /**
     * Only moves the player here; Minecraft also sends the position packet.
     */
    public void teleport(double x, double y, double z, float yRot, float xRot) { player.moveTo(x, y, z, yRot, xRot); }

    public void resetPosition() {}
    public void tick() {}
    public boolean isAcceptingMessages() { return connection.isConnected(); }
}
