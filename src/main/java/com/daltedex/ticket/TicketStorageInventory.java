/*
 * Stages edits to the 36 main player-inventory slots so a multi-step transfer can be tried and
 * then either committed or dropped. The constructor snapshots copies of each slot's stack, set and
 * the insert helpers change only those copies and mark them changed, and commit writes the marked
 * ones back through setByPlayer. copy gives an independent trial with its own stacks and flags
 * over the same slot objects, and use adopts a trial's stacks and flags once it has succeeded. A
 * slot excluded through the bound index stays null and reads as unavailable everywhere.
 */
package com.daltedex.ticket;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class TicketStorageInventory {
	public static final int SIZE = 36;
	/** Largest number of notes a single typed withdrawal may request. */
	public static final int MAX_NOTES = 54 * 66;
	/**
	 * A null slot marks an unavailable position; changed flags the positions commit must write.
	 */
	private final Slot[] slots; private final ItemStack[] stacks; private final boolean[] changed;
	/**
	 * The list must hold at least SIZE slots; pass -1 as boundIndex to keep them all.
	 */
	public TicketStorageInventory(List<Slot> slots, int boundIndex) {
		this.slots = new Slot[SIZE]; stacks = new ItemStack[SIZE]; changed = new boolean[SIZE];
		// The bound slot is left out, so it behaves as if absent from this view.
		for (int i = 0; i < SIZE; i++) if (i != boundIndex) {this.slots[i] = slots.get(i); stacks[i] = this.slots[i].getItem().copy();}
	}
	/**
	 * Shares the slot array but copies each staged stack, keeping null for the excluded slot, and
	 * clones the change flags.
	 */
	private TicketStorageInventory(TicketStorageInventory other) {slots = other.slots; stacks = Arrays.stream(other.stacks).map(stack -> stack == null ? null : stack.copy()).toArray(ItemStack[]::new); changed = other.changed.clone();}
	TicketStorageInventory copy() {return new TicketStorageInventory(this);}
	/**
	 * Adopts the trial's stack references and change flags wholesale; the slot array is shared, so
	 * only staged data moves.
	 */
	void use(TicketStorageInventory transaction) {System.arraycopy(transaction.stacks, 0, stacks, 0, SIZE); System.arraycopy(transaction.changed, 0, changed, 0, SIZE);}
	/**
	 * Returns the staged instance, not a copy; only set marks a slot for commit.
	 */
	public ItemStack get(int slot) {return available(slot) ? stacks[slot] : ItemStack.EMPTY;}
	public boolean available(int slot) {return slot >= 0 && slot < SIZE && slots[slot] != null;}
	void set(int slot, ItemStack stack) {stacks[slot] = stack; changed[slot] = true;}
	private int insert(int slot, ItemStack reference, int count) {
		if (!available(slot) || !slots[slot].mayPlace(reference)) return count; var current = stacks[slot]; if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, reference)) return count;
		// Returns the count that did not fit. With a limit of 64 and 60 already present, offering
		// 10 fits 4 and returns 6; max(0, …) keeps an over-full slot from yielding a negative fit.
		int fitted = Math.min(count, Math.max(0, slots[slot].getMaxStackSize(reference) - current.getCount())); if (fitted != 0) set(slot, reference.copyWithCount(current.getCount() + fitted)); return count - fitted;
	}
	/**
	 * With exactSlot only that slot is tried, and a partial fit stays staged while false is
	 * returned. Otherwise the order is firstSlot, hotbar stacks, empty hotbar slots, then all
	 * matching stacks and all empty slots.
	 */
	boolean insert(ItemStack reference, int count, int exactSlot, int firstSlot, boolean hotbarFirst) {
		if (exactSlot >= 0) return insert(exactSlot, reference, count) == 0; if (firstSlot >= 0) count = insert(firstSlot, reference, count);
		if (hotbarFirst) {count = insertRange(reference, count, true, false); count = insertRange(reference, count, true, true);}
		count = insertRange(reference, count, false, false); return insertRange(reference, count, false, true) == 0;
	}
	private int insertRange(ItemStack reference, int count, boolean hotbarOnly, boolean emptyOnly) {
		// Passing emptyOnly false visits only occupied slots and true only empty ones, so existing
		// stacks are topped up before new slots are opened.
		for (int i = 0; i < SIZE && count > 0; i++) if (available(i) && (!hotbarOnly || Inventory.isHotbarSlot(slots[i].getContainerSlot())) && stacks[i].isEmpty() == emptyOnly) count = insert(i, reference, count); return count;
	}
	/**
	 * Sums the free space left in staged stacks that match the reference's item and components;
	 * empty slots are not counted.
	 */
	int existingRoom(ItemStack reference) {int room = 0; for (int i = 0; i < SIZE; i++) if (available(i) && !stacks[i].isEmpty() && ItemStack.isSameItemSameComponents(stacks[i], reference)) room += Math.max(0, slots[i].getMaxStackSize(reference) - stacks[i].getCount()); return room;}
	int freeSlots() {int result = 0; for (int i = 0; i < SIZE; i++) if (available(i) && stacks[i].isEmpty()) result++; return result;}
	public TicketStorageTransfer.Status moveTicket(int first, int second) {
		if (!available(first) || !available(second) || first == second) return TicketStorageTransfer.Status.LOCKED; var source = stacks[first]; var destination = stacks[second]; if (!TicketStorageTransfer.accepts(source)) return TicketStorageTransfer.Status.EMPTY;
		// Merges into an empty or matching destination; if nothing fits the result is SLOT_FULL,
		// and a partial fit leaves the remainder in the source slot.
		if (destination.isEmpty() || ItemStack.isSameItemSameComponents(source, destination)) {int remaining = insert(second, source, source.getCount()); if (remaining == source.getCount()) return TicketStorageTransfer.Status.SLOT_FULL; set(first, remaining == 0 ? ItemStack.EMPTY : source.copyWithCount(remaining)); return TicketStorageTransfer.Status.OK;}
		// Otherwise the two stacks swap, which needs each slot to accept the other stack at its
		// full count.
		if (!slots[second].mayPlace(source) || !slots[first].mayPlace(destination) || source.getCount() > slots[second].getMaxStackSize(source) || destination.getCount() > slots[first].getMaxStackSize(destination)) return TicketStorageTransfer.Status.SLOT_FULL;
		set(first, destination); set(second, source); return TicketStorageTransfer.Status.OK;
	}
	/**
	 * Writes back only flagged slots, so positions that were only read keep their live stacks.
	 */
	public void commit() {for (int i = 0; i < SIZE; i++) if (changed[i]) slots[i].setByPlayer(stacks[i]);}
}
