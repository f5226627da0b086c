// Stand-in for Create: the item handler of a depot (slot 0 the held item, then the output buffer), enough for the mod's code to run.
package com.simibubi.create.content.logistics.depot;

import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public class DepotItemHandler implements IItemHandler {
    private static final int MAIN_SLOT = 0;
    private final DepotBehaviour behaviour;

    public DepotItemHandler(DepotBehaviour behaviour) {
        this.behaviour = behaviour;
    }

    @Override
    public int getSlots() {
        return 1 + behaviour.processingOutputBuffer.getSlots();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return slot == MAIN_SLOT ? behaviour.getHeldItemStack()
            : behaviour.processingOutputBuffer.getStackInSlot(slot - 1);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (slot != MAIN_SLOT || !behaviour.getHeldItemStack().isEmpty() || !behaviour.canAccept(stack))
            return stack;
        if (!simulate)
            behaviour.setCenteredHeldItem(new TransportedItemStack(stack.copy()));
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (slot != MAIN_SLOT)
            return behaviour.processingOutputBuffer.extractItem(slot - 1, amount, simulate);
        TransportedItemStack held = behaviour.heldItem;
        if (held == null)
            return ItemStack.EMPTY;
        ItemStack stack = held.stack.copy();
        ItemStack extracted = stack.split(amount);
        // Nothing here notifies the block entity after an insert or extract. Create's depot item
        // handler calls notifyUpdate at this point.
        if (!simulate) {
            held.stack = stack;
            if (stack.isEmpty())
                behaviour.removeHeldItem();
        }
        return extracted;
    }

    @Override
    public int getSlotLimit(int slot) {
        return slot == MAIN_SLOT ? 64 : behaviour.processingOutputBuffer.getSlotLimit(slot - 1);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return slot == MAIN_SLOT && behaviour.canAccept(stack);
    }
}
