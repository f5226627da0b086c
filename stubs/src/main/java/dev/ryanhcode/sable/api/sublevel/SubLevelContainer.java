// Stand-in for Sable: a level's sub-levels and the chunk plots they occupy.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();
    private final Level level;
    private final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();
    private final Map<ChunkPos, LevelPlot> plots = new HashMap<>();
    private final List<SubLevelObserver> observers = new ArrayList<>();

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    public static SubLevelContainer getContainer(Level level) {
        return level instanceof ServerLevel server ? getContainer(server)
                : level == null ? null : CONTAINERS.computeIfAbsent(level, SubLevelContainer::new);
    }

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return level == null ? null
                : (ServerSubLevelContainer) CONTAINERS.computeIfAbsent(level, l -> new ServerSubLevelContainer((ServerLevel) l));
    }

    public void addObserver(SubLevelObserver observer) {
        observers.add(observer);
    }

    public Level getLevel() {
        return level;
    }

    public SubLevel getSubLevel(UUID id) {
        SubLevel subLevel = subLevels.get(id);
        return subLevel == null || subLevel.isRemoved() ? null : subLevel;
    }

    public LevelPlot getPlot(ChunkPos chunk) {
        LevelPlot plot = plots.get(chunk);
        return plot == null || plot.getSubLevel().isRemoved() ? null : plot;
    }

    public boolean inBounds(BlockPos pos) {
        return getPlot(new ChunkPos(pos)) != null;
    }

    /** Sable assembles sub-levels itself; here a caller adds one with the plot chunk it occupies. */
    public void add(LevelPlot plot, ChunkPos chunk) {
        subLevels.put(plot.getSubLevel().getUniqueId(), plot.getSubLevel());
        plots.put(chunk, plot);
    }

    /** Takes a sub-level out (unloaded or removed) and tells the observers. */
    public void remove(UUID id, SubLevelObserver.RemovalReason reason) {
        SubLevel subLevel = subLevels.remove(id);
        if (subLevel == null) return;
        plots.values().removeIf(plot -> plot.getSubLevel() == subLevel);
        for (SubLevelObserver observer : List.copyOf(observers)) observer.onSubLevelRemoved(subLevel, reason);
        if (reason == SubLevelObserver.RemovalReason.REMOVED) subLevel.markRemoved();
    }
}
