// Stand-in for Flywheel: whether a level draws through Flywheel (never, here).
package dev.engine_room.flywheel.api.visualization;

import net.minecraft.world.level.LevelAccessor;

public interface VisualizationManager {
    /**
     * Always false in this stub, unlike Flywheel, which checks the level and backend.
     */
    static boolean supportsVisualization(LevelAccessor level) {
        return false;
    }
}
