// Stand-in for NeoForge: a reference to a registry entry that is filled once RegisterEvent has run.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Implements only Supplier; NeoForge's DeferredHolder is also a Holder of the registry type, so it
 * cannot be passed where a Holder is expected here.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    protected final ResourceKey<? extends Registry<R>> registryKey;
    protected final ResourceLocation id;
    private T value;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        this.registryKey = registryKey;
        this.id = id;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(registryKey, id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        if (value == null) {
            value = (T) RegistryManager.get(registryKey, id);
            if (value == null) {
                throw new NullPointerException("Trying to access unbound value: " + id);
            }
        }
        return value;
    }

    public T value() {
        return get();
    }

    public boolean isBound() {
        return value != null || RegistryManager.get(registryKey, id) != null;
    }

    public ResourceLocation getId() {
        return id;
    }

    public ResourceKey<R> getKey() {
        return ResourceKey.create(registryKey, id);
    }

    public ResourceKey<? extends Registry<R>> getRegistryKey() {
        return registryKey;
    }

    public String getRegisteredName() {
        return id.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeferredHolder<?, ?> h && h.id.equals(id) && h.registryKey.location().equals(registryKey.location());
    }

    @Override
    public int hashCode() {
        return Objects.hash(registryKey.location(), id);
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + registryKey.location() + " / " + id + "}";
    }
}
