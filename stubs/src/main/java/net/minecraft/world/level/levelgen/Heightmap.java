// Stand-in for Minecraft: the kinds of column heights a chunk can report.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        /**
         * All types test non-air; in Minecraft the ocean-floor and motion-blocking types test
         * motion blocking.
         */
        WORLD_SURFACE_WG(s -> !s.isAir()),
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR_WG(s -> !s.isAir()),
        OCEAN_FLOOR(s -> !s.isAir()),
        MOTION_BLOCKING(s -> !s.isAir()),
        MOTION_BLOCKING_NO_LEAVES(s -> !s.isAir());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
