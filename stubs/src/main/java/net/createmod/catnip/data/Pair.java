// Stand-in for Catnip: an ordered pair of two values, kept and read back.
package net.createmod.catnip.data;

import java.util.Objects;

public class Pair<F, S> {
    protected F first;
    protected S second;

    protected Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }

    public F getFirst() { return first; }
    public S getSecond() { return second; }
    public void setFirst(F first) { this.first = first; }
    public void setSecond(S second) { this.second = second; }

    public Pair<F, S> copy() { return Pair.of(first, second); }
    public Pair<S, F> swap() { return Pair.of(second, first); }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof Pair<?, ?> other)) return false;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() { return Objects.hash(first, second); }

    @Override
    public String toString() { return "(" + first + ", " + second + ")"; }
}
