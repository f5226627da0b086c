/*
 * The check runs at the start of each local drop call, so sendPosition is invoked before any of
 * the drop's own handling.
 */
package com.daltedex.mixin.client;

import com.daltedex.item.TicketItem;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sends the player's current position and aim to the server before a single
 * ticket is dropped while sneaking.
 */
@Mixin(LocalPlayer.class)
abstract class TicketDropAimMixin
{
    @Shadow private void sendPosition() {}

    @Inject(method = "drop", at = @At("HEAD"))
    private void dalteDex$sendAimBeforePlacingTicket(boolean allItems, CallbackInfoReturnable<Boolean> callback)
    {
        LocalPlayer player = (LocalPlayer) (Object) this;
        // allItems is false for a single-item drop; dropping the whole stack, not sneaking, or a
        // non-ticket main hand item all skip the update.
        if (!allItems
                && player.isShiftKeyDown()
                && player.getMainHandItem().getItem() instanceof TicketItem) {
            sendPosition();
        }
    }
}
