/*
 * Checks and applies a set of customer-menu lines against a train's cargo and receipt ledger. It
 * works in a fixed order: validate each line, move goods out, settle each currency's net amount,
 * move goods in, then hand the customer the train's payout. A TrainFundsPlan wraps the cargo plan
 * for train goods and money, and an InventoryPlan stages the player's inventory. With commit false
 * the method stops at READY once every check has passed. With commit true it also stores receipts,
 * rebuilds the schedule item and commits both inventories together, and touches state only after
 * that commit succeeds.
 */
package com.daltedex.trading.train;

import com.daltedex.ticket.TicketCarrierPayment;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.trading.InventoryPlan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/// Commits customer-menu lines against train stock and the train wallet.
public final class TrainCustomerOrder {
    /**
     * evaluate returns DONE or READY only after every check has passed; CHECKING is not returned
     * by evaluate.
     */
    public enum Result {
        EMPTY,
        CHECKING,
        READY,
        DONE,
        STOCK,
        GOODS,
        PLAYER_MONEY,
        TRAIN_MONEY,
        PLAYER_EXACT,
        TRAIN_EXACT,
        SPACE,
        TRAIN_SPACE,
        DEMAND,
        LIMIT,
        CHANGED
    }

    /**
     * One validated menu line, with its rule and item resolved so later passes need not look them
     * up again.
     */
    private record Line(
            TrainCustomerMenu.Offer offer,
            TrainTradeScheduleData.Rule rule,
            ItemStack item,
            int count
    ) {}

