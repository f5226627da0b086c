/*
 * Runs the customer side of train trading on both ends of the connection. On the server, open
 * builds one row per priced sell or buy rule and sends the rows with the menu; the menu then
 * recomputes each row's available units every 20 ticks into data slots, re-evaluates the order
 * without commit while it is unreviewed or pending, and commits it in clickMenuButton. On the
 * client the rows are read from the buffer with no train; setQuantity and sendDraft push numbered
 * drafts, confirm returns that number as the button id, and review applies a verdict only when its
 * revision matches.
 */
package com.daltedex.trading.train;

import com.daltedex.AFNMenus;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.trading.TradeGoods;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.wrapper.PlayerMainInvWrapper;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Menu for customers trading with a train's schedule. */
public final class TrainCustomerMenu extends AbstractContainerMenu {
    /** Most offers the client accepts when the menu opens. */
    static final int MAX_ROWS = 64;

    /**
     * customerBuys rows come from the sell rules, the rest from the buy rules; ruleIndex points
     * into that full rule list and is -1 on the client, where it is not sent.
     */
    public record Offer(boolean customerBuys, int ruleIndex, ItemStack icon, BigDecimal price, String currency) {}

    private final List<Offer> offers;
    @Nullable
    private final Train train;
    private final Predicate<Player> inReach;
    /**
     * Schedule generation when the menu was built; stillValid fails once it changes, since rows
     * and rule indices came from that schedule.
     */
    private final int generation;
    private TrainCustomerOrder.Result result = TrainCustomerOrder.Result.EMPTY;
    private final int[] quantities;
    /**
     * Draft number: the client bumps it per edit and the server adopts each newer draft's number;
     * reviewed is the revision the server last replied to.
     */
    private int revision;
    private int reviewed;
    /**
     * Client side: edits not yet sent by sendDraft.
     */
    private boolean dirty;
    /**
     * Client side: set by confirm and cleared by any review other than READY; while set,
     * setQuantity ignores edits.
     */
    private boolean submitting;
    /**
     * Server game time before which broadcastChanges won't re-evaluate the order.
     */
    private long nextReview;
    // Units available per row, synced to the client through data slots.
    private final int[] available;
    @Nullable
    private ServerPlayer viewer;
    /**
     * Server game time of the next availability refresh.
     */
    private long nextRefresh;

