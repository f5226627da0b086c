// Stand-in for Create: the attribute filter item, enough for the mod's code to run.
package com.simibubi.create.content.logistics.filter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class AttributeFilterItem extends FilterItem {
    public AttributeFilterItem(Properties properties) {
        super(properties);
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return AttributeFilterMenu.create(id, inventory, player.getMainHandItem());
    }

    @Override
    public FilterItemStack makeStackWrapper(ItemStack filter) {
        return new FilterItemStack(filter);
    }

    @Override
    public ItemStack[] getFilterItems(ItemStack stack) {
        return new ItemStack[0];
    }

    @Override
    public List<Component> makeSummary(ItemStack filter) {
        // The summary is always empty, so the tooltip shows no attributes or mode. Create's
        // attribute filter lists them.
        return new ArrayList<>();
    }
}
