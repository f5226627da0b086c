package com.daltedex.pager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The channel pager: it stacks only to one; opening its screen and keeping its runtime alive are
 * done on the server.
 */
public final class PagerItem extends Item {
    public PagerItem(Properties properties) {
        // Forces a stack size of one, whatever properties the caller passes.
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only returns consume; the server decides whether the pager opens.
        if (level.isClientSide) return InteractionResultHolder.consume(stack);
        // PagerPackets.open takes a ServerPlayer; any other server-side player gets a failed use.
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResultHolder.fail(stack);
        PagerPackets.open(serverPlayer, stack);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Only server players carry a pager runtime; other holders are ignored.
        if (!level.isClientSide && entity instanceof ServerPlayer player) {
            // Runs every tick for each pager in a server player's inventory, so this work repeats
            // per stack.
            PagerService.inventoryTick(player, stack);
        }
        super.inventoryTick(stack, level, entity, slot, selected);
    }
}
