// Stand-in for Create: the brass tunnel block, whose block entity keeps its distribution mode.
package com.simibubi.create.content.logistics.tunnel;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Extends Block directly here; Create's brass tunnel extends its belt tunnel block.
 */
public class BrassTunnelBlock extends Block implements IBE<BrassTunnelBlockEntity> {
    public BrassTunnelBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<BrassTunnelBlockEntity> getBlockEntityClass() {
        return BrassTunnelBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends BrassTunnelBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.BRASS_TUNNEL.get();
    }
}
