/*
 * Gives trade code one staged view of a train's holdings: goods and money carriers in a cargo
 * plan, plus a private copy of the receipt ledger that holds future tickets and overflow notes.
 * Goods methods first size the ledger share as a dry run and apply it only after the cargo change
 * succeeds, so a refused cargo change leaves the ledger as it was. Fund totals over cargo money
 * plus ledger are cached and cleared after each change. The updated ledger is written into a
 * schedule item through prepare.
 */
package com.daltedex.trading.train;

import com.daltedex.ticket.TicketCarrierPayment;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/// Transactional view of every goods/currency slot and internal trade receipt.
final class TrainFundsPlan {
    /**
     * Maximum number of future entries in the ledger; futures beyond that must fit in cargo.
     */
    private static final int FUTURES_SLOTS = 20;
    private final TrainCargoPlan cargo;
    private final List<ItemStack> ledger;
    /**
     * Cache for catalog(); null marks it stale after any change to goods or money.
     */
    private Map<TicketCurrency.Key, TrainTradeScheduleData.Fund> balances;

    TrainFundsPlan(TrainCargoPlan cargo, List<ItemStack> ledger) {
        this.cargo = cargo;
        // The copy keeps ledger changes inside this plan until a caller reads ledger() or calls
        // prepare.
        this.ledger = new ArrayList<>(ledger);
    }

    List<ItemStack> ledger() {
        return ledger;
    }

    ///
    /// Reports exact-item units available for a customer sale. Futures also
    /// count the matching entries held in the ledger.
    ///
    int goodsStock(ItemStack item) {
        int physical = cargo.count(item);
        if (!TrainFuturesExchange.isFuture(item)) return physical;
        long count = physical;
        for (ItemStack asset : ledger)
            if (ItemStack.isSameItemSameComponents(item, asset))
                count += asset.getCount();
        // Capped at Integer.MAX_VALUE because cargo and ledger together can exceed an int.
        return (int) Math.min(Integer.MAX_VALUE, count);
    }

    ///
    /// Reports how many identical exact items can be accepted, placing
    /// futures in the ledger first and the rest in cargo.
    ///
    int receivingCapacity(ItemStack item, int limit) {
        int inLedger = TrainFuturesExchange.isFuture(item) ? receiveFutures(item, limit, false) : 0;
        return inLedger + cargo.maxInsert(item, limit - inLedger);
    }

    boolean receiveGoods(ItemStack item, int count) {
        boolean future = TrainFuturesExchange.isFuture(item);
        // The ledger share is sized without applying it, cargo takes the rest, and the ledger is
        // updated only after the cargo insert succeeds.
        int inLedger = future ? receiveFutures(item, count, false) : 0;
        if (!cargo.insert(item, count - inLedger)) return false;
        if (future) receiveFutures(item, inLedger, true);
        balances = null;
        return true;
    }

    private int receiveFutures(ItemStack item, int count, boolean apply) {
        // Whenever entries remain unplaced, the loop has scanned the whole ledger, so occupied is
        // then the full number of future entries.
        int left = count, occupied = 0;
        for (int i = 0; i < ledger.size() && left > 0; i++) {
            ItemStack stored = ledger.get(i);
            if (!TrainFuturesExchange.isFuture(stored)) continue;
            occupied++;
            if (!ItemStack.isSameItemSameComponents(item, stored)) continue;
            // Tops up each matching entry only as far as an int count allows.
            int added = Math.min(left, Integer.MAX_VALUE - stored.getCount());
            if (apply && added > 0) ledger.set(i, stored.copyWithCount(stored.getCount() + added));
            left -= added;
        }
        // Anything left goes into one new entry if fewer than 20 future entries exist; otherwise
        // it is reported as not accepted.
        if (left > 0 && occupied < FUTURES_SLOTS) {
            if (apply) ledger.add(item.copyWithCount(left));
            left = 0;
        }
        return count - left;
    }

