/*
 * Runs after every SchematicExport.saveSchematic call and passes the returned export result to
 * CreateBlueprintCaptureClient.saved, but only when the level is client-side.
 */
package com.daltedex.mixin.client;

import com.daltedex.client.blueprint.CreateBlueprintCaptureClient;
import com.simibubi.create.content.schematics.SchematicExport;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client half of blueprint hidden-face capture: hands the result of a
 * client-side {@code SchematicExport.saveSchematic} to
 * {@link CreateBlueprintCaptureClient}.
 */
@Mixin(value = SchematicExport.class, remap = false)
public abstract class BlueprintSchematicExportClientMixin {

    @Inject(method = "saveSchematic", at = @At("RETURN"))
    private static void dalteDex$captureHiddenFaces(Path dir, String filename, boolean overwrite,
        Level level, BlockPos a, BlockPos b,
        CallbackInfoReturnable<SchematicExport.SchematicExportResult> cir) {
        // Saves made on a server level run this same static method, so only calls on a client
        // level reach the capture.
        if (level.isClientSide())
            CreateBlueprintCaptureClient.saved(cir.getReturnValue());
    }
}
