// Stand-in for Catnip: a value with an int attached to it.
package net.createmod.catnip.data;

public class IntAttached<V> extends Pair<Integer, V> {
    protected IntAttached(Integer first, V second) { super(first, second); }

    public static <V> IntAttached<V> with(int number, V value) { return new IntAttached<>(number, value); }

    public V getValue() { return getSecond(); }
}
