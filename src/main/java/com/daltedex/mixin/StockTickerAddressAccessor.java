package com.daltedex.mixin;

import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the address last used by a stock ticker.
 */
@Mixin(value = StockTickerBlockEntity.class, remap = false)
public interface StockTickerAddressAccessor {
    /**
     * Read-only view of Create's private field; the value may be null if none was set.
     */
    @Accessor("previouslyUsedAddress")
    String dalteDex$defaultAddress();
}
