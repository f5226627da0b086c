/*
 * Changes how a price tag on a table cloth reacts when its filter is a ticket or money. setFilter
 * turns away ticket items that TableClothPrices does not accept. While the current filter counts
 * as money, value-panel edits and empty-handed clicks are cancelled, so the price cannot be
 * altered. The count label is replaced by a compact formatted currency amount. Every hook injects
 * at the head, so it decides before Create's own body runs.
 */
package com.daltedex.mixin;

import com.daltedex.compat.create.TableClothPrices;
import com.daltedex.item.TicketItem;
import com.daltedex.ticket.TicketCurrency;
import com.simibubi.create.content.logistics.tableCloth.TableClothFilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TableClothFilteringBehaviour.class, remap = false)
abstract class TableClothPriceTagMixin {

    @Inject(method = "setFilter", at = @At("HEAD"), cancellable = true)
    private void afnValidateTicket(ItemStack sample, CallbackInfoReturnable<Boolean> ci) {
        // Only ticket items are screened here; any other sample falls through to Create's
        // setFilter unchanged. A rejected ticket makes setFilter return false without its body
        // running.
        if (sample.getItem() instanceof TicketItem && !TableClothPrices.accepts(sample)) {
            ci.setReturnValue(false);
        }
    }

    @Inject(method = "setValueSettings", at = @At("HEAD"), cancellable = true)
    private void afnKeepCurrencyPrice(Player player, ValueSettingsBehaviour.ValueSettings value, boolean ctrl, CallbackInfo ci) {
        // Cancelling drops the player's chosen value while the filter is money, so the count
        // behind the price cannot be changed from the value panel.
        if (TableClothPrices.isMoney(((FilteringBehaviour) (Object) this).getFilter()))
            ci.cancel();
    }

    @Inject(method = "onShortInteract", at = @At("HEAD"), cancellable = true)
    private void afnPreserveCurrencyPrice(Player player, InteractionHand hand, Direction face, BlockHitResult hit,
                                          CallbackInfo ci) {
        FilteringBehaviour tag = (FilteringBehaviour) (Object) this;
        // Only empty-handed clicks are stopped; a click with an item in hand still reaches
        // Create's handler.
        if (TableClothPrices.isMoney(tag.getFilter()) && player.getItemInHand(hand).isEmpty()) {
            ci.cancel();
        }
    }

    @Inject(method = "getCountLabelForValueBox", at = @At("HEAD"), cancellable = true)
    private void afnPriceLabel(CallbackInfoReturnable<MutableComponent> ci) {
        FilteringBehaviour tag = (FilteringBehaviour) (Object) this;
        // A filter that is not money keeps Create's own count label.
        if (!TableClothPrices.isMoney(tag.getFilter()))
            return;

        // The amount is derived from the filter together with the tag's count; a null result gives
        // an empty label instead of text.
        var value = TableClothPrices.amount(tag.getFilter(), tag.count);
        ci.setReturnValue(value == null ? Component.empty()
                : Component.literal(TableClothPrices.compactAmount(TicketCurrency.format(value))));
    }
}
