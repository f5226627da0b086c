// Stand-in for NeoForge: posted on the mod bus so that mods register item tint colours; they are kept per item.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    protected RegisterColorHandlersEvent() {
    }

    public static class Item extends RegisterColorHandlersEvent {
        /**
         * Colours go into one static map shared by every instance of this stub, unlike NeoForge,
         * where register hands them to the event's ItemColors.
         */
        private static final Map<net.minecraft.world.item.Item, ItemColor> COLORS = new LinkedHashMap<>();

        public Item() {
        }

        public void register(ItemColor itemColor, ItemLike... items) {
            synchronized (COLORS) {
                for (ItemLike item : items) {
                    COLORS.put(item.asItem(), itemColor);
                }
            }
        }

        public static Map<net.minecraft.world.item.Item, ItemColor> colors() {
            synchronized (COLORS) {
                return new LinkedHashMap<>(COLORS);
            }
        }

        public static ItemColor colorOf(net.minecraft.world.item.Item item) {
            synchronized (COLORS) {
                return COLORS.get(item);
            }
        }
    }
}
