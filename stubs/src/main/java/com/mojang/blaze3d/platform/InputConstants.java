// Stand-in for Minecraft's input codes: GLFW key and mouse numbers and interned key handles.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final int KEY_0 = 48;
    public static final int KEY_1 = 49;
    public static final int KEY_A = 65;
    public static final int KEY_B = 66;
    public static final int KEY_C = 67;
    public static final int KEY_V = 86;
    public static final int KEY_X = 88;
    public static final int KEY_Y = 89;
    public static final int KEY_Z = 90;
    public static final int KEY_SPACE = 32;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;
    public static final int MOUSE_BUTTON_MIDDLE = 2;
    /**
     * Every key name in this stub is the type prefix, a dot and the number, so this one is
     * key.keyboard.-1; Minecraft gives it and many other keys word names such as
     * key.keyboard.unknown.
     */
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            for (Key key : type.keys.values()) {
                if (key.getName().equals(name)) {
                    return key;
                }
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    private static final java.util.Set<Integer> DOWN = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * The window argument is ignored here, and the result comes only from setKeyDown calls, while
     * Minecraft asks GLFW about the given window.
     */
    public static boolean isKeyDown(long window, int key) {
        return DOWN.contains(key);
    }

    /** Records a key as held or released; the keyboard handler calls it for each key event. */
    public static void setKeyDown(int key, boolean down) {
        if (down) {
            DOWN.add(key);
        } else {
            DOWN.remove(key);
        }
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(prefix + "." + v, this, v));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Minecraft takes a keysym's label from GLFW; in this stub, codes 32 to 126 show their own
         * character (65 gives A) and other codes show their name as a translation key.
         */
        public Component getDisplayName() {
            if (type == Type.KEYSYM && value >= 32 && value < 127) {
                return Component.literal(String.valueOf((char) value));
            }
            return Component.translatable(name);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
