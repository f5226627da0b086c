/*
 * Gives each Create train its own TrainTrades.State and routes the train's lifecycle into
 * TrainTrades: every tick after Create's own code, each departure, disassembly, and save and load.
 * While the train has a trader, its front signal listener is wrapped so stations it passes without
 * stopping are reported. A locked train refuses disassembly, and a successful disassembly is
 * handed on with the level found beforehand.
 */
package com.daltedex.mixin;

import com.daltedex.trading.train.TrainTradeStateAccess;
import com.daltedex.trading.train.TrainTrades;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.DimensionPalette;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Per-train commercial state: lifecycle hooks, a passing-station listener and
 *  the persistence wiring. The settlement logic itself lives in
 *  {@code train.TrainTrades}. */
@Mixin(value = Train.class, remap = false)
public abstract class TradeTrainMixin implements TrainTradeStateAccess {
    /**
     * One state per train instance, created along with the train; TrainTrades reaches it through
     * afnTradeState.
     */
    @Unique private final TrainTrades.State afn$tradeState = new TrainTrades.State();

    @Override public TrainTrades.State afnTradeState() { return afn$tradeState; }

    @Inject(method = "tick", at = @At("RETURN"))
    private void afn$settleAtStation(Level level, CallbackInfo ci) { TrainTrades.tick((Train) (Object) this, level); }

    @Inject(method = "frontSignalListener", at = @At("RETURN"), cancellable = true)
    private void afn$observePassingStation(CallbackInfoReturnable<TravellingPoint.IEdgePointListener> cir) {
        Train train = (Train) (Object) this;
        // The trader check happens once, when the listener is built, not on each call; trains
        // without a trader keep Create's listener unchanged.
        if (!TrainTrades.hasTrader(train)) return;
        TravellingPoint.IEdgePointListener vanilla = cir.getReturnValue();
        // Report stations the train passes without stopping at.
        cir.setReturnValue((distance, edge) -> {
            // Create's listener decides first and its answer is returned as is; only edge points
            // it does not stop at, and only stations among them, are reported.
            boolean stop = vanilla.test(distance, edge);
            if (!stop && edge.getFirst() instanceof GlobalStation station) TrainTrades.passedStation(train, station);
            return stop;
        });
    }

    @Inject(method = "leaveStation", at = @At("RETURN"))
    private void afn$clearClosedStop(CallbackInfo ci) { TrainTrades.leftStation((Train) (Object) this); }

    @Inject(method = "canDisassemble", at = @At("HEAD"), cancellable = true)
    private void afn$keepCommercialTrainAssembled(CallbackInfoReturnable<Boolean> cir) {
        // Returning false at the head skips Create's own checks, so a locked train can never be
        // disassembled.
        if (TrainTrades.locked((Train) (Object) this)) cir.setReturnValue(false);
    }

    /** Looks up the train's server level before the original disassembly runs,
     *  then hands a successful disassembly on to TrainTrades. */
    @WrapMethod(method = "disassemble")
    private boolean afn$returnTradeSchedule(Direction facing, BlockPos pos, Operation<Boolean> original) {
        Train train = (Train) (Object) this;
        ServerLevel level = null;
        // Only the first carriage's entity is used; level stays null when there are no carriages,
        // no available entity, or the entity is not on a server level.
        if (!train.carriages.isEmpty()) {
            CarriageContraptionEntity entity = train.carriages.getFirst().anyAvailableEntity();
            if (entity != null && entity.level() instanceof ServerLevel server) level = server;
        }
        boolean disassembled = original.call(facing, pos);
        // A failed disassembly leaves the trade state alone.
        if (disassembled) TrainTrades.disassembled(train, level, pos);
        return disassembled;
    }

    @Inject(method = "write", at = @At("RETURN"))
    private void afn$saveTradeState(DimensionPalette dimensions, HolderLookup.Provider registries, CallbackInfoReturnable<CompoundTag> cir) {
        // Adds trade data to the tag Create has just built for the train.
        TrainTrades.write((Train) (Object) this, cir.getReturnValue(), registries);
    }

    @Inject(method = "read", at = @At("RETURN"))
    private static void afn$loadTradeState(CompoundTag tag, HolderLookup.Provider registries, Map<UUID, TrackGraph> graphs, DimensionPalette dimensions, CallbackInfoReturnable<Train> cir) {
        // Static because Create's read is static and builds a new Train; trade state is loaded
        // into that returned train.
        TrainTrades.read(cir.getReturnValue(), tag, registries);
    }
}
