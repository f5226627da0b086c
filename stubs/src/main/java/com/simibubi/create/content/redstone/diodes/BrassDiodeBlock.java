// Stand-in for Create: the brass diode block (here the pulse repeater), whose block entity keeps its delay.
package com.simibubi.create.content.redstone.diodes;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BrassDiodeBlock extends Block implements IBE<BrassDiodeBlockEntity> {
    public BrassDiodeBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<BrassDiodeBlockEntity> getBlockEntityClass() {
        return BrassDiodeBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends BrassDiodeBlockEntity> getBlockEntityType() {
        // Always the pulse repeater type; Create picks the type per block.
        return AllBlockEntityTypes.PULSE_REPEATER.get();
    }
}
