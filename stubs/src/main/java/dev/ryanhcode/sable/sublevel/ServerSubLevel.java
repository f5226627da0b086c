// Stand-in for Sable: a physics sub-level living in a server level.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public class ServerSubLevel {
    private final ServerLevel level;
    private final UUID uniqueId;
    private boolean removed;

    public ServerSubLevel(ServerLevel level, UUID uniqueId) {
        this.level = level;
        this.uniqueId = uniqueId;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }
}
