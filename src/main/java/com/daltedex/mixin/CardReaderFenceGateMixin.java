/*
 * Keeps fence gates under card-reader control by intercepting each path in this class that can
 * open or close one: neighbor redstone updates, empty-hand clicks, explosion hits and placement.
 * Each hook asks CardReaderLockService for a yes/no answer and, on yes, skips or replaces the
 * vanilla behavior; on no, vanilla runs unchanged. The redstone hook decides only on the server,
 * while the click hook runs on both sides so client and server treat the click the same way.
 */
package com.daltedex.mixin;

import com.daltedex.security.CardReaderLockService;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FenceGateBlock.class)
public abstract class CardReaderFenceGateMixin {

    @Inject(method = "neighborChanged", at = @At("HEAD"), cancellable = true)
    private void dalteDex$guardRedstone(BlockState state, Level level, BlockPos pos,
                                         Block neighborBlock, BlockPos fromPos, boolean movedByPiston,
                                         CallbackInfo ci) {
        // Only the server can cancel here; on the client the condition is false and the vanilla
        // handler always runs.
        if (!level.isClientSide && CardReaderLockService.denyUnauthorizedRedstone(level, state, pos)) {
            ci.cancel();
        }
    }

    @Inject(method = "useWithoutItem", at = @At("HEAD"), cancellable = true)
    private void dalteDex$guardManualOpen(BlockState state, Level level, BlockPos pos, Player player,
                                           BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        if (CardReaderLockService.denyManualToggle(level, state, pos)) {
            // Setting a return value skips the vanilla toggle; sidedSuccess gives success on the
            // client and consume on the server, so the click still counts as handled on both
            // sides.
            cir.setReturnValue(InteractionResult.sidedSuccess(level.isClientSide));
        }
    }

    /**
     * With require = 0 the mixin still applies if this call site is not found, and explosions then
     * toggle gates as in vanilla.
     */
    @Redirect(method = "onExplosionHit", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;setBlockAndUpdate(Lnet/minecraft/core/BlockPos;" +
                    "Lnet/minecraft/world/level/block/state/BlockState;)Z"
    ), require = 0)
    private boolean dalteDex$guardExplosionToggle(Level level, BlockPos pos, BlockState replacement) {
        // Only a fence-gate replacement is checked, against the state currently in the world; when
        // the service enforces that state, the write is skipped and true is returned so the caller
        // sees a normal successful set.
        if (replacement.getBlock() instanceof FenceGateBlock
                && CardReaderLockService.enforceAuthoritativeState(level, level.getBlockState(pos), pos)) {
            return true;
        }
        return level.setBlockAndUpdate(pos, replacement);
    }

    @Inject(method = "getStateForPlacement", at = @At("RETURN"), cancellable = true)
    private void dalteDex$closeOnPlacement(BlockPlaceContext context,
                                            CallbackInfoReturnable<BlockState> cir) {
        BlockState result = cir.getReturnValue();
        if (result != null
                && CardReaderLockService.isGuarded(context.getLevel(), context.getClickedPos(), result)) {
            // Example: a guarded gate placed with no authorizing reader gets OPEN=false and
            // POWERED=false even if vanilla derived true from a neighboring signal; with such a
            // reader both become true.
            boolean active = CardReaderLockService.hasAuthorizingReader(
                    context.getLevel(), context.getClickedPos(), result);
            cir.setReturnValue(result
                    .setValue(FenceGateBlock.OPEN, active)
                    .setValue(FenceGateBlock.POWERED, active));
        }
    }
}
