/*
 * Stages item moves against a train's cargo. The constructor snapshots every slot into before and
 * a parallel after array, and insert, extract, debitMoney and storeCurrency only replace entries
 * of after. For slots still equal to the snapshot, room and extractable amounts are probed on the
 * real handler with simulated calls; slots already changed are judged from the staged stack alone.
 * Nothing reaches the storages until commit writes the differing slots or transaction collects
 * them into an InventoryPlan, and matches tells whether the real contents still equal the snapshot
 * those changes were computed from.
 */
package com.daltedex.trading.train;

import com.daltedex.AFNItems;
import com.daltedex.item.TicketCardHolderItem;
import com.daltedex.item.TicketItem;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.trading.InventoryPlan;
import com.simibubi.create.content.trains.entity.Train;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackLinkedSet;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

/**
 * All train storages presented as one staged inventory. Changes are made to a
 * copy of the contents and only reach the real storages on commit.
 */
public final class TrainCargoPlan {
    private final IItemHandlerModifiable handler;
    /**
     * Snapshot taken at construction; comparing a slot against it decides whether that slot counts
     * as staged.
     */
    private final ItemStack[] before;
    /**
     * Staged contents: every write replaces an entry with a new stack and never changes a stack in
     * place.
     */
    private final ItemStack[] after;

    public TrainCargoPlan(Train train) {
        this(cargo(train));
    }

    public TrainCargoPlan(IItemHandlerModifiable handler) {
        this.handler = handler;
        before = new ItemStack[handler.getSlots()];
        // Each real stack is copied, so later changes in the storages don't alter the snapshot.
        for (var i = 0; i < before.length; i++)
            before[i] = handler.getStackInSlot(i).copy();
        // A shallow clone, so both arrays start with the same stack objects; this holds only
        // because staged slots are replaced, never mutated.
        after = before.clone();
    }

    /** Every carriage's storage combined, recording where each mounted container ends. */
    public static IItemHandlerModifiable cargo(Train train) {
        // One handler per carriage, concatenated by CombinedInvWrapper in this order, so slot
        // numbers follow carriage order.
        var carriages = new ArrayList<IItemHandlerModifiable>();
        // Exclusive end index, in the combined numbering, of each mounted container, plus the
        // carriage end when its mounted containers don't reach it.
        var boundaries = new ArrayList<Integer>();
        var offset = 0;
        for (var carriage : train.carriages) {
            // Skipped carriages add no slots, so the offsets of the remaining ones stay
            // contiguous.
            if (carriage.storage == null || carriage.storage.getAllItems() == null)
                continue;
            var all = carriage.storage.getAllItems();
            var next = offset + all.getSlots();
            // For a carriage at offset 0 with 54 slots whose mounted containers have 27 and 18
            // slots, this adds 27 and 45, the check below adds 54 so the leftover slots form their
            // own group, and the next carriage starts at 54.
            for (var storage : carriage.storage.getMountedItems().storages.values())
                boundaries.add(offset += storage.getSlots());
            if (offset < next)
                boundaries.add(next);
            offset = next;
            carriages.add(all);
        }
        return new CargoInventory(carriages, boundaries);
    }

    private static final class CargoInventory extends CombinedInvWrapper {
        /**
         * Container group ends in slot order; storeCurrency reads them to keep currency inside the
         * containers that already hold it.
         */
        private final List<Integer> ends;

        CargoInventory(List<IItemHandlerModifiable> handlers, List<Integer> ends) {
            super(handlers.toArray(IItemHandlerModifiable[]::new));
            this.ends = List.copyOf(ends);
        }
    }

    public IItemHandlerModifiable handler() {
        return handler;
    }

    /**
     * One count-1 copy per distinct item and components among matching staged stacks, in the order
     * first found; two slots holding the same stack give one sample.
     */
    List<ItemStack> samples(Predicate<ItemStack> predicate) {
        var samples = ItemStackLinkedSet.createTypeAndComponentsSet();
        for (var stack : after)
            if (!stack.isEmpty() && predicate.test(stack))
                samples.add(stack.copyWithCount(1));
        return List.copyOf(samples);
    }

