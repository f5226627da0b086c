package com.daltedex.item;

import com.daltedex.AFNDataComponents;
import com.daltedex.logistics.CreateLogisticsFacade;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBlockItem;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * Mailbox block item that binds to a logistics network, keeping the network id in its own
 * data component alongside Create's frequency.
 */
public final class StockMailboxBlockItem extends LogisticallyLinkedBlockItem {
    /**
     * The all-zero id counts as unbound in every check below.
     */
    private static final UUID NIL = new UUID(0L, 0L);

    public StockMailboxBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /** Binds the network found at the clicked position to this item stack. */
    public static boolean tryBindToNetwork(Level level, Player player, ItemStack stack, BlockPos pos, Vec3 hitLocation) {
        // Only this item type can bind; spectators never bind.
        if (level == null || player == null || stack == null || !(stack.getItem() instanceof StockMailboxBlockItem) || pos == null
                || player.isSpectator()) {
            return false;
        }
        UUID networkId = CreateLogisticsFacade.networkIdAt(level, pos, hitLocation, null);
        if (networkId == null) {
            return false;
        }
        // A protected network still returns true so the click is consumed after showing the
        // message.
        if (!level.isClientSide && !CreateLogisticsFacade.mayInteractNetwork(level, networkId, player)) {
            player.displayClientMessage(Component.translatable("create.logistically_linked.protected"), true);
            return true;
        }
        // The stack is changed only on the server; the client returns true without changing it so
        // both sides report the same result.
        if (!level.isClientSide) {
            assignFrequency(stack, player, networkId);
            stack.set(AFNDataComponents.LOGISTICS_NETWORK, networkId);
        }
        return true;
    }

    // Without shift the item binds directly; shift falls through to Create's handling.
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Shift-click skips binding so Create's own linking behaviour stays available.
        if (player != null && !player.isShiftKeyDown()
                && tryBindToNetwork(context.getLevel(), player, context.getItemInHand(),
                context.getClickedPos(), context.getClickLocation())) {
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
        }
        return super.useOn(context);
    }

    // Glints when tuned to a Create frequency or bound through the network component.
    @Override
    public boolean isFoil(ItemStack stack) {
        UUID id = stack.get(AFNDataComponents.LOGISTICS_NETWORK);
        // Either binding source counts as bound.
        return LogisticallyLinkedBlockItem.isTuned(stack) || (id != null && !NIL.equals(id));
    }

    /** Shows whether the item is bound without naming the network. */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        UUID id = stack.get(AFNDataComponents.LOGISTICS_NETWORK);
        boolean bound = LogisticallyLinkedBlockItem.isTuned(stack) || (id != null && !NIL.equals(id));
        tooltip.add(Component.translatable(bound
                ? "tooltip.create_afn.stock.bound"
                : "tooltip.create_afn.stock.unbound").withStyle(bound ? ChatFormatting.GREEN : ChatFormatting.GRAY));
    }

    // If only the network component is bound, using the item clears it. Otherwise Create's
    // handling runs and the network component is dropped afterwards.
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        UUID sidecar = stack.get(AFNDataComponents.LOGISTICS_NETWORK);
        boolean hadSidecar = sidecar != null && !NIL.equals(sidecar);
        // With only the network component set, use clears it without calling Create's handling.
        if (hadSidecar && !LogisticallyLinkedBlockItem.isTuned(stack)) {
            if (!level.isClientSide) {
                stack.remove(AFNDataComponents.LOGISTICS_NETWORK);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        // When the stack is also tuned, Create handles the use first and the network component is
        // removed afterwards on the server.
        InteractionResultHolder<ItemStack> result = super.use(level, player, hand);
        if (hadSidecar && !level.isClientSide) {
            stack.remove(AFNDataComponents.LOGISTICS_NETWORK);
            return InteractionResultHolder.sidedSuccess(stack, false);
        }
        return result;
    }
}
