/*
 * Holds two integer coordinates kept within 0..112 and stores them in an NBT compound. Reading
 * falls back to the given position, or to the centre when none is given, if x or y is absent or
 * not numeric.
 */
package com.daltedex.bridge.model;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Position with both coordinates clamped to the MIN..MAX range.
 */
public record PortPosition(int x, int y) {
    public static final int MIN = 0;
    public static final int MAX = 112;
    public static final PortPosition CENTRE = new PortPosition(56, 56);

    /**
     * Clamping here also covers values read from tags: (-5, 200) becomes (0, 112).
     */
    public PortPosition {
        x = clamp(x);
        y = clamp(y);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", x);
        tag.putInt("y", y);
        return tag;
    }

    public static PortPosition fromTag(CompoundTag tag, PortPosition fallback) {
        if (tag == null || !tag.contains("x", Tag.TAG_ANY_NUMERIC) || !tag.contains("y", Tag.TAG_ANY_NUMERIC)) {
            return fallback == null ? CENTRE : fallback;
        }
        return new PortPosition(tag.getInt("x"), tag.getInt("y"));
    }

    private static int clamp(int value) {
        return Math.max(MIN, Math.min(MAX, value));
    }
}
