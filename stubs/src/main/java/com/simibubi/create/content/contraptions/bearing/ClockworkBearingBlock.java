// Stand-in for Create: the clockwork bearing block.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * A plain block with no facing or rotation, while Create's extends its bearing block.
 */
public class ClockworkBearingBlock extends Block implements IBE<ClockworkBearingBlockEntity> {
    public ClockworkBearingBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<ClockworkBearingBlockEntity> getBlockEntityClass() {
        return ClockworkBearingBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends ClockworkBearingBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.CLOCKWORK_BEARING.get();
    }
}
