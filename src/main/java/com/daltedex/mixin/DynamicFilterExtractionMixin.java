package com.daltedex.mixin;

import com.daltedex.dynamicfilter.DynamicFilterExtractionHook;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.InvManipulationBehaviour;
import com.simibubi.create.foundation.item.ItemHelper.ExtractionCountMode;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Charges a dynamic filter's quotas where Create extracts through a filtered behaviour: the amount
 * is clamped to the remaining budget and only a real (not simulated) extraction is charged.
 */
@Mixin(InvManipulationBehaviour.class)
abstract class DynamicFilterExtractionMixin {
    @WrapMethod(method = "extract(Lcom/simibubi/create/foundation/item/ItemHelper$ExtractionCountMode;ILjava/util/function/Predicate;)Lnet/minecraft/world/item/ItemStack;")
    private ItemStack dalteDex$chargeDynamicFilter(ExtractionCountMode mode, int amount, Predicate<ItemStack> filter,
            Operation<ItemStack> original) {
        // Cast through Object because the mixin class is not declared as a subtype; at runtime
        // this is the InvManipulationBehaviour.
        BlockEntityBehaviour behaviour = (BlockEntityBehaviour) (Object) this;
        // Read before the call, because extract clears the simulate flag.
        boolean simulated = ((CapManipulationSimulateAccessor) behaviour).daltedex$simulateNext();
        // The clamp also applies to simulated calls, so a simulation never reports more than a
        // real extraction could take from the remaining budget.
        ItemStack extracted = original.call(mode, DynamicFilterExtractionHook.clampAmount(behaviour, amount), filter);
        // Charges the stack actually returned, which may be smaller than the clamped amount or
        // empty.
        if (!simulated)
            DynamicFilterExtractionHook.onExtracted(behaviour, extracted);
        return extracted;
    }
}
