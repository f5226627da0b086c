// Stand-in for Minecraft: a registry entry given either directly or by its key, resolved on demand.
package net.minecraft.world.item;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;

public record EitherHolder<T>(Optional<Holder<T>> holder, ResourceKey<T> key) {
    public EitherHolder(Holder<T> holder) { this(Optional.of(holder), null); }

    public EitherHolder(ResourceKey<T> key) { this(Optional.empty(), key); }

    public Optional<Holder<T>> unwrap(HolderLookup.Provider registries) {
        if (holder.isPresent()) return holder;
        // Empty on null registries; Minecraft throws instead.
        if (key == null || registries == null) return Optional.empty();
        return registries.holder(key).map(found -> (Holder<T>) found);
    }
}
