// Stand-in for Create Radar: its physics helpers, the structures joined to the one at a position and world positions.
package com.happysg.radar.compat.vs2;

import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PhysicsHandler {
    public static List<UUID> getConnectedSublevelIds(Level level, BlockPos pos) {
        List<UUID> ids = new ArrayList<>();
        SubLevelAccess at = SableUtils.getShipManagingPos(level, pos);
        if (at instanceof SubLevel subLevel) {
            for (SubLevel connected : SubLevelHelper.getConnectedChain(subLevel)) ids.add(connected.getUniqueId());
        }
        return ids;
    }

    /** Sub-level coordinates are the world's here. */
    public static Vec3 getWorldVec(Level level, Vec3 vec) {
        return vec;
    }
}
