// Stand-in for Minecraft: whatever owns holders (a registry or look-up).
package net.minecraft.core;

public interface HolderOwner<T> {
    default boolean canSerializeIn(HolderOwner<T> other) { return other == this; }
}
