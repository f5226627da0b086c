/*
 * Completes a purchase when a player uses a shopping list on a shop's stock ticker and the shop's
 * prices are in money. handle re-quotes the list and rejects a stale one, then computes payment
 * against the buyer's inventory and the ticker's register without moving anything. It then plans
 * delivery and, only if that plan succeeds, commits payment, dispatches packages and clears the
 * buyer's main hand. planDelivery and deny are shared with futures redemption. deny returns true
 * so callers can report a handled interaction in one step.
 */
package com.daltedex.compat.create;

import com.daltedex.ticket.TicketShopPayments;
import com.daltedex.ticket.TicketShopRegister;
import com.google.common.collect.Multimap;
import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.api.packager.InventoryIdentifier;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.packager.IdentifiedInventory;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagingRequest;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;
import com.simibubi.create.content.logistics.packagerLink.LogisticsManager;
import com.simibubi.create.content.logistics.stockTicker.PackageOrderWithCrafts;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;
import com.simibubi.create.content.logistics.tableCloth.ShoppingListItem;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.jetbrains.annotations.Nullable;

public final class TableClothCheckout {
    private TableClothCheckout() {
    }

    /**
     * Returns false when the click is not a money checkout at this ticker, and true once it is
     * handled, including every denial.
     */
    public static boolean handle(Player buyer, Level level, BlockPos pos, ItemStack listStack) {
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof StockTickerBlockEntity ticker)) {
            return false;
        }
        ShoppingListItem.ShoppingList list = ShoppingListItem.getList(listStack);
        // The list must come from the same network frequency as this ticker.
        if (list == null || !ticker.behaviour.freqId.equals(list.shopNetwork())) {
            return false;
        }

        TableClothPrices.Quote quote = TableClothPrices.quote(level, list, true);
        // A missing quote, or one that no longer matches the list stack, means prices changed
        // since the list was written.
        if (quote == null || !TableClothPrices.matches(listStack, quote)) {
            return deny(buyer, "gui.create_afn.cloth_trade.stale");
        }
        // Quotes without money are not handled here and return false.
        if (quote.money().isEmpty()) {
            return false;
        }
        if (quote.goods().getTotalCount() == 0
                || !(ticker.getReceivedPaymentsHandler() instanceof IItemHandlerModifiable register)) {
            return deny(buyer, "gui.create_afn.cloth_trade.unavailable");
        }

        // Plan delivery before committing payment so a failed plan costs the buyer nothing.
        TicketShopPayments payment = new TicketShopPayments(buyer.getInventory(), register, (TicketShopRegister) ticker);
        // calculate only checks the payment; nothing leaves the inventory until commit, which runs
        // after a successful delivery plan.
        return switch (payment.calculate(quote)) {
            case INSUFFICIENT -> deny(buyer, "gui.create_afn.cloth_trade.insufficient");
            case REGISTER_FULL -> deny(buyer, "create.stock_keeper.cash_register_full");
            default -> {
                Multimap<PackagerBlockEntity, PackagingRequest> requests =
                        planDelivery(buyer, ticker, quote.goods(), ShoppingListItem.getAddress(listStack));
                if (requests == null) {
                    // planDelivery has already shown the reason, so the interaction still counts
                    // as handled.
                    yield true;
                }
                // commit can still fail after calculate passed; it then denies as stale before any
                // packages are sent.
                if (!payment.commit()) {
                    yield deny(buyer, "gui.create_afn.cloth_trade.stale");
                }
                LogisticsManager.performPackageRequests(requests);
                // The main-hand stack is replaced with empty once the purchase goes through.
                buyer.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                ticker.notifyUpdate();
                AllSoundEvents.STOCK_TICKER_TRADE.playOnServer(level, pos);
                yield true;
            }
        };
    }

    @Nullable
    static Multimap<PackagerBlockEntity, PackagingRequest> planDelivery(
            Player buyer, StockTickerBlockEntity ticker, InventorySummary goods, String address) {
        ticker.getAccurateSummary(); // refresh the stock summary before planning
        PackageOrderWithCrafts order = PackageOrderWithCrafts.simple(goods.getStacksByCount());
        var cashierInventory = new IdentifiedInventory(
                new InventoryIdentifier.Single(ticker.getBlockPos()), ticker.getReceivedPaymentsHandler());
        Multimap<PackagerBlockEntity, PackagingRequest> requests =
                LogisticsManager.findPackagersForRequest(ticker.behaviour.freqId, order, cashierInventory, address);

        if (requests.keySet().stream().anyMatch(packager -> packager.isTooBusyFor(LogisticallyLinkedBehaviour.RequestType.PLAYER))) {
            deny(buyer, "gui.create_afn.cloth_trade.unavailable");
            return null;
        }

        // Every ordered stack must be fully assigned to packagers.
        InventorySummary assigned = new InventorySummary();
        // Sums assignments across all packagers per stack. Example: 10 iron ordered but packagers
        // get 6 and 3 gives 9, which does not equal 10, so the order is short.
        for (PackagingRequest request : requests.values()) {
            assigned.add(request.item(), request.getCount());
        }
        for (BigItemStack item : order.stacks()) {
            if (assigned.getCountOf(item.stack) != item.count) {
                deny(buyer, "create.stock_keeper.stock_level_too_low");
                return null;
            }
        }
        return requests;
    }

    static boolean deny(Player buyer, String key) {
        // Plays the deny sound at the player and shows the translated key in red on the action
        // bar; always returns true.
        AllSoundEvents.DENY.playOnServer(buyer.level(), buyer.blockPosition());
        buyer.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        return true;
    }
}
