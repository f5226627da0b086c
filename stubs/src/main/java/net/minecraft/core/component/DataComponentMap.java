// Stand-in for Minecraft: a read-only map from data component types to values.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public interface DataComponentMap extends Iterable<TypedDataComponent<?>> {
    DataComponentMap EMPTY = new DataComponentMap() {
        public <T> T get(DataComponentType<? extends T> type) { return null; }
        public Set<DataComponentType<?>> keySet() { return Set.of(); }
        public Iterator<TypedDataComponent<?>> iterator() { return Collections.emptyIterator(); }
    };

    <T> T get(DataComponentType<? extends T> type);
    Set<DataComponentType<?>> keySet();

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v != null ? v : fallback; }
    default boolean has(DataComponentType<?> type) { return get(type) != null; }
    default int size() { return keySet().size(); }
    default boolean isEmpty() { return size() == 0; }
    default Stream<TypedDataComponent<?>> stream() { return keySet().stream().map(t -> TypedDataComponent.createUnchecked((DataComponentType<Object>) t, get(t))); }
    default Iterator<TypedDataComponent<?>> iterator() { return stream().iterator(); }
    default TypedDataComponent<?> getTyped(DataComponentType<?> type) {
        Object v = get(type);
        return v == null ? null : TypedDataComponent.createUnchecked((DataComponentType<Object>) type, v);
    }

    /**
     * Copies both maps now, where Minecraft returns a view that reads overrides, then base, on
     * each get.
     */
    static DataComponentMap composite(DataComponentMap base, DataComponentMap overrides) {
        Builder b = builder();
        b.addAll(base);
        b.addAll(overrides);
        return b.build();
    }

    static Builder builder() { return new Builder(); }

    class Builder {
        private final Map<DataComponentType<?>, Object> map = new IdentityHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value != null) map.put(type, value); else map.remove(type);
            return this;
        }

        public Builder addAll(DataComponentMap other) {
            for (DataComponentType<?> t : other.keySet()) map.put(t, other.get(t));
            return this;
        }

        public DataComponentMap build() {
            Map<DataComponentType<?>, Object> copy = new IdentityHashMap<>(map);
            return new DataComponentMap() {
                @SuppressWarnings("unchecked")
                public <T> T get(DataComponentType<? extends T> type) { return (T) copy.get(type); }
                public Set<DataComponentType<?>> keySet() { return Collections.unmodifiableSet(copy.keySet()); }
                @Override public String toString() { return copy.toString(); }
            };
        }
    }
}
