// Stand-in for Create: a summary of item counts over some inventories, grouped by item, enough for the mod's code to run.
package com.simibubi.create.content.logistics.packager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.simibubi.create.content.logistics.BigItemStack;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public class InventorySummary {
    public static final InventorySummary EMPTY = new InventorySummary();

    private final Map<Item, List<BigItemStack>> items = new IdentityHashMap<>();
    private List<BigItemStack> stacksByCount;
    private int totalCount;

    public int contributingLinks;

    public void add(InventorySummary summary) {
        summary.items.forEach((i, list) -> list.forEach(this::add));
        contributingLinks += summary.contributingLinks;
    }

    public void add(ItemStack stack) {
        add(stack, stack.getCount());
    }

    public void add(BigItemStack entry) {
        add(entry.stack, entry.count);
    }

    public void add(IItemHandler handler) {
        for (int slot = 0; slot < handler.getSlots(); slot++)
            add(handler.getStackInSlot(slot));
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void add(ItemStack stack, int count) {
        if (count == 0 || stack.isEmpty())
            return;
        if (totalCount < BigItemStack.INF)
            totalCount += count;

        List<BigItemStack> stacks = items.computeIfAbsent(stack.getItem(), $ -> new ArrayList<>());
        for (BigItemStack existing : stacks) {
            if (ItemStack.isSameItemSameComponents(existing.stack, stack)) {
                if (existing.count < BigItemStack.INF)
                    existing.count += count;
                stacksByCount = null;
                return;
            }
        }
        BigItemStack newEntry = new BigItemStack(stack.copyWithCount(1), count);
        stacks.add(newEntry);
        stacksByCount = null;
    }

    public boolean erase(ItemStack stack) {
        List<BigItemStack> stacks = items.get(stack.getItem());
        if (stacks == null)
            return false;
        for (var iterator = stacks.iterator(); iterator.hasNext();) {
            BigItemStack existing = iterator.next();
            if (!ItemStack.isSameItemSameComponents(existing.stack, stack))
                continue;
            totalCount -= existing.count;
            iterator.remove();
            if (stacks.isEmpty())
                items.remove(stack.getItem());
            stacksByCount = null;
            return true;
        }
        return false;
    }

    public int getCountOf(ItemStack stack) {
        List<BigItemStack> list = items.get(stack.getItem());
        if (list == null)
            return 0;
        for (BigItemStack entry : list)
            if (ItemStack.isSameItemSameComponents(entry.stack, stack))
                return entry.count;
        return 0;
    }

    public int getTotalOfMatching(java.util.function.Predicate<ItemStack> filter) {
        int sum = 0;
        for (List<BigItemStack> list : items.values())
            for (BigItemStack entry : list)
                if (filter.test(entry.stack))
                    sum += entry.count;
        return sum;
    }

    public List<BigItemStack> getStacks() {
        List<BigItemStack> all = new ArrayList<>();
        items.forEach((key, list) -> all.addAll(list));
        return all;
    }

    public List<BigItemStack> getStacksByCount() {
        if (stacksByCount == null) {
            stacksByCount = new ArrayList<>(getStacks());
            stacksByCount.sort(Comparator.comparingInt((BigItemStack entry) -> entry.count).reversed());
        }
        return stacksByCount;
    }

    public Map<Item, List<BigItemStack>> getItemMap() {
        return items;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public InventorySummary copy() {
        InventorySummary summary = new InventorySummary();
        items.forEach((i, list) -> list.forEach(entry -> summary.add(entry.stack, entry.count)));
        return summary;
    }
}
