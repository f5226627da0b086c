/*
 * Skips a station's mail transfer while TrainTrades reports the train present at that station as
 * locked. With no train present, or an unlocked one, Create's transfer runs as usual.
 */
package com.daltedex.mixin;

import com.daltedex.trading.train.TrainTrades;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.GlobalStation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GlobalStation.class, remap = false)
public abstract class TradeGlobalStationMixin {

    /**
     * Shadowed so the hook can ask the station which train is currently present.
     */
    @Shadow
    public abstract Train getPresentTrain();

    @Inject(method = "runMailTransfer", at = @At("HEAD"), cancellable = true)
    private void afn$lockStationMailTransfer(CallbackInfo ci) {
        Train train = getPresentTrain();
        if (train != null && TrainTrades.locked(train))
            ci.cancel();
    }
}
