/*
 * Both entry points find the filter through the FilteringBehaviour on the same block entity and do
 * nothing when none exists or it holds no quotas. clampAmount bounds a request before extraction;
 * onExtracted charges what was actually taken.
 */
package com.daltedex.dynamicfilter;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Applies a dynamic filter's quotas to item extraction: clamps the requested amount to the
 * remaining budget and charges extracted items against the matching quota.
 */
public final class DynamicFilterExtractionHook {

    private DynamicFilterExtractionHook() {}

    /**
     * Non-positive amounts pass through unchanged and a used-up budget gives 0. Example: 64
     * requested with a budget of 10 gives 10.
     */
    public static int clampAmount(BlockEntityBehaviour behaviour, int amount) {
        if (amount <= 0) return amount;
        ItemStack filter = filterOf(behaviour);
        if (!DynamicFilterData.hasQuotas(filter)) return amount;
        int budget = DynamicFilterData.remainingExtractionBudget(filter);
        if (budget <= 0) return 0;
        return Math.min(amount, budget);
    }

    /**
     * consumeQuota stores the new counts on the filter stack itself; only when it succeeds is the
     * block entity marked changed and its data sent.
     */
    public static void onExtracted(BlockEntityBehaviour behaviour, ItemStack extracted) {
        if (extracted == null || extracted.isEmpty()) return;
        ItemStack filter = filterOf(behaviour);
        if (!DynamicFilterData.hasQuotas(filter)) return;
        Level level = behaviour.blockEntity.getLevel();
        if (!DynamicFilterData.consumeQuota(level, filter, extracted)) return;
        behaviour.blockEntity.setChanged();
        behaviour.blockEntity.sendData();
    }

    /**
     * A null behaviour or block entity, or one without filtering, gives ItemStack.EMPTY, which has
     * no quotas.
     */
    private static ItemStack filterOf(BlockEntityBehaviour behaviour) {
        if (behaviour == null || behaviour.blockEntity == null) return ItemStack.EMPTY;
        FilteringBehaviour filtering = BlockEntityBehaviour.get(
                behaviour.blockEntity, FilteringBehaviour.TYPE);
        return filtering == null ? ItemStack.EMPTY : filtering.getFilter();
    }
}
