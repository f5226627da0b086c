/*
 * Redeems a FUTURE ticket held in the main hand at a stock ticker whose locked logistics network
 * is owned by the ticket's issuer, delivering the goods the ticket names. handle checks the
 * player, block, ticket and network, then decodeOrder turns the ticket's value into goods plus a
 * destination address. TableClothCheckout.planDelivery splits the goods across packagers, and
 * fitsInDispatch caps how many packages each packager may send. Goods are dispatched before one
 * ticket is taken from the stack. handle returns false when the interaction is not a redemption,
 * and true once it is handled, whether that ends in delivery or a denial message.
 */
package com.daltedex.compat.create;

import com.daltedex.item.TicketItem;
import com.daltedex.logistics.CreateLogisticsFacade;
import com.daltedex.logistics.LogisticsItemResolver;
import com.daltedex.logistics.LogisticsMailboxData;
import com.daltedex.mixin.StockTickerAddressAccessor;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketFutureOrder;
import com.daltedex.ticket.TicketType;
import com.google.common.collect.Multimap;
import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.Create;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagingRequest;
import com.simibubi.create.content.logistics.packagerLink.LogisticsManager;
import com.simibubi.create.content.logistics.packagerLink.LogisticsNetwork;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class FuturesRedemption {
    /**
     * Upper bound on packages for any single packager's share of a redemption, as counted by
     * fitsInDispatch.
     */
    private static final int MAX_PACKAGES_PER_PACKAGER = 100;
    private static final String INVALID_GOODS = "gui.create_afn.futures_redemption.invalid_goods";

    private FuturesRedemption() {
    }

    public static boolean handle(Player buyer, Level level, BlockPos pos) {
        // Only a non-spectator server player standing in this same server level, using a stock
        // ticker block, can redeem; anything else is left unhandled.
        if (!(level instanceof ServerLevel server)
                || !(buyer instanceof ServerPlayer player && player.level() == level && !player.isSpectator())
                || !(level.getBlockEntity(pos) instanceof StockTickerBlockEntity ticker)) {
            return false;
        }
        ItemStack note = buyer.getMainHandItem();
        TicketData claim = TableClothPrices.tender(note);
        // Non-future tickets fall through with false, leaving the interaction unhandled here.
        if (claim == null || claim.type() != TicketType.FUTURE) {
            return false;
        }

        // The network is looked up by the ticker's frequency id; a missing or unlocked network is
        // not treated as a redemption point.
        LogisticsNetwork network = Create.LOGISTICS.logisticsNetworks.get(ticker.behaviour.freqId);
        if (network == null || !network.locked) {
            return false;
        }
        // Only the network whose owner issued the ticket may redeem it; other networks deny with a
        // message instead of ignoring the click.
        if (!claim.owner().equals(network.owner)) {
            return TableClothCheckout.deny(buyer, "gui.create_afn.futures_redemption.issuer_mismatch");
        }

        String defaultAddress = ((StockTickerAddressAccessor) ticker).dalteDex$defaultAddress();
        Order order = decodeOrder(server, ticker, claim.value(), defaultAddress);
        // A null order means the ticket value could not be read or validated, while an Order with
        // null goods means future lines could not be covered by stock.
        if (order == null) {
            return TableClothCheckout.deny(buyer, INVALID_GOODS);
        }
        if (order.goods() == null) {
            return TableClothCheckout.deny(buyer, "create.stock_keeper.stock_level_too_low");
        }

        // Reuse checkout's delivery plan.
        Multimap<PackagerBlockEntity, PackagingRequest> requests =
                TableClothCheckout.planDelivery(buyer, ticker, order.goods(), order.address());
        if (requests == null) {
            return true; // planDelivery already told the player why
        }
        // Each packager's group is checked on its own, so one oversized group denies the whole
        // redemption before anything is sent.
        if (requests.asMap().values().stream().anyMatch(group -> !fitsInDispatch(group))) {
            return TableClothCheckout.deny(buyer, "gui.create_afn.futures_redemption.too_large");
        }

        // The voucher is the payment: dispatch the goods, then consume it.
        LogisticsManager.performPackageRequests(requests);
        // The ticket is consumed only after the requests were handed to the logistics manager, so
        // every earlier denial leaves it in hand.
        note.shrink(1);
        // Sync the shrunk voucher to the client.
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        AllSoundEvents.STOCK_TICKER_TRADE.playOnServer(level, pos);
        return true;
    }

    @Nullable
    private static Order decodeOrder(ServerLevel level, StockTickerBlockEntity ticker, String goods, String defaultAddress) {
        TicketFutureOrder typed = TicketFutureOrder.read(goods).orElse(null);
        // Orders without future lines use the plain request format.
        if (typed == null || !(typed.items().stream().anyMatch(line -> line.futureId() != null))) {
            LogisticsMailboxData.Request legacy = TicketFutureOrder.parseRequest(goods, defaultAddress).orElse(null);
            if (legacy == null) {
                return null;
            }
            // The first entry fixes the order address; any later entry with a different address
            // rejects the whole order.
            String address = legacy.entries().getFirst().address();
            InventorySummary summary = new InventorySummary();
            for (LogisticsMailboxData.Entry entry : legacy.entries()) {
                if (!entry.address().equals(address)) {
                    return null;
                }
                ItemStack item = LogisticsItemResolver.resolve(level.getServer(), entry.item());
                // Each resolved item is validated with its count and address before it is added;
                // one invalid line rejects the order.
                if (!new CreateLogisticsFacade.RequestLine(item, entry.count(), entry.address()).valid()) {
                    return null;
                }
                summary.add(item, entry.count());
            }
            return new Order(summary, address);
        }
        // Typed lines that carry a currency are not redeemable, so their presence rejects the
        // order.
        if (typed.items().stream().anyMatch(line -> line.currency() != null)) {
            return null;
        }
        // An empty address in the ticket falls back to the ticker's default; if that is blank too,
        // there is nowhere to deliver.
        String address = typed.address().isEmpty() ? defaultAddress : typed.address();
        if (address.isBlank()) {
            return null;
        }
        InventorySummary delivery = new InventorySummary();
        InventorySummary stock = ticker.getAccurateSummary();
        for (TicketFutureOrder.Line line : typed.items()) {
            if (line.futureId() == null) {
                ItemStack item = LogisticsItemResolver.resolve(level.getServer(), line.item());
                if (!new CreateLogisticsFacade.RequestLine(item, line.count(), address).valid()) {
                    return null;
                }
                delivery.add(item, line.count());
                continue;
            }
            int remaining = line.count();
            for (BigItemStack entry : stock.getStacks()) {
                if (!(entry.stack.getItem() instanceof TicketItem)) {
                    continue;
                }
                TicketData ticket = TicketData.fromStack(entry.stack).orElse(null);
                if (ticket == null || ticket.type() != TicketType.FUTURE
                        || !line.futureId().equals(TicketFutureOrder.futureId(ticket))) {
                    continue;
                }
                // Takes what this stock entry still has after earlier lines already claimed some
                // of it, capped at what this line still needs; the long cast keeps the subtraction
                // from overflowing. Example: entry count 5, delivery already holds 3 of that
                // stack, remaining 4 gives clamp(2, 0, 4) = 2, so remaining drops to 2.
                int count = Math.clamp((long) entry.count - delivery.getCountOf(entry.stack), 0, remaining);
                if (count > 0) {
                    delivery.add(entry.stack, count);
                }
                remaining -= count;
                if (remaining == 0) {
                    break;
                }
            }
            if (remaining > 0) {
                // The address is kept, but null goods signal that stock cannot cover this future
                // line.
                return new Order(null, address);
            }
        }
        return new Order(delivery, address);
    }

    /**
     * Estimates packages as the sum, over each request, of its count divided by a package's
     * capacity, rounded up. An item that fits inside container items fills 9 slots of up to 64;
     * any other item counts one package per unit. Example: 1000 of an item stacking to 64 gives
     * capacity 576 and 2 packages. 150 of a non-container item gives 150, which exceeds 100. The
     * loop stops as soon as the total passes the limit.
     */
    private static boolean fitsInDispatch(Collection<PackagingRequest> requests) {
        int packages = 0;
        for (var request : requests) {
            ItemStack stack = request.item();
            int capacity = stack.getItem().canFitInsideContainerItems()
                    ? 9 * Math.min(64, stack.getMaxStackSize())
                    : 1;
            packages += Math.ceilDiv(request.getCount(), capacity);
            if (packages > MAX_PACKAGES_PER_PACKAGER) {
                return false;
            }
        }
        return true;
    }

    /**
     * goods is null when future lines could not be filled; address is where the packages are sent.
     */
    private record Order(@Nullable InventorySummary goods, String address) {
    }
}
