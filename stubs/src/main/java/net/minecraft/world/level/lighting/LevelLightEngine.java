// Stand-in for Minecraft: a level's light engine (lighting is the engine's business; nothing is computed).
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
