/*
 * Reads and binds the trade station position stored on a table cloth.
 */
package com.daltedex.trading;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public interface TableClothStationAccess {
    @Nullable BlockPos afnTradeStation();
    void afnBindTradeStation(@Nullable BlockPos pos);
}
