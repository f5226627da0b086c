// Stand-in for Create: the factory gauge block, with its four panel slots, enough for the mod's code to run.
package com.simibubi.create.content.logistics.factoryBoard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class FactoryPanelBlock extends Block {
    public FactoryPanelBlock(Properties properties) {
        super(properties);
    }

    public enum PanelSlot {
        TOP_LEFT(1, 1), TOP_RIGHT(0, 1), BOTTOM_LEFT(1, 0), BOTTOM_RIGHT(0, 0);

        public final int xOffset;
        public final int yOffset;

        PanelSlot(int xOffset, int yOffset) {
            this.xOffset = xOffset;
            this.yOffset = yOffset;
        }
    }

    /** Picks the quarter of the panel face that was hit (local x and y against the block's centre). */
    public static PanelSlot getTargetedSlot(BlockPos pos, BlockState blockState, Vec3 clickLocation) {
        // blockState is ignored here; Create maps the hit to the face's frame.
        double x = clickLocation.x - pos.getX();
        double y = clickLocation.z - pos.getZ();
        boolean left = x < 0.5;
        boolean top = y < 0.5;
        if (top)
            return left ? PanelSlot.TOP_LEFT : PanelSlot.TOP_RIGHT;
        return left ? PanelSlot.BOTTOM_LEFT : PanelSlot.BOTTOM_RIGHT;
    }
}
