// Stand-in for Create: the mechanical press's block entity.
package com.simibubi.create.content.kinetics.press;

import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.processing.basin.BasinOperatingBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MechanicalPressBlockEntity extends BasinOperatingBlockEntity implements PressingBehaviour.PressingBehaviourSpecifics {
    public PressingBehaviour pressingBehaviour;

    public MechanicalPressBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        pressingBehaviour = new PressingBehaviour(this);
        behaviours.add(pressingBehaviour);
    }

    public PressingBehaviour getPressingBehaviour() { return pressingBehaviour; }

    @Override
    public boolean tryProcessInBasin(boolean simulate) { return false; }

    /**
     * Presses the item on the belt or depot below (the depot calls it: simulated to start a stroke, then for real at
     * the pressing moment). Create finds a pressing recipe here; the stand-in host has no recipe data, so no plain item
     * is pressed.
     */
    @Override
    public boolean tryProcessOnBelt(TransportedItemStack input, List<ItemStack> outputList, boolean simulate) {
        return false;
    }

    @Override
    public void onPressingCompleted() {
    }

    public boolean canProcessInBulk() { return false; }

    public void onItemPressed(ItemStack result) {
    }

    @Override
    public float getKineticSpeed() { return getSpeed(); }
}
