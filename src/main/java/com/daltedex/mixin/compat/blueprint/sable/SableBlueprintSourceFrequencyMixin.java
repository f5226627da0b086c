/*
 * Hooks the return of the mapper registry's static save method. The saved tag and its save context
 * go to SableBlueprintCompat.sanitizeSource, and its output becomes the result. The return value
 * is replaced only when sanitizeSource hands back a different object.
 */
package com.daltedex.mixin.compat.blueprint.sable;

import com.daltedex.compat.blueprint.sable.SableBlueprintCompat;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry", remap = false)
public abstract class SableBlueprintSourceFrequencyMixin {
    /**
     * At RETURN, the handler fires at every return point of save; cancellable = true is needed for
     * setReturnValue to be allowed.
     */
    @Inject(method = "save(Ldev/rew1nd/sableschematicapi/api/blueprint/BlueprintBlockSaveContext;Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/nbt/CompoundTag;", at = @At("RETURN"), cancellable = true, require = 1, remap = false)
    private static void dalteDex$protectSourceFrequency(
            BlueprintBlockSaveContext context,
            CompoundTag fallback,
            CallbackInfoReturnable<CompoundTag> callback) {
        CompoundTag sanitized = SableBlueprintCompat.sanitizeSource(context, callback.getReturnValue());
        // The comparison is by reference, so a tag edited in place and returned as the same
        // instance is not reassigned; the caller already receives that object with its edits.
        if (sanitized != callback.getReturnValue()) callback.setReturnValue(sanitized);
    }
}
