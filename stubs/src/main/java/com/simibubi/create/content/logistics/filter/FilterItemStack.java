// Stand-in for Create: a filter item wrapped for testing stacks against it, enough for the mod's code to run.
package com.simibubi.create.content.logistics.filter;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

public class FilterItemStack {
    private final ItemStack filterItemStack;

    public static FilterItemStack of(ItemStack filter) {
        if (!filter.isEmpty() && filter.getItem() instanceof FilterItem filterItem)
            return filterItem.makeStackWrapper(filter.copyWithCount(1));
        return new FilterItemStack(filter.copyWithCount(1));
    }

    public static FilterItemStack empty() {
        return of(ItemStack.EMPTY);
    }

    protected FilterItemStack(ItemStack filter) {
        this.filterItemStack = filter;
    }

    public boolean isEmpty() {
        return filterItemStack.isEmpty();
    }

    public boolean isFilterItem() {
        return filterItemStack.getItem() instanceof FilterItem;
    }

    public ItemStack item() {
        return filterItemStack;
    }

    public boolean test(Level world, ItemStack stack) {
        return test(world, stack, false);
    }

    public boolean test(Level world, FluidStack stack) {
        return test(world, stack, true);
    }

    public boolean test(Level world, ItemStack stack, boolean matchNBT) {
        if (isEmpty())
            return true;
        return matchNBT ? ItemStack.isSameItemSameComponents(filterItemStack, stack)
            : ItemStack.isSameItem(filterItemStack, stack);
    }

    /**
     * Any non-empty filter fails every fluid in this stub and matchNBT is ignored; Create instead
     * matches the fluid against the one the filter item holds.
     */
    public boolean test(Level world, FluidStack stack, boolean matchNBT) {
        return isEmpty();
    }
}
