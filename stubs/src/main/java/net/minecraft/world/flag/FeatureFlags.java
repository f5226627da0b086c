// Stand-in for Minecraft: the known game features and the default enabled set.
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlag VANILLA = new FeatureFlag(0);
    public static final FeatureFlag BUNDLE = new FeatureFlag(1);
    public static final FeatureFlag TRADE_REBALANCE = new FeatureFlag(2);
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of(VANILLA);
    public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA_SET;

    private FeatureFlags() {}
}
