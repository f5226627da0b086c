// Stand-in for Create: a block facing any direction that the wrench turns.
package com.simibubi.create.foundation.block;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * Unlike Create's, rotate and mirror are not overridden, so structure rotation leaves FACING
 * unchanged.
 */
public abstract class WrenchableDirectionalBlock extends DirectionalBlock implements IWrenchable {
    public WrenchableDirectionalBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
        super.createBlockStateDefinition(builder);
    }
}
