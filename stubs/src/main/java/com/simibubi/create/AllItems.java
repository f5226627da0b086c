// Stand-in for Create: Create's items.
package com.simibubi.create;

import com.tterrag.registrate.util.entry.ItemEntry;
import net.minecraft.world.item.Item;

public class AllItems {
    public static final ItemEntry<Item> WRENCH = plain("wrench");
    public static final ItemEntry<Item> SCHEDULE = plain("schedule");
    public static final ItemEntry<Item> SCHEMATIC = plain("schematic");
    public static final ItemEntry<Item> SCHEMATIC_AND_QUILL = plain("schematic_and_quill");
    public static final ItemEntry<Item> SHOPPING_LIST = plain("shopping_list");
    public static final ItemEntry<Item> LINKED_CONTROLLER = plain("linked_controller");

    private static ItemEntry<Item> plain(String name) {
        return new ItemEntry<>(Create.asResource(name), () -> new Item(new Item.Properties()));
    }
}
