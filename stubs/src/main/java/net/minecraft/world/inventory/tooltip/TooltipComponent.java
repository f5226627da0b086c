// Stand-in for Minecraft: extra data an item's tooltip can carry.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
