// Stand-in for Create: the schematicannon's menu, enough for the mod's code to run.
package com.simibubi.create.content.schematics.cannon;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class SchematicannonMenu extends AbstractContainerMenu {
    public SchematicannonBlockEntity contentHolder;

    public SchematicannonMenu(MenuType<?> type, int id, SchematicannonBlockEntity be) {
        super(type, id);
        this.contentHolder = be;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicking moves nothing in this stub, whereas Create's menu moves the stack between
        // the cannon's slots and the player's inventory.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return contentHolder != null && !contentHolder.isRemoved();
    }
}
