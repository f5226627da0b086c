// Stand-in for Minecraft: the saved world's own settings, here only its name.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
