/*
 * Prices, quotes and stages purchases from a table cloth shop that sells a single item, stocked
 * from the storages linked to a stock ticker and paid in ticket currency. offer validates the
 * cloth, its station binding, its request, its price and the ticker's network, and price, quote
 * and plan all build on it. plan checks the payment total, then stages the payment into the
 * ticker's received-payments handler and the stock removal from source inventories as
 * InventoryPlans. Plan.commit checks the offer and plans again, writes them together with a cargo
 * plan from the caller, and then refreshes stock data. futureWarehouse exposes an issuer's linked
 * storage as one combined modifiable inventory and records which sources were written.
 */
package com.daltedex.trading;

import com.daltedex.compat.create.TableClothPrices;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketType;
import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.Create;
import com.simibubi.create.api.packager.InventoryIdentifier;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.packager.IdentifiedInventory;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;
import com.simibubi.create.content.logistics.packagerLink.LogisticsManager;
import com.simibubi.create.content.logistics.packagerLink.LogisticsNetwork;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlockEntity;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;
import com.simibubi.create.content.logistics.tableCloth.TableClothBlockEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

import org.jetbrains.annotations.Nullable;

public final class TableClothTrainTrades {
    private TableClothTrainTrades() {}

    /**
     * The two lot prices are compared by cross-multiplying. For example, 10 per lot of 4 against 6
     * per lot of 2 compares 10×2=20 with 6×4=24, so the first is cheaper per unit (2.5 against 3).
     */
    public record Price(TicketCurrency.Key currency, BigDecimal lotPrice, int lotSize) {
        public int compareUnitPrice(Price other) {
            if (lotSize == other.lotSize) return lotPrice.compareTo(other.lotPrice);
            return lotPrice.multiply(BigDecimal.valueOf(other.lotSize))
                    .compareTo(other.lotPrice.multiply(BigDecimal.valueOf(lotSize)));
        }
    }

    /**
     * available is always a whole number of lots.
     */
    public record Quote(ItemStack item, TicketCurrency.Key currency, BigDecimal lotPrice,
                        int lotSize, int available) {}

    @Nullable public static Price price(ServerLevel level, TableClothBlockEntity cloth,
            ItemStack item) {
        Offer offer = offer(level, cloth, item);
        // Returns the terms alone and does not scan any stock.
        return offer == null ? null : new Price(offer.currency, offer.price, offer.lotSize);
    }

    @Nullable public static Quote quote(ServerLevel level, TableClothBlockEntity cloth,
            ItemStack item) {
        Offer offer = offer(level, cloth, item);
        if (offer == null) return null;
        long available = 0L;
        // Stock is summed over all linked sources, and only what a simulated extraction would
        // release is counted.
        for (Source source : sources(level, offer.ticker)) {
            for (int slot = 0; slot < source.inventory.getSlots(); slot++) {
                if (!ItemStack.isSameItemSameComponents(offer.item, source.inventory.getStackInSlot(slot))) continue;
                ItemStack extracted = source.inventory.extractItem(slot, Integer.MAX_VALUE, true);
                if (ItemStack.isSameItemSameComponents(extracted, offer.item)) available += extracted.getCount();
            }
        }
        // The sum is kept in a long and capped at the int range.
        int capped = (int)Math.min(available, Integer.MAX_VALUE);
        // The count is rounded down to whole lots, so 23 items in lots of 5 quote 20.
        int exact = capped - capped % offer.lotSize;
        return new Quote(offer.item, offer.currency, offer.price, offer.lotSize, exact);
    }

    public static final class Warehouse {
        private final StockTickerBlockEntity ticker;
        private final List<Source> storage;
        private final WarehouseInventory inventory;

        private Warehouse(StockTickerBlockEntity ticker, List<Source> storage) {
            this.ticker = ticker;
            this.storage = storage;
            this.inventory = new WarehouseInventory(storage);
        }

        public IItemHandlerModifiable inventory() { return inventory; }