    int saleCapacity(ItemStack item, int limit) {
        // Example: with a limit of 10 and 7 extractable from cargo, 3 must come from the ledger;
        // if it holds 1 matching future, withdrawFutures leaves 2 and the capacity is 8.
        int remaining = limit - cargo.maxExtract(item, limit);
        return limit - (TrainFuturesExchange.isFuture(item)
                ? withdrawFutures(item, remaining, false) : remaining);
    }

    boolean sellGoods(ItemStack item, int count) {
        int fromCargo = cargo.maxExtract(item, count);
        int fromLedger = count - fromCargo;
        // Fails when cargo falls short and the rest cannot come wholly from ledger futures;
        // nothing has been changed yet at that point.
        if (fromLedger > 0 && (!TrainFuturesExchange.isFuture(item)
                || withdrawFutures(item, fromLedger, false) > 0)) return false;
        if (!cargo.extract(item, fromCargo)) return false;
        if (fromLedger > 0) withdrawFutures(item, fromLedger, true);
        balances = null;
        return true;
    }

    private int withdrawFutures(ItemStack item, int count, boolean apply) {
        // Walks backwards so that removing an emptied entry does not shift entries still to be
        // visited; it returns the shortfall, which is 0 when everything was found.
        for (int i = ledger.size() - 1; i >= 0 && count > 0; i--) {
            ItemStack stored = ledger.get(i);
            if (!ItemStack.isSameItemSameComponents(item, stored)) continue;
            int taken = Math.min(count, stored.getCount());
            if (apply) if (taken == stored.getCount()) ledger.remove(i);
            else ledger.set(i, stored.copyWithCount(stored.getCount() - taken));
            count -= taken;
        }
        return count;
    }

    Map<TicketCurrency.Key, TrainTradeScheduleData.Fund> catalog() {
        if (balances == null) balances = TrainTradeScheduleData.funds(combine(cargo.moneyCarriers()));
        return balances;
    }

    int lotStep(TicketCurrency.Key currency, BigDecimal price) {
        return TicketCarrierPayment.lotStep(combine(cargo.moneyCarriers()), currency, price);
    }

    @Nullable
    List<ItemStack> pay(TicketCurrency.Key currency, BigDecimal amount) {
        List<ItemStack> stock = cargo.moneyCarriers();
        // Cargo money is tried alone first, so the ledger stays untouched when cargo suffices.
        TicketCarrierPayment.Payment payment = TicketCarrierPayment.plan(stock, currency, amount);
        if (payment != null) {
            cargo.debitMoney(stock, payment.carriers());
            balances = null;
            return payment.notes();
        }
        // The combined plan's carriers are read as cargo entries followed by ledger entries, and
        // those from stock.size() onward replace the ledger.
        payment = TicketCarrierPayment.plan(combine(stock), currency, amount, stock.size());
        if (payment == null) return null;
        cargo.debitMoney(stock, payment.carriers());
        ledger.clear();
        ledger.addAll(payment.carriers().subList(stock.size(), payment.carriers().size()));
        balances = null;
        return payment.notes();
    }

    void receive(ItemStack note) {
        TicketData currency = TrainTradeScheduleData.looseNote(note);
        // Stacks that are not loose currency notes are ignored.
        if (currency == null) return;
        int left = cargo.storeCurrency(note, TicketCurrency.Key.of(currency));
        // Any amount cargo cannot store is kept as a ledger receipt.
        if (left > 0) TrainTrades.appendReceipt(ledger, note.copyWithCount(left));
        balances = null;
    }

    ItemStack prepare(ItemStack schedule, HolderLookup.Provider provider) {
        return TrainTrades.prepareFunds(ledger, schedule, provider);
    }

    private List<ItemStack> combine(List<ItemStack> stock) {
        ArrayList<ItemStack> all = new ArrayList<>(stock.size() + ledger.size());
        all.addAll(stock);
        all.addAll(ledger);
        return all;
    }
}
