// Stand-in for Sable: a level's sub-levels and the chunk plots they occupy.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();
    private final Level level;
    private final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();
    private final Map<ChunkPos, LevelPlot> plots = new HashMap<>();

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    public static SubLevelContainer getContainer(Level level) {
        return level == null ? null : CONTAINERS.computeIfAbsent(level, SubLevelContainer::new);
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
}
