/*
 * Reports each setPointer call on a holding sub-level to AFNPhysicalStructureAdapter, passing the
 * holder itself and the new pointer.
 */
package com.daltedex.mixin.compat;

import com.daltedex.remote.AFNPhysicalStructureAdapter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel", remap = false)
public abstract class SableHoldingPointerMixin {

    /**
     * TAIL injection runs after setPointer's body has finished, and require = 0 skips it when the
     * method is absent.
     */
    @Inject(method = "setPointer", at = @At("TAIL"), require = 0, remap = false)
    private void dalteDex$persistFinalHoldingPointer(
            @Coerce Object pointer,
            CallbackInfo ci
    ) {
        // The holder instance is passed as this, because the adapter has no other reference to it
        // from here.
        AFNPhysicalStructureAdapter.holdingPointerChanged(this, pointer);
    }
}
