/*
 * Item for a frequency board that opens a client screen for the held stack when used in the air,
 * or when used on a block while sneaking, and lists its stored frequency and binding in the
 * tooltip. The board contents are read through BoardData.from on each tooltip call. The
 * authenticated variant also shows whether the board has an owner, and it hides the frequency once
 * an owner is set.
 */
package com.daltedex.item;

import com.daltedex.ClientScreenHooks;
import com.daltedex.data.BoardData;

import java.util.List;

import net.minecraft.ChatFormatting;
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

public final class FrequencyBoardItem extends Item {
    /**
     * Fixed for each item instance; it picks the tooltip rules below and is exposed through
     * isAuthenticated.
     */
    private final boolean authenticated;

    public FrequencyBoardItem(boolean authenticated, Properties properties) {
        super(properties);
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Only the client opens the screen, while sidedSuccess still reports success on both
        // sides, so the server consumes the use as well.
        if (level.isClientSide) {
            ClientScreenHooks.openHeld(hand);
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Without sneaking, or with no player, the click passes, leaving the block's own
        // interaction to run.
        if (context.getPlayer() != null && context.getPlayer().isShiftKeyDown()) {
            if (context.getLevel().isClientSide) ClientScreenHooks.openHeld(context.getHand());
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
        }
        return InteractionResult.PASS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        BoardData data = BoardData.from(stack);
        // Plain boards always show the frequency; authenticated boards show it only while unbound,
        // so a bound authenticated board shows just the owner line.
        if (!authenticated || data.owner().isEmpty()) {
            tooltip.add(frequencyTooltip(data));
        }
        if (authenticated) {
            if (data.owner().isEmpty()) {
                tooltip.add(Component.translatable("tooltip.create_afn.unbound").withStyle(ChatFormatting.GOLD));
            } else {
                // An owner id with no stored name is still shown, using the unknown-player label.
                Component owner = data.ownerName().isEmpty()
                        ? Component.translatable("gui.create_afn.unknown_player")
                        : Component.literal(data.ownerName());
                tooltip.add(Component.translatable("gui.create_afn.owner", owner).withStyle(ChatFormatting.GREEN));
            }
        }
    }

    /**
     * Public so other code can reuse the gray frequency line; an empty frequency is shown as the
     * unconfigured label.
     */
    public static Component frequencyTooltip(BoardData data) {
        return Component.translatable("tooltip.create_afn.frequency",
                data.frequency().isEmpty() ? Component.translatable("tooltip.create_afn.unconfigured") : data.frequency())
                .withStyle(ChatFormatting.GRAY);
    }
}
