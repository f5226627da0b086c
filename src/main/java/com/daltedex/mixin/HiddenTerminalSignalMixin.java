/*
 * Extends the three signal queries of the signal-getter interface so that a hidden terminal's
 * redstone counts toward what blocks read. Each injection runs at return, takes the vanilla value,
 * and overrides it only when the hidden value differs or is stronger. getSignal goes through the
 * directional hook, while the two neighbour queries both use the host input strength for the
 * queried position.
 */
package com.daltedex.mixin;

import com.daltedex.hidden.HiddenTerminalRedstoneHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.SignalGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SignalGetter.class)
public interface HiddenTerminalSignalMixin {
    @Inject(method = "getSignal", at = @At("RETURN"),
            cancellable = true)
    private void dalteDex$hiddenDirectionalInput(BlockPos pos, Direction direction, CallbackInfoReturnable<Integer> cir) {
        int orig = cir.getReturnValueI();
        int hidden = HiddenTerminalRedstoneHooks.augmentDirectionalInput(
                (SignalGetter)this, pos, direction, orig);
        if (hidden != orig) cir.setReturnValue(hidden);
    }

    @Inject(method = "hasNeighborSignal", at = @At("RETURN"), cancellable = true)
    private void dalteDex$hiddenHostInput(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // Only a false answer can be flipped: a vanilla true is never turned off, and any hidden
        // strength above zero counts as powered.
        if (!cir.getReturnValueZ()
                && HiddenTerminalRedstoneHooks.hostInputSignal((SignalGetter)this, pos) > 0)
            cir.setReturnValue(true);
    }

    @Inject(method = "getBestNeighborSignal", at = @At("RETURN"), cancellable = true)
    private void dalteDex$hiddenHostInputStrength(BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        int orig = cir.getReturnValueI();
        // The stronger of the two wins. For example, vanilla 3 and hidden 7 give 7, while hidden 0
        // leaves 3 unchanged.
        int hidden = Math.max(orig, HiddenTerminalRedstoneHooks.hostInputSignal((SignalGetter)this, pos));
        if (hidden != orig) cir.setReturnValue(hidden);
    }
}
