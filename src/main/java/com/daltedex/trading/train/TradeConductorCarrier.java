package com.daltedex.trading.train;

import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Gives access to the trade conductor and burner position kept by the implementing object.
 */
public interface TradeConductorCarrier {
    /** Trade conductor of this carrier, if any. */
    @Nullable
    UUID afnTradeConductor();

    /** Position of the trade burner, if any. */
    @Nullable
    BlockPos afnTradeBurner();
}
