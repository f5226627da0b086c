// Stand-in for Create: the base of Create's filter items (list and attribute filters), enough for the mod's code to run.
package com.simibubi.create.content.logistics.filter;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class FilterItem extends Item implements MenuProvider {
    protected FilterItem(Properties properties) {
        super(properties);
    }

    /** Using the filter in the main hand opens its menu; the client menu reads the held filter from the open data. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (player.isShiftKeyDown() || hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.pass(held);
        if (!level.isClientSide) player.openMenu(this, buf -> ItemStack.STREAM_CODEC.encode(buf, held));
        return InteractionResultHolder.success(held);
    }

    public abstract FilterItemStack makeStackWrapper(ItemStack filter);

    public abstract ItemStack[] getFilterItems(ItemStack stack);

    public abstract List<Component> makeSummary(ItemStack filter);

    @Override
    public Component getDisplayName() {
        return getDescription();
    }
}
