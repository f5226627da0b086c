/*
 * Adjusts client-side Cimulink hit resolution after it returns, so that a hit on an adaptive
 * bridge block is reported as a hit on its loaded controller. The replacement carries the
 * controller's position, block entity and physics body. Hits on any other block pass through
 * unchanged.
 */
package com.daltedex.mixin.compat.synaxis;

import com.daltedex.bridge.AdaptiveBridgeBlockEntity;
import com.daltedex.bridge.BridgeBlockEntity;
import com.verr1.synaxis.foundation.cimulink.view.client.CimulinkClientHitResolver;
import com.verr1.synaxis.foundation.physics.SynaxisPhysics;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CimulinkClientHitResolver.class, remap = false)
abstract class BigBridgePartHitResolverMixin {
    /**
     * Runs at each return of resolve and may replace its result. With require = 0, loading
     * continues even when the target method signature cannot be matched.
     */
    @Inject(
        method = "resolve(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/BlockHitResult;)Ljava/util/Optional;",
        at = @At("RETURN"),
        cancellable = true,
        remap = false,
        require = 0
    )
    private static void dalteDex$normaliseBridgeMember(
            Level level,
            BlockHitResult hit,
            CallbackInfoReturnable<Optional<CimulinkClientHitResolver.ResolvedHit>> cir
    ) {
        Optional<CimulinkClientHitResolver.ResolvedHit> result = cir.getReturnValue();
        // A null or empty result has nothing to redirect, so it is left as it is.
        if (result == null || result.isEmpty()) {
            return;
        }

        CimulinkClientHitResolver.ResolvedHit resolved = result.orElseThrow();
        Object blockEntity = resolved.blockEntity().orElse(null);

        BridgeBlockEntity controller;
        // Only adaptive bridge blocks are redirected. Any other block entity, or no block entity
        // at all, keeps the original result.
        if (blockEntity instanceof AdaptiveBridgeBlockEntity adaptive) {
            controller = adaptive.loadedController();
        } else {
            return;
        }

        // An adaptive block whose controller is not loaded resolves to no hit at all, rather than
        // to the block itself.
        if (controller == null) {
            cir.setReturnValue(Optional.empty());
            return;
        }

        BlockPos controllerPos = controller.getBlockPos();
        // Keeps the original model hit position, but looks up the physics body at the controller's
        // position, because that is now the reported block.
        cir.setReturnValue(Optional.of(new CimulinkClientHitResolver.ResolvedHit(
                controllerPos,
                resolved.modelHitPos(),
                Optional.of(controller),
                SynaxisPhysics.bodyAt(level, controllerPos)
        )));
    }
}
