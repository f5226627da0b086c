/*
 * Exposes the static modeFor method of BlueprintNbtPolicies, which maps a block state to a
 * BlueprintNbtLoadMode, through this interface.
 */
package com.daltedex.mixin.compat.blueprint.sable;

import dev.rew1nd.sableschematicapi.api.blueprint.survival.BlueprintNbtLoadMode;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(targets = "dev.rew1nd.sableschematicapi.survival.BlueprintNbtPolicies", remap = false)
public interface SableBlueprintNbtPolicyAccessor {
    @Invoker(value = "modeFor", remap = false)
    static BlueprintNbtLoadMode dalteDex$modeFor(BlockState state) {
        // Mixin replaces this body when it applies; reaching the throw means the target class was
        // never transformed.
        throw new AssertionError("Sable blueprint policy accessor was not transformed");
    }
}
