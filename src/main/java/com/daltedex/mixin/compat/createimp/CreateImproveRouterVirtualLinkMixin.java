/*
 * Forces a router virtual linkable to transmit strength 0 whenever its network key contains an
 * auth board, cancelling the original getTransmittedStrength. Otherwise the original method runs.
 */
package com.daltedex.mixin.compat.createimp;

import com.daltedex.compat.createimp.CreateImproveCompatBridge;
import com.daltedex.compat.createimp.CreateImproveSecurityMarker;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.molox.createimp.block.redstone_link_router.RedstoneLinkRouterVirtualLinkable", remap = false)
public abstract class CreateImproveRouterVirtualLinkMixin implements CreateImproveSecurityMarker {

    @Inject(method = "getTransmittedStrength", at = @At("HEAD"), cancellable = true, require = 1)
    private void dalteDex$denyAuthPower(CallbackInfoReturnable<Integer> cir) {
        Object owner = this;
        // If the target does not implement IRedstoneLinkable at runtime, the check fails and the
        // transmitted strength is left unchanged.
        if (owner instanceof IRedstoneLinkable linkable
                && CreateImproveCompatBridge.containsAuthBoard(linkable.getNetworkKey())) {
            cir.setReturnValue(0);
        }
    }
}
