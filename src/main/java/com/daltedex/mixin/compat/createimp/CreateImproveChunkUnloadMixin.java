package com.daltedex.mixin.compat.createimp;

import com.daltedex.compat.createimp.CreateImproveCompatBridge;
import com.daltedex.compat.createimp.CreateImproveLabeledAccess;
import com.daltedex.compat.createimp.CreateImproveLifecycleMarker;
import com.daltedex.compat.createimp.CreateImproveRouterAccess;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies to every Create smart block entity; only CreateImprove labeled links and routers are
 * acted on.
 */
@Mixin(value = SmartBlockEntity.class, remap = false)
public abstract class CreateImproveChunkUnloadMixin implements CreateImproveLifecycleMarker {

    /**
     * HEAD so bridge entries are cleared while the block entity still holds its state.
     */
    @Inject(method = "onChunkUnloaded", at = @At("HEAD"), require = 1)
    private void dalteDex$clearCompatEndpoints(CallbackInfo ci) {
        Object owner = this;
        // Labeled links are tested first; an object implementing both interfaces is handled only
        // as a labeled link.
        if (owner instanceof CreateImproveLabeledAccess label) {
            CreateImproveCompatBridge.detachLabeled(label);
            // Also drop the link from CreateImprove's own network so the unloaded block entity
            // is not kept reachable there.
            label.dalteDex$detachNativeNetwork();
        } else if (owner instanceof CreateImproveRouterAccess) {
            // Bridge state is cleared before the native call, so a failure in that call cannot
            // leave it behind.
            CreateImproveCompatBridge.clearRouter(owner);
            try {
                ((CreateImproveRouterAccess) this).dalteDex$clearNativeVirtualLinkables();
            } catch (LinkageError | RuntimeException ignored) {
                // An API mismatch must not prevent unload processing; the bridge side has
                // already been cleared.
            }
        }
    }
}
