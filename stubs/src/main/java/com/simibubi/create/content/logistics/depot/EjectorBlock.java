// Stand-in for Create: the Weighted Ejector block, enough for the mod's code to run.
package com.simibubi.create.content.logistics.depot;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class EjectorBlock extends Block {
    public static final DirectionProperty HORIZONTAL_FACING = BlockStateProperties.HORIZONTAL_FACING;

    public EjectorBlock(Properties properties) {
        super(properties);
    }
}
