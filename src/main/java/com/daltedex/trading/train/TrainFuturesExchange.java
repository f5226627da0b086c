/*
 * Exchanges a future order ticket for goods, future tickets and currency carried in a train's
 * cargo, always choosing the largest number of tickets that can be honoured in full. The public
 * plan reads the order, finds samples for each line and merges lines for the same product. The
 * private plan bounds the quantity and searches it. For each trial quantity, prepare builds fresh
 * staged edits: it removes the tickets, moves goods to the recipients and pays money lines, so a
 * failed trial changes nothing. The returned Plan applies all of its edits through one commit
 * call, and its ledger and collected futures are left for the caller to store.
 */
package com.daltedex.trading.train;

import com.daltedex.item.TicketItem;
import com.daltedex.logistics.LogisticsItemResolver;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketFutureOrder;
import com.daltedex.ticket.TicketType;
import com.daltedex.trading.InventoryPlan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.jetbrains.annotations.Nullable;

/// Exchanges future-service tickets for carried reward goods.
public final class TrainFuturesExchange {
    ///
    /// Returns the ticket data when the stack is a future ticket, otherwise null.
    ///
    @Nullable
    public static TicketData claim(ItemStack stack) {
        // Only TicketItem stacks whose data type is FUTURE qualify.
        if (!(stack.getItem() instanceof TicketItem)) return null;
        return TicketData.fromStack(stack)
                .filter(ticket -> ticket.type() == TicketType.FUTURE)
                .orElse(null);
    }

    public static boolean isFuture(ItemStack stack) {
        return claim(stack) != null;
    }

    ///
    /// Identifies one stock position whose occupant must remain unchanged
    /// while its consumed quantity is removed during preparation.
    ///
    public record TicketSlot(IItemHandlerModifiable handler, int slot, ItemStack expected) {}

    /// Recipients for physical goods, plus an optional same-train receipt book.
    record Delivery(
            List<IItemHandlerModifiable> stock,
            @Nullable IItemHandlerModifiable futures,
            boolean trainAssets
    ) {
        /**
         * Goods-only delivery: with no futures handler and trainAssets false, futures go to the
         * stock handlers like other goods.
         */
        Delivery(List<IItemHandlerModifiable> stock) {
            this(stock, null, false);
        }
    }

    /// One all-or-nothing physical-stock and receipt-ledger mutation.
    record Plan(
            int tickets,
            List<ItemStack> ledger,
            List<InventoryPlan> edits,
            List<ItemStack> collected
    ) {
        /**
         * Applies the recipient plans and the cargo transaction together through
         * InventoryPlan.commit.
         */
        boolean commit() {
            return InventoryPlan.commit(edits.toArray(InventoryPlan[]::new));
        }
    }

    ///
    /// Resolves the order's lines against the train cargo and searches for the
    /// largest whole-ticket quantity that can be fulfilled.
    ///
    @Nullable
    static Plan plan(ServerLevel level, TicketData claim, int available, IItemHandlerModifiable stock,
                     List<ItemStack> ledger, Delivery delivery, @Nullable TicketSlot ticket) {
        TicketFutureOrder order = TicketFutureOrder.read(claim.value()).orElse(null);
        // Also returns null when a recipient is the train's own cargo handler, either as a stock
        // recipient or as the futures handler.
        if (available <= 0 || order == null || order.items().isEmpty()
                || delivery.stock().isEmpty() || delivery.stock().contains(stock)
                || delivery.futures() == stock) return null;
        TrainCargoPlan cargo = new TrainCargoPlan(stock);
        ArrayList<Goods> goods = new ArrayList<>();
        // Future samples in cargo, grouped by series in a single scan.
        HashMap<String, List<ItemStack>> futureSamples = new HashMap<>();
        // The cargo scan runs only when some line names a future series.
        if (order.items().stream().anyMatch(line -> line.futureId() != null)) {
            for (ItemStack sample : cargo.samples(stack -> stack.getItem() instanceof TicketItem)) {
                TicketData future = claim(sample);
                if (future != null) futureSamples.computeIfAbsent(
                        TicketFutureOrder.futureId(future), id -> new ArrayList<>()).add(sample);
            }
        }
        for (TicketFutureOrder.Line line : order.items()) {
            List<ItemStack> samples = List.of();
            TicketCurrency.Key currency = line.currency();
            // Futures lines use every cargo sample of their series, currency lines need no sample,
            // and item lines resolve their item on the server and require it to be enabled in this
            // level.
            if (line.futureId() != null) {
                samples = futureSamples.getOrDefault(line.futureId(), List.of());
                if (samples.isEmpty()) return null;
            } else if (currency == null) {
                ItemStack sample = LogisticsItemResolver.resolve(level.getServer(), line.item());
                if (sample.isEmpty() || !sample.getItem().isEnabled(level.enabledFeatures()))
                    return null;
                samples = List.of(sample);
            }
            // Lines for the same product are merged by adding their counts, so lines of 2 and 3
            // for one item become one line of 5 per ticket.
            Goods matching = new Goods(samples, currency, line.count());
            int index = 0;
            while (index < goods.size() && !goods.get(index).sameProduct(matching)) index++;
            if (index == goods.size()) goods.add(matching);
            else goods.set(index, new Goods(samples, currency,
                goods.get(index).count() + line.count()));
        }
        return plan(goods, available, cargo, ledger, delivery, ticket);
    }

