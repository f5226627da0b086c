/*
 * Gives entities the trade conductor hat through Create's getHatFor when either of two cases
 * holds, and otherwise leaves Create's hat choice alone. One case is a Ponder scene entity flagged
 * in persistent data. The other is the recorded conductor riding a TradeConductorCarrier.
 */
package com.daltedex.mixin.client;

import com.daltedex.trading.train.TradeConductorCarrier;
import com.daltedex.trading.ui.client.TradeConductorVisuals;
import com.simibubi.create.content.equipment.hats.EntityHats;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.ponder.api.level.PonderLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntityHats.class, remap = false)
public abstract class TradeConductorHatMixin
{
    @Inject(method = "getHatFor", at = @At("HEAD"), cancellable = true)
    private static void afn$useTradeHat(LivingEntity entity, CallbackInfoReturnable<PartialModel> callback)
    {
        // In Ponder scenes the hat depends only on the AfnPonderTrader flag, and this returns
        // before the riding check.
        if (entity != null && (Object) entity.level() instanceof PonderLevel
                && entity.getPersistentData().getBoolean("AfnPonderTrader")) {
            callback.setReturnValue(TradeConductorVisuals.hatFor(entity));
            return;
        }
        // Outside Ponder, the hat only shows on an empty head slot, and only for the passenger
        // whose UUID matches the carriage's recorded conductor; other riders keep Create's result.
        if (entity != null && entity.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                && entity.getVehicle() instanceof TradeConductorCarrier carriage
                && entity.getUUID().equals(carriage.afnTradeConductor())) {
            callback.setReturnValue(TradeConductorVisuals.hatFor(entity));
        }
    }
}
