/*
 * Immutable value holding up to two frequency item stacks, compared by item and components only.
 * Stacks are copied and set to a count of one when the pair is built, and copied again when read.
 * As a result, neither the caller's stacks nor the returned ones can change a pair. Input that is
 * empty on both sides always yields the shared EMPTY instance.
 */
package com.daltedex.api.channel;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;

/** Opaque immutable pair of item IDs and components. No mutable stack reference is retained. */
public final class ChannelFrequencyPair {
    private static final ChannelFrequencyPair EMPTY = new ChannelFrequencyPair(ItemStack.EMPTY, ItemStack.EMPTY);

    private final ItemStack first;
    private final ItemStack second;

    private ChannelFrequencyPair(ItemStack first, ItemStack second) {
        this.first = normalize(first);
        this.second = normalize(second);
    }

    public static ChannelFrequencyPair of(ItemStack first, ItemStack second) {
        // Null counts as empty; when only one side is empty, normalize turns that side into
        // ItemStack.EMPTY.
        if ((first == null || first.isEmpty()) && (second == null || second.isEmpty())) return EMPTY;
        return new ChannelFrequencyPair(first, second);
    }

    public static ChannelFrequencyPair single(ItemStack first) {
        return of(first, ItemStack.EMPTY);
    }

    public static ChannelFrequencyPair empty() {
        return EMPTY;
    }

    /** Defensive copy of the first frequency. Mutating the returned stack has no channel effect. */
    public ItemStack first() {
        return first.copy();
    }

    /** Defensive copy of the second frequency. */
    public ItemStack second() {
        return second.copy();
    }

    public boolean isEmpty() {
        return first.isEmpty() && second.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Counts are always one after normalize, so equality and hashCode depend only on item and
        // components: a pair built from 16 of an item equals one built from 1.
        return other instanceof ChannelFrequencyPair pair
                && ItemStack.isSameItemSameComponents(first, pair.first)
                && ItemStack.isSameItemSameComponents(second, pair.second);
    }

    @Override
    public int hashCode() {
        return 31 * ItemStack.hashItemAndComponents(first) + ItemStack.hashItemAndComponents(second);
    }

    @Override
    public String toString() {
        return "ChannelFrequencyPair[first=" + describe(first) + ", second=" + describe(second) + "]";
    }

    private static ItemStack normalize(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack copy = stack.copy();
        copy.setCount(1);
        return copy;
    }

    private static String describe(ItemStack stack) {
        // Only the item is printed, so pairs that differ only in components produce the same text.
        return stack.isEmpty() ? "empty" : Objects.toString(stack.getItem());
    }
}
