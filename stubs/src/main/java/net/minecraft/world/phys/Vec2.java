// Stand-in for Minecraft: a 2D float vector (bare type; its members belong to the level family).
package net.minecraft.world.phys;

/**
 * This stub has no members, unlike Minecraft's Vec2, which holds float x and y with its
 * arithmetic.
 */
public class Vec2 {
}
