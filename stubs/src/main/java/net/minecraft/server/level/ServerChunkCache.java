// Stand-in for Minecraft: the server level's chunk source (chunks the level holds; nothing generated).
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    @Override public ServerLevel getLevel() { return level; }

    /**
     * Sends to every other player in the level; Minecraft sends only to players tracking the
     * entity.
     */
    public void broadcast(net.minecraft.world.entity.Entity entity, net.minecraft.network.protocol.Packet<?> packet) {
        for (ServerPlayer p : level.players()) if (p != entity && p.connection != null) p.connection.send(packet);
    }

    public void broadcastAndSend(net.minecraft.world.entity.Entity entity, net.minecraft.network.protocol.Packet<?> packet) {
        for (ServerPlayer p : level.players()) if (p.connection != null) p.connection.send(packet);
    }

    public int getLoadedChunksCount() { return 0; }
    public void save(boolean flush) {}
    public String gatherStats() { return "ServerChunkCache"; }
}
