package com.daltedex.mixin.compat.ftb;

import com.daltedex.client.xaero.FtbMapOverlay;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ftb.mods.ftbchunks.client.FTBChunksClient;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applied only when FtbMixinGate finds renderHud with the HUD descriptor, a popPose after
 * defaultBlendFunc and the minimap locals in scope there.
 */
@Mixin(value = FTBChunksClient.class, remap = false)
abstract class FtbMinimapMixin {
    /**
     * Runs just after the minimap's own pose is popped, so the overlay is drawn over the finished
     * map in screen coordinates.
     */
    @Inject(method = "renderHud" + FtbMixinGate.HUD,
            slice = @Slice(from = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;defaultBlendFunc()V")),
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V", ordinal = 0,
                    shift = At.Shift.AFTER))
    private void afn$drawChannels(GuiGraphics g, DeltaTracker delta, CallbackInfo cb,
            @Local(name = "playerX") double playerX, @Local(name = "playerZ") double playerZ,
            @Local(name = "zoom") float zoom, @Local(name = "minimapRotation") float minimapRotation,
            @Local(name = "x") int x, @Local(name = "y") int y, @Local(name = "size") int size) {
        // The locals are passed straight from renderHud. The slice starts at defaultBlendFunc, so
        // ordinal 0 is the first popPose after it, not an earlier one in the method. The @Local
        // names must exist in that method, which the gate checks before this mixin is applied.
        FtbMapOverlay.minimap(g, playerX, playerZ, zoom, minimapRotation, x, y, size);
    }
}
