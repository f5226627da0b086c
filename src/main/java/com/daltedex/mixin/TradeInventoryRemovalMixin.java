/*
 * Hooks LevelChunk.setBlockState on server levels. When a position that TradeInventoryProtection
 * reports as locked is about to receive a different block, it calls destroyRear before the change.
 * Injecting at the head means the old block state can still be read for the comparison.
 */
package com.daltedex.mixin;

import com.daltedex.trading.TradeInventoryProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
abstract class TradeInventoryRemovalMixin {

    @Shadow
    public abstract Level getLevel();

    @Shadow
    public abstract BlockState getBlockState(BlockPos pos);

    @Inject(method = "setBlockState", at = @At("HEAD"))
    private void afn$clearDestroyedTradeWarehouse(BlockPos pos, BlockState newState, boolean isMoving,
                                                  CallbackInfoReturnable<BlockState> cir) {
        // An update that keeps the same block, such as a change of state properties only, is
        // ignored, so destroyRear runs only on a real replacement.
        if (!(getLevel() instanceof ServerLevel level)
                || getBlockState(pos).is(newState.getBlock())
                || !TradeInventoryProtection.locked(level, pos))
            return;

        // A locked warehouse block is being replaced by a different block.
        TradeInventoryProtection.destroyRear(level, pos);
    }
}
