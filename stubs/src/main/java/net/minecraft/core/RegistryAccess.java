// Stand-in for Minecraft: access to all registries by key (the built-in ones, plus empty data-driven ones on demand).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.Optional;
import java.util.stream.Stream;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new Frozen() {
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) { return Optional.empty(); }
        public Stream<RegistryEntry<?>> registries() { return Stream.empty(); }
    };

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);
    Stream<RegistryEntry<?>> registries();

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistries() { return registries().map(RegistryEntry::key); }

    /**
     * This stub does not copy a non-frozen access: it drops this object's own registries and uses
     * the built-in ones, unlike Minecraft, which freezes this object's own registries.
     */
    default Frozen freeze() { return this instanceof Frozen f ? f : fromRegistryOfRegistries(BuiltInRegistries.REGISTRY); }

    /** Registry access over a registry of registries; missing (data-driven) registries are made empty on demand. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new Frozen() {
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                Registry<E> found = (Registry<E>) ((Registry) registries).get(key.location());
                if (found == null && registries == BuiltInRegistries.REGISTRY) {
                    found = BuiltInRegistries.addRegistry(new MappedRegistry<>((ResourceKey) key));
                }
                return Optional.ofNullable(found);
            }
            public Stream<RegistryEntry<?>> registries() {
                return ((Registry<Registry<?>>) (Registry) registries).stream().map(r -> new RegistryEntry(r.key(), r));
            }
        };
    }

    interface Frozen extends RegistryAccess {}

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {}
}
