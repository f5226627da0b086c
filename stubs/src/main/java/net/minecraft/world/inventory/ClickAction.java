// Stand-in for Minecraft: primary (left) or secondary (right) click.
package net.minecraft.world.inventory;

public enum ClickAction {
    PRIMARY,
    SECONDARY
}
