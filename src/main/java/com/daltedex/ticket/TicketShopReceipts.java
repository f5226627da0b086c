/*
 * Pays a stock ticker's collected shop proceeds out to the player who uses it. Currency balances
 * stored on the register are credited into a ticket wallet or case the player carries or wears, or
 * else paid out as notes into the main inventory. Wallet stacks in the received-payments handler
 * that isLegacy matches are drained the same way. Every other payment stack is extracted and
 * offered to TicketAutoStorage, and anything left goes back into the inventory. A true return
 * means the interaction was handled even if nothing moved, and a status message tells the player
 * when something is still owed.
 */
package com.daltedex.ticket;

import com.daltedex.AFNItems;
import com.daltedex.compat.curios.CuriosWallet;
import com.daltedex.item.TicketCardHolderItem;
import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;

import java.math.BigDecimal;
import java.util.ArrayList;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public final class TicketShopReceipts {
	private static final String LEGACY_PROCEEDS = "AfnShopProceeds";
	private TicketShopReceipts() {}
	/**
	 * Assumes the ticker also implements TicketShopRegister; the cast fails for any ticker that
	 * does not.
	 */
	public static boolean collect(StockTickerBlockEntity ticker, Player player, ItemStack held) {var register = (TicketShopRegister) ticker; var receipts = ticker.getReceivedPaymentsHandler();
		boolean hasAccounts = !register.afnShopBalances().isEmpty();
		// False lets the interaction pass on only when there is nothing to collect; a spectator or
		// a player refused by mayInteractMessage still gets true, so the click is consumed without
		// paying out.
		if (!hasAccounts && !hasLegacyReceipts(receipts)) return false; if (player.isSpectator() || !ticker.behaviour.mayInteractMessage(player)) return true;
		var inventory = player.getInventory(); boolean changed = false; // Transfer live balances first, then let stackable legacy/regular payments fill whatever space remains.
		// Balances are re-encoded onto the register only when at least one entry was paid, so a
		// failed payout leaves the stored tag as it was.
		var balances = TicketWalletData.readRegister(register.afnShopBalances()); if (balances != null) changed |= collectBalances(inventory, held, balances); if (changed) register.afnSetShopBalances(balances.encode());
		for (int slot = 0; slot < receipts.getSlots(); slot++) {var stack = receipts.getStackInSlot(slot); if (stack.isEmpty()) continue;
			// The slot can only be rewritten in place when the handler is modifiable; otherwise
			// this wallet is skipped and stays pending.
			if (isLegacy(stack)) {var wallet = TicketWalletData.read(stack); if (wallet == null || !(receipts instanceof IItemHandlerModifiable editable)) continue;
				// After a partial payout the slot keeps a copy that still holds the unpaid
				// pockets; once nothing is occupied the slot is emptied.
				if (collectBalances(inventory, held, wallet)) {var remaining = ItemStack.EMPTY; if (wallet.occupied() != 0) {remaining = stack.copy(); wallet.save(remaining);} editable.setStackInSlot(slot, remaining); changed = true;}
				else if (wallet.occupied() == 0) editable.setStackInSlot(slot, ItemStack.EMPTY);
			} else {var extracted = receipts.extractItem(slot, stack.getCount(), false); if (extracted.isEmpty()) continue; int stored = TicketAutoStorage.collect(inventory, extracted, extracted.getCount()); extracted.shrink(stored);
				// Whatever TicketAutoStorage did not absorb is handed back to the inventory rather
				// than left in the handler.
				if (!extracted.isEmpty()) inventory.placeItemBackInInventory(extracted);
				// An extraction always counts as a change, even when TicketAutoStorage stored all
				// of it.
				changed = true;
			}
		}
		if (changed) {inventory.setChanged(); ticker.notifyUpdate(); AllSoundEvents.playItemPickup(player);}
		// Checked after collecting, so the message only appears when balances or wallet stacks
		// could not be fully paid.
		if (!register.afnShopBalances().isEmpty() || hasLegacyReceipts(receipts)) player.displayClientMessage(Component.translatable("gui.create_afn.cloth_trade.receipts_pending"), true);
		return true;
	}
	private static boolean hasLegacyReceipts(IItemHandler receipts) {for (int slot = 0; slot < receipts.getSlots(); slot++) if (isLegacy(receipts.getStackInSlot(slot))) return true; return false;}
	/**
	 * Matches only a ticket wallet item whose custom data carries the LEGACY_PROCEEDS key.
	 */
	private static boolean isLegacy(ItemStack stack) {CustomData data = stack.get(DataComponents.CUSTOM_DATA); return stack.is((Item) AFNItems.TICKET_WALLET.get()) && data != null && data.contains(LEGACY_PROCEEDS);}
	private static boolean collectBalances(Inventory inventory, ItemStack held, TicketWalletData balances) {
		boolean changed = false;
		// Pockets holding no currency are skipped; each currency pocket is settled in full or left
		// untouched.
		for (int slot = 0; balances.validIndex(slot); slot++) {var balance = balances.get(slot); if (balance == null || balance.currency() == null) continue;
			var amount = balance.currency(); // Credit a wallet or case first, otherwise pay out as notes; the ledger entry
			// is cleared only once one of them succeeded.
			if (deposit(inventory, held, amount) || withdrawNotes(inventory, amount)) {balances.setCurrency(slot, amount.withBalance(BigDecimal.ZERO)); changed = true;}
		}
		return changed;
	}
	private static boolean deposit(Inventory inventory, ItemStack held, TicketCurrency amount) {
		// Merge into the case the player is holding before filling a second case elsewhere.
		if (credit(held, amount)) return true;
		// Slot 40 of a player Inventory is the offhand; it is skipped when it is the same stack
		// that already failed as the held item.
		var offhand = inventory.getItem(40); if (offhand != held && credit(offhand, amount)) return true;
		for (var stack : inventory.items) if (stack != held && credit(stack, amount)) return true;
		// Curios stacks are credited on a copy, and the deposit only counts when slot.replace
		// accepts that copy in place of the original.
		for (var slot : CuriosWallet.equipped(inventory.player)) {var stack = slot.get(); var copy = stack.copy(); if (credit(copy, amount) && slot.replace(stack, copy)) return true;}
		return false;
	}
	private static boolean credit(ItemStack stack, TicketCurrency amount) {
		// Only a single, unstacked card holder or ticket wallet can take a credit; counts above
		// one are refused so that a whole stack is not credited at once.
		boolean holder = stack.getItem() instanceof TicketCardHolderItem; if (stack.getCount() != 1 || (!holder && !stack.is((Item) AFNItems.TICKET_WALLET.get()))) return false;
		// Prefers the pocket that already holds this currency, then the first empty pocket; with
		// neither, the credit is refused.
		var wallet = TicketWalletData.read(stack); if (wallet == null) return false; int slot = wallet.findCurrency(TicketCurrency.Key.of(amount.sample())); if (slot < 0) slot = wallet.firstEmpty(); if (slot < 0) return false;
		wallet.setCurrency(slot, wallet.account(amount.sample()).credit(amount)); return wallet.save(stack);
	}
	private static boolean withdrawNotes(Inventory inventory, TicketCurrency amount) {
		// Snapshot only the main inventory; curios are left untouched.
		var proxySlots = new ArrayList<Slot>(TicketStorageInventory.SIZE); for (int slot = 0; slot < TicketStorageInventory.SIZE; slot++) proxySlots.add(new Slot(inventory, slot, 0, 0));
		// Bound index -1 keeps every proxy available; payout edits only the staged copies, which
		// commit writes back only when the status is OK.
		var storage = new TicketStorageInventory(proxySlots, -1); if (TicketNoteSolver.payout(amount, amount.balance(), storage, -1) != TicketStorageTransfer.Status.OK) return false; storage.commit(); return true;
	}
}
