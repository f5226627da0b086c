/*
 * Runs the bridge's verifySecurityHooks once the DalteDex constructor has completed. Because
 * require = 1 is set, mixin application fails if the constructor taking the mod bus and container
 * is absent.
 */
package com.daltedex.mixin.compat.createimp;

import com.daltedex.DalteDex;
import com.daltedex.compat.createimp.CreateImproveCompatBridge;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DalteDex.class, remap = false)
public abstract class CreateImproveCompatibilityGuardMixin {

    @Inject(method = "<init>", at = @At("TAIL"), require = 1)
    private void dalteDex$verifyCreateImproveSecurity(IEventBus modBus, ModContainer container, CallbackInfo ci) {
        CreateImproveCompatBridge.verifySecurityHooks();
    }
}
