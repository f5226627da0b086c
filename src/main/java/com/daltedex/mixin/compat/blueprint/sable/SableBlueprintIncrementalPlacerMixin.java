/*
 * Wraps the incremental placer's static commit so it runs inside a SableBlueprintPlacementContext
 * opened for the blueprint with the flag true, where the whole-blueprint placer wrapper passes
 * false. The context's finish method is told whether commit returned normally.
 */
package com.daltedex.mixin.compat.blueprint.sable;

import com.daltedex.compat.blueprint.sable.SableBlueprintPlacementContext;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.rew1nd.sableschematicapi.blueprint.SableBlueprint;
import dev.rew1nd.sableschematicapi.survival.BlueprintBuildProgress;
import dev.rew1nd.sableschematicapi.survival.BlueprintPlacementPlan;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "dev.rew1nd.sableschematicapi.survival.SableBlueprintIncrementalPlacer", remap = false)
public abstract class SableBlueprintIncrementalPlacerMixin {
    @WrapMethod(method = "commit", require = 1, remap = false)
    private static void dalteDex$finalizeSurvivalCopy(
            ServerLevel level,
            SableBlueprint blueprint,
            BlueprintPlacementPlan plan,
            BlueprintBuildProgress progress,
            Operation<Void> original) {
        SableBlueprintPlacementContext context = SableBlueprintPlacementContext.enter(blueprint, true);
        // Becomes true only once original returns, so if commit throws, finish receives false
        // while the exception still propagates to the caller.
        boolean completed = false;
        try {
            original.call(level, blueprint, plan, progress);
            completed = true;
        } finally {
            // Runs on both paths, so the context opened by enter is always closed, whether or not
            // commit succeeded.
            context.finish(completed);
        }
    }
}
