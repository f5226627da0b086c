/*
 * Post-processes Synaxis's client hit resolution so that a hit on an adaptive bridge member is
 * reported against its loaded controller.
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
abstract class BridgeMemberHitResolverMixin {
    /**
     * Runs at RETURN so the resolved result can be inspected and replaced; require = 0 lets the
     * game load even if this target method is absent.
     */
    @Inject(method = "resolve(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/BlockHitResult;)Ljava/util/Optional;",
            at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void dalteDex$normaliseBridgeMember(Level level, BlockHitResult hit,
            CallbackInfoReturnable<Optional<CimulinkClientHitResolver.ResolvedHit>> cir) {
        Optional<CimulinkClientHitResolver.ResolvedHit> result = cir.getReturnValue();
        // Null or empty results, and hits whose block entity is not an AdaptiveBridgeBlockEntity,
        // pass through unchanged.
        if (result == null || result.isEmpty()) return;
        var resolved = result.orElseThrow();
        if (!(resolved.blockEntity().orElse(null) instanceof AdaptiveBridgeBlockEntity member)) return;
        BridgeBlockEntity controller = member.loadedController();
        // A member whose controller isn't loaded resolves to no hit; otherwise
        // the hit is redirected to the controller.
        if (controller == null) {
            cir.setReturnValue(Optional.empty());
            return;
        }
        BlockPos controllerPos = controller.getBlockPos();
        // The model hit position is kept from the original hit, while the position, block entity
        // and physics body all come from the controller's position.
        cir.setReturnValue(Optional.of(new CimulinkClientHitResolver.ResolvedHit(
                controllerPos,
                resolved.modelHitPos(),
                Optional.of(controller),
                SynaxisPhysics.bodyAt(level, controllerPos))));
    }
}
