// Stand-in for Create: a funnel's block entity: its filter slot and its reach into the inventory behind it.
package com.simibubi.create.content.logistics.funnel;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.CapManipulationBehaviourBase.InterfaceProvider;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.InvManipulationBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FunnelBlockEntity extends SmartBlockEntity {
    private FilteringBehaviour filtering;
    private InvManipulationBehaviour invManipulation;

    public FunnelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        invManipulation = new InvManipulationBehaviour(this, InterfaceProvider.oppositeOfBlockFacing());
        behaviours.add(invManipulation);
        // The filter slot gets a null positioning in this stub and no items ever move; Create's
        // funnel places its slot and transfers items.
        filtering = new FilteringBehaviour(this, null);
        behaviours.add(filtering);
    }
}
