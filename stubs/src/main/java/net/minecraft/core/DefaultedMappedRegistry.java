// Stand-in for Minecraft: a mapped registry with a default entry (e.g. air) for unknown ids and values.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Optional;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    public ResourceLocation getDefaultKey() { return defaultKey; }

    private T defaultValue() { return super.get(defaultKey); }

    @Override public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id == null ? defaultKey : id;
    }

    @Override public T get(ResourceLocation id) {
        T v = id == null ? null : super.get(id);
        return v == null ? defaultValue() : v;
    }

    @Override public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(id == null ? null : super.get(id)); }

    @Override public int getId(T value) {
        int id = super.getId(value);
        return id == -1 ? super.getId(defaultValue()) : id;
    }

    @Override public T byId(int id) {
        T v = super.byId(id);
        return v == null ? defaultValue() : v;
    }
}
