// Stand-in for Minecraft: which kind of mob path a block is asked about.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND,
    WATER,
    AIR
}
