// Stand-in for Catnip: a pair of two values of one type, addressed by first/second.
package net.createmod.catnip.data;

import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class Couple<T> extends Pair<T, T> implements Iterable<T> {
    protected Couple(T first, T second) {
        super(first, second);
    }

    public static <T> Couple<T> create(T first, T second) {
        return new Couple<>(first, second);
    }

    public static <T> Couple<T> create(Supplier<T> factory) {
        return new Couple<>(factory.get(), factory.get());
    }

    public T get(boolean first) { return first ? getFirst() : getSecond(); }

    public void set(boolean first, T value) {
        if (first) setFirst(value); else setSecond(value);
    }

    @Override
    public Couple<T> copy() { return create(first, second); }

    @Override
    public Couple<T> swap() { return create(second, first); }

    public <S> Couple<S> map(Function<T, S> function) {
        return create(function.apply(first), function.apply(second));
    }

    public void replace(Function<T, T> function) {
        setFirst(function.apply(getFirst()));
        setSecond(function.apply(getSecond()));
    }

    public boolean either(java.util.function.Predicate<T> test) { return test.test(first) || test.test(second); }

    public Stream<T> stream() { return Stream.of(first, second); }

    @Override
    public void forEach(Consumer<? super T> action) {
        action.accept(first);
        action.accept(second);
    }

    @Override
    public Iterator<T> iterator() { return List.of(first, second).stream().iterator(); }
}
