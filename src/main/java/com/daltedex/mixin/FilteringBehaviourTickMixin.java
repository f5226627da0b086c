/*
 * Hooks the tick, unload and destroy methods of Create's base behaviour class so that filtering
 * behaviours report to DynamicFilterService. Each tick reports through onBehaviourTick, and
 * unloading or destroying reports through onBehaviourRemoved. The instanceof check lets every
 * other behaviour type pass through untouched.
 */
package com.daltedex.mixin;

import com.daltedex.dynamicfilter.DynamicFilterService;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntityBehaviour.class)
public abstract class FilteringBehaviourTickMixin {
    /**
     * Runs at HEAD, so the service sees the filter before the rest of the base tick executes.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void dalteDex$dynamicFilterTick(CallbackInfo callback) {
        if ((Object) this instanceof FilteringBehaviour filtering)
            DynamicFilterService.onBehaviourTick(filtering);
    }

    /**
     * A broken or unloaded filter releases its dynamic filter receiver, which no later tick would.
     */
    @Inject(method = {"unload", "destroy"}, at = @At("HEAD"))
    private void dalteDex$dynamicFilterRelease(CallbackInfo callback) {
        if ((Object) this instanceof FilteringBehaviour filtering)
            DynamicFilterService.onBehaviourRemoved(filtering);
    }
}
