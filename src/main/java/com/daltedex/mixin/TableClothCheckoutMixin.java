/*
 * Gives FuturesRedemption and TableClothCheckout the first chance at two of Create's stock ticker
 * interactions. When either handler returns true, Create's method is skipped; for the logistics
 * manager interaction the result is also reported as true.
 */
package com.daltedex.mixin;

import com.daltedex.compat.create.FuturesRedemption;
import com.daltedex.compat.create.TableClothCheckout;
import com.simibubi.create.content.logistics.stockTicker.StockTickerInteractionHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = StockTickerInteractionHandler.class, remap = false)
abstract class TableClothCheckoutMixin {
    @Inject(method = "interactWithLogisticsManagerAt", at = @At("HEAD"), cancellable = true)
    private static void afnRedeemFutures(Player player, Level level, BlockPos pos,
            CallbackInfoReturnable<Boolean> ci) {
        // A true result tells the caller the interaction was handled. False leaves Create's own
        // code to run.
        if (FuturesRedemption.handle(player, level, pos)) ci.setReturnValue(true);
    }

    @Inject(method = "interactWithShop", at = @At("HEAD"), cancellable = true)
    private static void afnCheckout(Player player, Level level, BlockPos pos,
            ItemStack list, CallbackInfo ci) {
        // The target returns nothing, so cancelling is the only way a handled checkout skips
        // Create's shop interaction.
        if (TableClothCheckout.handle(player, level, pos, list)) ci.cancel();
    }
}
