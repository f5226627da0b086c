/*
 * Runs the receiver's channel menu: the player's 36 inventory slots plus two one-item frequency
 * slots that mirror the boards of the selected channel. The client builds it from the view written
 * by writeView and sends numbered Action requests. The server applies each request in edit, saves
 * through XaeroReceiverService and answers with a Configuration carrying the same number, which
 * accept uses to end the client's busy state. Frequency slots hold copies rather than moved items,
 * and each change to them is written into the selected channel and saved at once.
 */
package com.daltedex.xaero;

import com.daltedex.AFNItems;
import com.daltedex.AFNMenus;
import com.daltedex.data.BoardData;
import com.daltedex.network.MenuBoardHost;
import com.daltedex.network.MenuBoardSessions;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class XaeroReceiverMenu extends AbstractContainerMenu implements MenuBoardHost {

    /** Compact channel list inventory-menu layout. */
    public static final int WIDTH = 176, HEIGHT = 225;
    public static final int INVENTORY_Y = 143;
    public static final int LIST_WIDTH = 112;

    private final Player owner;
    private final SimpleContainer frequencies = new SimpleContainer(2);
    /**
     * Replaced as a whole on each change, after which the frequencies container is reloaded from
     * its selected channel.
     */
    private XaeroReceiverChannels settings;
    /**
     * Client-only request counter; pending holds the number still awaiting a reply, and 0 means
     * none.
     */
    private int sequence;
    private int pending;

    public XaeroReceiverMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, inventory, XaeroReceiverChannels.readView(buffer));
    }

    public XaeroReceiverMenu(int containerId, Inventory inventory, XaeroReceiverChannels settings) {
        super(AFNMenus.XAERO_RECEIVER.get(), containerId);
        owner = inventory.player;
        this.settings = settings;
        loadSlots();

        // Slots are added in this order so the inventory gets menu indices 0 to 35 and the
        // frequency slots get 36 and 37, which clicked, quickMoveStack and the board-group methods
        // rely on.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, INVENTORY_Y + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inventory, col, 8 + col * 18, 201));

        for (int i = 0; i < 2; i++) {
            addSlot(new Slot(frequencies, i, 69 + i * 26, 35) {
                // Items cannot be taken out directly; these slots are filled and cleared only
                // through clicked, quickMoveStack and afnSetBoard.
                @Override public boolean mayPickup(Player player) { return false; }
                @Override public int getMaxStackSize() { return 1; }
                @Override public boolean isActive() { return !busy(); }
            });
        }
    }

    public static void write(RegistryFriendlyByteBuf buffer, XaeroReceiverChannels settings) {
        XaeroReceiverChannels.writeView(buffer, settings);
    }

    public XaeroReceiverChannels settings() {
        return settings;
    }

    public boolean worldMap() {
        return settings.current().settings().worldMap();
    }

    public boolean minimap() {
        return settings.current().settings().minimap();
    }

    public boolean longSignal() {
        return settings.current().settings().longSignal();
    }

    public boolean busy() {
        return owner.level().isClientSide && pending != 0;
    }

    public void send(int action, UUID channel, String name) {
        if (!owner.level().isClientSide)
            return;
        // Past Integer.MAX_VALUE the increment wraps negative, so the counter restarts at 1 and
        // never uses 0, which marks no pending request.
        int next = ++sequence;
        if (next <= 0) {
            sequence = 1;
            next = 1;
        }
        pending = next;
        PacketDistributor.sendToServer(new XaeroReceiverPackets.Action(containerId, next, channel, action, name));
    }

    public void accept(XaeroReceiverPackets.Configuration payload) {
        if (payload.containerId() != containerId)
            return;
        settings = payload.settings();
        loadSlots();
        // A reply to an older request still updates the view but leaves the client busy until the
        // latest one is answered.
        if (payload.sequence() == pending)
            pending = 0;
    }

    private void loadSlots() {
        frequencies.setItem(0, settings.current().settings().first());
        frequencies.setItem(1, settings.current().settings().second());
    }

    /**
     * Sends the new state to the owning client with the given number; board changes pass 0, which
     * never matches a pending request.
     */
    public void refresh(XaeroReceiverChannels updated, int seq) {
        settings = updated;
        loadSlots();
        if (owner instanceof ServerPlayer sp)
            PacketDistributor.sendToPlayer(sp, new XaeroReceiverPackets.Configuration(containerId, seq, settings));
        broadcastChanges();
    }

    private void save(Player player, int seq) {
        if (player instanceof ServerPlayer sp)
            refresh(XaeroReceiverService.save(sp, settings), seq);
    }

    public void edit(ServerPlayer player, XaeroReceiverPackets.Action request) {
        if (!stillValid(player))
            return;
        XaeroReceiverChannels.Entry target = settings.get(request.channelId());
        // An unknown channel still gets a reply with the unchanged state, so the client's pending
        // request is answered.
        if (target == null) {
            refresh(settings, request.sequence());
            return;
        }
        XaeroReceiverData data = target.settings();
        // Actions: 0 select, 1 add, 2 remove, 3 rename, 4 world map, 5 minimap, 6 long signal
        switch (request.action()) {
            case 0 -> settings = settings.select(target.id());
            case 1 -> settings = settings.add();
            // A channel is kept when either of its boards is installation-locked.
            case 2 -> {
                if (!BoardData.isInstallationLocked(data.first()) && !BoardData.isInstallationLocked(data.second()))
                    settings = settings.remove(target.id());
            }
            case 3 -> {
                // Names containing control characters are ignored; the Entry constructor also
                // strips spaces and checks the length.
                if (!request.name().chars().anyMatch(Character::isISOControl))
                    settings = settings.replace(target.withName(request.name()));
            }
            case 4 -> settings = settings.replace(target.withSettings(
                data.withDisplay(!data.worldMap(), data.minimap())));
            case 5 -> settings = settings.replace(target.withSettings(
                data.withDisplay(data.worldMap(), !data.minimap())));
            case 6 -> settings = settings.replace(target.withSettings(
                data.withLongSignal(!data.longSignal())));
            // Unknown actions change nothing but are still saved and answered below.
            default -> {
            }
        }
        MenuBoardSessions.close(player, 0L);
        save(player, request.sequence());
    }

    /**
     * Puts a one-item copy of stack into the frequency slot without taking it from the player, and
     * an empty stack clears the slot. It is refused when the slot's current board is
     * installation-locked, or when the new stack is an auth board the player cannot read.
     */
    private boolean replace(int slot, ItemStack stack, Player player) {
        if (!stillValid(player))
            return false;
        if (BoardData.isInstallationLocked(frequencies.getItem(slot)))
            return false;
        if (AFNItems.isAuthBoard(stack) && !BoardData.from(stack).canRead(player.getUUID()))
            return false;
        frequencies.setItem(slot, XaeroReceiverData.single(stack));
        XaeroReceiverChannels.Entry current = settings.current();
        XaeroReceiverData data = current.settings();
        settings = settings.replace(current.withSettings(data.withFrequencies(
            frequencies.getItem(0), frequencies.getItem(1))));
        save(player, 0);
        return true;
    }

    @Override
    public void clicked(int slot, int dragType, ClickType clickType, Player player) {
        if (!stillValid(player) || busy())
            return;
        // Menu indices 36 and 37 are the frequency slots: shift-click clears one, and left or
        // right click copies the carried stack into it, leaving the carried stack as it is.
        if (slot >= 36 && slot < 38) {
            if (clickType == ClickType.QUICK_MOVE)
                replace(slot - 36, ItemStack.EMPTY, player);
            else if (clickType == ClickType.PICKUP && (dragType == 0 || dragType == 1))
                replace(slot - 36, getCarried(), player);
            return;
        }
        super.clicked(slot, dragType, clickType, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || busy() || index < 0 || index >= slots.size())
            return ItemStack.EMPTY;
        if (index >= 36) {
            replace(index - 36, ItemStack.EMPTY, player);
        } else if (getSlot(index).hasItem()) {
            // Picks the first empty frequency slot; when both hold boards, the shift-click does
            // nothing.
            int target = frequencies.getItem(0).isEmpty() ? 0 : frequencies.getItem(1).isEmpty() ? 1 : -1;
            if (target >= 0)
                replace(target, getSlot(index).getItem(), player);
        }
        // Returning EMPTY every time stops the base menu from repeating the shift-click.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        // Double-click collecting and drag spreading skip the frequency slots, so items reach them
        // only through replace or afnSetBoard.
        return slot.index < 36 && super.canTakeItemForPickAll(carried, slot);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        return slot.index < 36 && super.canDragTo(slot);
    }

    @Override
    public boolean stillValid(Player player) {
        // On the server, the menu also becomes invalid once XaeroReceiverService.available stops
        // holding for the player.
        return player == owner && !player.isSpectator()
            && (player.level().isClientSide || player instanceof ServerPlayer sp
                    && XaeroReceiverService.available(sp));
    }

    @Override
    public BoardGroup afnBoardGroup(int slot) {
        return slot >= 36 && slot < 38 ? new BoardGroup(0, 2) : null;
    }

    @Override
    public List<ItemStack> afnBoardGroupStacks(int slot) {
        return afnBoardGroup(slot) == null
            ? List.of() : List.of(frequencies.getItem(0), frequencies.getItem(1));
    }

    @Override
    public boolean afnCanEditBoard(int slot, Player player) {
        // Every auth board in the pair must let the player write; plain boards need no check.
        return !busy() && afnBoardGroup(slot) != null && stillValid(player)
            && afnBoardGroupStacks(slot).stream()
                .filter(AFNItems::isAuthBoard)
                .allMatch(stack -> BoardData.from(stack).canWrite(player.getUUID()));
    }

    @Override
    public boolean afnSetBoard(int slot, ItemStack board, Player player) {
        if (!afnCanEditBoard(slot, player) || !AFNItems.isBoard(board))
            return false;
        // afnCanEditBoard has already limited slot to 36 or 37, which map to frequency index 0 or
        // 1.
        frequencies.setItem(slot - 36, XaeroReceiverData.single(board));
        XaeroReceiverChannels.Entry current = settings.current();
        XaeroReceiverData data = current.settings();
        settings = settings.replace(current.withSettings(data.withFrequencies(
            frequencies.getItem(0), frequencies.getItem(1))));
        save(player, 0);
        return true;
    }

}
