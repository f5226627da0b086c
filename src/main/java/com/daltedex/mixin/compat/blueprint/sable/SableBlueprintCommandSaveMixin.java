/*
 * Wraps the Sable blueprint commands saveSchematic and loadSchematic. The player behind the
 * command source is set in SableBlueprintCaptureContext while the command runs, and the earlier
 * context is restored afterwards.
 */
package com.daltedex.mixin.compat.blueprint.sable;

import com.daltedex.compat.blueprint.sable.SableBlueprintCaptureContext;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "dev.rew1nd.sableschematicapi.command.SableBlueprintCommands", remap = false)
public abstract class SableBlueprintCommandSaveMixin {
    /**
     * With require = 1, at least one of the two named methods must be found and wrapped, or
     * applying the mixin fails.
     */
    @WrapMethod(method = {"saveSchematic", "loadSchematic"}, require = 1, remap = false)
    private static int dalteDex$captureAsCommandPlayer(
            CommandContext<CommandSourceStack> context,
            Operation<Integer> original) {
        // getPlayer returns null when the source is not a player, such as the server console, so
        // enter can receive null here.
        ServerPlayer previous = SableBlueprintCaptureContext.enter(context.getSource().getPlayer());
        try {
            return original.call(context);
        } finally {
            SableBlueprintCaptureContext.restore(previous);
        }
    }
}
