// Stand-in for Sable: a physics sub-level living in a server level.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public class ServerSubLevel extends SubLevel {
    private final ServerLevel level;
    private GlobalSavedSubLevelPointer lastSerializationPointer;

    public ServerSubLevel(ServerLevel level, UUID uniqueId) {
        super(uniqueId);
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public GlobalSavedSubLevelPointer getLastSerializationPointer() {
        return lastSerializationPointer;
    }

    public void setLastSerializationPointer(GlobalSavedSubLevelPointer pointer) {
        lastSerializationPointer = pointer;
    }
}