    /**
     * Returns the first failing check, so each later pass relies on the earlier ones having held;
     * quantities[i] is the count chosen for offers[i].
     */
    static Result evaluate(
            TrainTrades.State state,
            HolderLookup.Provider registries,
            TrainCargoPlan cargo,
            IItemHandlerModifiable inventory,
            List<TrainCustomerMenu.Offer> offers,
            int[] quantities,
            boolean commit
    ) {
        TrainTradeScheduleData data = state.data(registries);
        TrainFundsPlan trainMoney = new TrainFundsPlan(cargo, data.carriers());
        Map<TicketCurrency.Key, TrainTradeScheduleData.Fund> trainBalances = trainMoney.catalog();
        ArrayList<Line> lines = new ArrayList<>();
        LinkedHashMap<TicketCurrency.Key, BigDecimal> totals = new LinkedHashMap<>();
        if (quantities.length != offers.size()) return Result.CHANGED;
        for (int i = 0; i < quantities.length; i++) {
            int count = quantities[i];
            if (count == 0) continue;
            // Counts outside 0 to 65,536 give CHANGED, the same result as a length mismatch or a
            // rule that exchanges one currency for itself.
            if (count < 0 || count > 65_536) return Result.CHANGED;
            TrainCustomerMenu.Offer offer = offers.get(i);
            // A customer purchase uses the sell rules and a customer sale uses the buy rules, both
            // indexed by the offer's ruleIndex.
            TrainTradeScheduleData.Rule rule = (offer.customerBuys() ? data.sell() : data.buy())
                    .get(offer.ruleIndex());
            if (rule.exchangesSameCurrency()) return Result.CHANGED;
            ItemStack item = rule.item();
            int stock = trainMoney.goodsStock(item);
            if (offer.customerBuys()) {
                // The train keeps at least rule.threshold() units: with 10 in stock and a
                // threshold of 4, at most 6 can be bought.
                if (count > stock - rule.threshold()) return Result.STOCK;
                if (rule.limited() && count > rule.limit() - state.sold[offer.ruleIndex()])
                    return Result.LIMIT;
            } else {
                // The train buys only while stock is below buyTriggerStock, and only up to limit
                // in total; with a limit of 64 and 60 held, at most 4 can be sold to it.
                if (stock >= rule.buyTriggerStock() || count > rule.limit() - stock)
                    return Result.DEMAND;
                if (!trainBalances.containsKey(rule.currency())) return Result.TRAIN_MONEY;
            }
            lines.add(new Line(offer, rule, item, count));
            // A positive total means the player owes the train, a negative one the reverse; buying
            // 3 at 2 and selling 1 at 5 in one currency nets 6 - 5 = 1 owed by the player.
            totals.merge(rule.currency(), rule.unitPrice().multiply(BigDecimal.valueOf(
                    offer.customerBuys() ? count : -count)), BigDecimal::add);
        }
        if (lines.isEmpty()) return Result.EMPTY;
        InventoryPlan bag = new InventoryPlan(inventory);
        for (Line line : lines) if (line.offer.customerBuys()) {
            if (!trainMoney.sellGoods(line.item, line.count)) return Result.STOCK;
        } else if (!bag.removeMatching(line.item, line.count)) return Result.GOODS;
        // Rechecked after all lines move, because several lines for one item can together drop
        // stock under the threshold even when each passed alone.
        for (Line line : lines)
            if (line.offer.customerBuys() && trainMoney.goodsStock(line.item) < line.rule.threshold())
                return Result.STOCK;
        // The payment copy is taken after the player's sold goods are removed and before bought
        // goods arrive, so neither can be spent as money.
        ArrayList<ItemStack> pocket = new ArrayList<>(inventory.getSlots());
        for (int i = 0; i < inventory.getSlots(); i++) pocket.add(bag.get(i));
        ArrayList<ItemStack> receipts = new ArrayList<>();
        ArrayList<ItemStack> payouts = new ArrayList<>();
        for (var entry : totals.entrySet()) {
            if (entry.getValue().signum() == 0) continue;
            boolean playerPays = entry.getValue().signum() > 0;
            BigDecimal amount = entry.getValue().abs();
            if (playerPays) {
                TicketCarrierPayment.Payment payment = TicketCarrierPayment.plan(
                        pocket, entry.getKey(), amount);
                // PLAYER_EXACT means the balance is large enough but no combination of the
                // player's carriers makes up the exact amount.
                if (payment == null) {
                    var balance = TrainTradeScheduleData.funds(pocket).get(entry.getKey());
                    return balance != null && balance.balance().compareTo(amount) >= 0
                            ? Result.PLAYER_EXACT : Result.PLAYER_MONEY;
                }
                // The plan's carriers become the player's remaining money for any later currency
                // in the loop.
                pocket.clear();
                pocket.addAll(payment.carriers());
                receipts.addAll(payment.notes());
                continue;
            }
            // The train's notes are only collected here; they reach the player after the bought
            // goods.
            List<ItemStack> payment = trainMoney.pay(entry.getKey(), amount);
            if (payment == null) {
                var balance = trainBalances.get(entry.getKey());
                return balance != null && balance.balance().compareTo(amount) >= 0
                        ? Result.TRAIN_EXACT : Result.TRAIN_MONEY;
            }
            payouts.addAll(payment);
        }
        // Copies the paid-down pocket back into the staged bag before goods are appended to it.
        for (int i = 0; i < pocket.size(); i++) bag.set(i, pocket.get(i));
        for (Line line : lines) if (line.offer.customerBuys()) {
            if (bag.append(line.item, line.count) != line.count) return Result.SPACE;
        } else if (!trainMoney.receiveGoods(line.item, line.count)) return Result.TRAIN_SPACE;
        // Mirrors the threshold recheck: the combined sales of one item must not leave the train
        // holding more than the rule's limit.
        for (Line line : lines)
            if (!line.offer.customerBuys() && trainMoney.goodsStock(line.item) > line.rule.limit())
                return Result.DEMAND;
        // Payouts go in last, so bought goods get first claim on free slots.
        for (ItemStack note : payouts)
            if (bag.append(note, note.getCount()) != note.getCount()) return Result.SPACE;
        if (!commit) return Result.READY;
        // Receipts reach the train only on commit; receive stores what cargo cannot hold as a
        // ledger entry.
        for (ItemStack note : receipts) trainMoney.receive(note);
        ItemStack updated = trainMoney.prepare(state.schedule, registries);
        // A failed schedule rebuild or cargo that changed since planning aborts with CHANGED
        // before state is updated.
        if (updated == null || !cargo.matches()
                || !InventoryPlan.commit(bag, cargo.transaction())) return Result.CHANGED;
        state.schedule = updated;
        // Sold counts grow only after a successful commit, so a failed attempt does not use up a
        // limit.
        for (Line line : lines) if (line.offer.customerBuys() && line.rule.limited())
            state.sold[line.offer.ruleIndex()] += line.count;
        return Result.DONE;
    }

    private TrainCustomerOrder() {}
}
