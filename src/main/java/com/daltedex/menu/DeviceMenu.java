/*
 * Provides the container menu for two ticketing device kinds: an invoice machine with two device
 * slots, the player inventory, two display-only board slots and a synced mold progress value, and
 * a ticket validator with 27 storage slots. On the server the menu wraps the block entity's
 * inventory. On the client it is built from a decoded snapshot with a local handler and no block
 * entity. Mold crafting needs beginMold, then repeated holdMold calls within the pulse timeout,
 * while broadcastChanges advances or cancels progress each tick. Board slots bypass normal clicks,
 * and edits go through the device and then refresh the open menu.
 */
package com.daltedex.menu;

import com.daltedex.AFNItems;
import com.daltedex.AFNMenus;
import com.daltedex.block.DeviceKind;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;
import com.daltedex.data.BoardData;
import com.daltedex.item.TicketItem;
import com.daltedex.network.MenuBoardHost;
import com.daltedex.network.device.DevicePackets;
import com.daltedex.network.device.DeviceSnapshotPayload;
import com.daltedex.ticket.TicketDieBehaviour;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public final class DeviceMenu extends AbstractContainerMenu implements MenuBoardHost {
    /**
     * Game ticks the mold must be held before the device is asked to craft the die.
     */
    public static final int MOLD_DURATION = 200;
    /**
     * If more than this many ticks pass since the last holdMold, the mold is cancelled.
     */
    private static final int MOLD_PULSE_TIMEOUT = 16;
    private static final int MOLD_STRIKE_INTERVAL = 32;
    public static final int MOLD_MATERIAL = 0;
    public static final int MOLD_RESULT = 1;
    /**
     * Board slot indices follow the 2 invoice device slots and the 36 player slots, which are
     * added before them.
     */
    public static final int INVOICE_BOARD_A = 38;
    public static final int INVOICE_BOARD_B = 39;

    public static final int INVOICE_WIDTH = 672;
    public static final int INVOICE_HEIGHT = 360;
    public static final int VALIDATOR_WIDTH = 176;
    public static final int VALIDATOR_HEIGHT = 168;

    private static final int VALIDATOR_PITCH = 18;
    private static final int INVOICE_PITCH = 22;

    private static final int INVOICE_PLAYER_X = 464;
    private static final int INVOICE_PLAYER_Y = 237;
    private static final int INVOICE_HOTBAR_Y = 319;

    private static final int VALIDATOR_STORAGE_X = 8;
    private static final int VALIDATOR_STORAGE_Y = 18;
    private static final int VALIDATOR_PLAYER_X = 8;
    private static final int VALIDATOR_PLAYER_Y = 85;
    private static final int VALIDATOR_HOTBAR_Y = 143;

    private final Inventory playerInventory;
    private final TicketingDeviceBlockEntity device;
    private final IItemHandlerModifiable deviceInventory;
    /**
     * Holds copies of the snapshot's two boards so the board slots can display them; those slots
     * refuse both placing and pickup.
     */
    private final SimpleContainer boardReferences = new SimpleContainer(2);
    private DeviceSnapshotPayload snapshot;
    private int deviceSlotCount;
    /**
     * 0 means idle, 1 to 199 means in progress, and 200 is set only after a successful craft; it
     * is synced to the client only for invoice machines.
     */
    private final DataSlot moldProgress = DataSlot.standalone();
    /**
     * -1 marks that no mold is running; every other mold field is meaningful only while this is 0
     * or more.
     */
    private long moldStart = -1L;
    private long moldPulse;
    private long moldSound;
    private long moldRevision;
    /**
     * Copy of the material taken at start; a held mold is cancelled if the slot no longer matches
     * it.
     */
    private ItemStack moldMaterial = ItemStack.EMPTY;

    public DeviceMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        // Client-side constructor: the snapshot comes from the open-menu buffer and no block
        // entity is available, so device is null.
        this(id, inventory, null, DeviceSnapshotPayload.STREAM_CODEC.decode(buffer));
    }

    public DeviceMenu(int id, Inventory inventory, TicketingDeviceBlockEntity source, DeviceSnapshotPayload initial) {
        super(AFNMenus.DEVICE.get(), id);
        this.playerInventory = inventory;
        this.device = source;
        this.snapshot = initial;

        // storageSlots throws for any kind without a container, so only the two listed kinds can
        // open this menu.
        int storageSlots = storageSlots(initial.kind());
        var clientInventory = storageSlots == 0 ? null : new ItemStackHandler(storageSlots);
        // The server edits the block entity's real inventory, while the client gets an empty
        // handler of the same size that slot sync fills.
        this.deviceInventory = storageSlots == 0 || source == null ? clientInventory : source.inventoryForMenu();
        addDeviceSlots();
        addPlayerSlots();
        // Slot order matters: device slots come first, then the 36 player slots, so the board
        // slots land at indices 38 and 39.
        if (kind().isInvoiceMachine()) {
            addSlot(new InvoiceBoardSlot(boardReferences, 0, 389, 270));
            addSlot(new InvoiceBoardSlot(boardReferences, 1, 409, 270));
            addDataSlot(moldProgress);
            syncBoardReferences();
        }
    }

    private static int storageSlots(DeviceKind kind) {
        return switch (kind) {
            case INVOICE_MACHINE -> 2;
            case TICKET_VALIDATOR -> 27;
            default -> throw new IllegalArgumentException("Device kind has no container: " + kind);
        };
    }

    private void addDeviceSlots() {
        if (kind().isInvoiceMachine()) {
            // Slot 0 is the mold material and accepts placement; slot 1 is the result and only
            // allows taking.
            addSlot(new DeviceItemSlot(this, deviceInventory, 0, 482, 71, true));
            addSlot(new DeviceItemSlot(this, deviceInventory, 1, 622, 71, false));
            deviceSlotCount = 2;
            return;
        }

        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                // Row-major index, so row 1 column 2 maps to handler slot 11.
                int index = column + row * 9;
                addSlot(new DeviceItemSlot(this, deviceInventory, index, VALIDATOR_STORAGE_X + column * VALIDATOR_PITCH,
                    VALIDATOR_STORAGE_Y + row * VALIDATOR_PITCH, true));
            }
        }
        deviceSlotCount = 27;
    }

    private void addPlayerSlots() {
        boolean invoice = kind().isInvoiceMachine();
        int startX = invoice ? INVOICE_PLAYER_X : VALIDATOR_PLAYER_X;
        int startY = invoice ? INVOICE_PLAYER_Y : VALIDATOR_PLAYER_Y;
        int hotbarY = invoice ? INVOICE_HOTBAR_Y : VALIDATOR_HOTBAR_Y;
        int pitch = invoice ? INVOICE_PITCH : VALIDATOR_PITCH;
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                // Main inventory slots 9 to 35 come before hotbar slots 0 to 8, so row 0 column 0
                // uses inventory slot 9.
                addSlot(new Slot(this.playerInventory, column + row * 9 + 9, startX + column * pitch, startY + row * pitch));
            }
        }

        for (int column = 0; column < 9; ++column) {
            addSlot(new Slot(this.playerInventory, column, startX + column * pitch, hotbarY));
        }
    }

    public DeviceKind kind() {
        return this.snapshot.kind();
    }

    public DeviceSnapshotPayload snapshot() {
        return this.snapshot;
    }

    public void updateSnapshot(DeviceSnapshotPayload payload) {
        // Payloads for a different position or kind are dropped so that a stale packet cannot
        // replace this menu's data.
        if (!isFor(payload)) {
            return;
        }
        this.snapshot = payload;
        syncBoardReferences();
    }

    public boolean isFor(DeviceSnapshotPayload payload) {
        return this.snapshot.pos().equals(payload.pos()) && this.snapshot.kind() == payload.kind();
    }

    public boolean isForDevice(TicketingDeviceBlockEntity source) {
        return device == source;
    }

    public int moldProgress() {
        return this.moldProgress.get();
    }

    public void beginMold(ServerPlayer player, long revision) {
        // A second begin while one is running is ignored, which keeps the original start time.
        if (moldStart >= 0L || !validMold(player, revision)) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        moldStart = moldPulse = moldSound = now;
        moldRevision = revision;
        moldMaterial = getSlot(MOLD_MATERIAL).getItem().copy();
        // Progress starts at 1 rather than 0 so the client can tell a running mold from an idle
        // one.
        moldProgress.set(1);
        strike(player, false);
    }

    public void holdMold(ServerPlayer player, long revision) {
        if (moldStart < 0L) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        // Any change of revision, a gap over 16 ticks, or a changed material ends the mold.
        if (revision != moldRevision || now - moldPulse > MOLD_PULSE_TIMEOUT || !validHeldMold(player)) {
            cancelMold();
            return;
        }
        moldPulse = now;
        // For example, start at tick 1000 and hold at tick 1200: 200 >= 200, so the device crafts;
        // cancelMold clears the state first, and then progress is set to 200 only on success.
        if (now - moldStart >= MOLD_DURATION) {
            boolean crafted = device.makeTicketDie(player, revision);
            cancelMold();
            if (crafted) {
                moldProgress.set(MOLD_DURATION);
                strike(player, true);
            }
            return;
        }
        // Strikes repeat every 32 ticks but stop once 168 ticks have elapsed, so the last regular
        // strike comes before the finishing sound.
        if (now - moldSound >= MOLD_STRIKE_INTERVAL && now - moldStart <= MOLD_DURATION - 32) {
            moldSound = now;
            strike(player, false);
        }
    }

    public void cancelMold() {
        moldStart = -1L;
        moldMaterial = ItemStack.EMPTY;
        moldProgress.set(0);
    }

    private boolean validMold(ServerPlayer player, long revision) {
        return device != null && player.containerMenu == this && stillValid(player)
            && device.canMakeTicketDie(player, revision) && !getSlot(MOLD_MATERIAL).getItem().isEmpty();
    }

    private boolean validHeldMold(ServerPlayer player) {
        return validMold(player, moldRevision) && ItemStack.matches(moldMaterial, getSlot(MOLD_MATERIAL).getItem());
    }

    private void strike(ServerPlayer player, boolean finished) {
        player.serverLevel().playSound(null, device.getBlockPos(),
            finished ? SoundEvents.ANVIL_LAND : SoundEvents.ANVIL_USE, SoundSource.BLOCKS, finished ? 0.45f : 0.24f,
            finished ? 1.0f : 0.84f);
    }

    @Override
    public void broadcastChanges() {
        // Runs only where the player is a ServerPlayer; this covers ticks between holds, so a
        // player who stops holding is cancelled after the timeout.
        if (moldStart >= 0L && playerInventory.player instanceof ServerPlayer player) {
            long now = player.serverLevel().getGameTime();
            if (now - moldPulse > MOLD_PULSE_TIMEOUT || !validHeldMold(player)) {
                cancelMold();
            } else {
                // Clamped to 1..199, so an elapsed 250 shows 199, and only a completed craft shows
                // 200.
                moldProgress.set(Math.clamp(now - moldStart, 1, MOLD_DURATION - 1));
            }
        }
        super.broadcastChanges();
    }

    public boolean canModify(Player player) {
        // On the client there is no block entity, so write access comes from the snapshot flag.
        if (device == null) {
            return snapshot.canWrite();
        }
        return player.mayBuild() && device.canWrite(player.getUUID());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Board slots never shift-click; out-of-range indices return empty.
        if (index < 0 || index >= slots.size() || afnBoardGroup(index) != null) return ItemStack.EMPTY;
        Slot clicked = slots.get(index);
        if (!clicked.hasItem()) return ItemStack.EMPTY;

        ItemStack current = clicked.getItem();
        ItemStack previous = current.copy();
        boolean moved;
        if (kind().isInvoiceMachine()) {
            if (index < deviceSlotCount) {
                // Device items go to the player's 36 slots, filling from the hotbar end first
                // because of the reverse flag.
                moved = canModify(player) && moveItemStackTo(current, deviceSlotCount, deviceSlotCount + 36, true);
            } else if (canModify(player) && TicketDieBehaviour.isDie(current) && moveItemStackTo(current, MOLD_MATERIAL, MOLD_MATERIAL + 1, false)) {
                moved = true;
            } else {
                // Otherwise items move between main inventory and hotbar; for an invoice machine
                // playerStart is 29, so index 29 and up is the hotbar.
                int playerStart = deviceSlotCount + 27;
                moved = index < playerStart ? moveItemStackTo(current, playerStart, playerStart + 9, false)
                    : moveItemStackTo(current, deviceSlotCount, playerStart, false);
            }
        } else {
            // On a validator, a player without write access cannot shift-click at all, and only
            // ticket items go into storage.
            if (!canModify(player)) return ItemStack.EMPTY;
            if (index < deviceSlotCount) {
                moved = moveItemStackTo(current, deviceSlotCount, deviceSlotCount + 36, true);
            } else if (current.getItem() instanceof TicketItem) {
                moved = moveItemStackTo(current, 0, deviceSlotCount, false);
            } else {
                return ItemStack.EMPTY;
            }
        }

        if (!moved) return ItemStack.EMPTY;
        // An emptied stack clears the slot, while a partial move writes the shrunk stack back
        // through setChanged.
        if (current.isEmpty()) {
            clicked.setByPlayer(ItemStack.EMPTY);
        } else {
            clicked.setChanged();
        }
        clicked.onTake(player, current);
        return previous;
    }

    @Override
    public void clicked(int slotIndex, int button, ClickType clickType, Player player) {
        // A board slot click never reaches the default logic; only a server-side pickup click by a
        // permitted player changes the device.
        if (afnBoardGroup(slotIndex) != null) {
            if (clickType == ClickType.PICKUP
                && player instanceof ServerPlayer serverPlayer && stillValid(player) && canModify(player)) {
                    ItemStack carried = getCarried();
                    // The cursor must be empty, which clears the board, or must hold a board;
                    // slotIndex minus 38 selects board 0 or 1.
                    if ((carried.isEmpty() || AFNItems.isBoard(carried))
                        && device.setInvoiceFrequencyBoard(serverPlayer, slotIndex - INVOICE_BOARD_A, carried)) {
                        DevicePackets.refreshOpenMenu(serverPlayer, device, snapshot.sessionToken());
                    }
            }
            return;
        }
        // Clicks on device slots are ignored for players without write access; player slots still
        // work.
        if (slotIndex >= 0 && slotIndex < deviceSlotCount && !canModify(player)) {
            return;
        }
        super.clicked(slotIndex, button, clickType, player);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Double-click collection skips board slots always, and skips device slots unless the
        // player may modify the device.
        return !(slot instanceof InvoiceBoardSlot) && (!(slot instanceof DeviceItemSlot) || canModify(playerInventory.player))
            && super.canTakeItemForPickAll(stack, slot);
    }

    @Override
    public boolean stillValid(Player player) {
        // The client copy has no block entity to check and always stays valid.
        if (device == null) {
            return true;
        }
        // The block entity must be unremoved, in the player's level and still at its position, the
        // player must be within 8 blocks (64 squared), and the player must have read access.
        return !device.isRemoved() && device.getLevel() == player.level()
            && player.level().getBlockEntity(device.getBlockPos()) == device
            && player.distanceToSqr(device.getBlockPos().getX() + 0.5D, device.getBlockPos().getY() + 0.5D,
                device.getBlockPos().getZ() + 0.5D) <= 64.0D && device.canRead(player.getUUID());
    }

    private void syncBoardReferences() {
        if (!kind().isInvoiceMachine()) {
            return;
        }
        // The stacks are copied so the display container does not share stack objects with the
        // snapshot.
        boardReferences.setItem(0, snapshot.boardA().copy());
        boardReferences.setItem(1, snapshot.boardB().copy());
    }

    @Override
    public BoardGroup afnBoardGroup(int index) {
        // Both board indices map to one group, and any other index returns null, which the other
        // board methods treat as not a board slot.
        return kind().isInvoiceMachine() && (index == INVOICE_BOARD_A || index == INVOICE_BOARD_B)
            ? new BoardGroup(0, 2) : null;
    }

    @Override
    public List<ItemStack> afnBoardGroupStacks(int index) {
        if (afnBoardGroup(index) == null) return List.of();
        // The client reads the synced copies, while the server reads the live boards from the
        // block entity.
        if (device == null) return List.of(boardReferences.getItem(0), boardReferences.getItem(1));
        return List.of(device.frequencyBoard(0), device.frequencyBoard(1));
    }

    @Override
    public boolean afnCanEditBoard(int index, Player player) {
        if (afnBoardGroup(index) == null || !stillValid(player) || !canModify(player)) return false;

        ItemStack board = device == null ? boardReferences.getItem(index - INVOICE_BOARD_A) : device.frequencyBoard(index - INVOICE_BOARD_A);
        // An empty or non-board slot cannot be edited; an auth board also requires write
        // permission from its own board data.
        return AFNItems.isBoard(board) && (!AFNItems.isAuthBoard(board) || BoardData.from(board).canWrite(player.getUUID()));
    }

    @Override
    public boolean afnSetBoard(int index, ItemStack board, Player player) {
        // Editing happens only on the server; after a successful edit the open menu is refreshed
        // with the current session token.
        if (!(player instanceof ServerPlayer serverPlayer) || !afnCanEditBoard(index, player)
            || !device.editFrequencyBoard(serverPlayer, index - INVOICE_BOARD_A, board)) {
            return false;
        }
        DevicePackets.refreshOpenMenu(serverPlayer, device, snapshot.sessionToken());
        return true;
    }

    /**
     * Display-only slot for a frequency board; all changes go through clicked and afnSetBoard.
     */
    private static final class InvoiceBoardSlot extends Slot {
        private InvoiceBoardSlot(SimpleContainer container, int slot, int x, int y) {
            super(container, slot, x, y);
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


    /**
     * Slot over the device handler that applies the menu's write checks on top of the handler's
     * own rules.
     */
    private static final class DeviceItemSlot extends SlotItemHandler {
        private final DeviceMenu menu;
        private final IItemHandlerModifiable inventory;
        private final int inventorySlot;
        private final boolean acceptsPlacement;

        private DeviceItemSlot(DeviceMenu menu, IItemHandlerModifiable itemHandler, int index, int x, int y, boolean acceptsPlacement) {
            super(itemHandler, index, x, y);
            this.menu = menu;
            inventory = itemHandler;
            inventorySlot = index;
            this.acceptsPlacement = acceptsPlacement;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Invoice slots take only dies, and only where placement is enabled; validator slots
            // take anything the handler allows.
            return acceptsPlacement && (!menu.kind().isInvoiceMachine() || TicketDieBehaviour.isDie(stack))
                && menu.canModify(menu.playerInventory.player) && super.mayPlace(stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            return menu.canModify(player) && super.mayPickup(player);
        }

        @Override
        public void set(ItemStack stack) {
            // Writes straight into the handler at the stored index.
            inventory.setStackInSlot(inventorySlot, stack);
        }

        @Override
        public void setChanged() {
            // Stores the current stack again so the handler records in-place edits, such as the
            // shrink done by quickMoveStack.
            inventory.setStackInSlot(inventorySlot, getItem());
        }
    }
}
