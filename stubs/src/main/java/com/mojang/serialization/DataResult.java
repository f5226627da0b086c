// Stand-in for DataFixerUpper: the result of an encode or decode, a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Results carry no lifecycle here, whereas DataFixerUpper's Success and Error each hold one, pass
 * it through map and combine it in flatMap.
 */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {

    static <R> DataResult<R> success(R value) { return new Success<>(value); }
    /**
     * The lifecycle argument is ignored, here and in the three-argument error, unlike
     * DataFixerUpper, which stores it in the result.
     */
    static <R> DataResult<R> success(R value, Lifecycle lifecycle) { return new Success<>(value); }
    static <R> DataResult<R> error(Supplier<String> message) { return new Error<>(message, Optional.empty()); }
    static <R> DataResult<R> error(Supplier<String> message, R partial) { return new Error<>(message, Optional.ofNullable(partial)); }
    static <R> DataResult<R> error(Supplier<String> message, R partial, Lifecycle lifecycle) { return error(message, partial); }

    Optional<R> result();
    Optional<Error<R>> error();
    <T> DataResult<T> map(Function<? super R, ? extends T> f);
    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f);
    DataResult<R> mapError(UnaryOperator<String> f);
    DataResult<R> setPartial(Supplier<R> partial);
    DataResult<R> promotePartial(Consumer<String> onError);
    Optional<R> resultOrPartial(Consumer<String> onError);
    Optional<R> resultOrPartial();
    <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E;
    <E extends Throwable> R getPartialOrThrow(Function<String, E> exception) throws E;

    default DataResult<R> setPartial(R partial) { return setPartial(() -> partial); }
    /**
     * setLifecycle returns this unchanged and lifecycle() always gives stable, whereas in
     * DataFixerUpper they set and read the result's own lifecycle.
     */
    default DataResult<R> setLifecycle(Lifecycle lifecycle) { return this; }
    default Lifecycle lifecycle() { return Lifecycle.stable(); }
    default boolean isSuccess() { return this instanceof Success; }
    default boolean isError() { return this instanceof Error; }
    default boolean hasResultOrPartial() { return resultOrPartial().isPresent(); }
    default R getOrThrow() { return getOrThrow(IllegalStateException::new); }
    default R getPartialOrThrow() { return getPartialOrThrow(IllegalStateException::new); }
    default DataResult<R> ifSuccess(Consumer<? super R> c) { result().ifPresent(c); return this; }
    default DataResult<R> ifError(Consumer<? super Error<R>> c) { error().ifPresent(c); return this; }
    default <R2, S> DataResult<S> apply2(BiFunction<R, R2, S> f, DataResult<R2> second) {
        return flatMap(a -> second.map(b -> f.apply(a, b)));
    }
    default <T> T mapOrElse(Function<? super R, ? extends T> ok, Function<? super Error<R>, ? extends T> err) {
        return this instanceof Success<R> s ? ok.apply(s.value()) : err.apply((Error<R>) this);
    }

    record Success<R>(R value) implements DataResult<R> {
        public Optional<R> result() { return Optional.of(value); }
        public Optional<Error<R>> error() { return Optional.empty(); }
        public <T> DataResult<T> map(Function<? super R, ? extends T> f) { return new Success<>(f.apply(value)); }
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) { return f.apply(value); }
        public DataResult<R> mapError(UnaryOperator<String> f) { return this; }
        public DataResult<R> setPartial(Supplier<R> partial) { return this; }
        public DataResult<R> promotePartial(Consumer<String> onError) { return this; }
        public Optional<R> resultOrPartial(Consumer<String> onError) { return Optional.of(value); }
        public Optional<R> resultOrPartial() { return Optional.of(value); }
        public <E extends Throwable> R getOrThrow(Function<String, E> exception) { return value; }
        public <E extends Throwable> R getPartialOrThrow(Function<String, E> exception) { return value; }
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() { return messageSupplier.get(); }
        public Optional<R> result() { return Optional.empty(); }
        public Optional<Error<R>> error() { return Optional.of(this); }
        public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
            return new Error<>(messageSupplier, partialValue.map(f));
        }
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
            if (partialValue.isEmpty()) return new Error<>(messageSupplier, Optional.empty());
            DataResult<T> next = f.apply(partialValue.get());
            if (next instanceof Error<T> e) {
                return new Error<>(() -> message() + "; " + e.message(), e.partialValue());
            }
            return new Error<>(messageSupplier, next.result());
        }
        public DataResult<R> mapError(UnaryOperator<String> f) { return new Error<>(() -> f.apply(message()), partialValue); }
        public DataResult<R> setPartial(Supplier<R> partial) { return new Error<>(messageSupplier, Optional.ofNullable(partial.get())); }
        public DataResult<R> promotePartial(Consumer<String> onError) {
            onError.accept(message());
            return partialValue.<DataResult<R>>map(Success::new).orElse(this);
        }
        public Optional<R> resultOrPartial(Consumer<String> onError) { onError.accept(message()); return partialValue; }
        public Optional<R> resultOrPartial() { return partialValue; }
        public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E { throw exception.apply(message()); }
        public <E extends Throwable> R getPartialOrThrow(Function<String, E> exception) throws E {
            if (partialValue.isPresent()) return partialValue.get();
            throw exception.apply(message());
        }
        @Override public String toString() { return "DataResult.Error['" + message() + "']"; }
    }
}
