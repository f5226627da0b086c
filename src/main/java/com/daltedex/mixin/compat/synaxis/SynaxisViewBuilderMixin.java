/*
 * Hooks the static endpointSummary builder in Synaxis's view code; the rewrite logic itself lives
 * in AFNSynaxisViewAnchors.
 */
package com.daltedex.mixin.compat.synaxis;

import com.daltedex.compat.synaxis.AFNSynaxisViewAnchors;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.verr1.synaxis.foundation.cimulink.view.CimulinkViewBuilder;
import com.verr1.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes every Cimulink endpoint summary through {@link AFNSynaxisViewAnchors}
 * and returns its rewritten form.
 */
@Mixin(value = CimulinkViewBuilder.class, remap = false)
abstract class SynaxisViewBuilderMixin {
    /**
     * The full descriptor selects the one overload that takes a runtime and an endpoint. Injecting
     * at RETURN means the original summary is built first and handed to rewrite with the same
     * runtime and endpoint. Whatever rewrite returns, null included, replaces it unconditionally.
     * With require = 0, a missing method just leaves the summary untouched.
     */
    @Inject(method = "endpointSummary(Lcom/verr1/synaxis/foundation/cimulink/game/runtime/CimulinkLevelRuntime;Lcom/verr1/synaxis/foundation/cimulink/game/endpoint/CimulinkEndpoint;)Lcom/verr1/synaxis/foundation/cimulink/view/CimulinkViewSnapshot$EndpointSummary;",
            at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void dalteDex$rewriteEndpointSummary(CimulinkLevelRuntime runtime,
            CimulinkEndpoint endpoint,
            CallbackInfoReturnable<CimulinkViewSnapshot.EndpointSummary> cir) {
        cir.setReturnValue(AFNSynaxisViewAnchors.rewrite(runtime, endpoint, cir.getReturnValue()));
    }
}
