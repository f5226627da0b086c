// Stand-in for Minecraft's in-game client connection: keeps the player list and registry access.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;

public class ClientPacketListener extends ClientCommonPacketListenerImpl {
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final RegistryAccess.Frozen registryAccess;
    private ClientLevel level;

    public ClientPacketListener(Minecraft minecraft, Connection connection, RegistryAccess.Frozen registryAccess) {
        super(minecraft, connection);
        this.registryAccess = registryAccess;
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : playerInfoMap.values()) {
            if (info.getProfile().getName().equals(name)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Minecraft has no such method, since entries arrive with player info packets; here callers
     * fill the list directly.
     */
    public void addPlayerInfo(PlayerInfo info) {
        playerInfoMap.put(info.getProfile().getId(), info);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfoMap.values();
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public ClientLevel getLevel() {
        return level;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }
}
