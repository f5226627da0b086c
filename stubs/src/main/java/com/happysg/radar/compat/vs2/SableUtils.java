// Stand-in for Create Radar: its Sable helpers, finding the structure that manages a position.
package com.happysg.radar.compat.vs2;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class SableUtils {
    public static SubLevelAccess getShipManagingPos(Level level, BlockPos pos) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || container.getPlot(new ChunkPos(pos)) == null) return null;
        return container.getPlot(new ChunkPos(pos)).getSubLevel();
    }
}
