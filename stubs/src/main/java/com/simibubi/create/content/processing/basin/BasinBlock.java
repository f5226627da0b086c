// Stand-in for Create: the basin block, whose block entity keeps its recipe filter.
package com.simibubi.create.content.processing.basin;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Unlike Create's basin, this block takes in no dropped items and has no special shape.
 */
public class BasinBlock extends Block implements IBE<BasinBlockEntity> {
    public BasinBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<BasinBlockEntity> getBlockEntityClass() {
        return BasinBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends BasinBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.BASIN.get();
    }
}