    public int count(ItemStack filter) {
        // Summed in a long and clamped to Integer.MAX_VALUE, so many full slots can't overflow the
        // int result.
        long count = 0;
        for (var stack : after)
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, filter))
                count += stack.getCount();
        return (int) Math.min(count, Integer.MAX_VALUE);
    }

    /**
     * Empty stacks report a count of zero, so they need no check here.
     */
    public int used() {
        long used = 0;
        for (var stack : after)
            used += stack.getCount();
        return (int) Math.min(used, Integer.MAX_VALUE);
    }

    /**
     * Empty slots count their full slot limit, filled ones are capped by the held item's stack
     * size: a limit of 64 holding an item that stacks to 16 adds 16.
     */
    public int capacity() {
        long capacity = 0;
        for (var i = 0; i < after.length; i++) {
            var slotLimit = handler.getSlotLimit(i);
            capacity += after[i].isEmpty() ? slotLimit : Math.min(slotLimit, after[i].getMaxStackSize());
        }
        return (int) Math.min(capacity, Integer.MAX_VALUE);
    }

    /**
     * Greedy total over the slots in order, capped at limit and staging nothing; with a limit of
     * zero or less the loop never runs and the result is 0.
     */
    public int maxInsert(ItemStack stack, int limit) {
        if (stack.isEmpty())
            return 0;
        var remaining = limit;
        for (var i = 0; i < after.length && remaining > 0; i++)
            remaining -= Math.min(room(i, stack), remaining);
        return limit - remaining;
    }

    public boolean insert(ItemStack stack, int amount) {
        // All or nothing: the whole amount must fit before any slot is staged, so a false result
        // leaves after unchanged.
        if (amount < 0 || maxInsert(stack, amount) < amount)
            return false;
        var remaining = amount;
        // The first pass tops up slots already holding stacks, the second fills empty ones; 20
        // items with one slot of 50 of the same item (stack size 64) and one empty slot put 14 in
        // the first and 6 in the empty one.
        for (var happenstanceOnly = 0; happenstanceOnly < 2 && remaining > 0; happenstanceOnly++)
            for (var i = 0; i < after.length && remaining > 0; i++) {
                if (after[i].isEmpty() != (happenstanceOnly == 1))
                    continue;
                var added = Math.min(remaining, room(i, stack));
                if (added <= 0)
                    continue;
                // Built from the incoming stack; room only allows a filled slot with the same item
                // and components, so nothing of the old stack is lost.
                after[i] = stack.copyWithCount(after[i].getCount() + added);
                remaining -= added;
            }
        return true;
    }

    // Space left for the stack in a slot. Staged slots are trusted; untouched
    // slots are checked against the real handler.
    private int room(int i, ItemStack stack) {
        var current = after[i];
        // A slot holding a different stack, or one the handler rejects for this item, has no room.
        if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)
                || !handler.isItemValid(i, stack))
            return 0;
        var slotLimit = Math.min(stack.getMaxStackSize(), handler.getSlotLimit(i));
        var room = slotLimit - current.getCount();
        if (room <= 0)
            return 0;
        // A staged slot no longer matches what the handler holds, so a simulation there would
        // answer for the wrong contents; the computed room is used as is.
        if (!ItemStack.matches(before[i], current))
            return room;
        // Simulated insert of a copy, so the real handler is left unchanged.
        return room - handler.insertItem(i, stack.copyWithCount(room), true).getCount();
    }

    /**
     * Sums extractable per slot until limit is reached; stages nothing.
     */
    public int maxExtract(ItemStack stack, int limit) {
        var remaining = limit;
        for (var i = 0; i < after.length && remaining > 0; i++)
            remaining -= extractable(i, stack, remaining);
        return limit - remaining;
    }

    /** Per slot, the extractable currency, wallets or card holders; other slots are empty. */
    List<ItemStack> moneyCarriers() {
        // One entry per slot, in slot order, which debitMoney's per-slot lists depend on.
        var carriers = new ArrayList<ItemStack>(after.length);
        for (var i = 0; i < after.length; i++) {
            var stack = after[i];
            // A money stack that can't be extracted at all becomes a zero-count copy, which is
            // empty too.
            carriers.add(!TicketItem.isCurrency(stack) && !stack.is(AFNItems.TICKET_WALLET.get())
                    && !(stack.getItem() instanceof TicketCardHolderItem) ? ItemStack.EMPTY
                    : stack.copyWithCount(extractable(i, stack, stack.getCount())));
        }
        return carriers;
    }

    /**
     * Applies a payment given per slot: offered is what was available from each slot, in the shape
     * moneyCarriers returns, and remaining is what is left of it; both need an entry for every
     * slot, and slots where they match are untouched.
     */
    void debitMoney(List<ItemStack> offered, List<ItemStack> remaining) {
        for (var i = 0; i < after.length; i++) {
            var from = offered.get(i);
            var to = remaining.get(i);
            if (ItemStack.matches(from, to))
                continue;
            // count is the part of the slot that was not offered; with 10 notes, 8 offered and 3
            // left, count is 2 and the slot becomes 5. When all was offered, the slot becomes a
            // copy of what is left, so a partly spent wallet replaces the original.
            var count = after[i].getCount() - from.getCount();
            after[i] = count == 0 ? to.copy() : after[i].copyWithCount(count + to.getCount());
        }
    }

    /**
     * Returns how many units could not be placed, 0 when all fit; without a combined cargo
     * inventory the whole handler is one group.
     */
    int storeCurrency(ItemStack stack, TicketCurrency.Key key) {
        var cargo = handler instanceof CargoInventory inventory ? inventory.ends
                : List.of(after.length);
        var remaining = stack.getCount();
        var start = 0;
        for (var boundary : cargo) {
            if (holdsCurrency(start, boundary, key)) {
                // Same two passes as insert: filled, mergeable slots first, then empty ones, and
                // only in groups that hold this currency.
                for (var happenstanceOnly = 0; happenstanceOnly < 2 && remaining > 0; happenstanceOnly++) {
                    for (var i = start; i < boundary && remaining > 0; i++) {
                        if (after[i].isEmpty() != (happenstanceOnly == 1))
                            continue;
                        var amount = Math.min(remaining, currencyRoom(i, stack));
                        if (amount > 0)
                            after[i] = stack.copyWithCount(after[i].getCount() + amount);
                        remaining -= amount;
                    }
                }
            }
            // With ends 27, 45 and 54 the groups are slots 0 to 26, 27 to 44 and 45 to 53; skipped
            // groups still advance start.
            start = boundary;
            if (remaining == 0)
                return 0;
        }
        return remaining;
    }

    private int currencyRoom(int slot, ItemStack incoming) {
        var current = after[slot];
        if (current.isEmpty() || ItemStack.isSameItemSameComponents(current, incoming))
            return room(slot, incoming);
        // A differing stack only takes notes of the same denomination, and only
        // if all of it can be extracted.
        var left = TrainTradeScheduleData.looseNote(current);
        var right = TrainTradeScheduleData.looseNote(incoming);
        if (left == null || right == null || !TicketCurrency.sameDenomination(left, right)
                || !handler.isItemValid(slot, incoming)
                || extractable(slot, current, current.getCount()) != current.getCount())
            return 0;
        // Room under the smaller of the note's stack size and the slot limit; the caller then
        // rewrites the slot as the incoming note with the merged count, which is why the old notes
        // must be fully extractable.
        return Math.max(0, Math.min(incoming.getMaxStackSize(), handler.getSlotLimit(slot)) - current.getCount());
    }

    /**
     * True if any slot in the range holds the currency now, or held it in the snapshot and has
     * since changed, so a container whose notes were taken earlier in this plan still counts.
     */
    private boolean holdsCurrency(int start, int end, TicketCurrency.Key key) {
        for (var i = start; i < end; i++)
            if (!after[i].isEmpty() && TrainTradeScheduleData.hasCurrency(after[i], key)
                    || !before[i].isEmpty() && !ItemStack.matches(before[i], after[i])
                            && TrainTradeScheduleData.hasCurrency(before[i], key))
                return true;
        return false;
    }

    public boolean extract(ItemStack filter, int amount) {
        // All or nothing, like insert: nothing is staged unless the whole amount can be taken.
        if (amount < 0 || maxExtract(filter, amount) < amount)
            return false;
        var remaining = amount;
        for (var i = 0; i < after.length && remaining > 0; i++) {
            var extracted = extractable(i, filter, remaining);
            if (extracted <= 0)
                continue;
            // Reducing a slot to zero leaves an empty stack there.
            after[i] = after[i].copyWithCount(after[i].getCount() - extracted);
            remaining -= extracted;
        }
        return true;
    }

    // Untouched slots are probed with a simulated extraction; staged slots are trusted.
    private int extractable(int i, ItemStack filter, int limit) {
        var current = after[i];
        if (current.isEmpty() || !ItemStack.isSameItemSameComponents(current, filter))
            return 0;
        var max = Math.min(limit, current.getCount());
        if (!ItemStack.matches(before[i], current))
            return max;
        // The simulated result must have the same item and components, otherwise the slot offers
        // nothing.
        var sample = handler.extractItem(i, max, true);
        return ItemStack.isSameItemSameComponents(sample, filter)
                ? sample.getCount() : 0;
    }

    /** Whether the real inventory still equals the snapshot. */
    public boolean matches() {
        // A changed slot count means the snapshot indices no longer map onto the storages.
        if (handler.getSlots() != before.length)
            return false;
        for (var i = 0; i < before.length; i++)
            if (!ItemStack.matches(before[i], handler.getStackInSlot(i)))
                return false;
        return true;
    }

    /** Replace only the slots whose staged contents differ from the snapshot. */
    public void commit() {
        // Copies are written so the handler never holds the plan's own stacks; slots equal to the
        // snapshot are left as the handler has them.
        for (var i = 0; i < before.length; i++)
            if (!ItemStack.matches(before[i], after[i]))
                handler.setStackInSlot(i, after[i].copy());
    }

    /** The changed slots as an inventory plan. */
    public InventoryPlan transaction() {
        // Collects the same slots commit would write, as copies, into an InventoryPlan over this
        // handler instead of writing them here.
        var mutation = new InventoryPlan(handler);
        for (var i = 0; i < before.length; i++)
            if (!ItemStack.matches(before[i], after[i]))
                mutation.set(i, after[i].copy());
        return mutation;
    }
}
