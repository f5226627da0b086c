/*
 * Holds one kind of item in a single slot whose count can reach Integer.MAX_VALUE instead of the
 * item's max stack size. Extraction hands back copies carrying the taken count, and persistence
 * writes the count separately from a one-item sample so large amounts survive saving.
 */
package com.daltedex.trading;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public class BulkTenderInventory extends ItemStackHandler {
    // One slot whose count is not capped by the item's max stack size; saved as
    // a single sample stack plus an int count.
    public BulkTenderInventory() { super(1); }

    @Override public int getSlotLimit(int slot) { return Integer.MAX_VALUE; }
    /**
     * Inserts handled by the parent class go through this limit, so routing it to getSlotLimit
     * lets one slot grow past a normal stack.
     */
    @Override protected int getStackLimit(int slot, ItemStack stack) { return getSlotLimit(slot); }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack current = getStackInSlot(slot);
        // A non-positive request or an empty slot returns EMPTY and leaves the slot untouched.
        if (amount <= 0 || current.isEmpty()) return ItemStack.EMPTY;
        int taken = Math.min(current.getCount(), amount);
        // With 100 stored, a request for 30 leaves 70 and returns 30, while a request for 500
        // takes all 100 and leaves a count of 0, which the slot treats as empty.
        if (!simulate) setStackInSlot(slot, current.copyWithCount(current.getCount() - taken));
        return current.copyWithCount(taken);
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        ItemStack notes = getStackInSlot(0);
        tag.putInt("Count", notes.getCount());
        // Only a count-1 copy is encoded, because the real amount can exceed a normal stack; an
        // empty slot writes just a Count of 0.
        if (!notes.isEmpty()) tag.put("Sample", notes.copyWithCount(1).save(registries));
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        // Without an int Count, the tag is read in the parent handler's usual format.
        if (!tag.contains("Count", Tag.TAG_INT)) {
            super.deserializeNBT(registries, tag);
            return;
        }
        ItemStack sample = ItemStack.parseOptional(registries, tag.getCompound("Sample"));
        // A negative Count is clamped to 0, and a missing Sample parses as an empty stack, so
        // either case leaves the slot empty.
        setStackInSlot(0, sample.copyWithCount(Math.max(0, tag.getInt("Count"))));
    }
}
