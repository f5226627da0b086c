/*
 * Adds two synched data entries to train carriage entities: a trade conductor UUID and a trade
 * burner position. On the server, tick recomputes both from TrainTrades after each carriage tick.
 * Clients receive the values through entity data, and the TradeConductorCarrier getters read them
 * on either side. Carriage control input is also refused for any player that TrainTrades does not
 * allow to change the train's timetable.
 */
package com.daltedex.mixin;

import com.daltedex.trading.train.TradeConductorCarrier;
import com.daltedex.trading.train.TrainTrades;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CarriageContraptionEntity.class, remap = false)
public abstract class TradeCarriageMixin implements TradeConductorCarrier {

    /**
     * Both IDs are defined against CarriageContraptionEntity and must be registered in
     * defineSynchedData before any get or set.
     */
    @Unique
    private static final EntityDataAccessor<Optional<UUID>> AFN_TRADE_CONDUCTOR =
        SynchedEntityData.defineId(CarriageContraptionEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    @Unique
    private static final EntityDataAccessor<Optional<BlockPos>> AFN_TRADE_BURNER =
        SynchedEntityData.defineId(CarriageContraptionEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);

    /**
     * Injecting at RETURN defines these entries after Create's own. The empty defaults mean both
     * getters return null until the server writes a value.
     */
    @Inject(method = "defineSynchedData", at = @At("RETURN"))
    private void afn$registerTradeConductor(SynchedEntityData.Builder builder, CallbackInfo ci) {
        builder.define(AFN_TRADE_CONDUCTOR, Optional.empty());
        builder.define(AFN_TRADE_BURNER, Optional.empty());
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void afn$syncTradeConductor(CallbackInfo ci) {
        CarriageContraptionEntity carriage = (CarriageContraptionEntity) (Object) this;
        // Only the server computes these values; clients receive them through synched entity data.
        if (carriage.level().isClientSide())
            return;
        // The burner position is rewritten on every server tick; a null result is stored as empty.
        carriage.getEntityData().set(AFN_TRADE_BURNER,
                Optional.ofNullable(TrainTrades.traderBurnerFor(carriage)));
        UUID conductor = TrainTrades.conductorFor(carriage);
        // Clear the conductor once they are no longer riding this carriage.
        if (conductor != null && carriage.getPassengers().stream()
                .noneMatch(passenger -> conductor.equals(passenger.getUUID()))) {
            carriage.getEntityData().set(AFN_TRADE_CONDUCTOR, Optional.empty());
            return;
        }
        // A rider conductor is stored as is, and a null conductor is stored as empty.
        carriage.getEntityData().set(AFN_TRADE_CONDUCTOR, Optional.ofNullable(conductor));
    }

    @Inject(method = "control", at = @At("HEAD"), cancellable = true)
    private void afn$stopUnauthorizedControls(BlockPos controls, Collection<Integer> keys, Player player,
                                              CallbackInfoReturnable<Boolean> cir) {
        CarriageContraptionEntity carriage = (CarriageContraptionEntity) (Object) this;
        // Client-side calls, carriages with no carriage object, and permitted players all fall
        // through to Create's control handling. Everyone else gets false before their keys are
        // processed.
        if (carriage.level().isClientSide() || carriage.getCarriage() == null
                || TrainTrades.canChangeTimetable(carriage.getCarriage().train, player)) {
            return;
        }

        cir.setReturnValue(false);
    }

    @Override
    @Nullable
    public UUID afnTradeConductor() {
        // Reads the synced entry, so it works on clients as well; empty maps to null.
        return ((CarriageContraptionEntity) (Object) this).getEntityData().get(AFN_TRADE_CONDUCTOR).orElse(null);
    }

    @Override
    @Nullable
    public BlockPos afnTradeBurner() {
        return ((CarriageContraptionEntity) (Object) this).getEntityData().get(AFN_TRADE_BURNER).orElse(null);
    }
}
