// Stand-in for Create: handles players using a stock keeper or a shop's keeper, enough for the mod's code to run.
package com.simibubi.create.content.logistics.stockTicker;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class StockTickerInteractionHandler {
    public static void interactWithLogisticsManagerAt(Player player, Level level, BlockPos targetPos) {}

    public static void interactWithShop(Player player, Level level, BlockPos targetPos, net.minecraft.world.item.ItemStack mainHandItem) {}

    public static BlockPos getStockTickerPosition(Entity entity) {
        return null;
    }
}
