// Stand-in for Sable: a physics sub-level living in a server level.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public class ServerSubLevel extends SubLevel {
    private final ServerLevel level;

    public ServerSubLevel(ServerLevel level, UUID uniqueId) {
        super(uniqueId);
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }
}
