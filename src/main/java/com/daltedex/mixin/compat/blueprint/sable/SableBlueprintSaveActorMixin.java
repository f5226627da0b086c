/*
 * Wraps the static handle method of the blueprint tool server actions so the acting player is set
 * in SableBlueprintCaptureContext while the action runs, and the earlier value is put back
 * afterwards. The id and data are passed through unchanged.
 */
package com.daltedex.mixin.compat.blueprint.sable;

import com.daltedex.compat.blueprint.sable.SableBlueprintCaptureContext;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "dev.rew1nd.sableschematicapi.network.BlueprintToolServerActions", remap = false)
public abstract class SableBlueprintSaveActorMixin {
    @WrapMethod(method = "handle", require = 1, remap = false)
    private static void dalteDex$captureAsPlayer(
            ResourceLocation id,
            ServerPlayer player,
            CompoundTag data,
            Operation<Void> original) {
        // Keeping the previous value lets a handle call nested in another capture scope restore
        // the outer player instead of clearing it.
        ServerPlayer previous = SableBlueprintCaptureContext.enter(player);
        try {
            original.call(id, player, data);
        } finally {
            // Runs in finally so that a failing action still restores the context.
            SableBlueprintCaptureContext.restore(previous);
        }
    }
}
