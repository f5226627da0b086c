// Stand-in for Create: the engineer's goggles.
package com.simibubi.create.content.equipment.goggles;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public class GogglesItem extends Item {
    public GogglesItem(Properties properties) { super(properties); }

    /**
     * Only the head slot is checked here, unlike Create, which also accepts registered is-wearing
     * predicates.
     */
    public static boolean isWearingGoggles(Player player) {
        return player != null && player.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof GogglesItem;
    }
}
