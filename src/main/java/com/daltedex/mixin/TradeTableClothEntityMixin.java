/*
 * Adds a nullable trade-station position to Create's table cloth block entity and exposes it
 * through TableClothStationAccess. Binding, initialisation and loading each report the cloth to
 * TradingStations.changed, and invalidation removes it from that index, so the index follows the
 * cloth's life. The position is saved to disk as a packed long but kept out of client sync
 * packets.
 */
package com.daltedex.mixin;

import com.daltedex.trading.TableClothStationAccess;
import com.daltedex.trading.TradingStations;
import com.simibubi.create.content.logistics.tableCloth.TableClothBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TableClothBlockEntity.class, remap = false)
abstract class TradeTableClothEntityMixin extends SmartBlockEntity implements TableClothStationAccess {
    /**
     * NBT key under which the station position is stored as a single long.
     */
    @Unique private static final String AFN_TRADE_STATION = "AfnTradeStation";
    /**
     * Null means the cloth has no station.
     */
    @Unique @Nullable private BlockPos afn$tradeStation;

    /**
     * Required only by the SmartBlockEntity superclass; the mixin class itself is never
     * constructed.
     */
    protected TradeTableClothEntityMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public @Nullable BlockPos afnTradeStation() { return afn$tradeStation; }

    @Override
    public void afnBindTradeStation(@Nullable BlockPos pos) {
        afn$tradeStation = pos;
        // The index is told about the new binding before the block entity is marked dirty, so the
        // change is also saved.
        TradingStations.changed((TableClothBlockEntity) (Object) this);
        setChanged();
    }

    @Override
    public void initialize() {
        super.initialize();
        // Reports the cloth to the index again once Create's initialisation has run.
        TradingStations.changed((TableClothBlockEntity) (Object) this);
    }

    /** Unregisters this cloth from the trading station index. */
    @Inject(method = "invalidate", at = @At("TAIL"))
    private void afn$forgetTradeStation(CallbackInfo ci) {
        TradingStations.remove(this);
    }

    @Inject(method = "write", at = @At("TAIL"))
    private void afn$writeTradeStation(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Client packets never carry the key, and an unbound cloth writes nothing, which read
        // turns back into null.
        if (!clientPacket && afn$tradeStation != null) tag.putLong(AFN_TRADE_STATION, afn$tradeStation.asLong());
    }

    @Inject(method = "read", at = @At("TAIL"))
    private void afn$readTradeStation(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Client packets carry no station, so reading one must not clear the field.
        if (clientPacket) return;
        // Type 4 is the NBT long tag; a missing key or one of another type clears the binding
        // rather than keeping an old value.
        afn$tradeStation = tag.contains(AFN_TRADE_STATION, 4) ? BlockPos.of(tag.getLong(AFN_TRADE_STATION)) : null;
        TradingStations.changed((TableClothBlockEntity) (Object) this);
    }

}
