/*
 * The hook runs on the value returned by every block capability lookup, since BlockCapability is
 * one class shared by all capabilities. It only acts on item-handler lookups made on a server
 * level that return an IItemHandler. In that case the handler is replaced by whatever
 * TradeInventoryProtection.guard returns for that position.
 */
package com.daltedex.mixin;

import com.daltedex.trading.TradeInventoryProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies warehouse protection to each item handler returned by the block item-handler capability.
 */
@Mixin(value = BlockCapability.class, remap = false)
abstract class TradeInventoryCapabilityMixin {

    @Inject(method = "getCapability", at = @At("RETURN"), cancellable = true)
    private void afn$protectTradeWarehouse(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity,
                                           Object context, CallbackInfoReturnable<Object> cir) {
        // The identity check against Capabilities.ItemHandler.BLOCK is needed because
        // getCapability serves every block capability. Client levels and null or non-handler
        // results are returned unchanged.
        if ((Object) this != Capabilities.ItemHandler.BLOCK
                || !(level instanceof ServerLevel server)
                || !(cir.getReturnValue() instanceof IItemHandler handler))
            return;
        cir.setReturnValue(TradeInventoryProtection.guard(server, pos, handler));
    }
}
