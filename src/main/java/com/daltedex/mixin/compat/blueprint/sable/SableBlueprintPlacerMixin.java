/*
 * Wraps the placer's static place overload that takes a level, a blueprint and a plan. Placement
 * runs inside a SableBlueprintPlacementContext opened with the flag false, where the incremental
 * commit wrapper uses true. The original result is returned as it is, and finish is told whether
 * place returned normally.
 */
package com.daltedex.mixin.compat.blueprint.sable;

import com.daltedex.compat.blueprint.sable.SableBlueprintPlacementContext;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.rew1nd.sableschematicapi.blueprint.SableBlueprint;
import dev.rew1nd.sableschematicapi.blueprint.SableBlueprintPlacer;
import dev.rew1nd.sableschematicapi.survival.BlueprintPlacementPlan;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "dev.rew1nd.sableschematicapi.blueprint.SableBlueprintPlacer", remap = false)
public abstract class SableBlueprintPlacerMixin {
    /**
     * The full descriptor pins this exact signature and Result return type, so any other place
     * overload is not matched.
     */
    @WrapMethod(method = "place(Lnet/minecraft/server/level/ServerLevel;Ldev/rew1nd/sableschematicapi/blueprint/SableBlueprint;Ldev/rew1nd/sableschematicapi/survival/BlueprintPlacementPlan;)Ldev/rew1nd/sableschematicapi/blueprint/SableBlueprintPlacer$Result;", require = 1, remap = false)
    private static SableBlueprintPlacer.Result dalteDex$finalizeCopy(
            ServerLevel level,
            SableBlueprint blueprint,
            BlueprintPlacementPlan plan,
            Operation<SableBlueprintPlacer.Result> original) {
        SableBlueprintPlacementContext context = SableBlueprintPlacementContext.enter(blueprint, false);
        boolean completed = false;
        try {
            SableBlueprintPlacer.Result result = original.call(level, blueprint, plan);
            // Set only after original returns, so an exception leaves it false for finish while
            // still propagating to the caller.
            completed = true;
            return result;
        } finally {
            // finish runs after place has produced its result but before that result reaches the
            // caller.
            context.finish(completed);
        }
    }
}
