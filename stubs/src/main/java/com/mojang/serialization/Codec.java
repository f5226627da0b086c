// Stand-in for DataFixerUpper: encodes and decodes values through any DynamicOps format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.PrimitiveCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

public interface Codec<A> extends Encoder<A>, Decoder<A> {

    PrimitiveCodec<Boolean> BOOL = new PrimitiveCodec<>() {
        public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
        public <T> T write(DynamicOps<T> ops, Boolean value) { return ops.createBoolean(value); }
        public String toString() { return "Bool"; }
    };
    PrimitiveCodec<Byte> BYTE = numeric("Byte", Number::byteValue, (o, v) -> o.createByte(v));
    PrimitiveCodec<Short> SHORT = numeric("Short", Number::shortValue, (o, v) -> o.createShort(v));
    PrimitiveCodec<Integer> INT = numeric("Int", Number::intValue, (o, v) -> o.createInt(v));
    PrimitiveCodec<Long> LONG = numeric("Long", Number::longValue, (o, v) -> o.createLong(v));
    PrimitiveCodec<Float> FLOAT = numeric("Float", Number::floatValue, (o, v) -> o.createFloat(v));
    PrimitiveCodec<Double> DOUBLE = numeric("Double", Number::doubleValue, (o, v) -> o.createDouble(v));
    PrimitiveCodec<String> STRING = new PrimitiveCodec<>() {
        public <T> DataResult<String> read(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
        public <T> T write(DynamicOps<T> ops, String value) { return ops.createString(value); }
        public String toString() { return "String"; }
    };

    private static <N extends Number> PrimitiveCodec<N> numeric(String name, Function<Number, N> conv, NumberWriterFn<N> writer) {
        return new PrimitiveCodec<>() {
            public <T> DataResult<N> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(conv); }
            public <T> T write(DynamicOps<T> ops, N value) { return writer.write(ops, value); }
            public String toString() { return name; }
        };
    }

