// Stand-in for Diesel Generators: the pumpjack crank, with its size (normal or large) scroll value.
package com.jesz.createdieselgenerators.content.pumpjack;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PumpjackCrankBlockEntity extends SmartBlockEntity {
    protected ScrollValueBehaviour crankSize;

    public PumpjackCrankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        crankSize = new ScrollValueBehaviour(Component.literal("size"), this, null).between(0, 1);
        behaviours.add(crankSize);
    }
}
