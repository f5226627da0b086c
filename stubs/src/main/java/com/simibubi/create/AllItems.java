// Stand-in for Create: Create's items.
package com.simibubi.create;

import java.util.function.Supplier;

import com.simibubi.create.content.equipment.wrench.WrenchItem;
import com.simibubi.create.content.logistics.tableCloth.ShoppingListItem;
import com.tterrag.registrate.util.entry.ItemEntry;
import net.minecraft.world.item.Item;

public class AllItems {
    public static final ItemEntry<Item> WRENCH = item("wrench", () -> new WrenchItem(new Item.Properties()));
    public static final ItemEntry<Item> SCHEDULE = plain("schedule");
    public static final ItemEntry<Item> SCHEMATIC = plain("schematic");
    public static final ItemEntry<Item> SCHEMATIC_AND_QUILL = plain("schematic_and_quill");
    public static final ItemEntry<Item> SHOPPING_LIST = item("shopping_list", () -> new ShoppingListItem(new Item.Properties()));
    public static final ItemEntry<Item> LINKED_CONTROLLER = plain("linked_controller");

    private static ItemEntry<Item> plain(String name) {
        return item(name, () -> new Item(new Item.Properties()));
    }

    private static <T extends Item> ItemEntry<T> item(String name, Supplier<T> factory) {
        return new ItemEntry<>(Create.asResource(name), factory);
    }
}
