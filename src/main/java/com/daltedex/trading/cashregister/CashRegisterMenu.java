/*
 * Menu for configuring a cash register: one read-only cash slot showing the register's notes,
 * above the player's inventory. The server opens it after an access check, sending a random
 * session id with the current price and duration, which the client constructor reads back in the
 * same order. Clicks on the cash slot are handled by hand on the server to withdraw or deposit
 * notes through the register. Configuration packets are applied only when they name this menu's
 * container id and session.
 */
package com.daltedex.trading.cashregister;

import com.daltedex.AFNMenus;
import com.daltedex.ticket.TicketFundingReceipt;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class CashRegisterMenu extends AbstractContainerMenu {
    /**
     * Slot layout: 0 is the cash slot, 1 to 27 the main inventory, 28 to 36 the hotbar, and 37 is
     * one past the last slot.
     */
    private static final int CASH = 0;
    private static final int PLAYER_START = 1;
    private static final int HOTBAR = 28;
    private static final int END = 37;

    private final Player viewer;
    @Nullable private final CashRegisterBlockEntity register;
    /**
     * Random for each opening; a Configure packet must repeat it, so a packet meant for an earlier
     * menu that reused the container id is ignored.
     */
    private final long session;
    private final String initialPrice;
    private final int initialDuration;

    /**
     * Client-side constructor: no register exists here, so the cash slot falls back to its own
     * one-slot container, which the menu's slot sync fills.
     */
    public CashRegisterMenu(final int id, final Inventory inventory, final RegistryFriendlyByteBuf buffer) {
        this(id, inventory, null, buffer.readLong(), buffer.readUtf(), buffer.readVarInt());
    }

    private CashRegisterMenu(final int id, final Inventory inventory,
            @Nullable final CashRegisterBlockEntity register, final long session,
            final String initialPrice, final int initialDuration) {
        super(AFNMenus.CASH_REGISTER.get(), id);
        this.viewer = inventory.player;
        this.register = register;
        this.session = session;
        this.initialPrice = initialPrice;
        this.initialDuration = initialDuration;
        addSlot(new Slot(new SimpleContainer(1), CASH, 8, 38) {
            // On the server the slot shows the register's sample; placing and taking are refused
            // so only the custom click handling moves notes.
            @Override public ItemStack getItem() { return register == null ? super.getItem() : register.sample(); }
            @Override public boolean mayPlace(final ItemStack item) { return false; }
            @Override public boolean mayPickup(final Player player) { return false; }
        });
        // Player inventory indices 9 to 35 fill menu slots 1 to 27, then hotbar indices 0 to 8
        // fill slots 28 to 36.
        for (int i = 0; i < 27; i++) addSlot(new Slot(inventory, i + 9, 8 + (i % 9) * 18, 85 + (i / 9) * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 8 + i * 18, 143));
    }

    public static void open(final ServerPlayer player, final CashRegisterBlockEntity register) {
        if (!register.mayConfigure(player)) {
            CashRegisterBlockEntity.tell(player, "locked");
            return;
        }
        final long session = ThreadLocalRandom.current().nextLong();
        final String price = register.priceText();
        final int duration = register.duration();
        // The buffer is written in the order the client constructor reads it: session, price text,
        // duration.
        player.openMenu(new SimpleMenuProvider((id, inventory, viewer) -> new CashRegisterMenu(
                id, inventory, register, session, price, duration),
            Component.translatable("gui.create_afn.cash_register.title")),
            buffer -> buffer.writeLong(session).writeUtf(price).writeVarInt(duration));
    }

    public String initialPrice() { return initialPrice; }
    public int initialDuration() { return initialDuration; }
    public ItemStack currencySample() { return getSlot(CASH).getItem(); }
    long session() { return session; }

    @Override
    public boolean stillValid(final Player player) {
        // On the client only the viewing player counts; on the server the player must still pass
        // the register's configure check, so losing access ends the menu.
        return player == viewer && (register == null
            ? player.level().isClientSide()
            : player instanceof ServerPlayer server && register.mayConfigure(server));
    }

    void configure(final ServerPlayer player, final CashRegisterPackets.Configure request) {
        if (request.menu() != containerId || request.session() != session || !stillValid(player) || register == null) return;
        // Empty price text or a zero duration keeps the register's current value.
        final String amount = request.price().isEmpty() ? register.priceText() : request.price();
        final int seconds = request.duration() == 0 ? register.duration() : request.duration();
        if (!register.configure(player, amount, seconds)) CashRegisterBlockEntity.tell(player, "invalid_amount");
    }

    @Override
    public void clicked(final int index, final int button, final ClickType type, final Player player) {
        if (!stillValid(player)) return;
        // Cash slot clicks act only on the server with a register; quick moves and left or right
        // pickups are served, and other click types do nothing.
        if (index == CASH) {
            if (register != null && player instanceof ServerPlayer server) {
                if (type == ClickType.QUICK_MOVE) quickMoveStack(player, index); else if (type == ClickType.PICKUP && (button == 0 || button == 1)) clickCash(server, button);
            }
        } else super.clicked(index, button, type, player);
    }

    private void clickCash(final ServerPlayer player, final int button) {
        final ItemStack carried = getCarried();
        // An empty cursor takes notes, capped at one item stack; a right click takes half rounded
        // up, so 64 gives 32 and 5 gives 3.
        if (carried.isEmpty()) {
            final ItemStack notes = register.firstNotes(player);
            if (notes.isEmpty()) return;
            int count = Math.min(notes.getCount(), notes.getMaxStackSize());
            if (button == 1) count = Math.ceilDiv(count, 2);
            register.withdraw(player, count);
            setCarried(notes.copyWithCount(count));
        } else {
            // A left click offers the whole carried stack and a right click one note; the cursor
            // shrinks only if the register takes them.
            final int count = button == 1 ? 1 : carried.getCount();
            if (register.deposit(player, carried.copyWithCount(count))) setCarried(carried.copyWithCount(carried.getCount() - count));
            else CashRegisterBlockEntity.tell(player, "wrong_currency");
        }
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        if (!(player instanceof ServerPlayer server) || register == null || !stillValid(player) || index < 0 || index >= END) return ItemStack.EMPTY;
        // Shift-clicking the cash slot sends the first notes to the player through a receipt, and
        // only the count it commits is withdrawn from the register.
        if (index == CASH) {
            final ItemStack notes = register.firstNotes(server);
            if (notes.isEmpty()) return ItemStack.EMPTY;
            final TicketFundingReceipt receiver = new TicketFundingReceipt(server);
            final int moved = receiver.receive(notes);
            if (moved <= 0 || !receiver.commit()) return ItemStack.EMPTY;
            register.withdraw(server, moved);
            receiver.reportOverflow();
            return notes.copyWithCount(1);
        }
        final Slot slot = slots.get(index);
        final ItemStack stack = slot.getItem();
        if (stack.isEmpty()) return ItemStack.EMPTY;
        final ItemStack previous = stack.copy();
        // Accepted currency from the inventory goes into the register whole; anything else moves
        // between the main inventory and the hotbar.
        if (register.accepts(stack)) {
            if (!register.deposit(server, stack)) return ItemStack.EMPTY;
            slot.setByPlayer(ItemStack.EMPTY);
        } else if (!moveItemStackTo(stack, index < HOTBAR ? HOTBAR : PLAYER_START, index < HOTBAR ? END : HOTBAR, false)) return ItemStack.EMPTY;
        else if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return previous;
    }

    /**
     * Drag-splitting and double-click gathering skip the cash slot so they neither fill nor empty
     * the display.
     */
    @Override public boolean canDragTo(final Slot slot) { return slot.index != CASH && super.canDragTo(slot); }
    @Override public boolean canTakeItemForPickAll(final ItemStack stack, final Slot slot) { return slot.index != CASH && super.canTakeItemForPickAll(stack, slot); }
}