    public TrainCustomerMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Client side: no train and an always-true reach test, so validity rests on stillValid's
        // client check.
        this(id, null, actor -> true, readOffers(buf));
    }

    private TrainCustomerMenu(int id, @Nullable Train train, Predicate<Player> inReach, List<Offer> offers) {
        super(AFNMenus.TRAIN_CUSTOMER.get(), id);
        this.train = train;
        this.inReach = inReach;
        this.offers = List.copyOf(offers);
        generation = train == null ? 0 : TrainTrades.state(train).generation;
        quantities = new int[offers.size()];
        available = new int[offers.size()];
        // Each count is synced as two 16-bit halves.
        for (var i = 0; i < available.length; i++)
            for (var shift : new int[] { 0, 16 }) {
                var index = i;
                // Each row registers its low half and then its high half, so client and server,
                // built from the same offers, number the data slots alike; 70000 units go as 4464
                // and 1, rebuilt as 1 × 65536 + 4464 = 70000.
                addDataSlot(new DataSlot() {
                    @Override
                    public int get() {
                        return available[index] >>> shift & 0xffff;
                    }

                    @Override
                    public void set(int value) {
                        // Clears only this half before adding the new one, so the two halves can
                        // arrive in either order.
                        available[index] = available[index] & ~(0xffff << shift) | (value & 0xffff) << shift;
                    }
                });
            }
    }

    static void open(ServerPlayer player, Train train, Predicate<Player> inReach) {
        var state = TrainTrades.state(train);
        state.updateSaleStop(train);
        var schedule = state.data(player.registryAccess());
        var offers = new ArrayList<Offer>();
        // Sell rules come first, and rows keep this order on both sides because they are written
        // and read in it.
        addOffers(offers, schedule.sell(), true);
        addOffers(offers, schedule.buy(), false);
        // The offers are sent to the client along with the menu.
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> {
            var menu = new TrainCustomerMenu(id, train, inReach, offers);
            menu.viewer = player;
            menu.refresh(schedule);
            // The first refresh has just run, so the next one is due 20 ticks later.
            menu.nextRefresh = player.level().getGameTime() + 20;
            return menu;
        }, train.name), buffer -> {
            buffer.writeVarInt(offers.size());
            for (var offer : offers) {
                buffer.writeBoolean(offer.customerBuys());
                ItemStack.STREAM_CODEC.encode(buffer, offer.icon());
                buffer.writeUtf(TicketCurrency.format(offer.price()), 64);
                buffer.writeUtf(offer.currency(), 96);
            }
        });
    }

    private static void addOffers(List<Offer> offers, List<TrainTradeScheduleData.Rule> rules, boolean buying) {
        for (var i = 0; i < rules.size(); i++) {
            var rule = rules.get(i);
            // Rules with no currency, swapping a currency for itself, or without a positive unit
            // price get no row; i still counts them, so ruleIndex indexes the schedule list, not
            // the rows.
            if (rule.currency() == null || rule.exchangesSameCurrency() || rule.unitPrice().signum() <= 0)
                continue;
            var item = rule.item();
            var icon = TradeGoods.sample(item);
            // An unnamed icon is named after the rule's item.
            if (!icon.has(DataComponents.CUSTOM_NAME))
                icon.set(DataComponents.CUSTOM_NAME, item.getHoverName());
            offers.add(new Offer(buying, i, icon, rule.unitPrice(), rule.currencyName()));
        }
    }

    private static List<Offer> readOffers(RegistryFriendlyByteBuf buffer) {
        var count = buffer.readVarInt();
        // A count outside 0 to MAX_ROWS stops reading with an exception before any rows are
        // allocated.
        if (count < 0 || count > MAX_ROWS)
            throw new IllegalArgumentException("Invalid train offer count");
        var offers = new ArrayList<Offer>(count);
        for (var i = 0; i < count; i++)
            offers.add(new Offer(buffer.readBoolean(), -1, ItemStack.STREAM_CODEC.decode(buffer),
                    TrainTradeScheduleData.parsePrice(buffer.readUtf(64)), buffer.readUtf(96)));
        return offers;
    }

    public List<Offer> offers() {
        return offers;
    }

    public TrainCustomerOrder.Result result() {
        return result;
    }

    public int quantity(int row) {
        return quantities[row];
    }

    public boolean submitting() {
        return submitting;
    }

    public void setQuantity(int row, int count) {
        // Ignored while submitting, when unchanged, or outside 0 to 65536; each accepted change
        // starts a new revision and shows CHECKING until the server reviews it.
        if (submitting || count == quantities[row] || count < 0 || count > 64 * 1024)
            return;
        quantities[row] = count;
        revision++;
        dirty = true;
        result = TrainCustomerOrder.Result.CHECKING;
    }

    public void sendDraft() {
        if (!dirty)
            return;
        dirty = false;
        // Sends a copy, so the draft keeps these counts even if quantities changes afterwards.
        PacketDistributor.sendToServer(new TrainTradePackets.Draft(containerId, revision, quantities.clone()));
    }

    public int confirm() {
        // The returned revision is the id clickMenuButton compares with both its revision and
        // reviewed.
        submitting = true;
        return revision;
    }

    void review(TrainTradePackets.Review review) {
        // Replies to older drafts are dropped.
        if (review.revision() != revision)
            return;
        result = review.outcome();
        // Only READY keeps the submission pending; DONE also clears all quantities.
        if (result != TrainCustomerOrder.Result.READY)
            submitting = false;
        if (result == TrainCustomerOrder.Result.DONE)
            Arrays.fill(quantities, 0);
    }

    /** Takes the client's quantities if they are newer and all in range. */
    void acceptDraft(ServerPlayer player, TrainTradePackets.Draft draft) {
        // Old or equal revisions, a different row count or an invalid player drop the draft, and
        // any single out-of-range count below drops all of it.
        if (draft.revision() <= revision || draft.quantities().length != quantities.length || !stillValid(player))
            return;
        for (var count : draft.quantities())
            if (count < 0 || count > 64 * 1024)
                return;
        System.arraycopy(draft.quantities(), 0, quantities, 0, quantities.length);
        revision = draft.revision();
        result = TrainCustomerOrder.Result.CHECKING;
        // Brings the next review within 2 ticks without delaying one already due sooner.
        nextReview = Math.min(nextReview, player.level().getGameTime() + 2);
    }

    public int available(int index) {
        return available[index];
    }

    @Override
    public boolean stillValid(Player player) {
        // The client-side menu has no train.
        if (train == null)
            return player.level().isClientSide();
        var state = TrainTrades.state(train);
        // Train managers are refused; the menu also becomes invalid if the train is invalid, its
        // schedule is emptied or its generation changes, it is being edited, or the player leaves
        // reach.
        return player.isAlive() && !player.isSpectator() && !train.invalid
                && !TrainTrades.canManage(train, player) && !state.schedule.isEmpty()
                && state.generation == generation && !state.editing() && inReach.test(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    private static int capacity(TrainTrades.State state, Offer offer, TrainTradeScheduleData.Rule rule,
            Set<TicketCurrency.Key> currencies, TrainCargoPlan cargo) {
        // For customer buys: stock above the threshold, capped at 65536, for limited rules at the
        // limit minus units sold, then at what can be extracted; stock 100, threshold 30, limit 50
        // and 40 sold give 10. Otherwise 0 once stock reaches the buy trigger or the funds have no
        // such currency, else limit minus stock: limit 64, stock 20 give 44.
        var item = rule.item();
        var available = cargo.count(item);
        if (offer.customerBuys()) {
            var unit = Math.min(64 * 1024, Math.max(0, available - rule.threshold()));
            if (rule.limited())
                unit = Math.min(unit, Math.max(0, rule.limit() - state.sold[offer.ruleIndex()]));
            return cargo.maxExtract(item, unit);
        }
        if (available >= rule.buyTriggerStock() || !currencies.contains(rule.currency()))
            return 0;
        return Math.max(0, rule.limit() - available);
    }

    private void refresh(TrainTradeScheduleData schedule) {
        // A fresh plan over the train's current storages, only read here and never committed.
        var cargo = new TrainCargoPlan(train);
        var currencies = new TrainFundsPlan(cargo, schedule.carriers()).catalog().keySet();
        for (var i = 0; i < offers.size(); i++) {
            var offer = offers.get(i);
            available[i] = capacity(TrainTrades.state(train), offer,
                    rule(schedule, offer), currencies, cargo);
        }
    }

    private static TrainTradeScheduleData.Rule rule(TrainTradeScheduleData schedule, Offer offer) {
        var rules = offer.customerBuys() ? schedule.sell() : schedule.buy();
        // Server only, since ruleIndex is -1 on the client.
        return rules.get(offer.ruleIndex());
    }

    @Override
    public void broadcastChanges() {
        // Only the server menu has a viewer; an invalid viewer gets no refresh and no review.
        if (viewer != null && stillValid(viewer)) {
            var time = viewer.level().getGameTime();
            if (time >= nextRefresh) {
                nextRefresh = time + 20;
                refresh(TrainTrades.state(train).data(viewer.registryAccess()));
            }
            // Re-evaluate the order periodically while it has changed or is still pending.
            if (time >= nextReview
                    && (reviewed != revision || result != TrainCustomerOrder.Result.EMPTY
                            && result != TrainCustomerOrder.Result.DONE)) {
                nextReview = time + 10;
                var outcome = evaluate(viewer, false);
                // A new revision is answered even with an unchanged outcome, so the client gets a
                // reply matching its revision; otherwise only changes are sent.
                if (reviewed != revision || outcome != result)
                    reply(viewer, outcome);
            }
        }
        // Runs after the refresh, so updated data slots are sent in the same tick.
        super.broadcastChanges();
    }

    private TrainCustomerOrder.Result evaluate(ServerPlayer player, boolean commit) {
        var state = TrainTrades.state(train);
        state.updateSaleStop(train);
        // Reads cargo and the player's main inventory afresh; broadcastChanges passes commit as
        // false, clickMenuButton as true.
        return TrainCustomerOrder.evaluate(state, player.registryAccess(), new TrainCargoPlan(train),
                new PlayerMainInvWrapper(player.getInventory()), offers, quantities, commit);
    }

    private void reply(ServerPlayer player, TrainCustomerOrder.Result outcome) {
        result = outcome;
        // Records which revision the client now has a verdict for, which clickMenuButton requires.
        reviewed = revision;
        PacketDistributor.sendToPlayer(player, new TrainTradePackets.Review(containerId, revision, outcome));
    }

    @Override
    public boolean clickMenuButton(Player player, int revision) {
        // The button id must be the current revision and one already reviewed, so the player
        // confirms exactly the quantities they were shown; a DONE order can't be confirmed again.
        if (!(player instanceof ServerPlayer server) || revision != this.revision
                || revision != reviewed || result == TrainCustomerOrder.Result.DONE || !stillValid(player))
            return false;
        if (result != TrainCustomerOrder.Result.READY) {
            // A not-ready order only resends its result, which lets the client clear submitting.
            reply(server, result);
            return false;
        }
        // Evaluated again with commit, since cargo or inventory may have changed since the last
        // review.
        var outcome = evaluate(server, true);
        if (outcome == TrainCustomerOrder.Result.DONE) {
            Arrays.fill(quantities, 0);
            server.getInventory().setChanged();
            // Marks Create's railway data dirty, as the train's storages changed.
            Create.RAILWAYS.markTracksDirty();
            // Refresh availability on the next tick.
            nextRefresh = 0;
        }
        reply(server, outcome);
        return true;
    }
}
