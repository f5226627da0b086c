// Stand-in for Minecraft: a kind of statistic (items used, blocks mined...), making one Stat per value.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> map = new IdentityHashMap<>();

    public StatType(String name) { this.name = name; }

    public Stat<T> get(T value) { return map.computeIfAbsent(value, v -> new Stat<>(this, v)); }
    public boolean contains(T value) { return map.containsKey(value); }
    public String getName() { return name; }
    @Override public String toString() { return name; }
}
