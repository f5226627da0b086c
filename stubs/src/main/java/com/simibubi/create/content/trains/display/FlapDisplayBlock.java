// Stand-in for Create: the display board block, whose block entity holds the board's lines.
package com.simibubi.create.content.trains.display;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * A plain block here; Create's display board is a horizontal kinetic block.
 */
public class FlapDisplayBlock extends Block implements IBE<FlapDisplayBlockEntity> {
    public FlapDisplayBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<FlapDisplayBlockEntity> getBlockEntityClass() {
        return FlapDisplayBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends FlapDisplayBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.FLAP_DISPLAY.get();
    }
}
