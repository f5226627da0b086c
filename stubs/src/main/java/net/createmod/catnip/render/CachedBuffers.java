// Stand-in for Catnip: cache of model buffers by partial model.
package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.minecraft.world.level.block.state.BlockState;

public class CachedBuffers {
    /**
     * Returns a fresh, empty buffer on every call and ignores both arguments; Catnip's caches one
     * buffer per model and state.
     */
    public static SuperByteBuffer partial(PartialModel partial, BlockState referenceState) {
        return new SuperByteBuffer();
    }
}
