/*
 * Runs the server-synchronized menu that lets a player view and edit a ticket wallet or card
 * holder kept in a main inventory slot, in the offhand, or in a belt slot reached through the
 * Curios wallet. openInventory and openBelt write the source slot, card flag and a random session
 * into the buffer, and the client constructor reads them back in that order. Client edits come in
 * as TicketStorageAction records built by action(). Each record carries the session, a rising
 * sequence number, the storage revision and hash stamps of the slots involved, and apply checks
 * all of these before running a transfer. Results return through the packed feedback data slot,
 * and storageRevision grows whenever the server sees the storage stack change.
 */
package com.daltedex.menu;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.AFNMenus;
import com.daltedex.compat.curios.CuriosWallet;
import com.daltedex.network.TicketStorageAction;
import com.daltedex.ticket.TicketAutoStorage;
import com.daltedex.ticket.TicketService;
import com.daltedex.ticket.TicketStorageInventory;
import com.daltedex.ticket.TicketStorageTransfer;
import com.daltedex.ticket.TicketWalletData;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class TicketStorageMenu extends AbstractContainerMenu {
	/**
	 * Stands for the carried cursor stack when used as an action source or target, and for "no
	 * pocket" in results; report encodes it as pocket field 0.
	 */
	public static final int CURSOR = -1;
	/**
	 * Source value meaning the storage is the belt wallet; it is negative, so it cannot be a main
	 * inventory index, and openBelt sends it to the client.
	 */
	private static final int BELT_SOURCE = -2;

	private final Inventory inventory;
	private final int sourceSlot;
	/**
	 * Menu index of the slot showing the storage item, or -1 when the source has no slot in the
	 * layout and is neither the offhand nor the belt.
	 */
	private final int lockedMenuSlot;
	private final boolean cardHolder;
	private final CuriosWallet.@Nullable BeltSlot beltWallet;
	/**
	 * Exact stack instance the menu is bound to; on the server stillValid compares by identity, so
	 * commitStorage and refreshBeltWallet must update it whenever the belt stack is replaced.
	 */
	private ItemStack bound;
	/**
	 * Random per opening; apply drops any action whose session differs.
	 */
	private final long session;
	private final DataSlot feedback = DataSlot.standalone();
	private final DataSlot storageRevision = DataSlot.standalone();
	private ItemStack lastStorage;
	private @Nullable CompoundTag observedTag;
	private @Nullable CompoundTag observedTicket;
	private @Nullable TicketWalletData contents;
	/**
	 * Together with observedTag and observedTicket, caches the result of contents() until a
	 * component instance changes.
	 */
	private boolean observed;
	/**
	 * On the client this counts the actions built; on the server it is the highest sequence
	 * accepted, so repeated or older actions are ignored.
	 */
	private int sequence;
	private boolean inventoryVisible = true;

	/**
	 * Client constructor; the belt wallet is unknown here, so beltWallet stays null.
	 */
	public TicketStorageMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
		this(id, inventory, buf.readVarInt(), buf.readBoolean(), buf.readLong());
	}

	public TicketStorageMenu(int id, Inventory inventory, int sourceSlot, boolean cardHolder, long session) {
		this(id, inventory, sourceSlot, cardHolder, session, null);
	}

	private TicketStorageMenu(
			int id,
			Inventory inventory,
			CuriosWallet.@Nullable BeltSlot beltWallet,
			long session
	) {
		this(id, inventory, BELT_SOURCE, false, session, beltWallet);
	}

	private TicketStorageMenu(
			int id,
			Inventory inventory,
			int sourceSlot,
			boolean cardHolder,
			long session,
			CuriosWallet.@Nullable BeltSlot beltWallet
	) {
		super(AFNMenus.TICKET_STORAGE.get(), id);
		// On the client the belt wallet is not known, so any belt source is accepted there.
		boolean belt = sourceSlot == BELT_SOURCE
				&& !cardHolder
				&& (beltWallet == null
				? inventory.player.level().isClientSide
				: beltWallet.player() == inventory.player);
		// Any source that is not the belt must be the offhand or an index within the main item
		// list.
		if (
				!belt
						&& sourceSlot != Inventory.SLOT_OFFHAND
						&& (sourceSlot < 0 || sourceSlot >= inventory.items.size())
		)
			throw new IllegalArgumentException("Invalid ticket storage slot");
		this.inventory = inventory;
		this.sourceSlot = sourceSlot;
		this.cardHolder = cardHolder;
		this.session = session;
		this.beltWallet = beltWallet;
		int locked = -1;
		for (TicketStorageLayout.InventorySlot placement : TicketStorageLayout.INVENTORY) {
			TicketStorageLayout.Box rect = placement.bounds();
			// Recorded before addSlot, so it equals the index the new slot receives.
			if (placement.index() == sourceSlot) locked = slots.size();
			addSlot(storageSlot(placement.index(), rect.x() + 1, rect.y() + 1, true));
		}
		if (sourceSlot == Inventory.SLOT_OFFHAND) {
			locked = slots.size();
			// The offhand has no place in the layout, so it gets an off-screen inactive slot; this
			// slot refuses pickup and placement because its index is the source slot.
			addSlot(storageSlot(sourceSlot, -1000, -1000, false));
		} else if (belt) {
			locked = slots.size();
			addSlot(
					new Slot(new SimpleContainer(1), 0, -1000, -1000) {
						@Override
						public ItemStack getItem() {
							// On the server this reads the live belt stack; on the client it falls
							// back to the one-item container, which the menu's slot
							// synchronization fills.
							return beltWallet == null ? super.getItem() : beltWallet.get();
						}

						@Override
						public boolean isActive() {
							return false;
						}

						@Override
						public boolean mayPickup(Player player) {
							return false;
						}

						@Override
						public boolean mayPlace(ItemStack stack) {
							return false;
						}
					}
			);
		}
		lockedMenuSlot = locked;
		// Must run after lockedMenuSlot is set, because for the belt storage() reads through that
		// slot.
		bound = storage();
		lastStorage = bound.copy();
		// Client and server register the data slots in the same order, revision first and feedback
		// second, so their synced indices match.
		addDataSlot(storageRevision);
		addDataSlot(feedback);
	}

	/**
	 * Checks main inventory indices in ascending order, then the offhand; card holders are never
	 * matched, and -1 means no wallet was found.
	 */
	public static int firstWalletSlot(Inventory inventory) {
		for (int i = 0; i < inventory.items.size(); i++)
			if (inventory.getItem(i).is(AFNItems.TICKET_WALLET.get()))
				return i;
		return inventory.getItem(Inventory.SLOT_OFFHAND).is(AFNItems.TICKET_WALLET.get())
				? Inventory.SLOT_OFFHAND
				: -1;
	}

	public static void openInventory(ServerPlayer player, int slot) {
		ItemStack storage = player.getInventory().getItem(slot);
		boolean card = storage.is(AFNItems.CARD_HOLDER.get());
		// Any item other than a card holder or ticket wallet is silently ignored.
		if (!card && !storage.is(AFNItems.TICKET_WALLET.get())) return;
		long session = ThreadLocalRandom.current().nextLong();
		player.openMenu(
				new SimpleMenuProvider(
						(id, inventory, viewer) -> new TicketStorageMenu(id, inventory, slot, card, session),
						storage.getHoverName()
				),
				buf -> {
					buf.writeVarInt(slot);
					buf.writeBoolean(card);
					buf.writeLong(session);
				}
		);
	}

	public static void openBelt(CuriosWallet.BeltSlot wallet) {
		if (!(wallet.player() instanceof ServerPlayer player)) return;
		ItemStack equipped = wallet.get();
		// Nothing opens unless the wallet belongs to a server player and the belt stack is not
		// empty.
		if (equipped.isEmpty()) return;
		long session = ThreadLocalRandom.current().nextLong();
		player.openMenu(
				new SimpleMenuProvider(
						(id, inventory, viewer) -> new TicketStorageMenu(id, inventory, wallet, session),
						equipped.getHoverName()
				),
				buf -> {
					buf.writeVarInt(BELT_SOURCE);
					buf.writeBoolean(false);
					buf.writeLong(session);
				}
		);
	}

	/**
	 * The slot at the source index refuses pickup and placement, so the open storage item cannot
	 * be moved out from under the menu.
	 */
	private Slot storageSlot(int inventorySlot, int x, int y, boolean visible) {
		return new Slot(inventory, inventorySlot, x, y) {
			@Override
			public boolean isActive() {
				return visible && inventoryVisible;
			}

			@Override
			public boolean mayPickup(Player player) {
				return inventorySlot != sourceSlot;
			}

			@Override
			public boolean mayPlace(ItemStack stack) {
				return inventorySlot != sourceSlot;
			}
		};
	}

	public boolean cardHolder() {
		return cardHolder;
	}

	public int lockedMenuSlot() {
		return lockedMenuSlot;
	}

	public ItemStack storage() {
		return sourceSlot == BELT_SOURCE
				? slots.get(lockedMenuSlot).getItem()
				: inventory.getItem(sourceSlot);
	}

	public void refreshBeltWallet(CuriosWallet.BeltSlot slot, ItemStack expected, ItemStack updated) {
		// The identity check on expected means the bound stack moves on only when this menu held
		// exactly the replaced instance; any other change still fails stillValid.
		if (slot.equals(beltWallet) && bound == expected) bound = updated;
	}

	public int feedback() {
		// The mask keeps the value unsigned in the range 0 to 65535.
		return feedback.get() & 0xffff;
	}

	public int storageRevision() {
		return storageRevision.get() & 0xffff;
	}

	public void showInventory(boolean show) {
		inventoryVisible = show;
	}

	public TicketWalletData contents() {
		ItemStack stack = storage();
		CompoundTag current = stack.get(AFNDataComponents.TICKET_WALLET_DATA);
		CompoundTag ticket = stack.get(AFNDataComponents.TICKET_DATA);
		// Re-read only when the underlying component instances changed.
		if (!observed || observedTag != current || observedTicket != ticket) {
			contents = TicketWalletData.read(stack);
			observedTag = current;
			observedTicket = ticket;
			observed = true;
		}
		return contents;
	}

	/**
	 * Each call raises sequence and takes the stamps from the client's current view of the slots
	 * and cursor.
	 */
	public TicketStorageAction action(TicketStorageAction.Kind kind, int source, int target, String amount) {
		return new TicketStorageAction(
				containerId,
				session,
				storageRevision(),
				++sequence,
				kind,
				source,
				target,
				amount,
				sourceStamp(kind, source),
				targetStamp(kind, target)
		);
	}

	@Override
	public void broadcastChanges() {
		refreshStorageRevision();
		super.broadcastChanges();
	}

	@Override
	public void broadcastFullState() {
		refreshStorageRevision();
		super.broadcastFullState();
	}

	private void refreshStorageRevision() {
		// Only the server bumps the revision; the client gets it through the data slot.
		if (inventory.player.level().isClientSide()) return;
		ItemStack current = storage();
		if (ItemStack.matches(lastStorage, current)) return;
		lastStorage = current.copy();
		// The addition binds tighter than the mask, so 65535 wraps to 0.
		storageRevision.set(storageRevision() + 1 & 0xffff);
	}

	// Stamps let the server reject actions built against a stale view of the slots.
	private int sourceStamp(TicketStorageAction.Kind kind, int source) {
		return switch (kind) {
			case DEPOSIT -> source == CURSOR ? stackStamp(getCarried()) : inventoryStamp(source);
			case MOVE -> inventoryStamp(source);
			default -> 0;
		};
	}

	private int targetStamp(TicketStorageAction.Kind kind, int target) {
		return switch (kind) {
			case MOVE, TAKE_ONE -> inventoryStamp(target);
			default -> 0;
		};
	}

	/**
	 * Only menu indices 0 to 35 are stamped; the locked slot and out-of-range indices, including
	 * CURSOR, stamp as 0.
	 */
	private int inventoryStamp(int index) {
		return index < 0 || index >= 36 || index == lockedMenuSlot
				? 0
				: stackStamp(slots.get(index).getItem());
	}

	private int stackStamp(ItemStack stack) {
		// Hashes the saved tag, so equal stacks give equal stamps and an empty stack gives 0.
		return stack.isEmpty() ? 0 : stack.saveOptional(inventory.player.registryAccess()).hashCode();
	}

	@Override
	public boolean stillValid(Player player) {
		ItemStack held = storage();
		// The client checks only the item type; the server also requires that the same stack
		// instance is still in place.
		return !player.isSpectator()
				&& held.is(cardHolder ? AFNItems.CARD_HOLDER.get() : AFNItems.TICKET_WALLET.get())
				&& (player.level().isClientSide || held == bound);
	}

	@Override
	public void clicked(int slotId, int button, ClickType type, Player player) {
		// Blocks number-key swaps into the source slot's hotbar or offhand key, as well as any
		// click on the locked slot.
		if (
				!stillValid(player)
						|| (type == ClickType.SWAP && button == sourceSlot)
						|| slotId == lockedMenuSlot
		)
			return;
		if (type == ClickType.QUICK_MOVE) {
			// Shift-click runs only on the server, for left or right button; the client waits for
			// the synced result.
			if (!player.level().isClientSide && (button == 0 || button == 1))
				quickMoveStack(player, slotId);
			return;
		}
		super.clicked(slotId, button, type, player);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		if (!stillValid(player) || index < 0 || index >= 36 || index == lockedMenuSlot) return ItemStack.EMPTY;
		ItemStack stack = slots.get(index).getItem().copy();
		TicketStorageInventory plan = new TicketStorageInventory(slots, lockedMenuSlot);
		ItemStack edited = editableStorage();
		// Deposits the whole clicked stack into the storage with no target pocket and an empty
		// amount string.
		TicketStorageTransfer.Result result =
				TicketStorageTransfer.deposit(edited, plan.get(index), CURSOR, "", plan, index);
		if (result.success() && !commitStorage(edited))
			result = new TicketStorageTransfer.Result(TicketStorageTransfer.Status.LOCKED, CURSOR);
		if (!player.level().isClientSide) report(result);
		if (!result.success()) return ItemStack.EMPTY;
		// Inventory changes are applied only after the storage edit was committed, so a failed
		// belt swap leaves the inventory untouched.
		plan.commit();
		inventory.setChanged();
		return stack;
	}

	public void apply(Player player, TicketStorageAction action) {
		if (
				player.level().isClientSide
						|| player.containerMenu != this
						|| !stillValid(player)
						|| action.menu() != containerId
						|| action.session() != session
						|| action.sequence() <= sequence
		)
			return;
		// The sequence is advanced before the stale check, so a rejected action cannot be
		// replayed.
		sequence = action.sequence();
		// Refreshes the revision first, so the client's revision is compared against the current
		// storage.
		broadcastChanges();
		if (
				action.storageRevision() != storageRevision()
						|| action.sourceStamp() != sourceStamp(action.kind(), action.source())
						|| action.targetStamp() != targetStamp(action.kind(), action.target())
		) {
			report(new TicketStorageTransfer.Result(TicketStorageTransfer.Status.STALE, CURSOR));
			broadcastChanges();
			return;
		}
		TicketStorageInventory plan = new TicketStorageInventory(slots, lockedMenuSlot);
		ItemStack edited = editableStorage();
		boolean fromCursor =
				action.kind() == TicketStorageAction.Kind.DEPOSIT && action.source() == CURSOR;
		// The transfer edits a copy of the cursor, which is written back only when the action
		// succeeds.
		ItemStack cursor = fromCursor ? getCarried().copy() : ItemStack.EMPTY;
		TicketStorageTransfer.Result result = switch (action.kind()) {
			case DEPOSIT -> deposit(action, plan, edited, cursor);
			case MOVE -> new TicketStorageTransfer.Result(
					plan.moveTicket(action.source(), action.target()),
					CURSOR
			);
			case TAKE_ONE -> TicketStorageTransfer.withdraw(
					edited,
					action.source(),
					action.target(),
					"",
					true,
					plan
			);
			// Taking a full amount is allowed only onto the cursor; any other target yields
			// LOCKED.
			case TAKE -> action.target() == CURSOR
					? TicketStorageTransfer.withdraw(
					edited,
					action.source(),
					CURSOR,
					action.amount(),
					false,
					plan
			)
					: new TicketStorageTransfer.Result(TicketStorageTransfer.Status.LOCKED, CURSOR);
			case REORDER -> {
				TicketWalletData current = TicketWalletData.read(edited);
				// Missing wallet data or a failed reorder reports EMPTY.
				yield current != null && current.reorder(edited, action.source(), action.target())
						? new TicketStorageTransfer.Result(
						TicketStorageTransfer.Status.REORDERED,
						action.target()
				)
						: new TicketStorageTransfer.Result(TicketStorageTransfer.Status.EMPTY, CURSOR);
			}
			case TOGGLE_AUTO_STORE -> {
				TicketAutoStorage.setEnabled(edited, !TicketAutoStorage.enabled(edited));
				yield new TicketStorageTransfer.Result(TicketStorageTransfer.Status.OK, CURSOR);
			}
			case TOGGLE_AUTO_VERIFY -> {
				TicketService.setAutoVerification(
						edited,
						!TicketService.autoVerificationEnabled(edited)
				);
				yield new TicketStorageTransfer.Result(TicketStorageTransfer.Status.OK, CURSOR);
			}
		};
		if (result.success() && !commitStorage(edited))
			result = new TicketStorageTransfer.Result(TicketStorageTransfer.Status.LOCKED, CURSOR);
		if (result.success()) {
			plan.commit();
			if (fromCursor)
				setCarried(cursor.isEmpty() ? ItemStack.EMPTY : cursor);
			inventory.setChanged();
		}
		report(result);
		broadcastChanges();
	}

	// Belt wallets are edited on a copy and swapped in atomically by commitStorage.
	private ItemStack editableStorage() {
		// Inventory sources are edited in place through the live stack; the belt is edited on a
		// copy of the bound stack.
		return beltWallet == null ? storage() : bound.copy();
	}

	private boolean commitStorage(ItemStack edited) {
		// The swap is skipped when the belt is not the source or when the edit changed nothing;
		// otherwise replace must still find the bound stack in the belt slot, or the commit fails.
		if (beltWallet == null || ItemStack.matches(bound, edited)) return true;
		if (!beltWallet.replace(bound, edited)) return false;
		bound = edited;
		return true;
	}

	private TicketStorageTransfer.Result deposit(
			TicketStorageAction action,
			TicketStorageInventory plan,
			ItemStack storage,
			ItemStack cursor
	) {
		int source = action.source();
		// A deposit from an inventory slot needs that slot to be available in the plan; the cursor
		// needs no such check.
		if (source != CURSOR && !plan.available(source))
			return new TicketStorageTransfer.Result(TicketStorageTransfer.Status.LOCKED, CURSOR);
		ItemStack stack = source == CURSOR ? cursor : plan.get(source);
		return TicketStorageTransfer.deposit(
				storage,
				stack,
				action.target(),
				action.amount(),
				plan,
				source
		);
	}

	// Packs a 6-bit serial, the pocket index plus one and the status ordinal into the feedback slot.
	private void report(TicketStorageTransfer.Result result) {
		// The serial changes on every report, so the client sees identical results as new events.
		// Example: serial 5, pocket 2, status ordinal 1 gives 6<<10 | 3<<4 | 1 = 6193, and serial
		// 63 wraps to 0.
		int serial = (feedback() >>> 10) + 1 & 0x3f;
		feedback.set(serial << 10 | result.pocket() + 1 << 4 | result.status().ordinal());
	}
}
