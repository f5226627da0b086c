// Stand-in for Create: the stock ticker block, enough for the mod's code to run.
package com.simibubi.create.content.logistics.stockTicker;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class StockTickerBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public StockTickerBlock(Properties properties) {
        super(properties);
    }
}
