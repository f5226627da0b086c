// Stand-in for Create: the mechanical roller block.
package com.simibubi.create.content.contraptions.actors.roller;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * A plain block here, while Create's roller extends its attached actor block.
 */
public class RollerBlock extends Block implements IBE<RollerBlockEntity> {
    public RollerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<RollerBlockEntity> getBlockEntityClass() {
        return RollerBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends RollerBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.MECHANICAL_ROLLER.get();
    }
}
