/*
 * Changes the blueprint cannon UI's header method so the first listener it registers with
 * setOnServerClick is first passed through SableBlueprintCannonActor.wrap, together with the
 * cannon and player that header received. The wrapped listener goes to the original call, and that
 * call's return value is handed back.
 */
package com.daltedex.mixin.compat.blueprint.sable;

import com.daltedex.compat.blueprint.sable.SableBlueprintCannonActor;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.rew1nd.sableschematicapi.survival.BlueprintCannonBlockEntity;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "dev.rew1nd.sableschematicapi.survival.BlueprintCannonUiRenderer", remap = false)
public abstract class SableBlueprintCannonMenuActorMixin {
    /**
     * ordinal = 0 selects only the first setOnServerClick call inside header; any later buttons
     * keep their listeners unwrapped.
     */
    @WrapOperation(method = "header", require = 1, remap = false, at = @At(
            value = "INVOKE",
            ordinal = 0,
            target = "Lcom/lowdragmc/lowdraglib2/gui/ui/elements/Button;setOnServerClick"
                    + "(Lcom/lowdragmc/lowdraglib2/gui/ui/event/UIEventListener;)Lcom/lowdragmc/lowdraglib2/gui/ui/elements/Button;"))
    @Coerce
    private static Object dalteDex$actualServerOperator(
            @Coerce Object button,
            @Coerce Object listener,
            Operation<Object> original,
            @Local(argsOnly = true) BlueprintCannonBlockEntity cannon,
            @Local(argsOnly = true) Player player) {
        return original.call(button, SableBlueprintCannonActor.wrap(listener, cannon, player));
    }
}
