// Stand-in for Minecraft: one statistic (a stat type applied to a value).
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    public Stat(StatType<T> type, T value) { this.type = type; this.value = value; }

    public StatType<T> getType() { return type; }
    public T getValue() { return value; }
    @Override public String toString() { return type + ":" + value; }
}
