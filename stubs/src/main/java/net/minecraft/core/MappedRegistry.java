// Stand-in for Minecraft: the plain registry, a map from keys to values with ids in order of registration.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }
    /**
     * The lifecycle argument is ignored in this stub, unlike Minecraft's MappedRegistry, which
     * keeps it as the registry's lifecycle.
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Object lifecycle) { this(key); }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * This stub has no frozen state, so entries can be added at any time, unlike Minecraft's
     * MappedRegistry, which refuses new entries once the registry is frozen.
     */
    public synchronized Holder.Reference<T> registerEntry(ResourceKey<T> entryKey, T value) {
        if (value == null) throw new NullPointerException("Value of " + entryKey + " is null");
        if (byKey.containsKey(entryKey)) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        Holder.Reference<T> ref = new Holder.Reference<>(this, entryKey, value);
        toId.put(value, byId.size());
        byId.add(ref);
        byLocation.put(entryKey.location(), ref);
        byKey.put(entryKey, ref);
        byValue.put(value, ref);
        return ref;
    }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    public int getId(T value) {
        Integer id = toId.get(value);
        return id == null ? -1 : id;
    }

    public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }
    public int size() { return byKey.size(); }
    public boolean isEmpty() { return byKey.isEmpty(); }

    public T get(ResourceLocation id) {
        Holder.Reference<T> ref = byLocation.get(id);
        return ref == null ? null : ref.value();
    }

    public T get(ResourceKey<T> k) {
        Holder.Reference<T> ref = byKey.get(k);
        return ref == null ? null : ref.value();
    }

    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }
    public Set<ResourceKey<T>> registryKeySet() { return Collections.unmodifiableSet(byKey.keySet()); }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        byKey.forEach((k, v) -> m.put(k, v.value()));
        return Collections.unmodifiableSet(m.entrySet());
    }

    public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    public boolean containsKey(ResourceKey<T> k) { return byKey.containsKey(k); }
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(byKey.get(k)); }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    public Stream<Holder.Reference<T>> holders() { return new ArrayList<>(byId).stream(); }

    public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).collect(Collectors.toList()).iterator(); }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
