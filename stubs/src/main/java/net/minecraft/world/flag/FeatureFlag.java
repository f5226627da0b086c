// Stand-in for Minecraft: one switchable game feature (a bit in a feature set).
package net.minecraft.world.flag;

public final class FeatureFlag {
    final int bit;

    FeatureFlag(int bit) { this.bit = bit; }
}
