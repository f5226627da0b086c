// Stand-in for Minecraft: the recipe book tab a crafting recipe shows under.
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
    BUILDING,
    REDSTONE,
    EQUIPMENT,
    MISC
}