    @Nullable
    private static Plan plan(List<Goods> goods, int available, TrainCargoPlan cargo,
                             List<ItemStack> ledger, Delivery delivery, @Nullable TicketSlot ticket) {
        IItemHandlerModifiable stock = cargo.handler();
        boolean hasMoney = goods.stream().anyMatch(good -> good.currency() != null);
        // The funds plan is built only when a currency line exists.
        TrainFundsPlan money = hasMoney ? new TrainFundsPlan(cargo, ledger) : null;
        var balances = money == null ? Map.<TicketCurrency.Key,
                TrainTradeScheduleData.Fund>of() : money.catalog();
        int upper = available;
        int step = 1;
        for (Goods line : goods) {
            if (line.currency() == null) {
                int found = 0;
                // Running total of extractable units across samples, capped so the sum cannot pass
                // Integer.MAX_VALUE.
                for (ItemStack sample : line.samples()) found += cargo.maxExtract(
                    sample, Integer.MAX_VALUE - found);
                // Per-ticket bound: 17 units found at 4 per ticket allow 4 tickets.
                upper = Math.min(upper, found / line.count());
            } else if (money != null) {
                var fund = balances.get(line.currency());
                if (fund == null) return null;
                java.math.BigDecimal unit = java.math.BigDecimal.valueOf(line.count());
                // A balance of 25 at 4 per ticket allows 6 tickets; taking the minimum with upper
                // keeps the value within int range for intValueExact.
                upper = fund.balance().divideToIntegralValue(unit)
                        .min(java.math.BigDecimal.valueOf(upper)).intValueExact();
                // The quantity must be a multiple of every currency line's lot step, so the
                // combined step is their least common multiple.
                step = commonStep(step, money.lotStep(line.currency(), unit), upper);
            }
            // A zero step, or a step above the bound, means no quantity can work.
            if (step <= 0 || upper < step) return null;
        }
        // Candidates are multiples of step; largest counts how many of them fit under the bound.
        int largest = upper / step;
        Plan first = prepare(goods, largest * step, stock, ledger, delivery, ticket);
        if (first != null) return first;
        Plan best = null;
        int low = 1, high = largest - 1;
        // With money involved, probe the top quantities and then the smallest
        // few before falling back to a binary search over the rest.
        if (hasMoney) {
            // For upper 100 and step 1, the order of trials is: 100, then 99 down to 88, then 8
            // down to 1, and finally a binary search over 9 to 87.
            for (int trial = 0; trial < 12 && high >= low; trial++, high--) {
                Plan result = prepare(goods, high * step, stock, ledger, delivery, ticket);
                if (result != null) return result;
            }
            int smallest = Math.min(high, 8);
            // The largest working multiple among the smallest few becomes the fallback result.
            for (int trial = smallest; trial >= low; trial--) {
                best = prepare(goods, trial * step, stock, ledger, delivery, ticket);
                if (best != null) break;
            }
            low = smallest + 1;
        }
        // Each success is kept in best and raises low, and each failure lowers high, so best ends
        // as the largest successful quantity the search reached.
        while (low <= high) {
            int middle = low + (high - low) / 2;
            Plan result = prepare(goods, middle * step, stock, ledger, delivery, ticket);
            if (result == null) high = middle - 1;
            else {
                best = result;
                low = middle + 1;
            }
        }
        return best;
    }

    /**
     * Least common multiple via Euclid's gcd, computed in long: 4 and 6 give a gcd of 2 and a
     * result of 12. It returns 0, which the caller rejects, when the result exceeds upper or next
     * is 0.
     */
    private static int commonStep(int current, int next, int upper) {
        int a = current, b = next;
        while (b != 0) {
            int remainder = a % b;
            a = b;
            b = remainder;
        }
        long combined = (long) current / a * next;
        return combined > upper ? 0 : (int) combined;
    }

