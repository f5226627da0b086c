// Stand-in for NeoForge: keeps what was registered on RegisterEvent, per registry, in order, for look-up by id.
package net.neoforged.neoforge.registries;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryManager {
    private static final Map<String, Map<ResourceLocation, Object>> BY_REGISTRY = new LinkedHashMap<>();
    private static final Map<String, Map<Object, ResourceLocation>> IDS = new LinkedHashMap<>();
    private static final Map<String, Map<ResourceLocation, ResourceLocation>> ALIASES = new LinkedHashMap<>();

    private RegistryManager() {
    }

    static String name(ResourceKey<? extends Registry<?>> registryKey) {
        return registryKey.location().toString();
    }

    /** The game registry for the key; a mod's own registry is made (empty) the first time it is asked for. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized Registry<Object> registry(ResourceKey<? extends Registry<?>> registryKey) {
        // Asking for an unknown registry key makes and adds an empty registry in this stub; in
        // NeoForge, a mod's new registries are only created through NewRegistryEvent.
        Registry<Object> registry = BuiltInRegistries.lookup((ResourceKey) registryKey);
        if (registry == null) {
            registry = (Registry<Object>) (Registry<?>) BuiltInRegistries.addRegistry((WritableRegistry) new MappedRegistry(registryKey));
        }
        return registry;
    }

    /** Puts the value into the game registry and notes it in the order of registration. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized void register(ResourceKey<? extends Registry<?>> registryKey, ResourceLocation id, Object value) {
        Registry<Object> registry = registry(registryKey);
        if (registry.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + name(registryKey));
        }
        registry.registerEntry(ResourceKey.create((ResourceKey) registryKey, id), value);
        Map<ResourceLocation, Object> entries = BY_REGISTRY.computeIfAbsent(name(registryKey), k -> new LinkedHashMap<>());
        if (entries.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + name(registryKey));
        }
        entries.put(id, value);
        IDS.computeIfAbsent(name(registryKey), k -> new IdentityHashMap<>()).put(value, id);
    }

    /** Makes look-ups of an old id find what is registered under its new id. */
    public static synchronized void addAlias(ResourceKey<? extends Registry<?>> registryKey, ResourceLocation from, ResourceLocation to) {
        ALIASES.computeIfAbsent(name(registryKey), k -> new LinkedHashMap<>()).put(from, to);
    }

    public static synchronized ResourceLocation resolveAlias(ResourceKey<? extends Registry<?>> registryKey, ResourceLocation id) {
        Map<ResourceLocation, ResourceLocation> aliases = ALIASES.getOrDefault(name(registryKey), Map.of());
        ResourceLocation current = id;
        for (int i = 0; i < 16 && aliases.containsKey(current); i++) {
            current = aliases.get(current);
        }
        return current;
    }

    public static synchronized Object get(ResourceKey<? extends Registry<?>> registryKey, ResourceLocation id) {
        id = resolveAlias(registryKey, id);
        Map<ResourceLocation, Object> entries = BY_REGISTRY.get(name(registryKey));
        Object value = entries == null ? null : entries.get(id);
        return value != null ? value : registry(registryKey).get(id);
    }

    public static synchronized ResourceLocation getId(ResourceKey<? extends Registry<?>> registryKey, Object value) {
        Map<Object, ResourceLocation> ids = IDS.get(name(registryKey));
        return ids == null ? null : ids.get(value);
    }

    /** Registry name to its entries, in registration order. */
    public static synchronized Map<String, Map<ResourceLocation, Object>> entries() {
        Map<String, Map<ResourceLocation, Object>> copy = new LinkedHashMap<>();
        BY_REGISTRY.forEach((k, v) -> copy.put(k, Collections.unmodifiableMap(new LinkedHashMap<>(v))));
        return copy;
    }
}
