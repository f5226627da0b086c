// Stand-in for Minecraft: the keys of the vanilla creative tabs.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only four keys here; vanilla Minecraft has more tabs, such as combat.
 */
public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = key("building_blocks");
    public static final ResourceKey<CreativeModeTab> REDSTONE_BLOCKS = key("redstone_blocks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = key("tools_and_utilities");
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = key("spawn_eggs");

    private CreativeModeTabs() {}

    private static ResourceKey<CreativeModeTab> key(String id) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(id));
    }
}