    @Nullable
    private static Plan prepare(List<Goods> goods, int quantity, IItemHandlerModifiable stock,
                                List<ItemStack> ledger, Delivery delivery,
                                @Nullable TicketSlot ticket) {
        // Each trial starts from fresh plans over the real handlers, so nothing staged by an
        // earlier failed trial carries over.
        TrainCargoPlan cargo = new TrainCargoPlan(stock);
        TrainFundsPlan money = null;
        // Keyed by identity, so a handler listed twice, or also used to hold the ticket, shares a
        // single plan.
        IdentityHashMap<IItemHandlerModifiable, InventoryPlan> recipient = new IdentityHashMap<>();
        for (IItemHandlerModifiable handler : delivery.stock())
            recipient.put(handler, new InventoryPlan(handler));
        if (ticket != null) {
            InventoryPlan debit = recipient.computeIfAbsent(ticket.handler(), InventoryPlan::new);
            // The ticket slot must still hold exactly the expected stack; quantity tickets leave
            // it in the same plan as any goods delivered there.
            if (!ItemStack.matches(debit.get(ticket.slot()), ticket.expected())
                    || !debit.remove(ticket.slot(), quantity)) return null;
        }
        ArrayList<ItemStack> collected = new ArrayList<>();
        for (Goods line : goods) if (line.currency() == null) {
            // This product cannot overflow, because quantity never exceeds the units found divided
            // by count.
            int count = line.count() * quantity;
            for (ItemStack sample : line.samples()) {
                int take = cargo.maxExtract(sample, count);
                if (take == 0) continue;
                int inserted = 0;
                // With trainAssets, futures are only recorded in collected; otherwise they fill
                // the futures handler first, and stock handlers take the rest.
                if (isFuture(sample)) if (delivery.trainAssets()) {
                    inserted = take;
                    collected.add(sample.copyWithCount(inserted));
                } else if (delivery.futures() != null) {
                    InventoryPlan futures = recipient.computeIfAbsent(
                        delivery.futures(), InventoryPlan::new);
                    inserted = futures.appendBulk(sample, take);
                }
                inserted += deliver(delivery.stock(), recipient, sample, take - inserted);
                // Only what was placed leaves cargo; any shortfall moves on to the next sample.
                if (inserted > 0 && !cargo.extract(sample, inserted)) return null;
                if ((count -= inserted) == 0) break;
            }
            // An unplaced remainder fails the whole trial.
            if (count != 0) return null;
        } else {
            // All currency lines in one trial share this funds plan, so their payments draw on the
            // same cargo plan and ledger.
            if (money == null) money = new TrainFundsPlan(cargo, ledger);
            List<ItemStack> notes = money.pay(line.currency(),
                java.math.BigDecimal.valueOf((long) line.count() * quantity));
            if (notes == null) return null;
            // Every note must fit in the stock handlers, or the trial fails.
            for (ItemStack note : notes) if (deliver(
                    delivery.stock(), recipient, note, note.getCount()) != note.getCount()) return null;
        }
        ArrayList<InventoryPlan> edits = new ArrayList<>(recipient.values());
        edits.add(cargo.transaction());
        // The returned ledger reflects payments drawn from it, or is the caller's list when no
        // money line exists.
        return new Plan(quantity, money == null ? ledger : money.ledger(), edits, collected);
    }

    private static int deliver(List<IItemHandlerModifiable> delivery,
                               IdentityHashMap<IItemHandlerModifiable, InventoryPlan> plans,
                               ItemStack stack, int count) {
        int remaining = count;
        for (IItemHandlerModifiable handler : delivery) {
            // Handlers fill in list order; prepare created a plan for every stock handler, so get
            // always finds one.
            remaining -= plans.get(handler).append(stack, remaining);
            if (remaining == 0) break;
        }
        return count - remaining;
    }

    private TrainFuturesExchange() {}

    private record Goods(
            List<ItemStack> samples, @Nullable TicketCurrency.Key currency, int count
    ) {
        /**
         * Currency lines match on currency alone; item and futures lines match on the item and
         * components of their first sample.
         */
        boolean sameProduct(Goods other) {
            return Objects.equals(currency, other.currency) && (currency != null
                    || ItemStack.isSameItemSameComponents(
                    samples.getFirst(), other.samples.getFirst()));
        }
    }
}
