/*
 * Reads and normalizes the channel list of portable terminal data stored under the
 * create_afn:portable_terminal_data component. channels validates the list and throws
 * IllegalArgumentException on a malformed one. initializeProjection walks an NBT tree, and for
 * each terminal it finds it copies the terminal's first and second slots into its selected
 * channel, using selected to clamp the index.
 */
package com.daltedex.blueprint;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Channel data helpers for portable terminal items copied into blueprints. */
final class BlueprintPortableTerminals {
    static final String COMPONENT = "create_afn:portable_terminal_data";

    private BlueprintPortableTerminals() {
    }

    /**
     * An absent channels key means no channels. A present non-list value, mixed entries or more
     * than 16 entries are errors rather than being truncated.
     */
    static ListTag channels(CompoundTag terminal) {
        if (!terminal.contains("channels")) {
            return new ListTag();
        }
        if (!(terminal.get("channels") instanceof ListTag original)) {
            throw invalid();
        }
        ListTag typed = terminal.getList("channels", Tag.TAG_COMPOUND);
        // A size mismatch means the list held entries that are not compounds
        if (typed.size() != original.size() || typed.size() > 16) {
            throw invalid();
        }
        return typed;
    }

    /**
     * Returns the terminal itself first, followed by each channel compound in list order.
     */
    static List<CompoundTag> configurations(CompoundTag terminal) {
        List<CompoundTag> configurations = new ArrayList<>();
        configurations.add(terminal);
        for (Tag tag : channels(terminal)) {
            configurations.add((CompoundTag) tag);
        }
        return configurations;
    }

    /**
     * Clamps the stored index into range: with three channels, 5 becomes 2 and -1 becomes 0, and
     * with no channels the result is 0.
     */
    static int selected(CompoundTag terminal, ListTag channels) {
        return Math.max(0, Math.min(channels.size() - 1, terminal.getInt("selected_channel")));
    }

    static void copySlots(CompoundTag source, CompoundTag target) {
        for (String slot : List.of("first", "second")) {
            // Copies so the target does not share mutable tags with the source, and a missing slot
            // is stored as an empty compound.
            target.put(slot, source.getCompound(slot).copy());
        }
    }

    static void initializeProjection(Tag root) {
        initializeProjection(root, 0);
    }

    private static void initializeProjection(Tag node, int depth) {
        // Caps recursion at 64 levels so deeply nested input fails with the same exception instead
        // of exhausting the stack.
        if (depth > 64) {
            throw invalid();
        }
        if (node instanceof CompoundTag tag) {
            if (tag.contains(COMPONENT, Tag.TAG_COMPOUND)) {
                CompoundTag terminal = tag.getCompound(COMPONENT);
                ListTag channels = channels(terminal);
                if (!channels.isEmpty()) {
                    copySlots(terminal, channels.getCompound(selected(terminal, channels)));
                }
            }
            for (String key : tag.getAllKeys()) {
                initializeProjection(tag.get(key), depth + 1);
            }
        } else if (node instanceof ListTag list) {
            for (Tag item : list) {
                initializeProjection(item, depth + 1);
            }
        }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("蓝图便携终端信道无效");
    }
}
