// Stand-in for Create: the price tag slot of a shop cloth, enough for the mod's code to run.
package com.simibubi.create.content.logistics.tableCloth;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

public class TableClothFilteringBehaviour extends FilteringBehaviour {
    public TableClothFilteringBehaviour(TableClothBlockEntity be) {
        super(be, null);
        count = 1;
    }

    public boolean bypassesInput(ItemStack mainhandItem) {
        return false;
    }

    public boolean canShortInteract(ItemStack toApply) {
        return true;
    }

    /** Only the shop's owner (or anyone, when it has none) may change the price tag. */
    public boolean mayInteract(Player player) {
        UUID owner = ((TableClothBlockEntity) blockEntity).owner;
        return owner == null || owner.equals(player.getUUID());
    }
}
