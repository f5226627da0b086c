// Stand-in for Minecraft: something that has data components (an item stack, a block entity...).
package net.minecraft.core.component;

public interface DataComponentHolder {
    DataComponentMap getComponents();

    default <T> T get(DataComponentType<? extends T> type) { return getComponents().get(type); }
    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { return getComponents().getOrDefault(type, fallback); }
    default boolean has(DataComponentType<?> type) { return getComponents().has(type); }
}
