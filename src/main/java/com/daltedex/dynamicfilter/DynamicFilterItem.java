/*
 * Dynamic filter item built on Create's attribute filter item, replacing its menu, its per-stack
 * matcher and its summary and tooltip text. Filtering decisions run through the
 * DynamicFilterItemStack made by makeStackWrapper, while display text comes from
 * DynamicFilterSummary.
 */
package com.daltedex.dynamicfilter;

import com.simibubi.create.content.logistics.filter.AttributeFilterItem;
import com.simibubi.create.content.logistics.filter.FilterItemStack;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Dynamic filter item for Create filters. */
public final class DynamicFilterItem extends AttributeFilterItem {

    public DynamicFilterItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // The menu is built from the main-hand item, so it expects the filter to be held there.
        return DynamicFilterMenu.create(id, inventory, player.getMainHandItem());
    }

    @Override
    public FilterItemStack makeStackWrapper(ItemStack stack) {
        return new DynamicFilterItemStack(stack);
    }

    /** Exposes no fixed filter items. */
    @Override
    public ItemStack[] getFilterItems(ItemStack stack) {
        // Matching comes from rules and quotas instead of a fixed item list.
        return new ItemStack[0];
    }

    @Override
    public List<Component> makeSummary(ItemStack stack) {
        return DynamicFilterSummary.summary(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // Replaces the inherited tooltip entirely, since super is not called.
        DynamicFilterSummary.appendTooltip(tooltip, stack);
    }
}
