// Stand-in for Sable: the unloaded sub-levels held in chunks; snatching one loads it back into its container.
package dev.ryanhcode.sable.sublevel.storage.holding;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SubLevelHoldingChunkMap {
    private final ServerSubLevelContainer container;
    private final Map<UUID, HoldingSubLevel> holding = new HashMap<>();

    public SubLevelHoldingChunkMap(ServerSubLevelContainer container) {
        this.container = container;
    }

    public HoldingSubLevel getHoldingSubLevel(UUID id) {
        return holding.get(id);
    }

    /** Keeps an unloaded sub-level until it is loaded again. */
    public void hold(UUID id, GlobalSavedSubLevelPointer pointer) {
        holding.put(id, new HoldingSubLevel(pointer, new HoldingSubLevel.Data(id)));
    }

    /** Loads the held sub-level stored at the pointer back into the container. */
    public void snatchAndLoad(GlobalSavedSubLevelPointer pointer, UUID id) {
        HoldingSubLevel held = holding.get(id);
        if (held == null || !held.pointer().equals(pointer)) return;
        holding.remove(id);
        ServerSubLevel subLevel = new ServerSubLevel((net.minecraft.server.level.ServerLevel) container.getLevel(), id);
        subLevel.setLastSerializationPointer(pointer);
        container.add(new ServerLevelPlot(subLevel, pointer.chunkPos()), pointer.chunkPos());
    }
}
