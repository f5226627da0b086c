/*
 * Changes which directions count as right and up when Create's encased connected textures are laid
 * out on the adaptive bridge, and only for that block. On the two horizontal faces that lie along
 * FACING, "right" comes from AdaptiveBridgeBlock.screenRightFor. On every horizontal face "up" is
 * world up, and on the top and bottom faces it is north.
 */
package com.daltedex.client;

import com.daltedex.AFNBlocks;
import com.daltedex.bridge.AdaptiveBridgeBlock;
import com.simibubi.create.content.decoration.encasing.EncasedCTBehaviour;
import com.simibubi.create.foundation.block.connected.CTSpriteShiftEntry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Bridge-specific forward overrides around Create's encased CT baseline. */
final class AdaptiveBridgeCTBehaviour extends EncasedCTBehaviour {
    AdaptiveBridgeCTBehaviour(CTSpriteShiftEntry shift) {
        super(shift);
    }

    @Override
    protected Direction getRightDirection(BlockAndTintGetter reader, BlockPos pos, BlockState state, Direction face) {
        if (!state.is((Block) AFNBlocks.BRIDGE.get())) return super.getRightDirection(reader, pos, state, face);
        Direction facing = state.getValue(AdaptiveBridgeBlock.FACING);
        // Example: with FACING north, the north and south faces use screenRightFor(NORTH), while
        // the east and west faces keep Create's default.
        if (face.getAxis().isHorizontal() && (face == facing || face == facing.getOpposite())) {
            return AdaptiveBridgeBlock.screenRightFor(facing);
        }
        return super.getRightDirection(reader, pos, state, face);
    }

    @Override
    protected Direction getUpDirection(BlockAndTintGetter reader, BlockPos pos, BlockState state, Direction face) {
        if (!state.is((Block) AFNBlocks.BRIDGE.get())) return super.getUpDirection(reader, pos, state, face);
        // Top and bottom faces always use north as up, whatever FACING is.
        return face.getAxis().isHorizontal() ? Direction.UP : Direction.NORTH;
    }
}
