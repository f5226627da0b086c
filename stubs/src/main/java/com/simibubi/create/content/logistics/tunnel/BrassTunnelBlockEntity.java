// Stand-in for Create: a brass tunnel's block entity, whose scroll value holds its distribution mode, enough for the mod's code to run.
package com.simibubi.create.content.logistics.tunnel;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BrassTunnelBlockEntity extends SmartBlockEntity {
    ScrollValueBehaviour selectionMode;

    public BrassTunnelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The mode is an ordinal of the tunnel's seven distribution modes. */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(selectionMode = new ScrollValueBehaviour(Component.literal("distribution mode"), this, null).between(0, 6));
    }
}
