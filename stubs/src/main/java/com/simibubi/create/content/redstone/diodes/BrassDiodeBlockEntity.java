// Stand-in for Create: the block entity of the brass diodes (pulse repeater, extender), whose scroll value holds the delay, enough for the mod's code to run.
package com.simibubi.create.content.redstone.diodes;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Create's, nothing ticks here, so state stays 0.
 */
public abstract class BrassDiodeBlockEntity extends SmartBlockEntity {
    protected int state;
    ScrollValueBehaviour maxState;

    public BrassDiodeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        maxState = new ScrollValueBehaviour(Component.literal("delay"), this, null).between(2, 72000);
        maxState.value = 2;
        behaviours.add(maxState);
    }
}
