// Stand-in for Create: ray casts from a player's eyes (the block hit test is the engine's business).
package com.simibubi.create.foundation.utility;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class RaycastHelper {
    /**
     * Always null here, unlike Create's real ray cast.
     */
    public static BlockHitResult rayTraceRange(Level level, Player player, double range) {
        return null;
    }
}
