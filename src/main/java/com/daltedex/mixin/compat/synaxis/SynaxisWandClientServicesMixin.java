package com.daltedex.mixin.compat.synaxis;

import com.daltedex.compat.synaxis.AFNSynaxisClientLabels;
import com.verr1.synaxis.foundation.cimulink.view.client.ClientCimulinkViewStore;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the wand's hover line with the one from {@link AFNSynaxisClientLabels}
 * when it supplies one; otherwise Synaxis's own line is kept.
 */
@Mixin(targets = "com.verr1.synaxis.foundation.cimulink.view.client.AweInWandClientServices", remap = false)
abstract class SynaxisWandClientServicesMixin {
    /**
     * Only the method name is matched, so any overload named hoverPortValueLine is targeted. A
     * null from hoverLine keeps the Synaxis string.
     */
    @Inject(method = "hoverPortValueLine", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void dalteDex$friendlyHover(ClientCimulinkViewStore.HoveredPort hovered,
            boolean includeDevice, CallbackInfoReturnable<String> cir) {
        String translated = AFNSynaxisClientLabels.hoverLine(hovered, includeDevice);
        if (translated != null) cir.setReturnValue(translated);
    }
}
