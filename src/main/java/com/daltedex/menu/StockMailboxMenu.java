/*
 * Builds the container menu for a stock mailbox: the 36 player inventory slots are laid out as
 * 3-column grids, followed by two ghost slots that hold activation boards. On the server the menu
 * holds the live block entity together with a snapshot. On the client it holds only a snapshot
 * decoded from the opening buffer. Ghost-slot edits on the server are forwarded to the mailbox. An
 * accepted edit refreshes the snapshot from live state, broadcasts the change and sends a new
 * snapshot to the player, while a rejected edit resets the ghosts from live state.
 */
package com.daltedex.menu;

import com.daltedex.AFNItems;
import com.daltedex.AFNMenus;
import com.daltedex.block.entity.StockMailboxBlockEntity;
import com.daltedex.network.MenuBoardHost;
import com.daltedex.network.stock.StockMailboxPackets;
import com.daltedex.network.stock.StockMailboxSnapshotPayload;
import com.simibubi.create.foundation.gui.menu.GhostItemMenu;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public final class StockMailboxMenu extends GhostItemMenu<StockMailboxMenu.Context> implements MenuBoardHost {
    public static final int WIDTH = 327;
    public static final int HEIGHT = 290;
    /**
     * Slots 0 to 35 are the player inventory and 36 and 37 are the activation slots; ghostIndex
     * and setClientActivationViewport depend on addSlots adding them in that order.
     */
    public static final int PLAYER_SLOTS = 36; public static final int ACTIVATION_SLOTS = 2;
    private static final int PLAYER_X = 247,
            MAIN_Y = 21,
            HOTBAR_Y = 203,
            PITCH = 20;
    private static final int ACTIVATION_X = 81,
            ACTIVATION_PITCH = 19,
            ACTIVATION_Y = 50;
    /**
     * Both flags are read only by ActivationBoardSlot.isActive on the client, and both must be
     * true for the activation slots to show there.
     */
    private boolean clientSendPage; private boolean clientActivationVisible = true;
    public StockMailboxMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) { super(AFNMenus.STOCK_MAILBOX.get(), id, inventory, buffer); }
    /**
     * Server-side constructor: the context keeps the live mailbox and is marked server-bound.
     */
    public StockMailboxMenu(int id, Inventory inventory, StockMailboxBlockEntity mailbox, StockMailboxSnapshotPayload snapshot) { this(id, inventory, new Context(mailbox, snapshot, true)); }
    private StockMailboxMenu(int id, Inventory inventory, Context context) { super(AFNMenus.STOCK_MAILBOX.get(), id, inventory, context); }
    /**
     * On the client there is no block entity, so mailbox is null and serverBound is false, and
     * every permission check falls back to the snapshot.
     */
    @Override protected Context createOnClient(RegistryFriendlyByteBuf buffer) { return new Context(null, StockMailboxSnapshotPayload.STREAM_CODEC.decode(buffer), false); }
    @Override protected ItemStackHandler createGhostInventory() { return new ItemStackHandler(ACTIVATION_SLOTS) {
            @Override public boolean isItemValid(int slot, ItemStack stack) { return slot >= 0 && slot < ACTIVATION_SLOTS && AFNItems.isBoard(stack); }
            @Override public int getSlotLimit(int slot) { return 1; } }; }
    /**
     * The parent setup runs first, then the ghost slots are filled from the snapshot's two
     * activation boards.
     */
    @Override protected void initAndReadInventory(Context context) { super.initAndReadInventory(context); refreshGhosts(context.snapshot); }

    @Override protected void addSlots() {
        // Each 9-wide vanilla row is laid out as three rows of a 3-column grid.
        for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++) {
            // Example: row 1, column 5 is inventory index 23, with displayColumn 2 and displayRow
            // 4, which places it at x 287, y 101.
            int displayColumn = column % 3, displayRow = row * 3 + column / 3;
            addSlot(new Slot(playerInventory, 9 + row * 9 + column, PLAYER_X + displayColumn * PITCH, MAIN_Y + displayRow * PITCH));
        }
        // Hotbar index 4 lands at column 1, row 1 of its own grid, which is x 267, y 223.
        for (int index = 0; index < 9; index++) addSlot(new Slot(playerInventory, index, PLAYER_X + index % 3 * PITCH, HOTBAR_Y + index / 3 * PITCH));
        // These two slots become menu indices 36 and 37.
        for (int row = 0; row < ACTIVATION_SLOTS; row++) addSlot(new ActivationBoardSlot(this, ghostInventory, row, ACTIVATION_X + row * ACTIVATION_PITCH, ACTIVATION_Y));
    }
    /**
     * Nothing is saved here; each ghost change is already pushed to the mailbox as it happens.
     */
    @Override protected void saveData(Context contentHolder) {}
    @Override protected boolean allowRepeats() { return true; }
    public StockMailboxSnapshotPayload snapshot() { return contentHolder.snapshot; }
    public void setClientSendPage(boolean active) { clientSendPage = active; }
    /**
     * On the server this does nothing. On the client it moves the activation slots into the
     * scrolling viewport and records whether their row fits inside top..bottom.
     */
    public void setClientActivationViewport(int entriesX, int baselineY, int top, int bottom) {
        if (!playerInventory.player.level().isClientSide()) return;
        // Example: baselineY 10 gives y 40, which counts as visible only if top is at most 39 and
        // bottom is at least 57.
        int y = ACTIVATION_Y - baselineY; clientActivationVisible = y - 1 >= top && y + 17 <= bottom;
        for (int row = 0; row < ACTIVATION_SLOTS; row++) {
            int slotIndex = PLAYER_SLOTS + row; Slot current = slots.get(slotIndex);
            int targetX = entriesX + row * ACTIVATION_PITCH;
            if (current.x == targetX && current.y == y) continue;
            Slot replacement = new ActivationBoardSlot(this, ghostInventory, row, targetX, y);
            // The replacement slot takes the old slot's index and list position, so index-based
            // lookups still reach the same ghost row.
            replacement.index = current.index; slots.set(slotIndex, replacement);
        }
    }

    /**
     * Payloads for another position or session token are ignored, so a late packet from an earlier
     * session cannot overwrite the current one.
     */
    public void updateSnapshot(StockMailboxSnapshotPayload replacement) {
        if (replacement == null || !snapshot().pos().equals(replacement.pos())
                || snapshot().sessionToken() != replacement.sessionToken()) return;
        contentHolder.snapshot = replacement; refreshGhosts(replacement);
    }

    private void refreshGhosts(StockMailboxSnapshotPayload snapshot) {
        // Does nothing when either the ghost inventory or the snapshot is absent.
        if (ghostInventory == null || snapshot == null) return;
        ghostInventory.setStackInSlot(0, single(snapshot.activationFrequencyFirst()));
        ghostInventory.setStackInSlot(1, single(snapshot.activationFrequencySecond()));
    }

    /**
     * Returns a one-item copy and leaves the given stack unchanged; null or empty input gives
     * EMPTY.
     */
    private static ItemStack single(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack copy = stack.copy(); copy.setCount(1); return copy;
    }

    /**
     * Example: 36 maps to 0, 37 to 1, while 35 or -999 map to -1.
     */
    private static int ghostIndex(int slot) {
        int index = slot - PLAYER_SLOTS; return index >= 0 && index < ACTIVATION_SLOTS ? index : -1;
    }

    @Override public BoardGroup afnBoardGroup(int slot) { return ghostIndex(slot) >= 0 ? new BoardGroup(0, ACTIVATION_SLOTS) : null; }
    @Override public List<ItemStack> afnBoardGroupStacks(int slot) {
        // Either ghost slot returns both board stacks, slot 0 first; any other slot returns an
        // empty list.
        return ghostIndex(slot) < 0 ? List.of() : List.of(ghostInventory.getStackInSlot(0), ghostInventory.getStackInSlot(1));
    }
    @Override public boolean afnCanEditBoard(int slot, Player player) { return ghostIndex(slot) >= 0 && getSlot(slot).hasItem() && canModify(player); }
    /**
     * Works only on the server, for a board stack, with write permission and a mailbox present.
     * The mailbox receives a one-item copy, and the transaction finishes only if it reports a
     * change.
     */
    @Override public boolean afnSetBoard(int slot, ItemStack selected, Player player) {
        int index = ghostIndex(slot); if (index < 0 || !(player instanceof ServerPlayer serverPlayer)
                || !AFNItems.isBoard(selected) || !canModify(player) || contentHolder.mailbox == null) return false;
        boolean changed = contentHolder.mailbox.updateActivationFrequencyFromEditor(
                serverPlayer, index, single(selected));
        if (changed) finishTransaction(serverPlayer, "");
        return changed;
    }

    /**
     * The server checks live state: not a spectator, may build, and the mailbox grants write to
     * this UUID. The client relies on the snapshot's flag instead.
     */
    public boolean canModify(Player player) {
        if (contentHolder.serverBound) return player instanceof ServerPlayer serverPlayer
                && !serverPlayer.isSpectator() && serverPlayer.mayBuild()
                && contentHolder.mailbox != null && contentHolder.mailbox.canWrite(serverPlayer.getUUID());
        return snapshot().canWrite();
    }

    @Override public void clicked(int slotIndex, int button, ClickType clickType, Player player) {
        int ghost = ghostIndex(slotIndex);
        if (ghost < 0) {
            // Shift-clicks go to this menu's own quickMoveStack. Other clicks are passed on only
            // for the outside index -999 or a valid slot index.
            if (clickType == ClickType.QUICK_MOVE) quickMoveStack(player, slotIndex);
            else if (slotIndex == -999 || slotIndex >= 0 && slotIndex < this.slots.size())
                super.clicked(slotIndex, button, clickType, player);
            return;
        }
        // Without permission, and for throw or clone clicks, the ghost slot is left untouched.
        if (!canModify(player) || clickType == ClickType.THROW || clickType == ClickType.CLONE) return;
        ItemStack carried = getCarried();
        // A non-board carried stack is rejected before the parent click can place it.
        if (!carried.isEmpty() && !AFNItems.isBoard(carried)) return;
        ItemStack before = ghostInventory.getStackInSlot(ghost).copy();
        super.clicked(slotIndex, button, clickType, player);
        // Copies of the stack taken before and after the click show whether the parent handling
        // changed anything; no change means nothing to send.
        ItemStack after = ghostInventory.getStackInSlot(ghost).copy(); if (same(before, after)) return;
        if (!(player instanceof ServerPlayer serverPlayer) || contentHolder.mailbox == null) return;
        // An emptied slot clears that activation frequency and a filled slot sets it; if the
        // mailbox rejects the edit, the ghost is restored from live state.
        boolean accepted = after.isEmpty() ? contentHolder.mailbox.clearActivationFrequencyFromMenu(serverPlayer, ghost)
                : contentHolder.mailbox.setActivationFrequencyFromMenu(serverPlayer, ghost, after);
        if (accepted) finishTransaction(serverPlayer, ""); else refreshFromLive();
    }

    /**
     * Always returns EMPTY and never takes items from the player's slot. Shift-clicking a ghost
     * slot clears it, while shift-clicking a board puts a one-item copy into ghost slot 0 if
     * empty, otherwise slot 1, and does nothing if both are filled.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (!canModify(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        int ghost = ghostIndex(index);
        if (ghost >= 0) {
            if (player instanceof ServerPlayer serverPlayer && contentHolder.mailbox != null
                    && !ghostInventory.getStackInSlot(ghost).isEmpty()
                    && contentHolder.mailbox.clearActivationFrequencyFromMenu(serverPlayer, ghost)) {
                finishTransaction(serverPlayer, "");
            }
            return ItemStack.EMPTY;
        }
        ItemStack source = slots.get(index).getItem(); if (!AFNItems.isBoard(source)) return ItemStack.EMPTY;
        int target = ghostInventory.getStackInSlot(0).isEmpty() ? 0 : ghostInventory.getStackInSlot(1).isEmpty() ? 1 : -1;
        if (target >= 0 && player instanceof ServerPlayer serverPlayer && contentHolder.mailbox != null
                && contentHolder.mailbox.setActivationFrequencyFromMenu(serverPlayer, target, single(source))) {
            finishTransaction(serverPlayer, "");
        }
        return ItemStack.EMPTY;
    }

    private void finishTransaction(ServerPlayer player, String status) {
        // The refresh runs before broadcasting so that the ghost slots sent out already match live
        // mailbox state.
        refreshFromLive(); super.broadcastChanges();
        StockMailboxPackets.sendSnapshot(player, contentHolder.mailbox, status);
    }

    private void refreshFromLive() {
        // Does nothing on the client or without a mailbox; a snapshot is adopted only if
        // refreshSnapshot returns one.
        if (!contentHolder.serverBound || contentHolder.mailbox == null) return;
        StockMailboxPackets.refreshSnapshot(contentHolder.snapshot, playerInventory.player, contentHolder.mailbox)
                .ifPresent(snapshot -> { contentHolder.snapshot = snapshot; refreshGhosts(snapshot); });
    }

    private static boolean same(ItemStack first, ItemStack second) {
        // Treats stacks as equal when their counts match and they are the same item with the same
        // components.
        return first.getCount() == second.getCount()
                && ItemStack.isSameItemSameComponents(first, second);
    }

    @Override public boolean stillValid(Player player) {
        // The client always keeps the menu open. The server requires the same live block entity at
        // its position in the player's level, read permission, and a distance of at most 8 blocks
        // to the block centre (64 squared).
        if (!contentHolder.serverBound) return true;
        StockMailboxBlockEntity mailbox = contentHolder.mailbox;
        return mailbox != null && !mailbox.isRemoved()
                && mailbox.getLevel() == player.level()
                && player.level().getBlockEntity(mailbox.getBlockPos()) == mailbox
                && mailbox.canRead(player.getUUID())
                && player.distanceToSqr(mailbox.getBlockPos().getCenter()) <= 64;
    }
    @Override public void removed(Player player) {
        super.removed(player);
        // On close, the server ends the session that matches this snapshot's token and position.
        if (player instanceof ServerPlayer serverPlayer) StockMailboxPackets.closeSession(serverPlayer, snapshot().sessionToken(), snapshot().pos());
    }
    /**
     * Only client-side menus clear contents; server-bound menus skip the parent clear.
     */
    @Override public void clearContents() { if (!contentHolder.serverBound) super.clearContents(); }

    static final class Context {
        /**
         * mailbox is null on the client, and snapshot is the only field that is reassigned.
         */
        private final StockMailboxBlockEntity mailbox; private StockMailboxSnapshotPayload snapshot; private final boolean serverBound;
        private Context(StockMailboxBlockEntity mailbox, StockMailboxSnapshotPayload snapshot, boolean serverBound) {
            this.mailbox = mailbox; this.snapshot = snapshot; this.serverBound = serverBound;
        }
    }
    private static final class ActivationBoardSlot extends SlotItemHandler {
        private final StockMailboxMenu menu;
        private ActivationBoardSlot(StockMailboxMenu menu, ItemStackHandler handler, int row, int x, int y) {
            super(handler, row, x, y);
            this.menu = menu;
        }
        @Override public boolean mayPlace(ItemStack stack) { return AFNItems.isBoard(stack) && menu.canModify(menu.playerInventory.player); }
        /**
         * Pickup is refused, so ghost contents change only through the click handling above and
         * the mailbox callbacks.
         */
        @Override public boolean mayPickup(Player player) { return false; }
        @Override public int getMaxStackSize() { return 1; }
        /**
         * Always active on the server; on the client the slot shows only on the send page while
         * its row is inside the viewport.
         */
        @Override public boolean isActive() { return !menu.playerInventory.player.level().isClientSide()
                || menu.clientSendPage && menu.clientActivationVisible; }
    }
}
