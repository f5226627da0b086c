// Stand-in for Minecraft: how much of a face must be solid to support something.
package net.minecraft.world.level.block;

public enum SupportType {
    FULL,
    CENTER,
    RIGIDABLE
}
