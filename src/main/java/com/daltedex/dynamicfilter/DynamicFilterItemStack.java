/*
 * Tests candidate stacks against one dynamic filter for Create. With quotas set, the quota preview
 * alone decides; otherwise the resolved rules decide. Fluids never pass.
 */
package com.daltedex.dynamicfilter;

import com.simibubi.create.content.logistics.filter.FilterItemStack;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

/** Per-stack evaluator for dynamic filter rules and quotas. */
public final class DynamicFilterItemStack extends FilterItemStack {

    public DynamicFilterItemStack(ItemStack filter) {
        super(filter);
    }

    @Override
    public boolean test(Level world, ItemStack stack, boolean matchNBT) {
        // An empty filter accepts anything, but an empty candidate is rejected.
        if (isEmpty()) return true;
        if (stack.isEmpty()) return false;
        ItemStack filter = item();
        // The quota path ignores matchNBT and the rule lists.
        if (DynamicFilterData.hasQuotas(filter)) {
            return DynamicFilterData.previewQuota(world, filter, stack);
        }
        return DynamicFilterRules.test(DynamicFilterRules.resolve(filter), world, stack, matchNBT);
    }

    @Override
    public boolean test(Level world, FluidStack stack, boolean matchNBT) {
        return false;
    }
}
