// Stand-in for Create: belt helpers.
package com.simibubi.create.content.kinetics.belt;

import net.minecraft.world.item.ItemStack;

public class BeltHelper {
    /** Items that stand upright on a belt; no item does here, as the item list is the host's data. */
    public static boolean isItemUpright(ItemStack stack) {
        return false;
    }
}
