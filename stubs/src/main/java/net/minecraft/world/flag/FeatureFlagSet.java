// Stand-in for Minecraft: a set of enabled game features, kept as a bit mask.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet(0L);
    /**
     * Minecraft's set also holds a flag universe and rejects mixing universes; here only the mask
     * is kept.
     */
    private final long mask;

    private FeatureFlagSet(long mask) { this.mask = mask; }

    public static FeatureFlagSet of() { return EMPTY; }

    public static FeatureFlagSet of(FeatureFlag... flags) {
        long mask = 0L;
        for (FeatureFlag flag : flags) mask |= 1L << flag.bit;
        return new FeatureFlagSet(mask);
    }

    public boolean isEmpty() { return mask == 0L; }

    public boolean contains(FeatureFlag flag) { return (mask & 1L << flag.bit) != 0L; }

    public boolean isSubsetOf(FeatureFlagSet other) { return (mask & ~other.mask) == 0L; }

    public FeatureFlagSet join(FeatureFlagSet other) { return new FeatureFlagSet(mask | other.mask); }

    @Override
    public boolean equals(Object o) { return o instanceof FeatureFlagSet other && other.mask == mask; }

    @Override
    public int hashCode() { return Long.hashCode(mask); }
}
