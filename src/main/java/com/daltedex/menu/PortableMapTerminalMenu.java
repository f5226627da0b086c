/*
 * Provides the menu for the portable map terminal, where two ghost board slots mirror the
 * frequency boards installed in a terminal item that the player carries. On the server, a Context
 * is built from a snapshot that the service resolves from the player's inventory. The client
 * rebuilds the Context from the UUID, session token and NBT that writeOpenData writes. Ghost-slot
 * clicks go through setReference to PortableMapTerminalService, and the display is rebuilt from
 * live data on every broadcastChanges. Validity is tied to the terminal item still being found in
 * the player's inventory, in the dimension where the menu was opened.
 */
package com.daltedex.menu;

import com.daltedex.AFNItems;
import com.daltedex.AFNMenus;
import com.daltedex.data.BoardData;
import com.daltedex.item.PortableMapTerminalData;
import com.daltedex.item.PortableMapTerminalService;
import com.daltedex.network.MenuBoardHost;
import com.daltedex.network.terminal.PortableMapTerminalPackets;
import com.simibubi.create.foundation.gui.menu.GhostItemMenu;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Container for the portable map terminal.
 *
 * <p>The usable item is resolved from the server player's authoritative inventory every time.
 */
public final class PortableMapTerminalMenu extends GhostItemMenu<PortableMapTerminalMenu.Context> implements MenuBoardHost {

    /**
     * The two ghost slots sit right after the 36 player slots, so they always have menu indices 36
     * and 37.
     */
    public static final int TERMINAL_SLOT_COUNT = 2;
    public static final int TERMINAL_WIDTH = 476;
    public static final int TERMINAL_HEIGHT = 272;

    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int FIRST_TERMINAL_SLOT_X = 108;
    private static final int SECOND_TERMINAL_SLOT_X = 132;
    private static final int TERMINAL_SLOT_Y = 86;

    /**
     * Read by PlayerEditorSlot and TerminalGhostSlot through isActive, so toggling these flags
     * hides or shows slots without rebuilding the menu.
     */
    private boolean editorSlotsActive = true;
    private boolean frequencySlotsActive = true;

    /**
     * Per-menu state shared by both sides. serverBound is true only when built by serverContext,
     * and it decides whether data comes from the live inventory or from the received snapshot.
     * openingDimension is null on the client.
     */
    static final class Context {
        private final UUID terminalId;
        private final long sessionToken;
        private PortableMapTerminalData snapshot;
        private final boolean serverBound;
        private final ResourceKey<Level> openingDimension;

        private Context(UUID terminalId, long sessionToken, PortableMapTerminalData snapshot, boolean serverBound,
                ResourceKey<Level> openingDimension) {
            this.terminalId = terminalId;
            this.sessionToken = sessionToken;
            this.snapshot = snapshot;
            this.serverBound = serverBound;
            this.openingDimension = openingDimension;
        }
    }

