// Stand-in for Create: a plain map from a key (block, block entity type...) to a registered value, enough for the mod's code to run.
package com.simibubi.create.api.registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface SimpleRegistry<K, V> {
    void register(K object, V value);

    V get(K object);

    static <K, V> SimpleRegistry<K, V> create() {
        return new Impl<>();
    }

    class Impl<K, V> implements SimpleRegistry<K, V> {
        private final Map<K, V> entries = new HashMap<>();

        @Override
        public void register(K object, V value) {
            entries.put(object, value);
        }

        @Override
        public V get(K object) {
            return object == null ? null : entries.get(object);
        }
    }

    interface Multi<K, V> {
        void add(K object, V value);

        List<V> get(K object);

        static <K, V> Multi<K, V> create() {
            return new MultiImpl<>();
        }
    }

    class MultiImpl<K, V> implements Multi<K, V> {
        private final Map<K, List<V>> entries = new HashMap<>();

        @Override
        public void add(K object, V value) {
            List<V> list = entries.computeIfAbsent(object, k -> new ArrayList<>());
            if (!list.contains(value))
                list.add(value);
        }

        @Override
        public List<V> get(K object) {
            List<V> list = object == null ? null : entries.get(object);
            return list == null ? List.of() : List.copyOf(list);
        }
    }
}
