// Stand-in for Minecraft: an item's custom model number (bare type; its members belong to the items family).
package net.minecraft.world.item.component;

public record CustomModelData(int value) {
}
