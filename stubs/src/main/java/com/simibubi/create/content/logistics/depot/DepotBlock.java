// Stand-in for Create: the depot block, which holds one item (for a press above to work) in its block entity.
package com.simibubi.create.content.logistics.depot;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Unlike Create's depot, using this block does nothing.
 */
public class DepotBlock extends Block implements IBE<DepotBlockEntity> {
    public DepotBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<DepotBlockEntity> getBlockEntityClass() {
        return DepotBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends DepotBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.DEPOT.get();
    }
}
