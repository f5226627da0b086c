// Stand-in for NeoForge: posted on the mod bus so that mods attach client extensions to items; they are kept per item.
package net.neoforged.neoforge.client.extensions.common;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private static final Map<Item, IClientItemExtensions> ITEMS = new LinkedHashMap<>();

    public RegisterClientExtensionsEvent() {
    }

    /**
     * No items is a no-op here; NeoForge throws.
     */
    public void registerItem(IClientItemExtensions extensions, Item... items) {
        synchronized (ITEMS) {
            for (Item item : items) {
                if (ITEMS.containsKey(item)) {
                    throw new IllegalStateException("Duplicate client extensions for item " + item);
                }
                ITEMS.put(item, extensions);
            }
        }
    }

    public static Map<Item, IClientItemExtensions> items() {
        synchronized (ITEMS) {
            return new LinkedHashMap<>(ITEMS);
        }
    }

    static IClientItemExtensions extensionsOf(Item item) {
        synchronized (ITEMS) {
            return ITEMS.get(item);
        }
    }
}
