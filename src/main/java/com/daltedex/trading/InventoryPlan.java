/*
 * Stages edits to an item handler's slots without touching the handler, then writes them all or
 * none. Reads see planned stacks over live ones, and each planned slot remembers the stack it held
 * before it was first planned. The remove and append helpers use simulated extraction and
 * insertion so that the handler's own rules are checked. commit first checks that every plan's
 * remembered stacks are still in place, then writes in order and verifies each write. On a
 * mismatch or a runtime exception it puts back, in reverse order, whatever it already wrote.
 */
package com.daltedex.trading;

import com.daltedex.DalteDex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public final class InventoryPlan {
    /**
     * before is the slot's stack when this plan first changed it, and after is the stack to write.
     */
    private record Change(ItemStack before, ItemStack after) {}

    private final IItemHandlerModifiable handler;
    /**
     * Insertion order is the write order commit uses, and restore walks it backwards.
     */
    private final Map<Integer, Change> changes = new LinkedHashMap<>();

    public InventoryPlan(IItemHandlerModifiable handler) {
        this.handler = handler;
    }

    public ItemStack get(int slot) {
        Change change = changes.get(slot);
        return change == null ? handler.getStackInSlot(slot) : change.after;
    }

    public void set(int slot, ItemStack next) {
        Change previous = changes.get(slot);
        // Later sets keep the first before, so matches and rollback compare against the slot's
        // true pre-plan content.
        ItemStack before = previous == null ? handler.getStackInSlot(slot).copy() : previous.before;
        // Setting a slot back to its original drops its entry, so removing 5 and then appending
        // the same 5 leaves the plan empty.
        if (ItemStack.matches(before, next)) changes.remove(slot);
        else changes.put(slot, new Change(before, next.copy()));
    }

    public boolean remove(int slot, int count) {
        ItemStack current = get(slot);
        // The count must be positive and no larger than the planned stack in the slot.
        if (count <= 0 || current.getCount() < count) return false;
        ItemStack probe = handler.extractItem(slot, count, true);
        // The edit is refused if the live handler would give a different item or a different
        // amount than asked, for example when a slot limits extraction.
        if (!ItemStack.isSameItemSameComponents(current, probe) || probe.getCount() != count) return false;
        set(slot, current.copyWithCount(current.getCount() - count));
        return true;
    }

    public boolean removeMatching(ItemStack sample, int count) {
        int remaining = count;
        // Slots are drained in index order, and the scan stops once the full count is covered.
        for (int slot = 0; slot < handler.getSlots() && remaining > 0; slot++) {
            ItemStack current = get(slot);
            if (!ItemStack.isSameItemSameComponents(sample, current)) continue;
            int request = Math.min(remaining, current.getCount());
            ItemStack probe = handler.extractItem(slot, request, true);
            if (probe.isEmpty() || !ItemStack.isSameItemSameComponents(sample, probe)) continue;
            // Taking the smaller value keeps a probe that returns more than requested from
            // over-counting.
            int accepted = Math.min(request, probe.getCount());
            set(slot, current.copyWithCount(current.getCount() - accepted));
            remaining -= accepted;
        }
        // Returns false when the matching slots cannot cover the count, and reductions already
        // planned for earlier slots stay in the plan.
        return remaining == 0;
    }

    public int append(ItemStack sample, int count) {
        return append(sample, count, handler.getSlots());
    }

    public int append(ItemStack sample, int count, int slotLimit) {
        return append(sample, count, slotLimit, false);
    }

    /**
     * Allows a slot to fill past the item's max stack size, up to the handler's slot limit.
     */
    public int appendBulk(ItemStack sample, int count) {
        return append(sample, count, handler.getSlots(), true);
    }

    private int append(ItemStack sample, int count, int slotLimit, boolean ignoreStackLimit) {
        int remaining = count;
        // The first pass tops up non-empty matching slots and the second fills empty ones. With a
        // max stack of 64, slot 0 holding 60 and slot 1 empty, appending 10 puts 4 in slot 0 and 6
        // in slot 1.
        for (boolean empty : new boolean[] { false, true }) {
            for (int slot = 0; slot < slotLimit && remaining > 0; slot++) {
                ItemStack current = get(slot);
                if (current.isEmpty() != empty) continue;
                if (!empty && !ItemStack.isSameItemSameComponents(current, sample)) continue;
                int room = offeredRoom(slot, current, sample, remaining, ignoreStackLimit);
                if (room == 0) continue;
                set(slot, sample.copyWithCount(current.getCount() + room));
                remaining -= room;
            }
        }
        // Returns how many were placed, and callers compare this with the requested count.
        return count - remaining;
    }

    private int offeredRoom(int slot, ItemStack current, ItemStack sample, int count,
            boolean ignoreStackLimit) {
        // A slot already changed by this plan no longer matches the handler, so a
        // simulated insertion would be wrong; derive the room from the handler's
        // item filter and slot limit instead.
        if (!changes.containsKey(slot))
            return Math.clamp(count - handler.insertItem(slot, sample.copyWithCount(count), true).getCount(), 0, count);
        if (!handler.isItemValid(slot, sample)) return 0;
        // If the limit is 64, the slot holds 60 and the request is 10, the room is 4; in bulk mode
        // only the slot limit applies.
        int limit = ignoreStackLimit ? handler.getSlotLimit(slot)
                : Math.min(sample.getMaxStackSize(), handler.getSlotLimit(slot));
        return Math.clamp(limit - current.getCount(), 0, count);
    }

    /**
     * True when no slot differs from its original stack.
     */
    public boolean isEmpty() { return changes.isEmpty(); }

    public boolean matches() {
        int slots = handler.getSlots();
        // Every planned slot must still exist and hold exactly its before stack, including item,
        // components and count.
        return changes.entrySet().stream().allMatch(entry -> entry.getKey() < slots
                && ItemStack.matches(entry.getValue().before, handler.getStackInSlot(entry.getKey())));
    }

    /**
     * Every plan is checked before anything is written, so a stale plan returns false without
     * writing.
     */
    public static boolean commit(InventoryPlan... plans) {
        List<Write> writes = new ArrayList<>();
        for (InventoryPlan plan : plans) {
            if (!plan.matches()) return false;
            for (Map.Entry<Integer, Change> entry : plan.changes.entrySet())
                writes.add(new Write(plan.handler, entry.getKey(), entry.getValue()));
        }
        int written = 0;
        try {
            for (Write write : writes) {
                // Each slot is checked again right before its write, so a slot that changed after
                // the matches pass stops the batch.
                if (!write.currentIs(write.change.before)) {
                    restore(writes, written);
                    return false;
                }
                // The write is counted before it is applied, so a write that throws or is stored
                // wrongly is included in the rollback.
                written++;
                write.apply();
                // Roll back if the handler did not actually store the written stack.
                if (!write.currentIs(write.change.after)) {
                    restore(writes, written);
                    return false;
                }
            }
            return true;
        } catch (RuntimeException exception) {
            restore(writes, written);
            return false;
        }
    }

    private static void restore(List<Write> writes, int written) {
        // Undoing runs newest first, and slots that already hold their before stack are left
        // alone.
        for (int index = written - 1; index >= 0; index--) {
            Write write = writes.get(index);
            try {
                if (!write.currentIs(write.change.before)) write.restore();
            } catch (RuntimeException restoreFailure) {
                DalteDex.LOGGER.error("Could not restore {} slot {} after rejected trade",
                        write.handler.getClass().getName(), write.slot, restoreFailure);
            }
        }
    }

    private record Write(IItemHandlerModifiable handler, int slot, Change change) {
        boolean currentIs(ItemStack expected) {
            return ItemStack.matches(handler.getStackInSlot(slot), expected);
        }

        /**
         * A copy is written so the handler never shares a stack instance with the plan.
         */
        void apply() { handler.setStackInSlot(slot, change.after.copy()); }
        void restore() { handler.setStackInSlot(slot, change.before.copy()); }
    }
}
