// Stand-in for Minecraft: a particle effect with its options (drawing particles is the engine's business).
package net.minecraft.core.particles;

/**
 * Declares no getType(), unlike Minecraft's interface.
 */
public interface ParticleOptions {
}
