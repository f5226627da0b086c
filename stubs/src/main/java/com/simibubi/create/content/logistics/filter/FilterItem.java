// Stand-in for Create: the base of Create's filter items (list and attribute filters), enough for the mod's code to run.
package com.simibubi.create.content.logistics.filter;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public abstract class FilterItem extends Item implements MenuProvider {
    protected FilterItem(Properties properties) {
        super(properties);
    }

    public abstract FilterItemStack makeStackWrapper(ItemStack filter);

    public abstract ItemStack[] getFilterItems(ItemStack stack);

    public abstract List<Component> makeSummary(ItemStack filter);

    @Override
    public Component getDisplayName() {
        return getDescription();
    }
}
