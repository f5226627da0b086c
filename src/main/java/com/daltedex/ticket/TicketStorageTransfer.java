/*
 * Moves tickets between inventory stacks and a ticket wallet or single-ticket case stored on
 * another item. deposit checks the source, chooses a pocket and either adds to a currency balance
 * or to a ticket count, paying any change back through TicketNoteSolver. withdraw reverses this,
 * handing out a note, a typed amount or a number of tickets. Both report a Status; the storage
 * item is rewritten only by wallet.save once every earlier check has passed.
 */
package com.daltedex.ticket;

import com.daltedex.AFNDataComponents;
import com.daltedex.item.TicketCardHolderItem;
import com.daltedex.item.TicketItem;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;

/** Slot-safe, transactional movement between an inventory ticket and its bound case/wallet. */
public final class TicketStorageTransfer {
	private TicketStorageTransfer() {}
	public enum Status {
		OK, REORDERED, EMPTY, LOCKED, CASE_TYPE, DIFFERENT, WALLET_FULL, BAD_AMOUNT, BAD_COUNT, INEXACT, INVENTORY_FULL, SLOT_FULL, STORAGE_FULL, SEARCH_LIMIT, STALE
	}
	/**
	 * A rejection always carries pocket -1.
	 */
	public record Result(Status status, int pocket) {public boolean success() {return status == Status.OK || status == Status.REORDERED;}}
	private static Result reject(Status status) {return new Result(status, -1);}
	/**
	 * Plain ticket items are always accepted, but a card holder only when it carries TICKET_DATA.
	 */
	public static boolean accepts(ItemStack source) {return source.getItem() instanceof TicketItem || source.getItem() instanceof TicketCardHolderItem && source.has(AFNDataComponents.TICKET_DATA);}

	public static Result deposit(ItemStack storage, ItemStack source, int preferredPocket, String amountText, TicketStorageInventory storageInventory, int consumedSlot) {
		if (!accepts(source) || source.isEmpty() || source == storage) return reject(Status.CASE_TYPE); var wallet = TicketWalletData.read(storage); if (wallet == null) return reject(Status.STORAGE_FULL);
		if (preferredPocket != -1 && !wallet.validIndex(preferredPocket)) return reject(Status.EMPTY);
		// singleCase means the storage is a card holder, which holds one pocket; storedHolder
		// means the source itself is a holder.
		boolean singleCase = storage.getItem() instanceof TicketCardHolderItem, storedHolder = source.getItem() instanceof TicketCardHolderItem;
		TicketData ticket = TicketData.fromStack(source).orElse(null);
		// Rejects data that is present but does not parse, a holder that cannot be encased or is
		// stacked, and for a single case any holder or any ticket that cannot be encased.
		if (source.has(AFNDataComponents.TICKET_DATA) && ticket == null || storedHolder && (!TicketWalletData.canEncase(ticket) || source.getCount() != 1) || (singleCase && (storedHolder || !TicketWalletData.canEncase(ticket)))) return reject(Status.CASE_TYPE);
		boolean currency = ticket != null && ticket.type() == TicketType.CURRENCY;
		// An occupied single case accepts only the same currency key for currency, or an equal
		// claim otherwise.
		if (singleCase && wallet.get(0) != null) {var occupant = wallet.get(0); if (currency ? occupant.currency() == null || !TicketCurrency.Key.of(ticket).equals(TicketCurrency.Key.of(occupant.claim())) : occupant.currency() != null || !ticket.equals(occupant.claim())) return reject(Status.DIFFERENT);}
		// History, colour and auto-verify travel with a stored holder only for non-currency
		// tickets, since they take part in pocket matching.
		CompoundTag holderHistory = storedHolder && !currency ? source.get(AFNDataComponents.TICKET_WALLET_DATA) : null; DyedItemColor holderColor = storedHolder && !currency ? source.get(DataComponents.DYED_COLOR) : null;
		boolean holderAutoVerify = storedHolder && !currency && TicketService.autoVerificationEnabled(source);
		// Pocket choice: a matching pocket, else the preferred pocket if it is empty, else the
		// first empty one.
		int pocket = currency ? wallet.findCurrency(TicketCurrency.Key.of(ticket)) : wallet.findPaper(ticket, storedHolder, holderHistory, holderColor, holderAutoVerify); if (pocket < 0) pocket = preferredPocket >= 0 && wallet.get(preferredPocket) == null ? preferredPocket : wallet.firstEmpty(); if (pocket < 0) return reject(Status.WALLET_FULL);
		// A currency holder gives up its whole balance, so any typed amount is refused; the zeroed
		// holder is saved into the copy that is returned.
		var remaining = source.copy(); if (currency) {var updated = wallet.account(ticket); if (storedHolder) {var store = TicketWalletData.read(source); var entry = store == null ? null : store.get(0); if (entry == null || entry.currency() == null || !amountText.isBlank()) return reject(Status.BAD_AMOUNT); var imported = entry.currency(); updated = updated.credit(imported); store.setCurrency(0, imported.withBalance(BigDecimal.ZERO)); if (!store.save(remaining)) return reject(Status.STORAGE_FULL);}
		else {updated = updated.learn(ticket); BigDecimal held = TicketType.amount(ticket.value()).multiply(BigDecimal.valueOf(source.getCount())), amount = amountText.isBlank() ? held : positiveAmount(amountText); if (amount == null || amount.compareTo(held) > 0) return reject(Status.BAD_AMOUNT); remaining = ItemStack.EMPTY; var change = held.subtract(amount); // Overpayment is paid back as change.
			// Example: three notes of value 5 hold 15; typing 12 pays 3 back as change through the
			// solver, into the emptied consumed slot if one is given, and the balance grows by 12.
			if (change.signum() > 0) {if (storageInventory == null) return reject(Status.BAD_AMOUNT); if (consumedSlot >= 0) storageInventory.set(consumedSlot, ItemStack.EMPTY); var status = TicketNoteSolver.payout(updated, change, storageInventory, consumedSlot); if (status != Status.OK) return reject(status); if (consumedSlot >= 0) remaining = storageInventory.get(consumedSlot);} updated = updated.withBalance(updated.balance().add(amount));}
		wallet.setCurrency(pocket, updated);
		} else {if (!amountText.isBlank()) return reject(Status.BAD_COUNT); int quantity = source.getCount(); var old = wallet.get(pocket); var quantityBig = (old == null ? BigInteger.ZERO : old.quantity()).add(BigInteger.valueOf(quantity)); wallet.setPaper(pocket, ticket, storedHolder, quantityBig, holderHistory, holderColor, holderAutoVerify); remaining.shrink(quantity);}
		// Without a staged slot the source is edited in place: its count shrinks, and a currency
		// holder loses its ticket data and takes the zeroed wallet data.
		if (!wallet.save(storage)) return reject(Status.STORAGE_FULL); if (consumedSlot >= 0) storageInventory.set(consumedSlot, remaining); else {source.setCount(remaining.getCount()); if (storedHolder && currency) {source.remove(AFNDataComponents.TICKET_DATA); source.set(AFNDataComponents.TICKET_WALLET_DATA, remaining.get(AFNDataComponents.TICKET_WALLET_DATA));}} return new Result(Status.OK, pocket);
	}

