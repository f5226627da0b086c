// Stand-in for Create: the valve handle block.
package com.simibubi.create.content.kinetics.crank;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * This is a plain block here, while Create's valve handle is a hand crank block that turns when
 * used.
 */
public class ValveHandleBlock extends Block implements IBE<ValveHandleBlockEntity> {
    public ValveHandleBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<ValveHandleBlockEntity> getBlockEntityClass() {
        return ValveHandleBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends ValveHandleBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.VALVE_HANDLE.get();
    }
}
