/*
 * Keeps up to 20 slots of items that TrainFuturesExchange.isFuture accepts, with no per-slot count
 * cap beyond Integer.MAX_VALUE, and runs the supplied callback whenever a slot changes through the
 * handler's own setters. Extraction is bounded only by the slot's count rather than the item's max
 * stack size. Saving writes each non-empty slot as its index, an int count and a one-item sample,
 * so counts above the normal stack size survive a save and load. Loading writes the backing list
 * directly, so it does not fire the callback.
 */
package com.daltedex.trading.counter;

import com.daltedex.trading.train.TrainFuturesExchange;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

final class CounterFuturesInventory extends ItemStackHandler {
    private final Runnable changed;

    CounterFuturesInventory(Runnable changed) {
        super(20);
        this.changed = changed;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return TrainFuturesExchange.isFuture(stack);
    }

    @Override
    public int getSlotLimit(int slot) {
        return Integer.MAX_VALUE;
    }

    /**
     * Uses the slot limit instead of the item's max stack size, so inserts can pile up far beyond
     * the item's usual stack size.
     */
    @Override
    protected int getStackLimit(int slot, ItemStack stack) {
        return getSlotLimit(slot);
    }

    @Override
    protected void onContentsChanged(int slot) {
        changed.run();
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack inventory = getStackInSlot(slot);
        // Clamps the request to the range 0 to the slot's count: asking for -3 gives 0 and returns
        // EMPTY, and asking for 100 from a slot of 40 removes 40.
        int removed = Math.min(Math.max(0, amount), inventory.getCount());
        if (removed == 0) {
            return ItemStack.EMPTY;
        }
        if (!simulate) {
            // Going through setStackInSlot fires onContentsChanged and so the callback; taking
            // everything leaves a zero-count copy, which reads as empty.
            setStackInSlot(slot, inventory.copyWithCount(inventory.getCount() - removed));
        }
        return inventory.copyWithCount(removed);
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        for (int slot = 0; slot < getSlots(); slot++) {
            ItemStack stack = getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.putInt("Slot", slot);
            entry.putInt("Count", stack.getCount());
            // Only a single item is encoded, and the real count goes in the separate "Count" int,
            // so counts past the item codec's stack range can still be stored.
            entry.put("Sample", stack.copyWithCount(1).save(registries));
            entries.add(entry);
        }
        CompoundTag root = new CompoundTag();
        root.put("Entries", entries);
        return root;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag nbt) {
        // Every slot is cleared first so that slots missing from the tag come back empty instead
        // of keeping stale items.
        for (int slot = 0; slot < getSlots(); slot++) {
            stacks.set(slot, ItemStack.EMPTY);
        }
        for (Tag raw : nbt.getList("Entries", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            int slot = entry.getInt("Slot");
            int count = entry.getInt("Count");
            // Entries with an out-of-range slot index or a count of zero or less are dropped
            // silently.
            if (slot < 0 || slot >= getSlots() || count <= 0) {
                continue;
            }
            ItemStack sample = ItemStack.parseOptional(registries, entry.getCompound("Sample"));
            // Only the first valid entry for a slot is kept; a later duplicate for the same slot
            // is ignored, and a sample that fails isItemValid is skipped.
            if (isItemValid(slot, sample) && stacks.get(slot).isEmpty()) {
                stacks.set(slot, sample.copyWithCount(count));
            }
        }
    }
}
