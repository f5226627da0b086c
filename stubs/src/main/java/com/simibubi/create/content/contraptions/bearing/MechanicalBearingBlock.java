// Stand-in for Create: the mechanical bearing block.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * A plain block with no facing or rotation, while Create's extends its bearing block.
 */
public class MechanicalBearingBlock extends Block implements IBE<MechanicalBearingBlockEntity> {
    public MechanicalBearingBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<MechanicalBearingBlockEntity> getBlockEntityClass() {
        return MechanicalBearingBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends MechanicalBearingBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.MECHANICAL_BEARING.get();
    }
}
