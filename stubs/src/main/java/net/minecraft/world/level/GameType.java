// Stand-in for Minecraft: the game modes (bare type with its constants; members belong to the level family).
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