    public PortableMapTerminalMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        super(AFNMenus.PORTABLE_MAP_TERMINAL.get(), id, inventory, buffer);
    }

    public PortableMapTerminalMenu(int id, Inventory inventory, ServerPlayer sourcePlayer, UUID terminalId) {
        this(id, inventory, sourcePlayer, terminalId, 0L);
    }

    public PortableMapTerminalMenu(int id, Inventory inventory, ServerPlayer sourcePlayer, UUID terminalId,
            long sessionToken) {
        this(id, inventory, serverContext(sourcePlayer, terminalId, sessionToken));
    }

    private PortableMapTerminalMenu(int id, Inventory inventory, Context context) {
        super(AFNMenus.PORTABLE_MAP_TERMINAL.get(), id, inventory, context);
    }

    /**
     * With a null player there is no lookup and the snapshot falls back to defaults. Otherwise the
     * snapshot is narrowed by configurationView for this player before it is stored.
     */
    private static Context serverContext(ServerPlayer player, UUID terminalId, long sessionToken) {
        PortableMapTerminalData snapshot = player == null
                ? null
                : PortableMapTerminalService.snapshot(player, terminalId);
        return new Context(safeId(terminalId, snapshot), sessionToken, snapshot == null
                ? PortableMapTerminalData.defaults()
                : PortableMapTerminalService.configurationView(snapshot, player.getUUID()), true,
                player == null ? null : player.serverLevel().dimension());
    }

    /**
     * Prefers the requested id, then the snapshot's id, then a constant UUID built from two zero
     * longs, so the Context never holds a null id.
     */
    private static UUID safeId(UUID terminalId, PortableMapTerminalData snapshot) {
        if (PortableMapTerminalData.valid(terminalId)) {
            return terminalId;
        }
        return snapshot != null && PortableMapTerminalData.valid(snapshot.id())
                ? snapshot.id()
                : new UUID(0L, 0L);
    }

    /**
     * Reads the fields in exactly the order writeOpenData writes them (UUID, long, NBT). NBT that
     * fromTag cannot parse yields default terminal data instead of failing.
     */
    @Override
    protected Context createOnClient(RegistryFriendlyByteBuf buffer) {
        UUID terminalId = buffer.readUUID();
        long sessionToken = buffer.readLong();
        CompoundTag tag = buffer.readNbt();
        PortableMapTerminalData snapshot = PortableMapTerminalData.fromTag(tag)
                .orElseGet(PortableMapTerminalData::defaults);
        return new Context(safeId(terminalId, snapshot), sessionToken, snapshot, false, null);
    }

    public static void writeOpenData(RegistryFriendlyByteBuf buffer, UUID terminalId,
            PortableMapTerminalData snapshot) {
        writeOpenData(buffer, terminalId, 0L, snapshot);
    }

    /**
     * A null snapshot is written as defaults, so the client always receives a tag it can parse.
     */
    public static void writeOpenData(RegistryFriendlyByteBuf buffer, UUID terminalId, long sessionToken,
            PortableMapTerminalData snapshot) {
        buffer.writeUUID(PortableMapTerminalData.valid(terminalId) ? terminalId : new UUID(0L, 0L));
        buffer.writeLong(sessionToken);
        buffer.writeNbt((snapshot == null ? PortableMapTerminalData.defaults() : snapshot).toTag());
    }

    @Override
    protected ItemStackHandler createGhostInventory() {
        // Each slot accepts one board item, and indices outside 0 to 1 are rejected.
        return new ItemStackHandler(TERMINAL_SLOT_COUNT) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return slot >= 0 && slot < TERMINAL_SLOT_COUNT && AFNItems.isBoard(stack);
            }

            @Override
            public int getSlotLimit(int slot) {
                return 1;
            }
        };
    }

    @Override
    protected void initAndReadInventory(Context contentHolder) {
        super.initAndReadInventory(contentHolder);
        refreshTerminalView(contentHolder.snapshot);
    }

    @Override
    protected void addSlots() {
        for (int playerSlot = 9; playerSlot < 36; playerSlot++) {
            int row = (playerSlot - 9) / 9;
            int column = (playerSlot - 9) % 9;
            addSlot(new PlayerEditorSlot(this, playerInventory, playerSlot, 360 + row * 20, 52 + column * 20));
        }
        for (int hotbarSlot = 0; hotbarSlot < 9; hotbarSlot++) {
            addSlot(new PlayerEditorSlot(this, playerInventory, hotbarSlot, 420, 52 + hotbarSlot * 20));
        }
        for (int boardSlot = 0; boardSlot < TERMINAL_SLOT_COUNT; boardSlot++) {
            addSlot(new TerminalGhostSlot(this, ghostInventory, boardSlot,
                    boardSlot == 0 ? FIRST_TERMINAL_SLOT_X : SECOND_TERMINAL_SLOT_X, TERMINAL_SLOT_Y));
        }
    }

    @Override
    protected void saveData(Context contentHolder) {
        // Board changes are committed through PortableMapTerminalService.
    }

    @Override
    protected boolean allowRepeats() {
        return true;
    }

    public UUID terminalId() {
        return contentHolder.terminalId;
    }

    public long sessionToken() {
        return contentHolder.sessionToken;
    }

    public void setEditorSlotsActive(boolean active) {
        editorSlotsActive = active;
    }

    /**
     * Toggles the board slots and moves them to the given menu-relative y position, replacing slot instances
     * whose position differs.
     */
    public void setFrequencySlotsVisible(boolean visible, int visibleMenuY) {
        // Slot x and y cannot be changed in place, so any board slot at the wrong height is
        // swapped for a new one. The old menu index is copied so that slot ids in click packets
        // stay the same. Board 1, for example, replaces entry 37.
        frequencySlotsActive = visible;
        for (int board = 0; board < TERMINAL_SLOT_COUNT; board++) {
            int slotIndex = PLAYER_SLOT_COUNT + board;
            Slot oldSlot = slots.get(slotIndex);
            if (oldSlot.y == visibleMenuY) {
                continue;
            }
            TerminalGhostSlot replacement = new TerminalGhostSlot(this, ghostInventory, board, oldSlot.x,
                    visibleMenuY);
            replacement.index = oldSlot.index;
            slots.set(slotIndex, replacement);
        }
    }

    public PortableMapTerminalData snapshot() {
        return contentHolder.snapshot;
    }

    /**
     * Ignores null data and data for another terminal. On the server the data is narrowed per
     * player before being stored and shown.
     */
    public void updateSnapshot(PortableMapTerminalData snapshot) {
        if (snapshot == null || !terminalId().equals(snapshot.id())) {
            return;
        }
        if (contentHolder.serverBound) {
            snapshot = PortableMapTerminalService.configurationView(snapshot, playerInventory.player.getUUID());
        }
        contentHolder.snapshot = snapshot;
        refreshTerminalView(snapshot);
    }

    public boolean isFor(UUID terminalId) {
        return terminalId().equals(terminalId);
    }

    @Override
    public MenuBoardHost.BoardGroup afnBoardGroup(int menuSlot) {
        return isTerminalSlot(menuSlot) ? new MenuBoardHost.BoardGroup(0, TERMINAL_SLOT_COUNT) : null;
    }

    @Override
    public List<ItemStack> afnBoardGroupStacks(int menuSlot) {
        if (!isTerminalSlot(menuSlot)) {
            return List.of();
        }
        return List.of(ghostInventory.getStackInSlot(0), ghostInventory.getStackInSlot(1));
    }

    @Override
    public boolean afnCanEditBoard(int menuSlot, net.minecraft.world.entity.player.Player player) {
        if (!isTerminalSlot(menuSlot) || !canModify(player)) {
            return false;
        }
        ItemStack stack = getSlot(menuSlot).getItem();
        return !stack.isEmpty()
                && (!AFNItems.isAuthBoard(stack) || BoardData.from(stack).canWrite(player.getUUID()));
    }

    @Override
    public boolean afnSetBoard(int menuSlot, ItemStack stack, net.minecraft.world.entity.player.Player player) {
        int ghostSlot = ghostSlot(menuSlot);
        if (ghostSlot < 0 || !(player instanceof ServerPlayer serverPlayer) || !AFNItems.isBoard(stack)) {
            return false;
        }
        if (!PortableMapTerminalService.updateInstalledBoard(serverPlayer, terminalId(), ghostSlot, stack)) {
            return false;
        }
        refreshFromLive();
        broadcastChanges();
        if (sessionToken() != 0L) {
            PortableMapTerminalPackets.sendSnapshot(serverPlayer, terminalId(), sessionToken(), "");
        }
        return true;
    }

    private boolean isTerminalSlot(int menuSlot) {
        return ghostSlot(menuSlot) >= 0;
    }

    /**
     * Maps a menu index to a ghost index, or -1. For example, 36 gives 0, 37 gives 1, and both 35
     * and 38 give -1.
     */
    private static int ghostSlot(int menuSlot) {
        int ghostSlot = menuSlot - PLAYER_SLOT_COUNT;
        return ghostSlot >= 0 && ghostSlot < TERMINAL_SLOT_COUNT ? ghostSlot : -1;
    }

    /**
     * Returns null when the player is not this menu's owner, when a server player has left the
     * opening dimension, or when the terminal stack can no longer be found. On a client-created
     * Context it returns the received snapshot.
     */
    private PortableMapTerminalData liveData(Player player) {
        if (player != playerInventory.player) {
            return null;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            if (contentHolder.openingDimension != null && !contentHolder.openingDimension
                    .equals(serverPlayer.serverLevel().dimension())) {
                return null;
            }
            ItemStack stack = PortableMapTerminalService.resolveInventoryStack(serverPlayer, terminalId());
            return stack.isEmpty() ? null : PortableMapTerminalData.ensureIdentity(stack);
        }
        return contentHolder.serverBound ? null : contentHolder.snapshot;
    }

    public boolean canRead(Player player) {
        return liveData(player) != null;
    }

    public boolean canModify(Player player) {
        return player != null && !player.isSpectator() && player.mayBuild() && canRead(player);
    }

    /**
     * When live data is gone, the view is reset to defaults so that no stale boards stay
     * displayed. Otherwise it goes through updateSnapshot, which also checks the id.
     */
    private void refreshFromLive() {
        PortableMapTerminalData live = contentHolder.serverBound
                ? liveData(playerInventory.player)
                : contentHolder.snapshot;
        if (live == null) {
            contentHolder.snapshot = PortableMapTerminalData.defaults();
            refreshTerminalView(contentHolder.snapshot);
            return;
        }
        updateSnapshot(live);
    }

    private void refreshTerminalView(PortableMapTerminalData snapshot) {
        // refreshTerminalView can be called before the ghost inventory is created, so it does
        // nothing in that case.
        if (ghostInventory == null) {
            return;
        }
        PortableMapTerminalData safe = snapshot == null ? PortableMapTerminalData.defaults() : snapshot;
        for (int board = 0; board < TERMINAL_SLOT_COUNT; board++) {
            PortableMapTerminalData.Slot slot = safe.slots().get(board);
            ghostInventory.setStackInSlot(board, boardStack(slot));
        }
    }

    /**
     * Rebuilds a display stack from slot data: the authenticated or plain board item, with the
     * board data applied (or empty board data when there is none), and a count forced to 1.
     */
    private static ItemStack boardStack(PortableMapTerminalData.Slot slot) {
        if (slot == null || !slot.present()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(slot.authenticated()
                ? AFNItems.AUTH_FREQUENCY_BOARD.get()
                : AFNItems.FREQUENCY_BOARD.get());
        BoardData board = slot.board() == null ? BoardData.empty() : slot.board();
        stack = board.applyTo(stack);
        stack.setCount(1);
        return stack;
    }

    @Override
    public void broadcastChanges() {
        // The server re-reads the terminal item before every sync, so changes made to the item
        // elsewhere show up in the ghost slots.
        if (contentHolder != null && contentHolder.serverBound) {
            refreshFromLive();
        }
        super.broadcastChanges();
    }

    @Override
    public void clicked(int slotId, int dragType, ClickType clickType, Player player) {
        // Shift-clicks on player slots use this menu's quickMoveStack, and all other player-slot
        // clicks use default handling. On terminal slots only PICKUP and QUICK_MOVE do anything,
        // and every other click type is dropped.
        if (!isTerminalSlot(slotId)) {
            if (clickType == ClickType.QUICK_MOVE) {
                quickMoveStack(player, slotId);
            } else {
                super.clicked(slotId, dragType, clickType, player);
            }
            return;
        }
        if (clickType == ClickType.PICKUP) {
            setReference(player, ghostSlot(slotId), getCarried());
        } else if (clickType == ClickType.QUICK_MOVE) {
            quickMoveStack(player, slotId);
        }
    }

    private void setReference(Player player, int ghostSlot, ItemStack carried) {
        // An empty carried stack clears the slot, a non-board is ignored, and an identical item
        // with the same components is a no-op. The server commits through the service, while the
        // client only predicts the change locally when the existing board is not
        // installation-locked.
        if (!canModify(player)) {
            return;
        }
        if (!carried.isEmpty() && !AFNItems.isBoard(carried)) {
            return;
        }
        ItemStack existing = ghostInventory.getStackInSlot(ghostSlot);
        if (ItemStack.isSameItemSameComponents(existing, carried)) {
            return;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            String status = PortableMapTerminalService.setBoardReference(serverPlayer, terminalId(), ghostSlot,
                    carried);
            finishTransaction(serverPlayer, status);
        } else if (!BoardData.isInstallationLocked(existing)) {
            ghostInventory.setStackInSlot(ghostSlot, carried.copyWithCount(1));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int menuSlot) {
        if (!canModify(player) || menuSlot < 0 || menuSlot >= slots.size()) {
            return ItemStack.EMPTY;
        }
        int ghostSlot = ghostSlot(menuSlot);
        if (ghostSlot >= 0) {
            setReference(player, ghostSlot, ItemStack.EMPTY);
            return ItemStack.EMPTY;
        }
        int firstEmpty = firstEmptyGhostSlot();
        if (firstEmpty >= 0) {
            setReference(player, firstEmpty, slots.get(menuSlot).getItem());
        }
        return ItemStack.EMPTY;
    }

    private int firstEmptyGhostSlot() {
        for (int ghostSlot = 0; ghostSlot < TERMINAL_SLOT_COUNT; ghostSlot++) {
            if (ghostInventory.getStackInSlot(ghostSlot).isEmpty()) {
                return ghostSlot;
            }
        }
        return -1;
    }

    /**
     * A non-empty status is shown as a translatable action-bar message. super.broadcastChanges is
     * called directly because refreshFromLive has just run, and the override would run it again.
     */
    private void finishTransaction(ServerPlayer player, String status) {
        String message = status == null ? "" : status;
        if (!message.isEmpty()) {
            player.displayClientMessage(Component.translatable(message), true);
        }
        refreshFromLive();
        super.broadcastChanges();
        if (sessionToken() != 0L) {
            PortableMapTerminalPackets.sendSnapshot(player, terminalId(), sessionToken(), message);
        }
    }

    @Override
    public void clearContents() {
        // Only the client clears the ghost slots. On the server they keep mirroring the terminal
        // data.
        if (!contentHolder.serverBound) {
            super.clearContents();
        }
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (player instanceof ServerPlayer serverPlayer) {
            // Ends the configuration session opened under this terminal id and token.
            PortableMapTerminalPackets.closeConfigurationSession(serverPlayer, terminalId(), sessionToken());
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // On the server the menu stays open only while liveData resolves. A client-created Context
        // is always serverBound false, so the client side stays valid.
        if (player instanceof ServerPlayer serverPlayer) {
            return liveData(serverPlayer) != null;
        }
        return !contentHolder.serverBound;
    }

    private static final class PlayerEditorSlot extends Slot {
        private final PortableMapTerminalMenu menu;

        private PlayerEditorSlot(PortableMapTerminalMenu menu, net.minecraft.world.entity.player.Inventory inventory,
                int slot, int x, int y) {
            super(inventory, slot, x, y);
            this.menu = menu;
        }

        @Override
        public boolean isActive() {
            return menu.editorSlotsActive;
        }
    }

    private static final class TerminalGhostSlot extends SlotItemHandler {
        private final PortableMapTerminalMenu menu;

        private TerminalGhostSlot(PortableMapTerminalMenu menu, net.neoforged.neoforge.items.ItemStackHandler handler,
                int slot, int x, int y) {
            super(handler, slot, x, y);
            this.menu = menu;
        }

        /**
         * Board slots need both flags, so hiding the editor also hides them.
         */
        @Override
        public boolean isActive() {
            return menu.editorSlotsActive && menu.frequencySlotsActive;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return AFNItems.isBoard(stack) && menu.canModify(menu.playerInventory.player);
        }

        /**
         * Players can never take the display stacks. Changes only go through clicked and
         * setReference.
         */
        @Override
        public boolean mayPickup(Player player) {
            return false;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }
}
