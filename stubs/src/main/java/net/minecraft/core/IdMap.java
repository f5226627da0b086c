// Stand-in for Minecraft: a collection whose entries have numeric ids.
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
    int DEFAULT = -1;
    int getId(T value);
    T byId(int id);
    int size();
    default T byIdOrThrow(int id) {
        T v = byId(id);
        if (v == null) throw new IllegalArgumentException("No value with id " + id);
        return v;
    }
}
