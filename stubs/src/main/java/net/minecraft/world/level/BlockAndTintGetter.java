// Stand-in for Minecraft: block access for rendering (tints and light are the engine's).
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
