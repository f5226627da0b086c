/*
 * Menu for editing a pager's channels, where each channel holds two boards shown as a pair of
 * slots. The menu keeps a copy of PagerData. The client gets it from the opening buffer and later
 * from snapshot parts, while the server rereads the live pager item in broadcastChanges and adopts
 * a new view when the revision changes. Slots 0–35 are the player's inventory and slots from 36
 * are board slots, two per channel; all start off screen until setViewport places them. Board
 * clicks never move items: setReference asks PagerService on the server, and on the client only
 * changes the local board container.
 */
package com.daltedex.pager;

import com.daltedex.AFNItems;
import com.daltedex.AFNMenus;
import com.daltedex.data.BoardData;
import com.daltedex.network.MenuBoardHost;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class PagerMenu extends AbstractContainerMenu implements MenuBoardHost {
	private final Inventory inventory;
	private final UUID pagerId;
	/**
	 * Checked against each incoming snapshot so that parts from another session are ignored.
	 */
	private final long sessionToken;
	/**
	 * Gathers snapshot parts for this pager. acceptSnapshot applies a tag only when accept returns
	 * one.
	 */
	private final PagerSnapshotTransfer.Assembly incoming;
	private long snapshotSequence;
	private PagerData data;
	/**
	 * Revision of the data last taken from the server. broadcastChanges rebuilds only when the
	 * live pager's revision differs.
	 */
	private long lastServerRevision = Long.MIN_VALUE;
	/**
	 * Slot 2n holds channel n's first board and slot 2n+1 its second, so the 128 slots cover 64
	 * channels.
	 */
	private final SimpleContainer boards = new SimpleContainer(128);
	private boolean expanded;
	/**
	 * Scroll window, in channel rows. setViewport sets it and BoardSlot.isActive reads it.
	 */
	private int firstRow;
	private int visibleRows;

	public PagerMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
		// Reads the pager id, then the session token, then the encoded PagerData, in that order.
		this(id, inventory, buffer.readUUID(), buffer.readLong(), PagerData.fromTag(PagerPackets.TAG_CODEC.decode(buffer)));
	}

	public PagerMenu(int id, Inventory inventory, UUID pagerId, long token, PagerData data) {
		super(AFNMenus.CHANNEL_PAGER.get(), id);
		this.inventory = inventory;
		this.pagerId = pagerId;
		this.sessionToken = token;
		this.incoming = new PagerSnapshotTransfer.Assembly(pagerId);
		this.data = data;
		lastServerRevision = data.revision();
		// Menu slots 0–26 are the main inventory (inventory 9–35) and 27–35 the hotbar (inventory
		// 0–8); for example, menu slot 30 maps to inventory slot 3.
		for (int i = 0; i < 36; i++) {
			int index = i < 27 ? i + 9 : i - 27;
			addSlot(new PlayerSlot(inventory, index, -10000, -10000));
		}
		for (int i = 0; i < boards.getContainerSize(); i++)
			addSlot(new BoardSlot(i, -10000, -10000));
		refreshBoards();
	}

	public UUID pagerId() {
		return pagerId;
	}

	public long sessionToken() {
		return sessionToken;
	}

	/**
	 * Pre-increments, so the first call returns 1.
	 */
	public long nextSnapshotSequence() {
		return ++snapshotSequence;
	}

	public void acceptSnapshot(PagerPackets.Snapshot snapshot) {
		// Snapshots for another menu id, pager or session are dropped silently.
		if (snapshot.containerId() != containerId || !pagerId.equals(snapshot.pagerId())
				|| snapshot.token() != sessionToken)
			return;
		CompoundTag assembled = incoming.accept(snapshot.part());
		if (assembled != null)
			updateData(PagerData.fromTag(assembled));
	}

	public PagerData data() {
		return data;
	}

	public UUID selectedId() {
		return data.selectedId();
	}

	public PagerData.Channel selectedChannel() {
		return data.channel(data.selectedId());
	}

	public void select(UUID id) {
		data.select(id);
	}

	public void selectClient(UUID id) {
		select(id);
	}

	public boolean canRead(UUID id) {
		PagerData.Channel channel = data.channel(id);
		return channel != null && channel.readable();
	}

	public boolean canModify(UUID id) {
		PagerData.Channel channel = data.channel(id);
		return channel != null && channel.writable();
	}

	/**
	 * Updates for another pager id are ignored. Accepting one also records its revision and
	 * rebuilds the board container.
	 */
	public void updateData(PagerData update) {
		if (update == null || !pagerId.equals(update.id()))
			return;
		data = update;
		lastServerRevision = update.revision();
		refreshBoards();
	}

	/**
	 * Slots past the last channel are emptied, so a shorter channel list leaves no old boards
	 * behind.
	 */
	private void refreshBoards() {
		for (int slot = 0; slot < boards.getContainerSize(); slot++) {
			PagerData.Channel channel = slot / 2 < data.channels().size() ? data.channels().get(slot / 2) : null;
			boards.setItem(slot, channel == null ? ItemStack.EMPTY : (slot % 2 == 0 ? channel.first() : channel.second()));
		}
	}

	public void setConfigurationExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/**
	 * Slots are replaced rather than moved, and each keeps its menu index and inventory index.
	 * Player slots run in groups of nine down a column, so menu slot 10 sits at (inventoryX +
	 * pitch, inventoryY + pitch). Board rows are offset by the first visible row: with firstRow 2,
	 * slot 4 lands at (listX + 4, listY + 6) and slot 5 lands 20 units to its right.
	 */
	public void setViewport(int listX, int listY, int listWidth, int rowHeight, int firstVisibleRow, int visibleRows, int inventoryX,
			int inventoryY, int inventoryPitch) {
		this.firstRow = Math.max(0, firstVisibleRow);
		this.visibleRows = Math.max(0, visibleRows);
		for (int i = 0; i < 36; i++) {
			Slot old = slots.get(i);
			replace(i, new PlayerSlot(inventory, old.getContainerSlot(), inventoryX + (i / 9) * inventoryPitch,
					inventoryY + (i % 9) * inventoryPitch));
		}
		for (int slot = 0; slot < boards.getContainerSize(); slot++) {
			int row = slot / 2;
			int x = listX + 4 + (slot % 2) * 20;
			int y = listY + (row - firstRow) * rowHeight + 6;
			replace(36 + slot, new BoardSlot(slot, x, y));
		}
	}

	/**
	 * addSlot assigns index only when a slot is first added, so a replacement is given it here.
	 */
	private void replace(int slot, Slot next) {
		next.index = slot;
		slots.set(slot, next);
	}

	/**
	 * The lower bound is needed because integer division also gives row 0 for slot 35. Board slots
	 * past the last channel return null.
	 */
	private UUID channelId(int menuSlot) {
		int row = (menuSlot - 36) / 2;
		return menuSlot >= 36 && menuSlot < slots.size() && row < data.channels().size() ? data.channels().get(row).id() : null;
	}

	/**
	 * Reads the pager item as it is now, which can differ from data. Returns null when
	 * PagerService.resolve finds no stack.
	 */
	private PagerData live(ServerPlayer player) {
		ItemStack pager = PagerService.resolve(player, pagerId);
		return pager.isEmpty() ? null : PagerData.from(pager);
	}

	/**
	 * A group is one channel's two board slots: the index is the channel row and the size is 2.
	 */
	@Override
	public MenuBoardHost.BoardGroup afnBoardGroup(int boardSlot) {
		return channelId(boardSlot) == null ? null : new MenuBoardHost.BoardGroup((boardSlot - 36) / 2, 2);
	}

	@Override
	public List<ItemStack> afnBoardGroupStacks(int boardSlot) {
		UUID id = channelId(boardSlot);
		// The server reads the live item, while the client only has its copy.
		PagerData source = inventory.player instanceof ServerPlayer player ? live(player) : data;
		PagerData.Channel channel = source == null ? null : source.channel(id);
		return channel == null ? List.of() : List.of(channel.first(), channel.second());
	}

	/**
	 * The board side is (slot - 36) % 2, which is 0 for the first board and 1 for the second. The
	 * server defers to PagerService with live data, while the client only checks write access on
	 * auth boards.
	 */
	@Override
	public boolean afnCanEditBoard(int boardSlot, Player player) {
		if (channelId(boardSlot) == null || !getSlot(boardSlot).hasItem())
			return false;
		if (player instanceof ServerPlayer serverPlayer) {
			PagerData live = live(serverPlayer);
			return stillValid(player) && live != null
					&& PagerService.canEditBoard(serverPlayer, live.channel(channelId(boardSlot)), (boardSlot - 36) % 2);
		}
		ItemStack board = getSlot(boardSlot).getItem();
		return !AFNItems.isAuthBoard(board) || BoardData.from(board).canWrite(player.getUUID());
	}

	/**
	 * Only the server applies edits, so on the client this returns false.
	 */
	@Override
	public boolean afnSetBoard(int boardSlot, ItemStack board, Player player) {
		return channelId(boardSlot) != null && player instanceof ServerPlayer serverPlayer
				&& (AFNItems.isBoard(board) && stillValid(player)
						&& PagerService.editInstalledBoard(serverPlayer, pagerId, channelId(boardSlot),
								(boardSlot - 36) % 2, board));
	}

	/**
	 * On board slots, a pickup with an empty cursor or a board sets that slot, and an empty cursor
	 * clears it. A shift-click clears the slot, and every other click type does nothing. This
	 * method never changes the carried stack.
	 */
	@Override
	public void clicked(int slot, int button, ClickType type, Player player) {
		if (channelId(slot) != null) {
			if (type == ClickType.PICKUP || type == ClickType.QUICK_MOVE) {
				ItemStack carried = type == ClickType.QUICK_MOVE ? ItemStack.EMPTY : getCarried();
				if (carried.isEmpty() || AFNItems.isBoard(carried))
					setReference(player, slot, carried);
			}
			return;
		}
		if (type == ClickType.QUICK_MOVE)
			quickMoveStack(player, slot);
		else
			super.clicked(slot, button, type, player);
	}

	/**
	 * Locked installations ignore changes. When the server refuses the change, it resends state
	 * through PagerPackets.sync, because the client may already have applied it locally. The
	 * client stores a single-count copy, and only for channels it can modify.
	 */
	private void setReference(Player player, int slot, ItemStack board) {
		UUID id = channelId(slot);
		if (id == null || BoardData.isInstallationLocked(getSlot(slot).getItem()))
			return;
		if (player instanceof ServerPlayer serverPlayer) {
			if (stillValid(player) && !PagerService.configureBoard(serverPlayer, pagerId, id, (slot - 36) % 2, board))
				PagerPackets.sync(serverPlayer);
		} else if (canModify(id)) {
			boards.setItem(slot - 36, board.isEmpty() ? ItemStack.EMPTY : board.copyWithCount(1));
		}
	}

	/**
	 * A shift-click on a board slot clears it. On a player slot holding a board, it fills the
	 * selected channel's first empty side and leaves the inventory stack in place. The result is
	 * EMPTY in every case.
	 */
	public ItemStack quickMoveStack(Player player, int index) {
		if (index < 0 || index >= slots.size())
			return ItemStack.EMPTY;
		if (index >= 36) {
			setReference(player, index, ItemStack.EMPTY);
			return ItemStack.EMPTY;
		}
		ItemStack stack = getSlot(index).getItem();
		if (!AFNItems.isBoard(stack))
			return ItemStack.EMPTY;
		int selectedIndex = -1;
		for (int i = 0; i < data.channels().size(); i++)
			if (data.channels().get(i).id().equals(selectedId())) {
				selectedIndex = i;
				break;
			}
		// Nothing happens when no channel is selected or when both sides are already filled.
		if (selectedIndex >= 0) {
			int slot = 36 + selectedIndex * 2;
			if (!getSlot(slot).hasItem())
				setReference(player, slot, stack);
			else if (!getSlot(slot + 1).hasItem())
				setReference(player, slot + 1, stack);
		}
		return ItemStack.EMPTY;
	}

	@Override
	public void broadcastChanges() {
		// Only the server polls. updateData refreshes the board container before
		// super.broadcastChanges, so changed boards reach the client in the same call. The player
		// receives the clientView of the live data.
		if (inventory.player instanceof ServerPlayer serverPlayer) {
			PagerData live = live(serverPlayer);
			if (live != null && live.revision() != lastServerRevision)
				updateData(live.clientView(serverPlayer.getUUID()));
		}
		super.broadcastChanges();
	}

	@Override
	public boolean stillValid(Player player) {
		// Clients always count as valid. On the server the menu becomes invalid once the pager can
		// no longer be resolved for the player.
		return !(player instanceof ServerPlayer serverPlayer) || !PagerService.resolve(serverPlayer, pagerId).isEmpty();
	}

	private final class PlayerSlot extends Slot {
		PlayerSlot(Inventory inventory, int index, int x, int y) {
			super(inventory, index, x, y);
		}

		/**
		 * Inventory slots take part only while the configuration view is expanded.
		 */
		@Override
		public boolean isActive() {
			return expanded;
		}

		/**
		 * The pager this menu edits cannot be picked up; any other item can.
		 */
		@Override
		public boolean mayPickup(Player player) {
			return !getItem().is(AFNItems.CHANNEL_PAGER.get()) || !pagerId.equals(PagerData.from(getItem()).id());
		}
	}

	private final class BoardSlot extends Slot {
		BoardSlot(int index, int x, int y) {
			super(boards, index, x, y);
		}

		/**
		 * mayPickup is false because clicked handles these slots itself.
		 */
		@Override
		public boolean mayPlace(ItemStack stack) {
			return AFNItems.isBoard(stack);
		}

		@Override
		public boolean mayPickup(Player player) {
			return false;
		}

		/**
		 * A slot is active only when the view is expanded, its row is inside the scroll window and
		 * that row has a channel; firstRow 3 with visibleRows 5 shows rows 3 to 7.
		 */
		@Override
		public boolean isActive() {
			int row = getContainerSlot() / 2;
			return expanded && row >= firstRow && row < firstRow + visibleRows && row < data.channels().size();
		}
	}
}
