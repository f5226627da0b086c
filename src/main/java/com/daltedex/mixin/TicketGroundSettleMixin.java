package com.daltedex.mixin;

import com.daltedex.ticket.GroundTicketPiles;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Turns a landed ticket drop into a ground pile; settle never removes the drop itself.
 */
@Mixin(ItemEntity.class)
abstract class TicketGroundSettleMixin {
    /**
     * At RETURN so settling sees the drop after this tick's movement has run.
     */
    @Inject(method = "tick", at = @At("RETURN"))
    private void afn$settleLandedTicket(CallbackInfo ci) {
        ItemEntity drop = (ItemEntity) (Object) this;
        // True means a pile now holds the ticket, so the drop is removed here.
        if (GroundTicketPiles.settle(drop))
            drop.discard();
    }
}
