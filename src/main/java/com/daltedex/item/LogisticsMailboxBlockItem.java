/*
 * Mailbox block item built on Create's logistically linked block item, adding its own network
 * binding in the LOGISTICS_NETWORK data component next to the inherited tuning. A plain right
 * click on a block resolves a network id there and, on the server and after a permission check,
 * calls assignFrequency and stores the id in the component. Using the item in the air clears the
 * component. The glint and the tooltip count the stack as bound when the component holds a non-nil
 * id or the inherited tuning is present.
 */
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
 * Mailbox block item that can be tuned to a Create logistics network by right-clicking a linked block.
 * The network id is also stored on the item under its own data component.
 */
public final class LogisticsMailboxBlockItem extends LogisticallyLinkedBlockItem {
    /**
     * Sentinel compared against the stored id; an id equal to it counts as unbound in isFoil, the
     * tooltip and hasAfnBinding.
     */
    private static final UUID NIL = new UUID(0L, 0L);

    public LogisticsMailboxBlockItem(Block block, Properties properties) { super(block, properties); }

    public static boolean tryBindToNetwork(Level level, Player player, ItemStack stack, BlockPos target, Vec3 hit) {
        // Rejects null arguments, stacks of another item and spectators before any lookup,
        // returning false so the caller falls back to default handling.
        if (level == null || player == null || stack == null || !(stack.getItem() instanceof LogisticsMailboxBlockItem)
                || target == null || player.isSpectator()) return false;
        UUID network = CreateLogisticsFacade.networkIdAt(level, target, hit, null);
        // With no network at the clicked block, false lets useOn continue to the inherited
        // behavior.
        if (network == null) return false;
        // Permission is checked only on the server; a denied player gets a red action-bar message,
        // and true is still returned so the click is consumed without binding.
        if (!level.isClientSide && !CreateLogisticsFacade.mayInteractNetwork(level, network, player)) {
            player.displayClientMessage(Component.translatable("create.logistically_linked.protected").withStyle(ChatFormatting.RED), true);
            return true;
        }
        // The client returns true without changing the stack; only the server writes the binding.
        if (!level.isClientSide) {
            assignFrequency(stack, player, network);
            stack.set(AFNDataComponents.LOGISTICS_NETWORK, network);
        }
        return true;
    }

    @Override public boolean isFoil(ItemStack stack) {
        UUID id = stack.get(AFNDataComponents.LOGISTICS_NETWORK);
        return isTuned(stack) || id != null && !id.equals(NIL);
    }

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Read before super.use, which may change the stack, so the cleanup below still knows a
        // binding existed.
        boolean hadAfnBinding = hasAfnBinding(stack);
        // When only the component is set and there is no inherited tuning, the inherited use is
        // skipped and the click just clears the component.
        if (hadAfnBinding && !isTuned(stack)) {
            if (!level.isClientSide) stack.remove(AFNDataComponents.LOGISTICS_NETWORK);
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        InteractionResultHolder<ItemStack> result = super.use(level, player, hand);
        // The inherited use has already run; the component is then dropped and a server-side
        // success replaces the inherited result.
        if (hadAfnBinding && !level.isClientSide) {
            stack.remove(AFNDataComponents.LOGISTICS_NETWORK);
            return InteractionResultHolder.sidedSuccess(stack, false);
        }
        return result;
    }

    @Override public InteractionResult useOn(UseOnContext context) {
        // Sneak clicks skip binding and go straight to the inherited useOn.
        if (context.getPlayer() != null && !context.getPlayer().isShiftKeyDown() && tryBindToNetwork(
                context.getLevel(), context.getPlayer(), context.getItemInHand(), context.getClickedPos(), context.getClickLocation()))
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
        return super.useOn(context);
    }

    @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        UUID id = stack.get(AFNDataComponents.LOGISTICS_NETWORK);
        // Same rule as isFoil: a non-nil component id or the inherited tuning counts as bound.
        boolean bound = id != null && !id.equals(NIL) || isTuned(stack);
        tooltip.add(Component.translatable(bound ? "tooltip.create_afn.logistics.bound" : "tooltip.create_afn.logistics.unbound")
                .withStyle(bound ? ChatFormatting.GREEN : ChatFormatting.GRAY));
    }

    private static boolean hasAfnBinding(ItemStack stack) {
        UUID id = stack.get(AFNDataComponents.LOGISTICS_NETWORK);
        return id != null && !id.equals(NIL);
    }
}