        /**
         * Visits only the sources whose slots were set through the combined inventory. It triggers
         * their stock checks and then invalidates the cached summaries for the ticker's frequency.
         */
        public void changed() {
            for (int index = inventory.modified.nextSetBit(0); index >= 0;
                    index = inventory.modified.nextSetBit(index + 1)) {
                Source source = storage.get(index);
                source.packager.triggerStockCheck();
                source.packager.notifyUpdate();
            }
            LogisticsManager.ACCURATE_SUMMARIES.invalidate(ticker.behaviour.freqId);
            LogisticsManager.SUMMARIES.invalidate(ticker.behaviour.freqId);
            ticker.notifyUpdate();
        }
    }

    private static final class WarehouseInventory extends CombinedInvWrapper {
        /**
         * Bit positions are indices into storage, which match the wrapper's handler order because
         * the constructor maps storage in order.
         */
        private final BitSet modified = new BitSet();

        WarehouseInventory(List<Source> storage) {
            super(storage.stream().map(Source::inventory).toArray(IItemHandlerModifiable[]::new));
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            super.setStackInSlot(slot, stack);
            // A negative index means the slot belongs to no source, so nothing is marked.
            int source = getIndexForSlot(slot);
            if (source >= 0) modified.set(source);
        }
    }

    @Nullable public static Warehouse futureWarehouse(ServerLevel level, BlockPos station,
            TableClothBlockEntity cloth, java.util.UUID issuer) {
        // The issuer must own the cloth, and the cloth must be bound to exactly this station,
        // within range, with a valid request aimed at this dimension.
        if (cloth.isRemoved() || cloth.getLevel() != level || !cloth.isShop()
                || !issuer.equals(cloth.owner) || !station.equals(((TableClothStationAccess)cloth)
                .afnTradeStation()) || !TradingStations.inRange(cloth.getBlockPos(), station)
                || !cloth.requestData.isValid() || !level.dimension().location().toString()
                .equals(cloth.requestData.targetDim())) return null;
        // The ticker is found at the request's target offset from the cloth.
        BlockPos pos = cloth.requestData.targetOffset().offset(cloth.getBlockPos());
        if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos)
                instanceof StockTickerBlockEntity ticker) || !ticker.isKeeperPresent()) return null;
        LogisticsNetwork network = Create.LOGISTICS.logisticsNetworks.get(ticker.behaviour.freqId);
        // Unlike offer, the network's owner must be the issuer whether or not the network is
        // locked.
        if (network == null || !issuer.equals(network.owner)) return null;
        List<Source> storage = sources(level, ticker);
        // Returns null when no usable source inventory is linked.
        return storage.isEmpty() ? null : new Warehouse(ticker, storage);
    }

    @Nullable private static Offer offer(ServerLevel level, TableClothBlockEntity cloth, ItemStack item) {
        if (cloth.isRemoved() || cloth.getLevel() != level || !cloth.isShop() || cloth.owner == null
                || !cloth.requestData.isValid()
                || !level.dimension().location().toString().equals(cloth.requestData.targetDim()))
            return null;
        BlockPos station = ((TableClothStationAccess)cloth).afnTradeStation();
        // An unbound cloth, or one out of its station's range, has no offer.
        if (station == null || !TradingStations.inRange(cloth.getBlockPos(), station)) return null;
        List<BigItemStack> products = cloth.requestData.encodedRequest().stacks();
        // Only a single-product request with a positive count for the asked item qualifies, and
        // that count becomes the lot size.
        if (products.size() != 1 || products.getFirst().count <= 0
                || !ItemStack.isSameItemSameComponents(products.getFirst().stack, item)) return null;
        ItemStack payment = cloth.getPaymentItem();
        TicketData currency = TableClothPrices.currency(payment);
        BigDecimal price = TableClothPrices.amount(payment, cloth.getPaymentAmount());
        // The payment item must map to both a ticket currency and an amount.
        if (currency == null || price == null) return null;
        BlockPos pos = cloth.requestData.targetOffset().offset(cloth.getBlockPos());
        if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos)
                instanceof StockTickerBlockEntity ticker) || !ticker.isKeeperPresent()) return null;
        LogisticsNetwork network = Create.LOGISTICS.logisticsNetworks.get(ticker.behaviour.freqId);
        // A locked network must belong to the cloth owner, while an unlocked one accepts any
        // owner.
        if (network == null || (network.locked && !cloth.owner.equals(network.owner))) return null;
        return new Offer(products.getFirst().stack.copyWithCount(1), TicketCurrency.Key.of(currency),
                price, products.getFirst().count, ticker);
    }

    private static List<Source> sources(ServerLevel level, StockTickerBlockEntity ticker) {
        List<Source> sources = new ArrayList<>();
        Set<InventoryIdentifier> identifiers = new HashSet<>();
        Set<IItemHandlerModifiable> handlers = Collections.newSetFromMap(new IdentityHashMap<>());
        for (LogisticallyLinkedBehaviour link : LogisticallyLinkedBehaviour
                .getAllPresent(ticker.behaviour.freqId, true)) {
            if (!(link.blockEntity instanceof PackagerLinkBlockEntity terminal)
                    || terminal.getLevel() != level || terminal.isRemoved()) continue;
            PackagerBlockEntity packager = terminal.getPackager();
            if (packager == null || packager.isRemoved()) continue;
            IdentifiedInventory identifiable = packager.targetInventory.getIdentifiedInventory();
            // A link is skipped if it has no identified inventory, if its handler is not
            // modifiable or is the ticker's payment handler, or if its identifier or handler
            // instance was already taken. This keeps each storage from being counted twice.
            if (identifiable == null || !(identifiable.handler() instanceof IItemHandlerModifiable inventory)
                    || inventory == ticker.getReceivedPaymentsHandler()
                    || identifiable.identifier() != null
                            && !identifiers.add(identifiable.identifier())
                    || !handlers.add(inventory)) continue;
            sources.add(new Source(packager, inventory));
        }
        return sources;
    }

    private record Source(PackagerBlockEntity packager, IItemHandlerModifiable inventory) {}
    private record Offer(ItemStack item, TicketCurrency.Key currency, BigDecimal price,
                         int lotSize, StockTickerBlockEntity ticker) {
        boolean matches(Quote quote) {
            // compareTo ignores scale, so a price of 2.0 matches 2.00.
            return currency.equals(quote.currency) && price.compareTo(quote.lotPrice) == 0
                    && lotSize == quote.lotSize
                    && ItemStack.isSameItemSameComponents(item, quote.item);
        }
    }

    /**
     * Keeps the staged payment and stock removal together with the quote, so commit can recheck
     * the terms against the current world.
     */
    public static final class Plan {
        private final ServerLevel level;
        private final TableClothBlockEntity shop;
        private final Quote quote;
        private final StockTickerBlockEntity ticker;
        private final InventoryPlan receipts;
        private final Map<PackagerBlockEntity, InventoryPlan> sources;

        private Plan(ServerLevel level, TableClothBlockEntity shop, Quote quote,
                StockTickerBlockEntity ticker, InventoryPlan receipts,
                Map<PackagerBlockEntity, InventoryPlan> sources) {
            this.level = level;
            this.shop = shop;
            this.quote = quote;
            this.ticker = ticker;
            this.receipts = receipts;
            this.sources = sources;
        }

        public boolean matches() {
            // The offer is rebuilt from the current world and must use the same ticker instance
            // and the same terms as the quote.
            Offer current = offer(level, shop, quote.item);
            return current != null && current.ticker == ticker
                    && current.matches(quote)
                    && receipts.matches()
                    && sources.entrySet().stream().allMatch(entry -> !entry.getKey().isRemoved()
                            && entry.getValue().matches());
        }

        public boolean commit(InventoryPlan cargo) {
            if (!matches()) return false;
            // Source plans are written first, then receipts, then cargo, and InventoryPlan.commit
            // applies all of them or none.
            java.util.ArrayList<InventoryPlan> plans = new java.util.ArrayList<>(sources.values());
            plans.add(receipts);
            plans.add(cargo);
            if (!InventoryPlan.commit(plans.toArray(InventoryPlan[]::new))) return false;
            // Stock checks and summary invalidation run only after a successful write.
            for (PackagerBlockEntity packager : sources.keySet()) {
                packager.triggerStockCheck();
                packager.notifyUpdate();
            }
            LogisticsManager.ACCURATE_SUMMARIES.invalidate(ticker.behaviour.freqId);
            LogisticsManager.SUMMARIES.invalidate(ticker.behaviour.freqId);
            ticker.notifyUpdate();
            AllSoundEvents.STOCK_TICKER_TRADE.playOnServer(level, shop.getBlockPos());
            return true;
        }
    }

    @Nullable public static Plan plan(ServerLevel level, TableClothBlockEntity cloth,
            Quote quote, int quantity, List<ItemStack> payment) {
        Offer offer = offer(level, cloth, quote.item);
        // Quantity must be positive, within the quoted stock and a whole number of lots.
        if (offer == null || !offer.matches(quote) || quantity <= 0 || quantity > quote.available
                || quantity % quote.lotSize != 0) return null;

        BigDecimal received = BigDecimal.ZERO;
        for (ItemStack stack : payment) {
            TicketData data = TableClothPrices.currency(stack);
            if (data == null || !quote.currency.equals(TicketCurrency.Key.of(data))) return null;
            // Each ticket adds its value times its count, so 3 tickets worth 5 add 15.
            received = received.add(TicketType.amount(data.value()).multiply(BigDecimal.valueOf(stack.getCount())));
        }
        // With a quantity of 12, a lot of 4 and a lot price of 15, the required total is 45. The
        // payment must equal it exactly, so overpaying is also rejected.
        BigDecimal required = quote.lotPrice.multiply(BigDecimal.valueOf(quantity / quote.lotSize));
        if (received.compareTo(required) != 0
                || !(offer.ticker.getReceivedPaymentsHandler() instanceof IItemHandlerModifiable cashierHandler))
            return null;
        InventoryPlan cashier = new InventoryPlan(cashierHandler);
        // Every payment stack must fit whole into the received-payments handler, and sharing one
        // plan lets later stacks see the room taken by earlier ones.
        for (ItemStack stack : payment)
            if (cashier.append(stack, stack.getCount()) != stack.getCount()) return null;

        int remaining = quantity;
        Map<PackagerBlockEntity, InventoryPlan> sources = new LinkedHashMap<>();
        for (Source source : sources(level, offer.ticker)) {
            InventoryPlan plan = new InventoryPlan(source.inventory);
            for (int slot = 0; slot < source.inventory.getSlots() && remaining > 0; slot++) {
                if (!ItemStack.isSameItemSameComponents(offer.item, source.inventory.getStackInSlot(slot))) continue;
                // The probe asks for no more than is still needed, and the slot is skipped if it
                // would give another item or more than asked.
                ItemStack probe = source.inventory.extractItem(slot, remaining, true);
                if (!ItemStack.isSameItemSameComponents(offer.item, probe) || probe.getCount() > remaining) continue;
                ItemStack current = source.inventory.getStackInSlot(slot);
                // A handler offering more than its slot holds makes the whole plan fail.
                if (probe.getCount() > current.getCount()) return null;
                plan.set(slot, current.copyWithCount(current.getCount() - probe.getCount()));
                remaining -= probe.getCount();
            }
            // Only sources that actually lose items are kept.
            if (!plan.isEmpty()) sources.put(source.packager, plan);
            if (remaining == 0) break;
        }
        // Returns null if the linked stock no longer covers the quantity.
        return remaining == 0
                ? new Plan(level, cloth, quote, offer.ticker, cashier, sources)
                : null;
    }
}
