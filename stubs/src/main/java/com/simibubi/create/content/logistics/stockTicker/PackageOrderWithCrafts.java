// Stand-in for Create: an order of stacks (with optional crafting patterns) sent through a logistics network, enough for the mod's code to run.
package com.simibubi.create.content.logistics.stockTicker;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.logistics.BigItemStack;

public record PackageOrderWithCrafts(PackageOrder orderedStacks, List<CraftingEntry> orderedCrafts) {
    public static PackageOrderWithCrafts empty() {
        return new PackageOrderWithCrafts(PackageOrder.empty(), List.of());
    }

    public static PackageOrderWithCrafts simple(List<BigItemStack> orderedStacks) {
        return new PackageOrderWithCrafts(new PackageOrder(orderedStacks), List.of());
    }

    public boolean isEmpty() {
        return orderedStacks.isEmpty();
    }

    public List<BigItemStack> stacks() {
        return orderedStacks.stacks();
    }

    public boolean orderedStacksMatchOrderedRecipes() {
        return orderedCrafts.isEmpty();
    }

    public record PackageOrder(List<BigItemStack> stacks) {
        public static PackageOrder empty() {
            return new PackageOrder(new ArrayList<>());
        }

        public boolean isEmpty() {
            return stacks.isEmpty();
        }
    }

    public record CraftingEntry(PackageOrder pattern, int count) {
    }
}
