package com.daltedex.mixin;

import com.daltedex.ticket.TicketPhysicalInteraction;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Server half of TicketDropAimMixin: a sneaking single-item drop of a ticket places one on the
 * aimed pile or block, or hands it to the aimed player, instead of throwing it.
 */
@Mixin(ServerPlayer.class)
abstract class TicketPlaceDropMixin {
    @Inject(method = "drop(Z)Z", at = @At("HEAD"), cancellable = true)
    private void dalteDex$placeOrGiveTicket(boolean allItems, CallbackInfoReturnable<Boolean> callback) {
        // Drop-all is never intercepted. True cancels the throw and reports success; false lets
        // the normal drop run.
        if (!allItems && TicketPhysicalInteraction.placeOrGiveOne((ServerPlayer) (Object) this))
            callback.setReturnValue(true);
    }
}
