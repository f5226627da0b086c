/*
 * Runs the menu for managing a trade counter block, on both sides of the connection. On the server
 * it wraps the counter's cargo, cash and futures inventories. On the client it is built from a
 * session id and an NBT snapshot read from the open buffer, with empty placeholder handlers. The
 * futurePanel flag decides whether the cargo and cash slots or the futures slots are active. The
 * server republishes the snapshot to the viewer every tenth broadcast and after each request that
 * apply accepts past its rate limit, and receive accepts only packets that match the container id
 * and session.
 */
package com.daltedex.trading.ui;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.AFNMenus;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketFundingReceipt;
import com.daltedex.trading.InventoryPlan;
import com.daltedex.trading.TradeGoods;
import com.daltedex.trading.counter.TradeCounterBlockEntity;
import com.daltedex.trading.train.TrainFuturesExchange;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;
import net.neoforged.neoforge.items.wrapper.PlayerMainInvWrapper;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class TradeCounterMenu extends AbstractContainerMenu {
    /**
     * Menu index layout: 0-19 cargo, 20 cash, 21-47 player main inventory, 48-56 hotbar, 57-76
     * futures, with FUTURE_END exclusive.
     */
    private static final int CARGO_SLOTS = 20;
    public static final int CASH = 20;
    private static final int PLAYER_START = 21;
    public static final int FUTURE_START = 57;

    private static final int FUTURE_END = 77;

    /**
     * canUse rejects every player other than this one.
     */
    private final Player viewer;
    @Nullable
    private final TradeCounterBlockEntity counter;
    /**
     * Drawn at random on each open, so packets from an earlier menu that reused the same container
     * id are ignored.
     */
    private final long session;
    private CompoundTag snapshot;
    private int syncDelay;
    private boolean rejected;
    /**
     * 0 means no reply, 1 means the save was accepted and -1 means it was rejected; takeSaveResult
     * clears it.
     */
    private int saveResult;
    private boolean futurePanel;
    /**
     * Starting at Long.MIN_VALUE makes the first request always open a fresh per-tick counter.
     */
    private long lastActionTick = Long.MIN_VALUE;
    private int actionsThisTick;

    public TradeCounterMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Reads the session and then the snapshot, in the order open writes them.
        this(id, inv, null, buf.readLong(), buf.readNbt());
    }

    private TradeCounterMenu(int id, Inventory inv, @Nullable TradeCounterBlockEntity counter, long session, @Nullable CompoundTag snapshot) {
        super(AFNMenus.TRADE_COUNTER.get(), id);
        this.viewer = inv.player;
        this.counter = counter;
        this.session = session;
        // A null snapshot becomes an empty tag, so lookups such as futureCounts still work.
        this.snapshot = snapshot == null ? new CompoundTag() : snapshot;
        var cargo = counter == null ? new ItemStackHandler(CARGO_SLOTS) : counter.cargo();
        for (int i = 0; i < CARGO_SLOTS; i++) {
            // Grid of five columns: slot 7 sits in column 7 % 5 = 2, row 7 / 5 = 1.
            int x = TradeUiLayout.coord(0, "counterCargo", "origin") + TradeUiLayout.coord(0, "counterCargo", "itemInset") + i % 5 * TradeUiLayout.coord(0, "counterCargo", "stride");
            int y = TradeUiLayout.coord(1, "counterCargo", "origin") + TradeUiLayout.coord(1, "counterCargo", "itemInset") + i / 5 * TradeUiLayout.coord(1, "counterCargo", "stride");
            addSlot(new SlotItemHandler(cargo, i, x, y) {
                @Override
                public boolean isActive() {
                    return !futurePanel();
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Cargo can only be taken out through these slots, never placed in.
                    return false;
                }

                @Override
                public boolean mayPickup(Player player) {
                    return canUse(player) && super.mayPickup(player);
                }

                @Override
                public void setChanged() {
                    // Reports changes to the counter; on the client there is no counter, so
                    // nothing happens.
                    TradeCounterMenu.this.changed();
                }
            });
        }
        TradeUiLayout.Box money = TradeUiLayout.box("counter", "money");
        // Backed by a one-slot dummy handler; clicks are handled by clickCash, not by the slot
        // itself.
        addSlot(new SlotItemHandler(new ItemStackHandler(1), 0, money.x() + 1, money.y() + 1) {
            @Override
            public boolean isActive() {
                return !futurePanel();
            }

            @Override
            public ItemStack getItem() {
                // On the server it shows a single item of the counter's cash stack.
                return counter == null ? super.getItem() : counter.cash().getStackInSlot(0).copyWithCount(1);
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean mayPickup(Player player) {
                // hasItem reads getItem, so pickup needs the counter to hold cash.
                return canUse(player) && hasItem();
            }
        });
        int invX = TradeUiLayout.coord(0, "counter", "inventoryOrigin") + 1;
        int invY = TradeUiLayout.coord(1, "counter", "inventoryOrigin") + 1;
        int barX = TradeUiLayout.coord(0, "counter", "hotbarOrigin") + 1;
        int barY = TradeUiLayout.coord(1, "counter", "hotbarOrigin") + 1;
        // Container indices 9-35 are the main inventory and 0-8 the hotbar, placed in 18-pixel
        // cells.
        for (int i = 0; i < 27; i++) {
            addSlot(new Slot(inv, i + 9, invX + i % 9 * 18, invY + i / 9 * 18));
        }
        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(inv, i, barX + i * 18, barY));
        }
        // Future slots, only shown while the future panel is open; on the server
        // they mirror the counter's futures inventory.
        var futures = new ItemStackHandler(20);
        for (int i = 0; i < 20; i++) {
            int futureSlot = i;
            TradeUiLayout.Box box = futureSlotBox(i);
            var slot = new SlotItemHandler(futures, i, box.x() + 1, box.y() + 1) {
                @Override
                public boolean isActive() {
                    return futurePanel();
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    return futurePanel() && TrainFuturesExchange.isFuture(stack);
                }

                @Override
                public boolean mayPickup(Player player) {
                    return futurePanel() && canUse(player);
                }

                @Override
                public ItemStack getItem() {
                    // While the panel is closed the server reports these slots as empty; when it
                    // is open they show one item per stored stack.
                    return counter == null ? super.getItem() : futurePanel() ? counter.futures().getStackInSlot(futureSlot).copyWithCount(1) : ItemStack.EMPTY;
                }
            };
            addSlot(slot);
        }
    }

    public static TradeUiLayout.Box futureSlotBox(int index) {
        // Two rows of ten cells; index 13 gives x = 24 + 3 * 28 = 108 and y = 53 + 1 * 40 = 93.
        return new TradeUiLayout.Box(24 + index % 10 * 28, 53 + index / 10 * 40, 18, 18);
    }

    public boolean futurePanel() {
        return futurePanel;
    }

    /**
     * Set by apply when a FUTURES request arrives.
     */
    void setFuturePanel(boolean open) {
        futurePanel = open;
    }

    public int[] futureCounts() {
        // Gives an empty array until publish has sent counts, which it only does while the panel
        // is open.
        return snapshot.getIntArray("FutureCounts");
    }

    /**
     * The snapshot stored in the menu and the one sent to the client both have "Records" removed.
     */
    public static void open(ServerPlayer player, TradeCounterBlockEntity counter) {
        if (!counter.mayManage(player)) return;
        long session = ThreadLocalRandom.current().nextLong();
        CompoundTag snapshot = counter.menuSnapshot();
        snapshot.remove("Records");
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> new TradeCounterMenu(id, inv, counter, session, snapshot), Component.translatable("block.create_afn.trade_counter")),
                buf -> {
                    buf.writeLong(session);
                    buf.writeNbt(snapshot);
                });
    }

    @Override
    public boolean stillValid(Player player) {
        return canUse(player);
    }

    private boolean canUse(Player player) {
        // On the client any player other than the viewer, or a spectator, is refused; otherwise
        // the client accepts only when it has no counter.
        if (viewer != player || player.isSpectator()) return false;
        if (player.level().isClientSide) return counter == null;
        // On the server the block entity must still be in place in a loaded chunk, the player must
        // be within 8 blocks (8² = 64) and mayManage must pass.
        return counter != null && !counter.isRemoved() && counter.getLevel() == player.level()
                && player.level().hasChunkAt(counter.getBlockPos())
                && player.level().getBlockEntity(counter.getBlockPos()) == counter
                && player.distanceToSqr(counter.getBlockPos().getCenter()) <= 64
                && player instanceof ServerPlayer p && counter.mayManage(p);
    }

    @Override
    public void clicked(int slot, int button, ClickType type, Player player) {
        if (!canUse(player)) return;
        // While the futures panel is open, clicks on cargo and the cash slot are dropped.
        if (futurePanel() && slot >= 0 && slot < PLAYER_START) return;
        // Futures slots skip vanilla handling: a quick move goes to shiftFuture and a plain left
        // or right click goes to clickFuture.
        if (slot >= FUTURE_START && slot < FUTURE_END) {
            if (counter == null || !futurePanel()) return;
            if (type == ClickType.QUICK_MOVE) quickMoveStack(player, slot);
            else if (type == ClickType.PICKUP && (button == 0 || button == 1)) clickFuture(slot - FUTURE_START, button);
            return;
        }
        if (futurePanel() && type == ClickType.QUICK_MOVE) {
            quickMoveStack(player, slot);
            return;
        }
        // Only plain left or right clicks on the cash slot act, and only on the server; a quick
        // move falls through to the vanilla handling that calls quickMoveStack.
        if (slot == CASH && type != ClickType.QUICK_MOVE) {
            if (counter != null && type == ClickType.PICKUP && (button == 0 || button == 1)) {
                clickCash(button);
            }
            return;
        }
        super.clicked(slot, button, type, player);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        // Keeps double-click collecting away from cash, futures and hidden slots.
        return slot.index != CASH && slot.index < FUTURE_START && slot.isActive()
                && super.canTakeItemForPickAll(carried, slot);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        return slot.index < FUTURE_START && slot.isActive() && super.canDragTo(slot);
    }

    private void clickFuture(int slot, int button) {
        var futures = counter.futures();
        ItemStack cursor = getCarried();
        if (cursor.isEmpty()) {
            ItemStack stored = futures.getStackInSlot(slot);
            // An empty cursor takes at most one stack; a right click takes half, rounded up, so 5
            // stored gives 3.
            int batch = Math.min(stored.getCount(), stored.getMaxStackSize());
            setCarried(futures.extractItem(slot, button == 0 ? batch : Math.ceilDiv(batch, 2), false));
            return;
        }
        if (!TrainFuturesExchange.isFuture(cursor)) return;
        int offered = button == 0 ? cursor.getCount() : 1;
        var remainder = futures.insertItem(slot, cursor.copyWithCount(offered), false);
        // The cursor keeps what the handler refused: carrying 10 and inserting all with 4 left
        // over leaves 10 - (10 - 4) = 4.
        setCarried(cursor.copyWithCount(cursor.getCount() - (offered - remainder.getCount())));
    }

    private void shiftFuture(Player player, int index) {
        // Both sides are staged in InventoryPlans and written only by commit, after the append and
        // the remove have both succeeded.
        var tickets = new InventoryPlan(counter.futures());
        var items = new InventoryPlan(new PlayerMainInvWrapper(player.getInventory()));
        if (index >= FUTURE_START) {
            int slot = index - FUTURE_START;
            ItemStack stored = tickets.get(slot);
            int moved = items.append(stored, stored.getCount());
            if (moved > 0 && tickets.remove(slot, moved)) InventoryPlan.commit(tickets, items);
            return;
        }
        // Cargo and cash indices have no futures path.
        if (index < PLAYER_START) return;
        // Turns the menu index into the inventory index (0-35) that PlayerMainInvWrapper uses.
        int slot = slots.get(index).getContainerSlot();
        ItemStack offered = items.get(slot);
        if (!TrainFuturesExchange.isFuture(offered)) return;
        int moved = tickets.append(offered, offered.getCount());
        if (moved > 0 && items.remove(slot, moved)) InventoryPlan.commit(tickets, items);
    }

    private void clickCash(int button) {
        var cash = counter.cash();
        ItemStack cursor = getCarried();
        if (cursor.isEmpty()) {
            ItemStack notes = cash.getStackInSlot(0);
            if (notes.isEmpty()) return;
            // Same split as clickFuture: a left click takes a full stack and a right click takes
            // half, rounded up.
            int batch = Math.min(notes.getCount(), notes.getMaxStackSize());
            setCarried(cash.extractItem(0, button == 0 ? batch : Math.ceilDiv(batch, 2), false));
            return;
        }
        int count = button == 0 ? cursor.getCount() : 1;
        // A left click offers the whole cursor and a right click offers one; the cursor keeps
        // whatever depositCash returns.
        setCarried(counter.depositCash(cursor, count));
    }

    // Quick-move cash into the player's funded tickets; the notes are only
    // removed when the receipt commits.
    private ItemStack shiftCash(ServerPlayer player) {
        var cash = counter.cash();
        ItemStack original = cash.getStackInSlot(0);
        if (original.isEmpty()) return ItemStack.EMPTY;
        var recipient = new TicketFundingReceipt(player);
        // receive reports how many notes the player's tickets can take, and the cash slot loses
        // them only if the staged removal and the receipt commit both succeed.
        int moved = recipient.receive(original);
        var source = new InventoryPlan(cash);
        if (moved == 0 || !source.remove(0, moved) || !recipient.commit(source)) return ItemStack.EMPTY;
        recipient.reportOverflow();
        // A one-count copy, rather than EMPTY, lets vanilla's quick-move loop call again while
        // cash of the same item remains.
        return original.copyWithCount(1);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Indices from clicks are range-checked, so out-of-range values return EMPTY.
        if (!canUse(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        if (futurePanel()) {
            // With the panel open, every quick move is a futures transfer and returns EMPTY, so
            // the vanilla loop stops.
            if (counter != null) shiftFuture(player, index);
            return ItemStack.EMPTY;
        }
        if (index >= FUTURE_START) return ItemStack.EMPTY;
        if (index == CASH) {
            return counter == null || !(player instanceof ServerPlayer server) ? ItemStack.EMPTY : shiftCash(server);
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack source = slot.getItem();
        ItemStack original = source.copy();
        if (index < PLAYER_START) {
            // Cargo goes to the player inventory, filling from the hotbar end first.
            if (!moveItemStackTo(source, PLAYER_START, FUTURE_START, true)) return ItemStack.EMPTY;
        } else {
            // Cash tender from the player inventory is deposited into the counter instead of being
            // moved between slots.
            if (counter != null && TradeCounterBlockEntity.isCashTender(source)) {
                ItemStack remainder = counter.depositCash(source, source.getCount());
                source.setCount(remainder.getCount());
            } else if (index < 48) {
                if (!moveItemStackTo(source, 48, FUTURE_START, false)) return ItemStack.EMPTY;
            } else if (!moveItemStackTo(source, PLAYER_START, 48, false)) {
                return ItemStack.EMPTY;
            }
        }
        if (source.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // An unchanged count returns EMPTY, which ends the vanilla quick-move loop.
        if (source.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, source);
        return original;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // The countdown only runs while the server-side viewer may still use the menu; every tenth
        // call makes an unforced publish, which sends only if the snapshot changed.
        if (counter != null && viewer instanceof ServerPlayer player && canUse(player) && --syncDelay <= 0) {
            syncDelay = 10;
            publish(player, false, false);
        }
    }

    public CompoundTag snapshot() {
        return snapshot;
    }

    public Player player() {
        return viewer;
    }

    public boolean rejected() {
        return rejected;
    }

    public long session() {
        return session;
    }

    public int takeSaveResult() {
        int result = saveResult;
        saveResult = 0;
        return result;
    }

    private void changed() {
        if (counter != null) counter.menuInventoryChanged();
    }

    void receive(TradeUiPackets.State state) {
        // Applies only on the client, and only to a packet for this container id and session.
        if (counter != null || state.menu() != containerId || state.session() != session) return;
        snapshot = state.snapshot();
        rejected = state.rejected();
        // The SaveReply flag turns this packet into a one-time save outcome for takeSaveResult.
        if (snapshot.getBoolean("SaveReply")) saveResult = rejected ? -1 : 1;
    }

    void apply(ServerPlayer player, TradeUiPackets.Request request) {
        if (request.menu() != containerId || request.session() != session || counter == null || !canUse(player)) return;
        long now = player.level().getGameTime();
        if (now != lastActionTick) {
            lastActionTick = now;
            actionsThisTick = 0;
        }
        boolean save = request.kind() == TradeUiPackets.Kind.SAVE;
        // The ninth and later requests within one game tick are dropped; a dropped save still gets
        // a forced rejected reply.
        if (++actionsThisTick > 8) {
            if (save) publish(player, true, true, true);
            return;
        }
        boolean done = switch (request.kind()) {
            case ACTION -> counter.manage(player, request.action());
            case CURRENCY -> TicketData.parse(request.currency()).filter(c -> counter.setCurrency(player, c)).isPresent();
            case FUTURES -> {
                // A quantity of 1 opens the panel; any other value closes it.
                setFuturePanel(request.quantity() == 1);
                yield true;
            }
            case SAVE -> {
                var item = BuiltInRegistries.ITEM.getOptional(request.item());
                if (item.isEmpty()) yield false;
                var sample = new ItemStack(item.get());
                // With a currency given, the sample must be the ticket item and the ticket must be
                // tradable before its data is attached.
                if (request.currency() != null) {
                    var ticket = TicketData.parse(request.currency()).filter(TradeGoods::isTradableTicket).orElse(null);
                    if (ticket == null || !sample.is(AFNItems.TICKET.get())) yield false;
                    sample.set(AFNDataComponents.TICKET_DATA, ticket.toTag());
                }
                yield counter.configure(player, sample, request.quantity(), request.price());
            }
        };
        // Every handled request forces a reply, marked rejected when the action failed.
        publish(player, true, !done, save);
    }

    private void publish(ServerPlayer player, boolean force, boolean reject) {
        publish(player, force, reject, false);
    }

    private void publish(ServerPlayer player, boolean force, boolean reject, boolean saveReply) {
        if (counter == null) return;
        var next = counter.menuSnapshot();
        // The counts come from the server handler, because the futures slots only show one item
        // per stack.
        if (futurePanel()) {
            var futures = counter.futures();
            int[] counts = new int[futures.getSlots()];
            for (int i = 0; i < counts.length; i++) counts[i] = futures.getStackInSlot(i).getCount();
            next.putIntArray("FutureCounts", counts);
        }
        // An unforced publish is skipped when nothing changed; the SaveReply flag goes onto a copy
        // so the stored snapshot stays comparable.
        if (!force && snapshot.equals(next)) return;
        snapshot = next;
        if (saveReply) {
            next = next.copy();
            next.putBoolean("SaveReply", true);
        }
        PacketDistributor.sendToPlayer(player, new TradeUiPackets.State(containerId, session, next, reject));
    }
}
