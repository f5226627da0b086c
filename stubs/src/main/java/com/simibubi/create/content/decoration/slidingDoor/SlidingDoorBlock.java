// Stand-in for Create: a sliding door block, with a visible flag on its state.
package com.simibubi.create.content.decoration.slidingDoor;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * This is a plain block here, while Create's sliding door extends the vanilla door block.
 */
public class SlidingDoorBlock extends Block {
    public static final BooleanProperty VISIBLE = BooleanProperty.create("visible");

    public SlidingDoorBlock(Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(VISIBLE);
        super.createBlockStateDefinition(builder);
    }
}
