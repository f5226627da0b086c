// Stand-in for Create Radar: a volume that weapons must not fire into, optionally on a Sable sub-level.
package com.happysg.radar.block.behavior.networks;

import java.util.UUID;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record SafeZone(AABB bounds, UUID subLevelId) {
    /** World-space test; a zone on a sub-level is taken in the sub-level's coordinates, which here match the world's. */
    public boolean contains(Level level, Vec3 worldPosition) {
        return worldPosition != null && bounds.contains(worldPosition);
    }
}
