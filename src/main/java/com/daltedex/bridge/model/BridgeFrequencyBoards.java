/*
 * Wraps a saved NBT compound holding up to two frequency-board item stacks under the primary and
 * secondary keys. Every instance goes through the private constructor, which checks size, keys,
 * item ids and counts and then keeps its own copy. The stored tag is only ever copied afterwards.
 * Stacks are rebuilt through the registries on demand, and withFrequencies edits the frequency
 * component on a copy and revalidates it.
 */
package com.daltedex.bridge.model;

import com.daltedex.AFNItems;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** Exact frequency-board stacks. The NBT copy preserves every component instead of being parsed into strings. */
public final class BridgeFrequencyBoards {
    public static final int MAX_NBT_BYTES = 32_768;

    private final CompoundTag tag;

    private BridgeFrequencyBoards(final CompoundTag value) {
        // The byte limit and the key check apply to the whole compound before each stack is
        // inspected.
        if (value == null || value.sizeInBytes() > MAX_NBT_BYTES
                || value.getAllKeys().stream()
                .anyMatch(key -> !key.equals("primary") && !key.equals("secondary"))) {
            throw new IllegalArgumentException("Invalid bridge frequency boards");
        }
        for (final var key : new String[] {"primary", "secondary"}) {
            if (value.contains(key)) {
                if (!value.contains(key, Tag.TAG_COMPOUND)) {
                    throw new IllegalArgumentException("Invalid bridge board stack");
                }
                final var stack = value.getCompound(key);
                final var id = stack.getString("id");
                // Only the two board ids with a count of exactly 1 pass; a missing count reads as
                // 0 and fails.
                if ((!id.equals("create_afn:frequency_board")
                        && !id.equals("create_afn:auth_frequency_board"))
                        || stack.getInt("count") != 1) {
                    throw new IllegalArgumentException("Invalid bridge board item or count");
                }
            }
        }
        // Copying keeps later changes to the caller's compound from reaching this instance.
        tag = value.copy();
    }

    public static BridgeFrequencyBoards fromTag(final CompoundTag tag) {
        return new BridgeFrequencyBoards(tag);
    }

    /** Only AFN boards are accepted, each saved with a count of one. */
    public static BridgeFrequencyBoards fromStacks(final HolderLookup.Provider registries,
            final ItemStack primary, final ItemStack secondary) {
        final var tag = new CompoundTag();
        saveStack(tag, "primary", registries, primary);
        saveStack(tag, "secondary", registries, secondary);
        return new BridgeFrequencyBoards(tag);
    }

    private static void saveStack(final CompoundTag tag, final String key,
            final HolderLookup.Provider registries, final ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        if (!AFNItems.isBoard(stack)) {
            throw new IllegalArgumentException("Not an AFN board");
        }
        // copyWithCount(1) leaves the caller's stack untouched and stores a count of one whatever
        // its size.
        tag.put(key, stack.copyWithCount(1).save(registries));
    }

    public ItemStack primary(final HolderLookup.Provider registries) {
        return stack("primary", registries);
    }

    public ItemStack secondary(final HolderLookup.Provider registries) {
        return stack("secondary", registries);
    }

    private ItemStack stack(final String key, final HolderLookup.Provider registries) {
        if (!tag.contains(key)) {
            return ItemStack.EMPTY;
        }
        // Loading throws IllegalArgumentException when the saved compound does not parse or does
        // not yield a board.
        final var stack = ItemStack.parse(registries, tag.getCompound(key))
                .orElseThrow(() -> new IllegalArgumentException("Cannot load bridge board"));
        if (!AFNItems.isBoard(stack)) {
            throw new IllegalArgumentException("Not an AFN board");
        }
        return stack;
    }

    public CompoundTag toTag() {
        return tag.copy();
    }

    public BridgeFrequencyBoards withFrequencies(final String primary, final String secondary) {
        final var copy = tag.copy();
        updateFrequency(copy, "primary", primary);
        updateFrequency(copy, "secondary", secondary);
        // An unchanged copy returns this same instance. A changed one is revalidated by fromTag,
        // which can throw if it grows past MAX_NBT_BYTES.
        return copy.equals(tag) ? this : fromTag(copy);
    }

    private static void updateFrequency(final CompoundTag pair, final String key,
            final String frequency) {
        // An empty frequency on an absent board changes nothing. A non-empty one creates a plain
        // frequency board with count 1 to carry it.
        if (!pair.contains(key) && frequency.isEmpty()) {
            return;
        }
        // getCompound returns a new empty compound for a missing key, which is why both the
        // components and the stack are put back after editing.
        final var stack = pair.getCompound(key);
        if (!pair.contains(key)) {
            stack.putString("id", "create_afn:frequency_board");
            stack.putInt("count", 1);
        }
        final var components = stack.getCompound("components");
        if (frequency.isEmpty()) {
            components.remove("create_afn:frequency");
        } else {
            components.putString("create_afn:frequency", frequency);
        }
        stack.put("components", components);
        pair.put(key, stack);
    }

    /**
     * Equality and hashing follow the stored compound's contents.
     */
    @Override
    public boolean equals(final Object other) {
        return other instanceof BridgeFrequencyBoards boards && tag.equals(boards.tag);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tag);
    }
}
