// Stand-in for Sable: the chunk plot that stores a server sub-level's blocks, offset from the world grid.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class ServerLevelPlot extends LevelPlot {
    private final ChunkPos origin;

    public ServerLevelPlot(ServerSubLevel subLevel, ChunkPos origin) {
        super(subLevel);
        this.origin = origin;
    }

    @Override
    public ServerSubLevel getSubLevel() {
        return (ServerSubLevel) super.getSubLevel();
    }

    public ChunkPos toGlobal(ChunkPos local) {
        return new ChunkPos(origin.x + local.x, origin.z + local.z);
    }

    public CompoundTag save() {
        return new CompoundTag();
    }

    public void load(CompoundTag tag) {
    }
}
