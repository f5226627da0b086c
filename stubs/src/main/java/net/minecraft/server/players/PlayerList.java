// Stand-in for Minecraft: the players on a server: login, broadcast and operator checks.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
    private int maxPlayers = 20;

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return players; }
    public int getPlayerCount() { return players.size(); }
    public int getMaxPlayers() { return maxPlayers; }

    /**
     * The login: the player gets a game connection on the given one (its sent packets are kept there),
     * joins the list and its level, and PlayerLoggedInEvent is posted.
     */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        // Only these steps run here; Minecraft also loads saved player data and sends the join
        // packets.
        new ServerGamePacketListenerImpl(server, connection, player, cookie);
        players.add(player);
        if (player.level() != null) player.level().addFreshEntity(player);
        if (server.getProfileCache() != null) server.getProfileCache().add(player.getGameProfile());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Stand-in helper: the login over a fresh connection. */
    public void placeNewPlayer(ServerPlayer player) {
        placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        if (player.level() != null) player.level().removeEntity(player);
        player.disconnect();
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /**
     * Always empty here, where Minecraft lists the players connected from that address.
     */
    public List<ServerPlayer> getPlayersWithAddress(String address) { return new ArrayList<>(); }
    public String[] getPlayerNamesArray() { return players.stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new); }

    public void broadcastAll(Packet<?> packet) { for (ServerPlayer p : players) p.connection.send(packet); }

    public void broadcastAll(Packet<?> packet, ResourceKey<Level> dimension) {
        for (ServerPlayer p : players) if (p.level().dimension() == dimension) p.connection.send(packet);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) { for (ServerPlayer p : players) p.sendSystemMessage(message, overlay); }

    /**
     * Operators are kept in memory by id here, without levels or saving, unlike Minecraft's ops
     * list.
     */
    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }
    public void op(GameProfile profile) { ops.add(profile.getId()); }
    public void deop(GameProfile profile) { ops.remove(profile.getId()); }
}
