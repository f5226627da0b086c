/*
 * Blocks empty-hand toggling of Create's train trapdoors when CardReaderLockService refuses a
 * manual toggle. Only the click path is intercepted here; redstone, placement and other routes are
 * left to the block's own behavior.
 */
package com.daltedex.mixin;

import com.daltedex.security.CardReaderLockService;
import com.simibubi.create.content.decoration.TrainTrapdoorBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TrainTrapdoorBlock.class)
public abstract class CardReaderTrainTrapdoorMixin {

    @Inject(method = "useWithoutItem", at = @At("HEAD"), cancellable = true)
    private void dalteDex$guardCreateManualOpen(BlockState state, Level level, BlockPos pos, Player player,
                                                 BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        if (CardReaderLockService.denyManualToggle(level, state, pos)) {
            // Returning sidedSuccess ends the click as handled without calling the original
            // toggle, on both client and server.
            cir.setReturnValue(InteractionResult.sidedSuccess(level.isClientSide));
        }
    }
}
