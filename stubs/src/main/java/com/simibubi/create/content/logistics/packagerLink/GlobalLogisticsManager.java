// Stand-in for Create: the server-wide table of logistics networks (owner, lock, links), enough for the mod's code to run.
package com.simibubi.create.content.logistics.packagerLink;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.player.Player;

public class GlobalLogisticsManager {
    /**
     * Networks live only in this map in this stub, so owners and locks are lost when the server
     * stops; Create stores its networks in world saved data.
     */
    public Map<UUID, LogisticsNetwork> logisticsNetworks = new HashMap<>();

    public void linkAdded(UUID networkId, GlobalPos pos, UUID ownedBy) {
        LogisticsNetwork network = logisticsNetworks.computeIfAbsent(networkId, $ -> new LogisticsNetwork(networkId));
        network.totalLinks.add(pos);
        if (ownedBy != null && network.owner == null)
            network.owner = ownedBy;
    }

    public void linkLoaded(UUID networkId, GlobalPos pos) {
        LogisticsNetwork network = logisticsNetworks.computeIfAbsent(networkId, $ -> new LogisticsNetwork(networkId));
        network.loadedLinks.add(pos);
    }

    public void linkRemoved(UUID networkId, GlobalPos pos) {
        LogisticsNetwork network = logisticsNetworks.get(networkId);
        if (network == null)
            return;
        network.totalLinks.remove(pos);
        network.loadedLinks.remove(pos);
        if (network.totalLinks.isEmpty())
            logisticsNetworks.remove(networkId);
    }

    public void linkInvalidated(UUID networkId, GlobalPos pos) {
        LogisticsNetwork network = logisticsNetworks.get(networkId);
        if (network != null)
            network.loadedLinks.remove(pos);
    }

    public boolean isLockable(UUID networkId) {
        LogisticsNetwork network = logisticsNetworks.get(networkId);
        return network != null && network.owner != null;
    }

    public boolean isLocked(UUID networkId) {
        LogisticsNetwork network = logisticsNetworks.get(networkId);
        return network != null && network.locked;
    }

    public boolean mayInteract(UUID networkId, Player player) {
        LogisticsNetwork network = logisticsNetworks.get(networkId);
        return network == null || network.owner == null || !network.locked || network.owner.equals(player.getUUID());
    }

    public boolean mayAdministrate(UUID networkId, Player player) {
        LogisticsNetwork network = logisticsNetworks.get(networkId);
        return network == null || network.owner == null || network.owner.equals(player.getUUID());
    }
}
