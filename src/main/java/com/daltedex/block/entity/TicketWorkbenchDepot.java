/*
 * Depot behaviour for the ticketing device that refuses ordinary insertion and ticks its held item
 * only on the client. The held paper and the output buffer are reached through the
 * TicketDepotAccessor mixin. migrateInventory turns an older two-slot inventory tag into the
 * depot's held item plus its output buffer, keeping only tickets.
 */
package com.daltedex.block.entity;

import com.daltedex.item.TicketItem;
import com.daltedex.mixin.TicketDepotAccessor;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.logistics.depot.DepotBehaviour;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class TicketWorkbenchDepot extends DepotBehaviour {
    TicketWorkbenchDepot(TicketingDeviceBlockEntity table) {
        super(table);
        // Accept no items through normal insertion.
        onlyAccepts(stack -> false);
    }

    public static boolean isTicket(ItemStack stack) {
        return stack.getItem() instanceof TicketItem;
    }

    public TransportedItemStack heldPaper() { return ((TicketDepotAccessor) (Object) this).dalteDex$heldPaper(); }

    /**
     * The parent tick is not called, so nothing is processed server-side here. Only the held paper
     * is ticked, and only on the client.
     */
    @Override public void tick() {
        if (heldPaper() != null && getWorld().isClientSide) tick(heldPaper());
    }

    /**
     * The first ticket found becomes the centered held item if nothing is held yet. Later tickets
     * are stacked into a fresh handler sized like the output buffer. Non-ticket stacks are
     * dropped. Example: legacy slots [ticket, ticket] with nothing held give one held ticket and
     * one ticket in the output.
     */
    public void migrateInventory(CompoundTag tag, HolderLookup.Provider registries) {
        var legacy = new ItemStackHandler(2);
        legacy.deserializeNBT(registries, tag);
        var output = ((TicketDepotAccessor) (Object) this).dalteDex$outputBuffer();
        var normalizedOutput = new ItemStackHandler(output.getSlots());
        for (int slot = 0; slot < legacy.getSlots(); slot++) {
            var stack = legacy.getStackInSlot(slot);
            if (!isTicket(stack)) continue;
            if (heldPaper() == null) setCenteredHeldItem(new TransportedItemStack(stack));
            else ItemHandlerHelper.insertItemStacked(normalizedOutput, stack, false);
        }
        // Serializing and then deserializing the new handler overwrites whatever the output buffer
        // held before.
        output.deserializeNBT(registries, normalizedOutput.serializeNBT(registries));
    }
}
