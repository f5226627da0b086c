// Stand-in for Create: a menu with a ghost inventory of item templates after the player's 36 slots.
package com.simibubi.create.foundation.gui.menu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public abstract class GhostItemMenu<T> extends MenuBase<T> implements IClearableMenu {
    public ItemStackHandler ghostInventory;

    protected GhostItemMenu(MenuType<?> type, int id, Inventory inv, RegistryFriendlyByteBuf extraData) {
        super(type, id, inv, extraData);
    }

    protected GhostItemMenu(MenuType<?> type, int id, Inventory inv, T contentHolder) {
        super(type, id, inv, contentHolder);
    }

    protected abstract ItemStackHandler createGhostInventory();

    protected abstract boolean allowRepeats();

    @Override
    protected void initAndReadInventory(T contentHolder) {
        ghostInventory = createGhostInventory();
    }

    @Override
    public void clearContents() {
        for (int i = 0; i < ghostInventory.getSlots(); i++) ghostInventory.setStackInSlot(i, ItemStack.EMPTY);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, net.minecraft.world.inventory.Slot slotIn) {
        return slotIn.container == playerInventory;
    }

    @Override
    public boolean canDragTo(net.minecraft.world.inventory.Slot slotIn) {
        if (allowRepeats()) return true;
        return slotIn.container == playerInventory;
    }

    /** Clicks on ghost slots set a one-item copy of the carried stack (or clear the slot) and never move items. */
    @Override
    public void clicked(int slotId, int dragType, ClickType clickTypeIn, Player player) {
        if (slotId < 36) {
            super.clicked(slotId, dragType, clickTypeIn, player);
            return;
        }
        if (clickTypeIn == ClickType.THROW) return;
        ItemStack held = getCarried();
        int slot = slotId - 36;
        if (clickTypeIn == ClickType.CLONE) {
            if (player.isCreative() && held.isEmpty()) {
                ItemStack stackInSlot = ghostInventory.getStackInSlot(slot).copy();
                stackInSlot.setCount(stackInSlot.getMaxStackSize());
                setCarried(stackInSlot);
            }
            return;
        }
        ItemStack insert = held.isEmpty() ? ItemStack.EMPTY : held.copyWithCount(1);
        ghostInventory.setStackInSlot(slot, insert);
        getSlot(slotId).setChanged();
    }

    /** Shift-clicking a player item puts a copy into the first free ghost slot; shift-clicking a ghost slot clears it. */
    @Override
    public ItemStack quickMoveStack(Player playerIn, int index) {
        if (index < 36) {
            ItemStack stackToInsert = playerInventory.getItem(index);
            if (stackToInsert.isEmpty()) return ItemStack.EMPTY;
            for (int i = 0; i < ghostInventory.getSlots(); i++) {
                ItemStack stack = ghostInventory.getStackInSlot(i);
                if (!allowRepeats() && ItemStack.isSameItemSameComponents(stack, stackToInsert)) break;
                if (stack.isEmpty()) {
                    ghostInventory.setStackInSlot(i, stackToInsert.copyWithCount(1));
                    getSlot(i + 36).setChanged();
                    break;
                }
            }
        } else {
            ghostInventory.setStackInSlot(index - 36, ItemStack.EMPTY);
            getSlot(index).setChanged();
        }
        return ItemStack.EMPTY;
    }
}
