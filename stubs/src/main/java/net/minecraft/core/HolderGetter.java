// Stand-in for Minecraft: looks up holders by key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.Optional;

public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    /**
     * Finds no tag unless an implementation overrides this method, so getOrThrow(TagKey) then
     * always throws; in the game this method is abstract.
     */
    default Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return Optional.empty(); }

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }

    default HolderSet.Named<T> getOrThrow(TagKey<T> tag) {
        return get(tag).orElseThrow(() -> new IllegalStateException("Missing tag " + tag));
    }
}
