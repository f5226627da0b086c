// Stand-in for Create: the one-slot storage of a depot moved on a contraption, enough for the mod's code to run.
package com.simibubi.create.content.logistics.depot.storage;

import com.simibubi.create.api.contraption.storage.item.MountedItemStorageType;
import com.simibubi.create.api.contraption.storage.item.WrapperMountedItemStorage;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.content.logistics.depot.DepotBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class DepotMountedStorage extends WrapperMountedItemStorage<ItemStackHandler> {
    protected DepotMountedStorage(MountedItemStorageType<?> type, ItemStack stack) {
        super(type, handlerOf(stack));
    }

    private static ItemStackHandler handlerOf(ItemStack stack) {
        ItemStackHandler handler = new ItemStackHandler(1);
        handler.setStackInSlot(0, stack.copy());
        return handler;
    }

    public ItemStack getItem() {
        return wrapped.getStackInSlot(0);
    }

    @Override
    public void unmount(Level level, BlockState state, BlockPos pos, BlockEntity be) {
        if (be instanceof DepotBlockEntity depot) {
            DepotBehaviour behaviour = BlockEntityBehaviour.get(depot, DepotBehaviour.TYPE);
            if (behaviour == null)
                return;
            ItemStack stack = getItem();
            if (stack.isEmpty())
                behaviour.removeHeldItem();
            else
                behaviour.setCenteredHeldItem(new TransportedItemStack(stack.copy()));
        }
    }
}
