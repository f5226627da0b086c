// Stand-in for Create: the depot's block entity, enough for the mod's code to run.
package com.simibubi.create.content.logistics.depot;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DepotBlockEntity extends SmartBlockEntity {
    DepotBehaviour depotBehaviour;

    public DepotBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // Only the depot behaviour is added. Create's depot also adds that behaviour's
        // sub-behaviours for belt input and item transport.
        behaviours.add(depotBehaviour = new DepotBehaviour(this));
    }

    public ItemStack getHeldItem() {
        return depotBehaviour.getHeldItemStack();
    }
}
