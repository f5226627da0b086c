/*
 * Attaches ContainerTerminalTransfer to the plot's persistence, so its data is added to the tag
 * the plot saves and read from the tag the plot loads.
 */
package com.daltedex.mixin.compat.toolgun;

import com.daltedex.compat.toolgun.ContainerTerminalTransfer;

import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerLevelPlot.class, remap = false)
abstract class ContainerPlotMixin {
    /**
     * Runs at RETURN so the hook receives the finished tag that save returns; an earlier injection
     * point would have no return value to write into.
     */
    @Inject(method = "save", at = @At("RETURN"))
    private void dalteDex$saveStoredFaces(CallbackInfoReturnable<CompoundTag> cir) {
        ContainerTerminalTransfer.saved((ServerLevelPlot) (Object) this, cir.getReturnValue());
    }

    /**
     * Also at RETURN, so the plot's own loading is complete before the extra data is read from the
     * same tag.
     */
    @Inject(method = "load", at = @At("RETURN"))
    private void dalteDex$loadStoredFaces(CompoundTag tag, CallbackInfo ci) {
        ContainerTerminalTransfer.loaded((ServerLevelPlot) (Object) this, tag);
    }
}
