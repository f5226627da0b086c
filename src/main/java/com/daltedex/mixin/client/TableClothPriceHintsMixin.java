/*
 * Replaces the hover tips of Create's filtering behaviour on table cloths whose filter item counts
 * as money, showing edit and clear hints for cloth trades instead. Every other filtering
 * behaviour, and table cloths with other filters, keep Create's tips.
 */
package com.daltedex.mixin.client;

import com.daltedex.compat.create.TableClothPrices;
import com.simibubi.create.content.logistics.tableCloth.TableClothFilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FilteringBehaviour.class, remap = false)
abstract class TableClothPriceHintsMixin
{
    @Inject(method = "getTip", at = @At("HEAD"), cancellable = true)
    private void afnEditHint(CallbackInfoReturnable<MutableComponent> callback)
    {
        // The mixin targets the FilteringBehaviour base class, so this instanceof check narrows
        // the change to table cloths.
        if ((Object) this instanceof TableClothFilteringBehaviour cloth && TableClothPrices.isMoney(cloth.getFilter())) {
            callback.setReturnValue(Component.translatable("gui.create_afn.cloth_trade.edit"));
        }
    }

    @Inject(method = "getAmountTip", at = @At("HEAD"), cancellable = true)
    private void afnClearHint(CallbackInfoReturnable<MutableComponent> callback)
    {
        // The amount tip is replaced under the same money-filter condition, with the clear hint.
        if ((Object) this instanceof TableClothFilteringBehaviour cloth && TableClothPrices.isMoney(cloth.getFilter())) {
            callback.setReturnValue(Component.translatable("gui.create_afn.cloth_trade.clear"));
        }
    }
}
