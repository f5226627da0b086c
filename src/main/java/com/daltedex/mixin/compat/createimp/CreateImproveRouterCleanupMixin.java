/*
 * Exposes the router block entity's clearAllVirtualLinkables through CreateImproveRouterAccess by
 * way of a generated invoker. Code outside the target class, such as the chunk unload hook, can
 * then clear the router's virtual linkables.
 */
package com.daltedex.mixin.compat.createimp;

import com.daltedex.compat.createimp.CreateImproveRouterAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(targets = "com.molox.createimp.block.redstone_link_router.RedstoneLinkRouterBlockEntity", remap = false)
public abstract class CreateImproveRouterCleanupMixin implements CreateImproveRouterAccess {

    @Invoker("clearAllVirtualLinkables")
    protected abstract void dalteDex$invokeClearAllVirtualLinkables();

    @Override
    public void dalteDex$clearNativeVirtualLinkables() {
        dalteDex$invokeClearAllVirtualLinkables();
    }
}
