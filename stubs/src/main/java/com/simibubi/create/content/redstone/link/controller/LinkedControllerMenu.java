// Stand-in for Create: the Linked Controller's menu (twelve ghost slots, two per button), enough for the mod's code to run.
package com.simibubi.create.content.redstone.link.controller;

import com.simibubi.create.foundation.gui.menu.GhostItemMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public class LinkedControllerMenu extends GhostItemMenu<ItemStack> {
    public LinkedControllerMenu(MenuType<?> type, int id, Inventory inv, ItemStack filterItem) {
        super(type, id, inv, filterItem);
    }

    @Override
    protected ItemStack createOnClient(RegistryFriendlyByteBuf extraData) {
        return ItemStack.STREAM_CODEC.decode(extraData);
    }

    @Override
    protected ItemStackHandler createGhostInventory() {
        // This starts empty in this stub; Create fills the twelve slots from the frequencies
        // stored on the controller item.
        return new ItemStackHandler(12);
    }

    @Override
    protected boolean allowRepeats() {
        return true;
    }

    @Override
    protected void addSlots() {
        for (int row = 0; row < 2; ++row)
            for (int column = 0; column < 6; ++column)
                addSlot(new SlotItemHandler(ghostInventory, column * 2 + row, 12 + column * 18, 34 + row * 48));
    }

    /**
     * Nothing is written back in this stub; Create stores the ghost slots' items on the controller
     * item.
     */
    @Override
    protected void saveData(ItemStack contentHolder) {}

    @Override
    public boolean stillValid(Player playerIn) {
        return playerInventory.getSelected() == contentHolder;
    }
}
