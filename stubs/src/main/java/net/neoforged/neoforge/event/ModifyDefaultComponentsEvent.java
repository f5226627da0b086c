// Stand-in for NeoForge: posted on the mod bus so that mods change items' default data components; the changes are kept per item.
package net.neoforged.neoforge.event;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class ModifyDefaultComponentsEvent extends Event implements IModBusEvent {
    private static final Map<Item, List<Consumer<DataComponentPatch.Builder>>> MODIFICATIONS = new LinkedHashMap<>();

    public ModifyDefaultComponentsEvent() {
    }

    public void modify(ItemLike item, Consumer<DataComponentPatch.Builder> patch) {
        synchronized (MODIFICATIONS) {
            // Only records the patch for patchFor; NeoForge applies it to the item's default
            // components at once.
            MODIFICATIONS.computeIfAbsent(item.asItem(), i -> new ArrayList<>()).add(patch);
        }
    }

    /** The patch the listeners asked for on an item's default components. */
    public static DataComponentPatch patchFor(Item item) {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        synchronized (MODIFICATIONS) {
            for (Consumer<DataComponentPatch.Builder> c : MODIFICATIONS.getOrDefault(item, List.of())) {
                c.accept(builder);
            }
        }
        return builder.build();
    }
}
