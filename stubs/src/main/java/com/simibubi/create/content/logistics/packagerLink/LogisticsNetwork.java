// Stand-in for Create: a logistics network's record (id, owner, lock, links), enough for the mod's code to run.
package com.simibubi.create.content.logistics.packagerLink;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.GlobalPos;

public class LogisticsNetwork {
    public UUID id;
    public UUID owner;
    public boolean locked;
    public Set<GlobalPos> totalLinks = new HashSet<>();
    public Set<GlobalPos> loadedLinks = new HashSet<>();

    public LogisticsNetwork(UUID networkId) {
        this.id = networkId;
    }
}
