// Stand-in for Create: the base of Create's filter items (list and attribute filters), enough for the mod's code to run.
package com.simibubi.create.content.logistics.filter;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class FilterItem extends Item implements MenuProvider {
    protected FilterItem(Properties properties) {
        super(properties);
    }

    /** Opens the filter's menu on the held filter (sneaking or not); the client menu reads the filter from the open data. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // This opens the menu for either hand and while sneaking. Create opens it only for a
        // non-sneaking main-hand use and otherwise passes.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer)
            serverPlayer.openMenu(this, buf -> ItemStack.STREAM_CODEC.encode(buf, held));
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
