// Stand-in for Minecraft: a data component type together with its value.
package net.minecraft.core.component;

public record TypedDataComponent<T>(DataComponentType<T> type, T value) {
    @SuppressWarnings("unchecked")
    static <T> TypedDataComponent<T> createUnchecked(DataComponentType<T> type, Object value) { return new TypedDataComponent<>(type, (T) value); }
}
