// Stand-in for Minecraft: a registry entries can be added to.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface WritableRegistry<T> extends Registry<T> {
    /**
     * The info is ignored here; Minecraft's registry keeps it.
     */
    default Holder.Reference<T> register(ResourceKey<T> key, T value, RegistrationInfo info) { return registerEntry(key, value); }
    boolean isEmpty();
}
