/*
 * Keeps the balances in a unique compound field exposed through TicketShopRegister. The setter
 * marks the block entity changed so the new tag is saved. Reads replace the field with a copy of
 * the stored tag, writes store a copy only when it is non-empty, and clearContent resets it
 * through the setter.
 */
package com.daltedex.mixin;

import com.daltedex.ticket.TicketShopRegister;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stores ticket shop balances on each stock ticker. They are saved and loaded
 * only server-side and never sent to clients.
 */
@Mixin(value = StockTickerBlockEntity.class, remap = false)
abstract class StockTickerBalancesMixin implements TicketShopRegister {
    /**
     * Starts as an empty tag, so a ticker with no saved balances reports empty, never null.
     */
    @Unique private CompoundTag afn$balances = new CompoundTag();

    @Override
    public CompoundTag afnShopBalances() {
        return afn$balances;
    }

    @Override
    public void afnSetShopBalances(CompoundTag balances) {
        // Keeps the given tag as is, with no copy made here, so later edits to that same tag
        // object change the stored balances.
        afn$balances = balances;
        ((StockTickerBlockEntity) (Object) this).setChanged();
    }

    @Inject(method = "read", at = @At("TAIL"))
    private void afnLoadShopBalances(CompoundTag tag, HolderLookup.Provider registries,
            boolean clientPacket, CallbackInfo ci) {
        // A missing key yields an empty compound, so loading a ticker saved without balances
        // leaves them empty. The copy detaches the field from the loaded tag.
        if (!clientPacket) afn$balances = tag.getCompound("AfnShopBalances").copy();
    }

    @Inject(method = "write", at = @At("TAIL"))
    private void afnSaveShopBalances(CompoundTag tag, HolderLookup.Provider registries,
            boolean clientPacket, CallbackInfo ci) {
        // Empty balances are not written. Reading back then finds no key and restores an empty
        // tag, so nothing is lost.
        if (!clientPacket && !afn$balances.isEmpty())
            tag.put("AfnShopBalances", afn$balances.copy());
    }

    @Inject(method = "clearContent", at = @At("TAIL"))
    private void afnClearShopBalances(CallbackInfo ci) {
        // Goes through the setter so the block entity is marked changed. It is skipped when
        // already empty, which avoids a needless mark.
        if (!afn$balances.isEmpty()) afnSetShopBalances(new CompoundTag());
    }
}
