/*
 * Changes how players pick up dropped ticket items. A touch is ignored entirely for a drop that is
 * on the ground and that GroundTicketPiles.converts accepts. For other pickups, ticket stacks are
 * first offered to TicketAutoStorage, and only what it does not take goes to the normal inventory
 * add.
 */
package com.daltedex.mixin;

import com.daltedex.item.TicketItem;
import com.daltedex.ticket.GroundTicketPiles;
import com.daltedex.ticket.TicketAutoStorage;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntity.class)
abstract class TicketAutoPickupMixin {

    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void afn$leaveLandedTicketsForManualPickup(Player player, CallbackInfo ci) {
        ItemEntity drop = (ItemEntity) (Object) this;
        // Both conditions are needed: a drop still in the air, or one that converts rejects, is
        // picked up as usual.
        if (drop.onGround() && GroundTicketPiles.converts(drop))
            ci.cancel();
    }

    @WrapOperation(method = "playerTouch", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/world/entity/player/Inventory;add(Lnet/minecraft/world/item/ItemStack;)Z"))
    private boolean afnStorePickedUpTicket(Inventory inventory, ItemStack incoming, Operation<Boolean> original) {
        if (!(incoming.getItem() instanceof TicketItem))
            return original.call(inventory, incoming);

        // collect returns how many items it stored. For example, with 10 incoming and 7 stored,
        // the stack shrinks to 3 and those 3 go through the normal add, and the method returns
        // true whatever that add reports.
        var stored = TicketAutoStorage.collect(inventory, incoming, incoming.getCount());
        // When nothing was stored, the call behaves exactly like the unwrapped add, including its
        // return value.
        if (stored == 0)
            return original.call(inventory, incoming);
        incoming.shrink(stored);
        if (!incoming.isEmpty())
            original.call(inventory, incoming);
        return true;
    }
}
