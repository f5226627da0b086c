/*
 * Wraps the Sable camera capture service's static capture method so the requesting player is set
 * in SableBlueprintCaptureContext while the original capture runs.
 */
package com.daltedex.mixin.compat.blueprint.sable;

import com.daltedex.compat.blueprint.sable.SableBlueprintCaptureContext;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.rew1nd.sableschematicapi.survival.camera.CameraCaptureService;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "dev.rew1nd.sableschematicapi.survival.camera.CameraCaptureService", remap = false)
public abstract class SableBlueprintCameraCaptureMixin {
    @WrapMethod(method = "capture", require = 1, remap = false)
    private static CameraCaptureService.Result dalteDex$captureAsPlayer(
            ServerPlayer player,
            int requestedFov,
            Operation<CameraCaptureService.Result> original) {
        // enter returns the player that was set before, and keeping it lets a capture started
        // inside another capture scope put the outer player back.
        ServerPlayer previous = SableBlueprintCaptureContext.enter(player);
        try {
            return original.call(player, requestedFov);
        } finally {
            // Placed in finally so an exception thrown by the capture still restores the earlier
            // context instead of leaving this player set.
            SableBlueprintCaptureContext.restore(previous);
        }
    }
}
