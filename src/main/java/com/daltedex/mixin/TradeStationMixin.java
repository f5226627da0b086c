/*
 * Guards two station schedule actions. dropSchedule is cancelled for a present train unless
 * TrainTrades lets the player change its timetable. applyAutoSchedule is cancelled whenever the
 * station's present train is locked.
 */
package com.daltedex.mixin;

import com.daltedex.trading.train.TrainTrades;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlockEntity;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = StationBlockEntity.class, remap = false)
public abstract class TradeStationMixin {

    @Shadow
    @Nullable
    public abstract GlobalStation getStation();

    @Inject(method = "dropSchedule", at = @At("HEAD"), cancellable = true)
    private void afn$protectTimetable(@Nullable ServerPlayer player, @Nullable Train train, CallbackInfo ci) {
        // With no train, or a permitted player, Create runs as usual. The player may be null and
        // is passed to canChangeTimetable as is.
        if (train == null || TrainTrades.canChangeTimetable(train, player)) {
            return;
        } else {
            // A denial message is sent only when there is a real player; the cancel happens either
            // way.
            if (player != null)
                TrainTrades.deny(player);
            ci.cancel();
        }
    }

    @Inject(method = "applyAutoSchedule", at = @At("HEAD"), cancellable = true)
    private void afn$protectAgainstStationSchedule(CallbackInfo ci) {
        GlobalStation station = getStation();
        // A station that has no GlobalStation yet, or has no present train, lets the auto-schedule
        // run.
        Train train = station == null ? null : station.getPresentTrain();
        if (train != null && TrainTrades.locked(train))
            ci.cancel();
    }
}
