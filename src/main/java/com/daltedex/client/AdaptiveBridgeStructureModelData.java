/*
 * Measures how many blocks of the same block with the same FACING sit in an unbroken row through
 * this position, along the screen's right axis. The count is capped at MAX_SCAN and carried to the
 * model as a ModelProperty value.
 */
package com.daltedex.client;

import com.daltedex.bridge.AdaptiveBridgeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelProperty;

final class AdaptiveBridgeStructureModelData {
    static final ModelProperty<AdaptiveBridgeStructureModelData> PROPERTY = new ModelProperty<>();
    /**
     * The cap includes this block, and both scan directions share it. With 20 matching blocks to
     * the right, width stops at 16 and the left scan never runs.
     */
    private static final int MAX_SCAN = 16;
    private final int width;

    private AdaptiveBridgeStructureModelData(int width) {
        this.width = width;
    }

    int width() {
        return width;
    }

    static AdaptiveBridgeStructureModelData from(
            BlockAndTintGetter level, BlockPos pos, BlockState state) {
        Direction right = AdaptiveBridgeBlock.screenRightFor(
                state.getValue(AdaptiveBridgeBlock.FACING));
        int width = 1;
        BlockPos cursor = pos;
        // Each scan stops at the first neighbor that does not match, so a gap ends the row. For
        // example, two matches to the right and one to the left give a width of 1 + 2 + 1 = 4.
        while (width < MAX_SCAN && connected(level.getBlockState(cursor.relative(right)), state)) {
            cursor = cursor.relative(right);
            width++;
        }
        cursor = pos;
        while (width < MAX_SCAN && connected(level.getBlockState(cursor.relative(right.getOpposite())), state)) {
            cursor = cursor.relative(right.getOpposite());
            width++;
        }
        return new AdaptiveBridgeStructureModelData(width);
    }

    private static boolean connected(BlockState candidate, BlockState source) {
        // Because of the short-circuit, FACING is read only from a block of the same kind, which
        // therefore has the property. A bridge facing another way breaks the row.
        return candidate.is(source.getBlock()) && candidate.getValue(AdaptiveBridgeBlock.FACING)
                == source.getValue(AdaptiveBridgeBlock.FACING);
    }
}
