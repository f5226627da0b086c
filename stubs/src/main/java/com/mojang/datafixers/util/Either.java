// Stand-in for DataFixerUpper: a value that is either a left or a right.
package com.mojang.datafixers.util;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class Either<L, R> {
    private Either() {}

    public static <L, R> Either<L, R> left(L value) { return new Left<>(value); }
    public static <L, R> Either<L, R> right(R value) { return new Right<>(value); }

    public abstract Optional<L> left();
    public abstract Optional<R> right();
    public abstract <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r);

    public <C, D> Either<C, D> mapBoth(Function<? super L, ? extends C> l, Function<? super R, ? extends D> r) {
        return map(a -> Either.<C, D>left(l.apply(a)), b -> Either.<C, D>right(r.apply(b)));
    }
    public <T> Either<T, R> mapLeft(Function<? super L, ? extends T> l) { return mapBoth(l, r -> r); }
    public <T> Either<L, T> mapRight(Function<? super R, ? extends T> r) { return mapBoth(l -> l, r); }
    public Either<L, R> ifLeft(Consumer<? super L> c) { left().ifPresent(c); return this; }
    public Either<L, R> ifRight(Consumer<? super R> c) { right().ifPresent(c); return this; }
    /**
     * A right value throws IllegalStateException here. DataFixerUpper instead throws a
     * RuntimeException that wraps a Throwable right value or otherwise carries its toString.
     */
    public L orThrow() { return left().orElseThrow(() -> new IllegalStateException("Either is right: " + right().orElse(null))); }
    public static <U> U unwrap(Either<? extends U, ? extends U> e) { return e.map(Function.identity(), Function.identity()); }

    private static final class Left<L, R> extends Either<L, R> {
        final L value;
        Left(L value) { this.value = value; }
        /**
         * Optional.ofNullable turns a null left value into an empty Optional, so ifLeft then skips
         * its consumer. DataFixerUpper uses Optional.of here, which throws on null.
         */
        public Optional<L> left() { return Optional.ofNullable(value); }
        public Optional<R> right() { return Optional.empty(); }
        public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) { return l.apply(value); }
        @Override public boolean equals(Object o) { return o instanceof Left<?, ?> x && Objects.equals(value, x.value); }
        @Override public int hashCode() { return Objects.hashCode(value); }
        @Override public String toString() { return "Left[" + value + "]"; }
    }

    private static final class Right<L, R> extends Either<L, R> {
        final R value;
        Right(R value) { this.value = value; }
        public Optional<L> left() { return Optional.empty(); }
        public Optional<R> right() { return Optional.ofNullable(value); }
        public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) { return r.apply(value); }
        @Override public boolean equals(Object o) { return o instanceof Right<?, ?> x && Objects.equals(value, x.value); }
        @Override public int hashCode() { return Objects.hashCode(value); }
        @Override public String toString() { return "Right[" + value + "]"; }
    }
}
