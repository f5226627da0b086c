// Stand-in for Minecraft: the statistic types the mod awards.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Stats {
    private Stats() {}

    /**
     * Unregistered named types; Minecraft registers each in its stat-type registry.
     */
    public static final StatType<Item> ITEM_USED = new StatType<>("minecraft:used");
    public static final StatType<Item> ITEM_CRAFTED = new StatType<>("minecraft:crafted");
    public static final StatType<Block> BLOCK_MINED = new StatType<>("minecraft:mined");
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>("minecraft:custom");
}
