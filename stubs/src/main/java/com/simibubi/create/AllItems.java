// Stand-in for Create: Create's items.
package com.simibubi.create;

import com.simibubi.create.content.equipment.wrench.WrenchItem;
import com.simibubi.create.content.logistics.tableCloth.ShoppingListItem;
import com.tterrag.registrate.util.entry.ItemEntry;
import com.tterrag.registrate.util.entry.RegistryEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public class AllItems {
    private static final List<ItemEntry<?>> ENTRIES = new ArrayList<>();

    public static final ItemEntry<Item> WRENCH = item("wrench", () -> new WrenchItem(new Item.Properties()));
    /**
     * Plain items with no behaviour, whereas in Create the schedule, schematic, schematic and
     * quill and linked controller are each their own item class.
     */
    public static final ItemEntry<Item> SCHEDULE = plain("schedule");
    public static final ItemEntry<Item> SCHEMATIC = plain("schematic");
    public static final ItemEntry<Item> SCHEMATIC_AND_QUILL = plain("schematic_and_quill");
    public static final ItemEntry<Item> SHOPPING_LIST = item("shopping_list", () -> new ShoppingListItem(new Item.Properties()));
    public static final ItemEntry<Item> LINKED_CONTROLLER = plain("linked_controller");

    // Every entry is made and registered under create:<name> as soon as Create's items are first used.
    static {
        ENTRIES.forEach(RegistryEntry::get);
    }

    private static ItemEntry<Item> plain(String name) {
        return item(name, () -> new Item(new Item.Properties()));
    }

    private static <T extends Item> ItemEntry<T> item(String name, Supplier<T> factory) {
        ItemEntry<T> entry = new ItemEntry<>(Create.asResource(name),
                () -> Create.register(BuiltInRegistries.ITEM, Create.asResource(name), factory.get()));
        ENTRIES.add(entry);
        return entry;
    }
}
