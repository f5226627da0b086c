// Stand-in for NeoForge: the common item tags shared between mods.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * Holds only the wrench tag here; NeoForge's Tags.Items has many.
 */
public class Tags {
    public static class Items {
        public static final TagKey<Item> TOOLS_WRENCH = tag("tools/wrench");

        private static TagKey<Item> tag(String name) {
            return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", name));
        }
    }
}
