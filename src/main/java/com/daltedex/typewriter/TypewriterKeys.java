/*
 * Keeps per-key bindings for a typewriter stack in a compound data component, one entry per
 * decimal key code. ROWS decides which GLFW keys can be bound. read decodes an entry with range
 * checks, falling back to an empty binding. write rebuilds the table on a copy and installs it
 * only within half the size budget, and toggleBypass flips a key into bypass and back using the
 * PreviousMode that write records.
 */
package com.daltedex.typewriter;

import com.daltedex.AFNDataComponents;
import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.data.ChannelTextStorage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public final class TypewriterKeys {
    public enum Mode {PULSE, TOGGLE, CHANNEL, BYPASS}

    /**
     * Five rows in keyboard layout order; each code listed here, and no other, is marked
     * supported.
     */
    public static final int[][] ROWS = {
            {GLFW.GLFW_KEY_GRAVE_ACCENT, GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_4,
                    GLFW.GLFW_KEY_5, GLFW.GLFW_KEY_6, GLFW.GLFW_KEY_7, GLFW.GLFW_KEY_8,
                    GLFW.GLFW_KEY_9, GLFW.GLFW_KEY_0, GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_EQUAL,
                    GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_DELETE},
            {GLFW.GLFW_KEY_TAB, GLFW.GLFW_KEY_Q, GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_E, GLFW.GLFW_KEY_R,
                    GLFW.GLFW_KEY_T, GLFW.GLFW_KEY_Y, GLFW.GLFW_KEY_U, GLFW.GLFW_KEY_I,
                    GLFW.GLFW_KEY_O, GLFW.GLFW_KEY_P, GLFW.GLFW_KEY_LEFT_BRACKET,
                    GLFW.GLFW_KEY_RIGHT_BRACKET, GLFW.GLFW_KEY_BACKSLASH, GLFW.GLFW_KEY_PAGE_UP},
            {GLFW.GLFW_KEY_CAPS_LOCK, GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_D,
                    GLFW.GLFW_KEY_F, GLFW.GLFW_KEY_G, GLFW.GLFW_KEY_H, GLFW.GLFW_KEY_J,
                    GLFW.GLFW_KEY_K, GLFW.GLFW_KEY_L, GLFW.GLFW_KEY_SEMICOLON,
                    GLFW.GLFW_KEY_APOSTROPHE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_PAGE_DOWN},
            {GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_Z, GLFW.GLFW_KEY_X, GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_V,
                    GLFW.GLFW_KEY_B, GLFW.GLFW_KEY_N, GLFW.GLFW_KEY_M, GLFW.GLFW_KEY_COMMA,
                    GLFW.GLFW_KEY_PERIOD, GLFW.GLFW_KEY_SLASH, GLFW.GLFW_KEY_RIGHT_SHIFT,
                    GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_END},
            {GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_LEFT_SUPER, GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_SPACE,
                    GLFW.GLFW_KEY_RIGHT_ALT, GLFW.GLFW_KEY_MENU, GLFW.GLFW_KEY_RIGHT_CONTROL, GLFW.GLFW_KEY_LEFT,
                    GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_RIGHT}
    };

    /**
     * Indexed directly by GLFW key code, so it spans every code up to GLFW_KEY_LAST.
     */
    private static final boolean[] SUPPORTED = new boolean[GLFW.GLFW_KEY_LAST + 1];

    static {
        for (final int[] row : ROWS) for (final int key : row) SUPPORTED[key] = true;
    }

    public static boolean supported(final int key) {
        // The bounds check makes negative or too-large codes return false instead of throwing.
        return key >= 0 && key < SUPPORTED.length && SUPPORTED[key];
    }

    public static long nbtBudget() {
        return ChannelTextLimits.nbtBudget(1_048_576L, 70);
    }

    public record Binding(Mode mode, int strength, ItemStack first, ItemStack second, String text) {
        /**
         * Pulse mode at strength 15 with no stacks and no text; returned for missing or invalid
         * entries and written to clear a key.
         */
        public static final Binding EMPTY = new Binding(Mode.PULSE, 15, ItemStack.EMPTY, ItemStack.EMPTY, "");

        /**
         * Only the two stacks count; a binding with mode, strength or text but no stacks is
         * unassigned.
         */
        public boolean assigned() {
            return !first.isEmpty() || !second.isEmpty();
        }

        Binding withMode(final Mode next) {
            return new Binding(next, strength, first, second, text);
        }
    }

    public static CompoundTag data(final ItemStack stack) {
        return stack.get(AFNDataComponents.TYPEWRITER_KEYS);
    }

    public static Binding read(final CompoundTag keys, final int key, final HolderLookup.Provider registries) {
        final var id = Integer.toString(key);
        // Entries are keyed by the decimal key code, so GLFW key A (65) lives under "65".
        if (keys == null || !keys.contains(id)) return Binding.EMPTY;
        final var tag = keys.getCompound(id);
        final var ordinal = tag.getInt("Mode");
        // An ordinal outside Mode gives EMPTY instead of an index error; strength is clamped, so a
        // stored 20 reads as 15.
        if (ordinal < 0 || ordinal >= Mode.values().length) return Binding.EMPTY;
        return new Binding(
                Mode.values()[ordinal], Math.clamp(tag.getInt("Strength"), 0, 15),
                ItemStack.parseOptional(registries, tag.getCompound("First")),
                ItemStack.parseOptional(registries, tag.getCompound("Second")),
                ChannelTextStorage.get(tag, "Text")
        );
    }

    static boolean toggleBypass(
            final ItemStack stack, final int key, final Binding old, final HolderLookup.Provider registries
    ) {
        if (old.mode() != Mode.BYPASS) return write(stack, key, old.withMode(Mode.BYPASS), registries);
        // Restore the mode stored when bypass was enabled, or infer it from the saved text
        final var tag = data(stack).getCompound(Integer.toString(key));
        final var fallback = tag.contains("PreviousMode")
                ? tag.getInt("PreviousMode")
                : (old.text().isEmpty() ? Mode.PULSE : Mode.CHANNEL).ordinal();
        // Only ordinals below BYPASS are restored, so a PreviousMode that is itself BYPASS or out
        // of range falls back to PULSE.
        final var mode = fallback >= 0 && fallback < Mode.BYPASS.ordinal() ? Mode.values()[fallback] : Mode.PULSE;
        return write(stack, key, old.withMode(mode), registries);
    }

    public static boolean write(
            final ItemStack stack, final int key, final Binding value, final HolderLookup.Provider registries
    ) {
        final var existing = data(stack);
        // Edits go into a copy, so the stack's component is left untouched when the budget check
        // below fails.
        final var keys = existing == null ? new CompoundTag() : existing.copy();
        final var id = Integer.toString(key);
        // Bypass entries are kept even without stacks; any other unassigned binding, EMPTY
        // included, removes the key's entry.
        if (value.mode() == Mode.BYPASS || value.assigned()) {
            final var tag = new CompoundTag();
            if (value.mode() == Mode.BYPASS) {
                // Read before the entry is replaced: the old Mode becomes PreviousMode, which is 0
                // (PULSE) when the key had no entry.
                tag.putInt("PreviousMode", keys.getCompound(id).getInt("Mode"));
            }
            tag.putInt("Mode", value.mode().ordinal());
            tag.putInt("Strength", value.strength());
            if (!value.first().isEmpty()) tag.put("First", value.first().save(registries));
            if (!value.second().isEmpty()) tag.put("Second", value.second().save(registries));
            ChannelTextStorage.put(tag, "Text", value.text());
            keys.put(id, tag);
        } else {
            keys.remove(id);
        }
        // A table larger than half the budget is rejected and the stack keeps its old data.
        if (keys.sizeInBytes() > nbtBudget() / 2) return false;
        // An empty table removes the component instead of storing an empty tag.
        if (keys.isEmpty()) stack.remove(AFNDataComponents.TYPEWRITER_KEYS);
        else stack.set(AFNDataComponents.TYPEWRITER_KEYS, keys);
        return true;
    }

    private TypewriterKeys() {
    }
}