    /** Internal helper: writes a number through raw ops. */
    @FunctionalInterface
    interface NumberWriterFn<N> {
        Object writeRaw(DynamicOps<Object> ops, N value);
        @SuppressWarnings("unchecked")
        default <T> T write(DynamicOps<T> ops, N value) { return (T) writeRaw((DynamicOps<Object>) ops, value); }
    }

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return encoder.encode(input, ops, prefix); }
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return decoder.decode(ops, input); }
        };
    }

    static <A> Codec<A> unit(A value) { return MapCodec.unit(value).codec(); }
    static <A> Codec<A> unit(Supplier<A> value) { return MapCodec.unit(value).codec(); }

    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        return new Codec<>() {
            private Codec<A> resolved;
            private Codec<A> get() { if (resolved == null) resolved = supplier.get(); return resolved; }
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return get().encode(input, ops, prefix); }
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return get().decode(ops, input); }
        };
    }

    /**
     * The name argument is not used in this stub, whereas DataFixerUpper's recursive codec keeps
     * it and returns it from toString.
     */
    static <A> Codec<A> recursive(String name, Function<Codec<A>, Codec<A>> wrapped) {
        Codec<A>[] holder = new Codec[1];
        holder[0] = wrapped.apply(lazyInitialized(() -> holder[0]));
        return holder[0];
    }

    static <E> Codec<List<E>> list(Codec<E> element) { return list(element, 0, Integer.MAX_VALUE); }

    static <E> Codec<List<E>> list(Codec<E> element, int min, int max) {
        return new Codec<>() {
            public <T> DataResult<T> encode(List<E> input, DynamicOps<T> ops, T prefix) {
                if (input.size() < min || input.size() > max) {
                    return DataResult.error(() -> "List has " + input.size() + " elements, expected range [" + min + "-" + max + "]");
                }
                List<T> out = new ArrayList<>();
                for (E e : input) {
                    DataResult<T> r = element.encodeStart(ops, e);
                    if (r instanceof DataResult.Error<T> err) return DataResult.error(err.messageSupplier());
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }
            public <T> DataResult<Pair<List<E>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Stream<T>> stream = ops.getStream(input);
                if (stream instanceof DataResult.Error<Stream<T>> err) return DataResult.error(err.messageSupplier());
                List<T> raw = stream.getOrThrow().toList();
                if (raw.size() > max) {
                    return DataResult.error(() -> "List is too long: " + raw.size() + ", expected range [" + min + "-" + max + "]");
                }
                if (raw.size() < min) {
                    return DataResult.error(() -> "List is too short: " + raw.size() + ", expected range [" + min + "-" + max + "]");
                }
                List<E> out = new ArrayList<>();
                List<String> errors = new ArrayList<>();
                for (T t : raw) {
                    DataResult<E> r = element.parse(ops, t);
                    r.result().ifPresent(out::add);
                    r.error().ifPresent(e -> errors.add(e.message()));
                }
                if (!errors.isEmpty()) {
                    return DataResult.error(() -> String.join("; ", errors), Pair.of(List.copyOf(out), input));
                }
                return DataResult.success(Pair.of(out, input));
            }
            public String toString() { return "List[" + element + "]"; }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<String> key = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> value = valueCodec.encodeStart(ops, e.getValue());
                    if (key instanceof DataResult.Error<String> err) return DataResult.error(err.messageSupplier());
                    if (value instanceof DataResult.Error<T> err) return DataResult.error(err.messageSupplier());
                    out.put(key.getOrThrow(), value.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapEntries(input).flatMap(map -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : map.entrySet()) {
                        DataResult<K> key = keyCodec.parse(ops, ops.createString(e.getKey()));
                        DataResult<V> value = valueCodec.parse(ops, e.getValue());
                        if (key instanceof DataResult.Error<K> err) return DataResult.error(err.messageSupplier());
                        if (value instanceof DataResult.Error<V> err) return DataResult.error(err.messageSupplier());
                        out.put(key.getOrThrow(), value.getOrThrow());
                    }
                    return DataResult.success(Pair.of(out, input));
                });
            }
        };
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(l -> first.encode(l, ops, prefix), r -> second.encode(r, ops, prefix));
            }
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<Either<F, S>, T>> l = first.decode(ops, input).map(p -> p.mapFirst(Either::left));
                if (l.isSuccess()) return l;
                DataResult<Pair<Either<F, S>, T>> r = second.decode(ops, input).map(p -> p.mapFirst(Either::right));
                if (r.isSuccess()) return r;
                return DataResult.error(() -> "Failed to parse either. First: " + l.error().get().message()
                        + "; Second: " + r.error().get().message());
            }
        };
    }

    static <A> Codec<A> withAlternative(Codec<A> primary, Codec<? extends A> alternative) {
        return new Codec<>() {
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return primary.encode(input, ops, prefix); }
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<A, T>> r = primary.decode(ops, input);
                if (r.isSuccess()) return r;
                return alternative.decode(ops, input).map(p -> Pair.of((A) p.getFirst(), p.getSecond()));
            }
        };
    }

    private static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(N min, N max) {
        return value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value);
    }

    static Codec<Integer> intRange(int min, int max) { return INT.validate(checkRange(min, max)); }
    static Codec<Float> floatRange(float min, float max) { return FLOAT.validate(checkRange(min, max)); }
    static Codec<Double> doubleRange(double min, double max) { return DOUBLE.validate(checkRange(min, max)); }

    static Codec<String> string(int min, int max) {
        return STRING.validate(s -> s.length() >= min && s.length() <= max
                ? DataResult.success(s)
                : DataResult.error(() -> "String \"" + s + "\" length " + s.length() + " outside of range [" + min + "-" + max + "]", s));
    }

    static Codec<String> sizeLimitedString(int max) { return string(0, max); }

    // ---- instance operations ----

    default Codec<List<A>> listOf() { return list(this); }
    default Codec<List<A>> listOf(int min, int max) { return list(this, min, max); }
    default Codec<List<A>> sizeLimitedListOf(int max) { return list(this, 0, max); }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) { return self.encode(from.apply(input), ops, prefix); }
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) { return self.decode(ops, input).map(p -> p.mapFirst(to)); }
            // This repeats only the wrapped codec's toString, while DataFixerUpper appends
            // "[xmapped]" to it.
            public String toString() { return self.toString(); }
        };
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                DataResult<? extends A> a = from.apply(input);
                if (a instanceof DataResult.Error<? extends A> err) return DataResult.error(err.messageSupplier());
                return self.encode(a.getOrThrow(), ops, prefix);
            }
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> {
                    DataResult<? extends S> s = to.apply(p.getFirst());
                    if (s instanceof DataResult.Error<? extends S> err) return DataResult.error(err.messageSupplier());
                    return DataResult.success(Pair.of((S) s.getOrThrow(), p.getSecond()));
                });
            }
        };
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) { return flatXmap(check, check); }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }
    default MapCodec<Optional<A>> optionalFieldOf(String name) { return MapCodec.optionalField(name, this, false); }
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this, false).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.ofNullable(a));
    }
    default MapCodec<Optional<A>> lenientOptionalFieldOf(String name) { return MapCodec.optionalField(name, this, true); }
    default MapCodec<A> lenientOptionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this, true).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.ofNullable(a));
    }

    /**
     * This returns the codec unchanged and tracks no lifecycle. In DataFixerUpper, stable() and
     * deprecated(since) wrap the codec so its results carry a stable or deprecated lifecycle.
     */
    default Codec<A> stable() { return this; }
    default Codec<A> deprecated(int since) { return this; }
    /**
     * This returns the codec unchanged and never calls onError, so a decode error that carries a
     * partial value stays an error. DataFixerUpper's version turns such partial results into
     * successes and passes the message to onError.
     */
    default Codec<A> promotePartial(java.util.function.Consumer<String> onError) { return this; }

    default Codec<A> orElse(A value) { return orElseGet(() -> value); }
    default Codec<A> orElseGet(Supplier<? extends A> value) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return self.encode(input, ops, prefix); }
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<A, T>> r = self.decode(ops, input);
                return r.isSuccess() ? r : DataResult.success(Pair.of(value.get(), input));
            }
        };
    }

    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return partialDispatch(typeKey, e -> DataResult.success(type.apply(e)), a -> DataResult.success(codec.apply(a)));
    }

    default <E> Codec<E> partialDispatch(String typeKey, Function<? super E, ? extends DataResult<? extends A>> type,
                                         Function<? super A, ? extends DataResult<? extends MapCodec<? extends E>>> codec) {
        Codec<A> self = this;
        return new Codec<>() {
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
                DataResult<? extends A> t = type.apply(input);
                if (t instanceof DataResult.Error<? extends A> err) return DataResult.error(err.messageSupplier());
                A key = t.getOrThrow();
                DataResult<? extends MapCodec<? extends E>> c = codec.apply(key);
                if (c instanceof DataResult.Error<?> err) return DataResult.error(err.messageSupplier());
                MapCodec<E> mc = (MapCodec<E>) c.getOrThrow();
                Map<String, T> out = new LinkedHashMap<>();
                DataResult<T> keyValue = self.encodeStart(ops, key);
                if (keyValue instanceof DataResult.Error<T> err) return DataResult.error(err.messageSupplier());
                out.put(typeKey, keyValue.getOrThrow());
                DataResult<Map<String, T>> r = mc.encode(input, ops, out);
                return r.map(ops::createMap);
            }
            public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapEntries(input).flatMap(map -> {
                    T keyValue = map.get(typeKey);
                    if (keyValue == null) return DataResult.error(() -> "No key " + typeKey + " in " + input);
                    return self.parse(ops, keyValue).flatMap(key -> {
                        DataResult<? extends MapCodec<? extends E>> c = codec.apply(key);
                        if (c instanceof DataResult.Error<?> err) return DataResult.error(err.messageSupplier());
                        return c.getOrThrow().decode(ops, map).map(e -> Pair.of((E) e, input));
                    });
                });
            }
        };
    }

    default <T> DataResult<A> decodeOrError(DynamicOps<T> ops, T input) { return parse(ops, input); }
}
