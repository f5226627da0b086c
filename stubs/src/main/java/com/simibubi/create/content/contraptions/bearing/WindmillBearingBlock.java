// Stand-in for Create: the windmill bearing block.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * A plain block with no facing or rotation, while Create's extends its bearing block.
 */
public class WindmillBearingBlock extends Block implements IBE<WindmillBearingBlockEntity> {
    public WindmillBearingBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<WindmillBearingBlockEntity> getBlockEntityClass() {
        return WindmillBearingBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends WindmillBearingBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.WINDMILL_BEARING.get();
    }
}
