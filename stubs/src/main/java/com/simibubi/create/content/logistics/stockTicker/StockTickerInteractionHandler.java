// Stand-in for Create: handles players using a stock keeper or a shop's keeper, enough for the mod's code to run.
package com.simibubi.create.content.logistics.stockTicker;

import java.util.Objects;

import com.google.common.collect.Multimap;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagingRequest;
import com.simibubi.create.content.logistics.packagerLink.LogisticsManager;
import com.simibubi.create.content.logistics.tableCloth.ShoppingListItem;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.items.ItemHandlerHelper;

public class StockTickerInteractionHandler {
    /** A click on a seated keeper beside a stock ticker is a click on the ticker. */
    public static void interactWithLogisticsManager(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getHand() != InteractionHand.MAIN_HAND)
            return;
        BlockPos tickerPos = getStockTickerPosition(event.getTarget());
        if (tickerPos == null)
            return;
        if (!event.getLevel().isClientSide && !interactWithLogisticsManagerAt(event.getEntity(), event.getLevel(), tickerPos))
            return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /** A shopping list in hand checks out at the ticker; true when a ticker was there to handle the click. */
    public static boolean interactWithLogisticsManagerAt(Player player, Level level, BlockPos targetPos) {
        if (!(level.getBlockEntity(targetPos) instanceof StockTickerBlockEntity))
            return false;
        ItemStack mainHandItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (AllItems.SHOPPING_LIST.isIn(mainHandItem))
            interactWithShop(player, level, targetPos, mainHandItem);
        // With no shopping list in hand the click is still consumed and nothing else happens in
        // this stub, while Create opens the stock keeper's request screen for the player.
        return true;
    }

    /** Checks out a shopping list: the buyer pays the listed prices into the ticker and the goods are sent to the list's address. */
    public static void interactWithShop(Player player, Level level, BlockPos targetPos, ItemStack mainHandItem) {
        if (level.isClientSide || !(level.getBlockEntity(targetPos) instanceof StockTickerBlockEntity ticker))
            return;
        ShoppingListItem.ShoppingList list = ShoppingListItem.getList(mainHandItem);
        if (list == null || !Objects.equals(ticker.behaviour.freqId, list.shopNetwork()))
            return;
        Couple<InventorySummary> bakedEntries = list.bakeEntries(level, null);
        InventorySummary goods = bakedEntries.getFirst();
        InventorySummary price = bakedEntries.getSecond();
        Inventory inventory = player.getInventory();
        for (BigItemStack entry : price.getStacks())
            if (countIn(inventory, entry.stack) < entry.count) {
                player.displayClientMessage(Component.translatable("create.stock_keeper.too_broke"), true);
                return;
            }
        Multimap<PackagerBlockEntity, PackagingRequest> requests = LogisticsManager.findPackagersForRequest(
            ticker.behaviour.freqId, PackageOrderWithCrafts.simple(goods.getStacksByCount()), null,
            ShoppingListItem.getAddress(mainHandItem));
        InventorySummary assigned = new InventorySummary();
        for (PackagingRequest request : requests.values())
            assigned.add(request.item(), request.getCount());
        for (BigItemStack entry : goods.getStacks())
            if (assigned.getCountOf(entry.stack) < entry.count) {
                player.displayClientMessage(Component.translatable("create.stock_keeper.stock_level_too_low"), true);
                return;
            }
        for (BigItemStack entry : price.getStacks()) {
            int remaining = entry.count;
            for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (!ItemStack.isSameItemSameComponents(stack, entry.stack))
                    continue;
                ItemStack paid = stack.split(Math.min(remaining, stack.getCount()));
                remaining -= paid.getCount();
                ItemStack left = ItemHandlerHelper.insertItemStacked(ticker.getReceivedPaymentsHandler(), paid, false);
                if (!left.isEmpty())
                    player.drop(left, false);
            }
        }
        LogisticsManager.performPackageRequests(requests);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        ticker.notifyUpdate();
    }

    /** The stock ticker beside the block a seated keeper sits in; null for anyone else. */
    public static BlockPos getStockTickerPosition(Entity entity) {
        // Here a keeper riding any vehicle counts as seated, and any non-player entity qualifies;
        // Create requires the keeper's root vehicle to be a seat.
        if (entity instanceof Player || !entity.isPassenger())
            return null;
        BlockPos seat = entity.blockPosition();
        for (Direction side : Direction.Plane.HORIZONTAL)
            if (entity.level().getBlockEntity(seat.relative(side)) instanceof StockTickerBlockEntity)
                return seat.relative(side);
        return null;
    }

    private static int countIn(Inventory inventory, ItemStack like) {
        int count = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++)
            if (ItemStack.isSameItemSameComponents(inventory.getItem(slot), like))
                count += inventory.getItem(slot).getCount();
        return count;
    }
}
