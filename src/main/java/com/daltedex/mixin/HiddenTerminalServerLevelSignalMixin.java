/*
 * Hooks the server level's directional signal query so that hidden terminal redstone can change
 * the strength it reports for a position and side. The injection runs after the vanilla result is
 * computed and hands that result to a shared hook, which returns the value to report.
 */
package com.daltedex.mixin;

import com.daltedex.hidden.HiddenTerminalRedstoneHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.SignalGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerLevel.class, priority = 900)
public abstract class HiddenTerminalServerLevelSignalMixin {
    /**
     * require = 0 lets loading continue when no getSignal target is found in ServerLevel; the
     * injection is then simply skipped.
     */
    @Inject(method = "getSignal", at = @At("RETURN"), cancellable = true, require = 0)
    private void dalteDex$hiddenDirectionalInput(BlockPos pos, Direction direction, CallbackInfoReturnable<Integer> cir) {
        int orig = cir.getReturnValueI();
        int hidden = HiddenTerminalRedstoneHooks.augmentDirectionalInput(
                (SignalGetter)(Object)this, pos, direction, orig);
        // The return value is replaced only when the hook changed it, so an unchanged result keeps
        // the vanilla value as is.
        if (hidden != orig) cir.setReturnValue(hidden);
    }
}
