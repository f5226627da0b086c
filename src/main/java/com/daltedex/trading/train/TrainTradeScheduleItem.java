package com.daltedex.trading.train;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Train trade schedule: a single item whose rules live in AFNDataComponents.TRAIN_TRADE_DATA.
 * Using it in hand opens the schedule editor; applying it to a train is handled by TrainTrades.
 */
public final class TrainTradeScheduleItem extends Item {
    public TrainTradeScheduleItem(Properties properties) {
        // Stack size is left to the given properties.
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only returns consume; the server decides whether the menu opens.
        if (level.isClientSide) return InteractionResultHolder.consume(stack);
        // Only a ServerPlayer can be handed to the menu; any other server-side player gets a
        // failed use.
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResultHolder.fail(stack);
        // The menu stays valid only while this inventory slot still holds this exact stack.
        int heldSlot = hand == InteractionHand.MAIN_HAND ? player.getInventory().selected : Inventory.SLOT_OFFHAND;
        TrainTradeScheduleMenu.open(serverPlayer, stack, heldSlot, null, null);
        return InteractionResultHolder.consume(stack);
    }
}
