// Stand-in for Minecraft: look-ups of registered entries, per registry and across registries.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> listElements();

    /**
     * Lists no tags unless overridden, so listTagIds is empty as well; the game's HolderLookup
     * declares this method abstract.
     */
    default Stream<HolderSet.Named<T>> listTags() { return Stream.empty(); }
    default Stream<ResourceKey<T>> listElementIds() { return listElements().map(Holder.Reference::key); }
    default Stream<TagKey<T>> listTagIds() { return listTags().map(HolderSet.Named::key); }

    interface RegistryLookup<T> extends HolderLookup<T>, HolderOwner<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }

    interface Provider {
        Stream<ResourceKey<? extends Registry<?>>> listRegistries();

        <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey);

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey) {
            return this.<T>lookup(registryKey).orElseThrow(() -> new IllegalStateException("Registry " + registryKey.location() + " not found"));
        }

        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) { return RegistryOps.create(ops, this); }

        default <T> Optional<Holder.Reference<T>> holder(ResourceKey<T> key) {
            Optional<RegistryLookup<T>> lookup = lookup(key.registryKey());
            return lookup.flatMap(l -> l.get(key));
        }

        static Provider create(Stream<RegistryLookup<?>> lookups) {
            List<RegistryLookup<?>> list = lookups.toList();
            return new Provider() {
                public Stream<ResourceKey<? extends Registry<?>>> listRegistries() {
                    return list.stream().<ResourceKey<? extends Registry<?>>>map(l -> (ResourceKey<? extends Registry<?>>) (ResourceKey<?>) l.key());
                }
                @SuppressWarnings("unchecked")
                public <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
                    return list.stream().filter(l -> l.key().equals(registryKey)).findFirst().map(l -> (RegistryLookup<T>) l);
                }
            };
        }
    }
}
