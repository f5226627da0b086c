// Stand-in for Create: the menu of the schedule editor, over the held schedule item, enough for the mod's code to run.
package com.simibubi.create.content.trains.schedule;

import com.simibubi.create.foundation.gui.menu.GhostItemMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public class ScheduleMenu extends GhostItemMenu<ItemStack> {
    public boolean slotsActive = true;
    public int targetSlotsActive = 1;

    public ScheduleMenu(MenuType<?> type, int id, Inventory inv, ItemStack contentHolder) {
        super(type, id, inv, contentHolder);
    }

    @Override
    protected ItemStack createOnClient(RegistryFriendlyByteBuf extraData) {
        return ItemStack.STREAM_CODEC.decode(extraData);
    }

    @Override
    protected ItemStackHandler createGhostInventory() {
        return new ItemStackHandler(2);
    }

    @Override
    protected boolean allowRepeats() {
        return true;
    }

    @Override
    protected void addSlots() {
        // These slots stay active whatever slotsActive and targetSlotsActive hold, while Create
        // uses those flags to hide them.
        addSlot(new SlotItemHandler(ghostInventory, 0, 54, 88));
        addSlot(new SlotItemHandler(ghostInventory, 1, 72, 88));
    }

    @Override
    protected void saveData(ItemStack contentHolder) {}

    @Override
    public boolean stillValid(Player player) {
        return playerInventory.getSelected() == contentHolder;
    }
}
