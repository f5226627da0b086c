/*
 * Wraps Sable's block move during sub-level assembly so hidden terminals are handled around it.
 * HiddenTerminalAssemblyCompat.beforeAssembly runs first. After that, afterAssembly runs only if
 * the move returns normally, and abortAssembly runs if it throws.
 */
package com.daltedex.mixin.compat;

import com.daltedex.compat.simulated.HiddenTerminalAssemblyCompat;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.api.SubLevelAssemblyHelper", remap = false)
public abstract class SableHiddenTerminalAssemblyMixin {

    @WrapMethod(
            method = "moveBlocks(Lnet/minecraft/server/level/ServerLevel;Ldev/ryanhcode/sable/api/SubLevelAssemblyHelper$AssemblyTransform;Ljava/lang/Iterable;)V",
            require = 0,
            remap = false
    )
    private static void dalteDex$moveHiddenTerminals(
            ServerLevel origin,
            @Coerce Object transform,
            Iterable<BlockPos> blocks,
            Operation<Void> original
    ) {
        HiddenTerminalAssemblyCompat.beforeAssembly(origin, transform, blocks);
        // The flag is set only after the original returns, so an exception leaves it false.
        boolean completed = false;
        try {
            original.call(origin, transform, blocks);
            completed = true;
        } finally {
            // The finally block catches nothing, so an exception from the move still propagates
            // once abortAssembly has run.
            if (completed) {
                HiddenTerminalAssemblyCompat.afterAssembly(origin, transform, blocks);
            } else {
                HiddenTerminalAssemblyCompat.abortAssembly();
            }
        }
    }
}
