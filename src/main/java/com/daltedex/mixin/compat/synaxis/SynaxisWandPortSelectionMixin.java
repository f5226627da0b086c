/*
 * Replaces the wand port selection's label and role text with AFNSynaxisClientLabels output,
 * keeping Synaxis's own text whenever the helper returns null.
 */
package com.daltedex.mixin.compat.synaxis;

import com.daltedex.compat.synaxis.AFNSynaxisClientLabels;
import com.verr1.synaxis.foundation.cimulink.view.client.AweInWandPortSelection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AweInWandPortSelection.class, remap = false)
abstract class SynaxisWandPortSelectionMixin {
    /**
     * Shadowed accessors; both injections pass them to the label helper as display name, port,
     * then input.
     */
    @Shadow
    public abstract String port();

    @Shadow
    public abstract String displayName();

    @Shadow
    public abstract boolean input();

    /**
     * Runs after label has computed its text; require = 0 keeps a missing method from failing the
     * load.
     */
    @Inject(method = "label", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void dalteDex$friendlySelection(CallbackInfoReturnable<String> cir) {
        String translated = AFNSynaxisClientLabels.selectionLabel(displayName(), port(), input());
        if (translated != null) cir.setReturnValue(translated);
    }

    /**
     * Same pattern for roleLabel, using selectionRole.
     */
    @Inject(method = "roleLabel", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void dalteDex$friendlyRole(CallbackInfoReturnable<String> cir) {
        String translated = AFNSynaxisClientLabels.selectionRole(displayName(), port(), input());
        if (translated != null) cir.setReturnValue(translated);
    }
}