	public static Result withdraw(ItemStack storage, int pocket, int preferredSlot, String amountText, boolean shiftWithdraw, TicketStorageInventory inventory) {
		// A target slot may only be chosen together with shiftWithdraw and an available slot.
		var wallet = TicketWalletData.read(storage); var entry = wallet == null ? null : wallet.get(pocket); if (entry == null) return reject(Status.EMPTY); if (preferredSlot != -1 && (!shiftWithdraw || !inventory.available(preferredSlot))) return reject(Status.LOCKED);
		// Currency with shift or a blank amount hands out one note of the largest affordable
		// value; a typed amount goes through the solver. Paper comes out one at a time for shift,
		// hidden counts, or verify and future tickets with a blank amount; otherwise quantity
		// decides.
		if (entry.currency() != null) {var account = entry.currency(); BigDecimal amount; if (shiftWithdraw || amountText.isBlank()) {Map.Entry<BigDecimal, TicketData> promoted = account.largestAffordableNote(); if (promoted == null) return reject(Status.INEXACT); amount = promoted.getKey(); var note = TicketWalletData.stack(promoted.getValue(), false); if (!inventory.insert(note, 1, preferredSlot, -1, true)) return reject(preferredSlot >= 0 ? Status.SLOT_FULL : Status.INVENTORY_FULL);} else {amount = positiveAmount(amountText); if (amount == null || amount.compareTo(account.balance()) > 0) return reject(Status.BAD_AMOUNT); var status = TicketNoteSolver.payout(account, amount, inventory, -1, true); if (status != Status.OK) return reject(status);} wallet.setCurrency(pocket, account.withBalance(account.balance().subtract(amount)));} else {if (!amountText.isBlank() && !entry.showsCount()) return reject(Status.BAD_COUNT); var sample = entry.sample(); boolean singleByDefault = entry.claim() != null && entry.claim().type().defaultsToSingleWithdrawal(); int count = shiftWithdraw || !entry.showsCount() || singleByDefault && amountText.isBlank() ? 1 : quantity(amountText, entry.quantity(), sample.getMaxStackSize()); if (count <= 0) return reject(Status.BAD_COUNT); if (!inventory.insert(sample, count, preferredSlot, -1, true)) return reject(preferredSlot >= 0 ? Status.SLOT_FULL : Status.INVENTORY_FULL); wallet.setPaper(pocket, entry.claim(), entry.card(), entry.quantity().subtract(BigInteger.valueOf(count)), entry.cardHistory(), entry.cardColor(), entry.cardAutoVerify());}
		if (!wallet.save(storage)) return reject(Status.STORAGE_FULL); return new Result(Status.OK, pocket);
	}
	/**
	 * Blank gives the smaller of the total and one stack; for a total of 100 and a stack of 64
	 * that is 64. A typed count must be digits and no more than the total or MAX_NOTES, or 0 is
	 * returned and rejected as BAD_COUNT.
	 */
	private static int quantity(String amountText, BigInteger total, int maxStack) {if (amountText.isBlank()) return total.min(BigInteger.valueOf(maxStack)).intValueExact(); var trimmed = amountText.strip(); if (trimmed.length() > 4096 || !trimmed.matches("[0-9]+")) return 0; var typed = new BigInteger(trimmed); return typed.compareTo(total) <= 0 && typed.compareTo(BigInteger.valueOf(TicketStorageInventory.MAX_NOTES)) <= 0 ? typed.intValueExact() : 0;}
	/**
	 * Null covers both unparsable text and zero or negative amounts.
	 */
	private static BigDecimal positiveAmount(String amountText) {try {var amount = TicketCurrency.parseAmount(amountText.strip()); return amount.signum() > 0 ? amount : null;} catch (IllegalArgumentException invalid) {return null;}}
}
