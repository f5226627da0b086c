/*
 * Wraps the blueprint cannon block entity's tickServer so the whole server tick runs inside
 * CreatePrinterIdentity.withPrinter, with this cannon passed as the block entity.
 */
package com.daltedex.mixin.compat.blueprint.sable;

import com.daltedex.blueprint.compat.create.CreatePrinterIdentity;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "dev.rew1nd.sableschematicapi.survival.BlueprintCannonBlockEntity", remap = false)
public abstract class SableBlueprintCannonPrinterActorMixin {
    @WrapMethod(method = "tickServer", require = 1, remap = false)
    private void dalteDex$printerOperator(ServerLevel level, BlockState state, Operation<Void> original) {
        // The cast goes through Object because the compiler does not see the mixin class as a
        // BlockEntity; at runtime this is the cannon itself.
        CreatePrinterIdentity.withPrinter((BlockEntity)(Object)this, () -> original.call(level, state));
    }
}
