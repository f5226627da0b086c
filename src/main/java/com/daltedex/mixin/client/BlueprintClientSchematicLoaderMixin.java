/*
 * Cancels Create's client schematic upload at its start when CreateBlueprintCaptureClient reports
 * a capture running for that file, and shows the player a translated status line instead. Files
 * with no capture running upload unchanged.
 */
package com.daltedex.mixin.client;

import com.daltedex.blueprint.BlueprintText;
import com.daltedex.client.blueprint.CreateBlueprintCaptureClient;
import com.simibubi.create.content.schematics.client.ClientSchematicLoader;
import com.simibubi.create.foundation.utility.CreatePaths;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds back the upload of a blueprint while its capture is still running
 * and tells the player why.
 */
@Mixin(value = ClientSchematicLoader.class, remap = false)
public abstract class BlueprintClientSchematicLoaderMixin {

    @Inject(method = "startNewUpload", at = @At("HEAD"), cancellable = true)
    private void dalteDex$waitForCapture(String filename, CallbackInfo ci) {
        // The upload filename is resolved against Create's schematics directory before asking
        // whether a capture is running for that path.
        if (!CreateBlueprintCaptureClient.isCapturing(CreatePaths.SCHEMATICS_DIR.resolve(filename)))
            return;
        Minecraft mc = Minecraft.getInstance();
        // Without a player no message is shown, but the upload is still cancelled below.
        if (mc.player != null)
            mc.player.displayClientMessage(
                BlueprintText.component(BlueprintText.message("capturing_blueprint_frequencies_and_hidden_channels")),
                false);
        // Cancelling at HEAD keeps the upload from starting at all.
        ci.cancel();
    }
}
