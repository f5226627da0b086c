/*
 * Puts vanilla trapdoors under card-reader control by guarding redstone updates, empty-hand
 * clicks, explosion toggles and placement. Redstone decisions are made only on the server; clicks
 * are checked on both sides. For explosions, the toggle call is redirected so that, unless
 * CardReaderLockService enforces the current state, the original private toggle still runs through
 * the invoker declared below.
 */
package com.daltedex.mixin;

import com.daltedex.security.CardReaderLockService;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TrapDoorBlock.class)
public abstract class CardReaderTrapDoorMixin {

    /**
     * Exposes the trapdoor's own toggle method so the explosion redirect can still call it when
     * the lock does not apply.
     */
    @Invoker("toggle")
    protected abstract void dalteDex$invokeToggle(BlockState state, Level level, BlockPos pos, Player player);

    @Inject(method = "neighborChanged", at = @At("HEAD"), cancellable = true)
    private void dalteDex$guardRedstone(BlockState state, Level level, BlockPos pos,
                                         Block neighborBlock, BlockPos fromPos, boolean movedByPiston,
                                         CallbackInfo ci) {
        if (!level.isClientSide && CardReaderLockService.denyUnauthorizedRedstone(level, state, pos)) {
            // Cancelling at the head skips the whole vanilla neighbor handling, so neither the
            // open nor the powered flag follows the new signal.
            ci.cancel();
        }
    }

    @Inject(method = "useWithoutItem", at = @At("HEAD"), cancellable = true)
    private void dalteDex$guardManualOpen(BlockState state, Level level, BlockPos pos, Player player,
                                           BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        if (CardReaderLockService.denyManualToggle(level, state, pos)) {
            // Skips the vanilla toggle while still telling each side the click was handled.
            cir.setReturnValue(InteractionResult.sidedSuccess(level.isClientSide));
        }
    }

    /**
     * require = 0 lets the mixin load when this call is not present in onExplosionHit; explosions
     * then toggle trapdoors as vanilla does.
     */
    @Redirect(method = "onExplosionHit", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/TrapDoorBlock;toggle(Lnet/minecraft/world/level/block/state/BlockState;" +
                    "Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;" +
                    "Lnet/minecraft/world/entity/player/Player;)V"
    ), require = 0)
    private void dalteDex$guardExplosionToggle(TrapDoorBlock self, BlockState state, Level level,
                                                BlockPos pos, Player player) {
        // If enforcement applies, nothing happens and the trapdoor keeps its state; otherwise the
        // original toggle runs with the same arguments, including the possibly null player vanilla
        // passes.
        if (!CardReaderLockService.enforceAuthoritativeState(level, state, pos)) {
            dalteDex$invokeToggle(state, level, pos, player);
        }
    }

    @Inject(method = "getStateForPlacement", at = @At("RETURN"), cancellable = true)
    private void dalteDex$closeOnPlacement(BlockPlaceContext context,
                                            CallbackInfoReturnable<BlockState> cir) {
        BlockState result = cir.getReturnValue();
        if (result != null
                && CardReaderLockService.isGuarded(context.getLevel(), context.getClickedPos(), result)) {
            // A guarded trapdoor is placed open and powered only when an authorizing reader
            // exists; otherwise both are false, overriding any value vanilla derived from a
            // neighboring signal.
            boolean active = CardReaderLockService.hasAuthorizingReader(
                    context.getLevel(), context.getClickedPos(), result);
            cir.setReturnValue(result
                    .setValue(TrapDoorBlock.OPEN, active)
                    .setValue(TrapDoorBlock.POWERED, active));
        }
    }
}
