/*
 * Single-stack item whose use, whether in the air or on a block, tells the client input handler
 * which hand was used and, on the server, hands the player, hand and sneak state to the session
 * code for non-spectators.
 */
package com.daltedex.typewriter;

import com.daltedex.client.TypewriterInput;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class TypewriterItem extends Item {
    public TypewriterItem() {
        super(new Properties().stacksTo(1));
    }

    @Override
    public InteractionResult onItemUseFirst(final ItemStack stack, final UseOnContext context) {
        // A block use without a player passes; otherwise it takes the same path as a use in the
        // air.
        if (context.getPlayer() == null) return InteractionResult.PASS;
        return use(context.getLevel(), context.getPlayer(), context.getHand()).getResult();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
        if (level.isClientSide()) TypewriterInput.used(hand);
        if (player instanceof ServerPlayer server && !server.isSpectator()) {
            TypewriterSessions.use(server, hand, player.isShiftKeyDown());
        }
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }
}
