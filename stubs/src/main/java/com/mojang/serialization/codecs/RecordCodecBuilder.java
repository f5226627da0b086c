// Stand-in for DataFixerUpper: builds a record codec from its fields and constructor.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function8;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Field builders are joined by plain loops in combine rather than by DataFixerUpper's applicative
 * instance, and group accepts at most eight fields, where DataFixerUpper goes to sixteen.
 */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, String name, Codec<F> codec) {
        return of(getter, codec.fieldOf(name));
    }

    public static <O, F> RecordCodecBuilder<O, F> point(F value) {
        return new RecordCodecBuilder<>(o -> value, MapCodec.unit(value));
    }

    public static <O> Instance<O> instance() { return new Instance<>(); }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> built = builder.apply(new Instance<>());
        return built.codec;
    }

    public static <O> MapCodec<O> build(RecordCodecBuilder<O, O> builder) { return builder.codec; }

    /** Combines field builders into the builder of the whole record. */
    @SuppressWarnings("unchecked")
    static <O> RecordCodecBuilder<O, O> combine(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
        MapCodec<O> codec = new MapCodec<>() {
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[fields.size()];
                List<String> errors = new ArrayList<>();
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> r = fields.get(i).codec.decode(ops, input);
                    if (r instanceof DataResult.Error<?> e) errors.add(e.message());
                    else values[i] = r.getOrThrow();
                }
                if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors));
                return DataResult.success(constructor.apply(values));
            }
            public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> prefix) {
                List<String> errors = new ArrayList<>();
                for (RecordCodecBuilder<O, ?> field : fields) {
                    RecordCodecBuilder<O, Object> f = (RecordCodecBuilder<O, Object>) field;
                    DataResult<Map<String, T>> r = f.codec.encode(f.getter.apply(input), ops, prefix);
                    r.error().ifPresent(e -> errors.add(e.message()));
                }
                if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors), prefix);
                return DataResult.success(prefix);
            }
        };
        return new RecordCodecBuilder<>(Function.identity(), codec);
    }

    /**
     * DataFixerUpper maps the field's value through f here; this stub always throws instead.
     */
    public <R> RecordCodecBuilder<O, R> map(Function<? super F, ? extends R> f) {
        throw new UnsupportedOperationException("map on a field builder is not supported by this stand-in");
    }

    public static final class Instance<O> {
        public <A> RecordCodecBuilder<O, A> point(A value) { return RecordCodecBuilder.point(value); }
        /**
         * Same as point here, as no lifecycle is tracked; DataFixerUpper also marks the field
         * stable.
         */
        public <A> RecordCodecBuilder<O, A> stable(A value) { return RecordCodecBuilder.point(value); }

        public <A> P1<O, A> group(RecordCodecBuilder<O, A> a) { return new P1<>(a); }
        public <A, B> P2<O, A, B> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) { return new P2<>(a, b); }
        public <A, B, C> P3<O, A, B, C> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) {
            return new P3<>(a, b, c);
        }
        public <A, B, C, D> P4<O, A, B, C, D> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b,
                RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d) {
            return new P4<>(a, b, c, d);
        }
        public <A, B, C, D, E> P5<O, A, B, C, D, E> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b,
                RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) {
            return new P5<>(a, b, c, d, e);
        }
        public <A, B, C, D, E, G> P6<O, A, B, C, D, E, G> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b,
                RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g) {
            return new P6<>(a, b, c, d, e, g);
        }
        public <A, B, C, D, E, G, H> P7<O, A, B, C, D, E, G, H> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b,
                RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g,
                RecordCodecBuilder<O, H> h) {
            return new P7<>(a, b, c, d, e, g, h);
        }
        public <A, B, C, D, E, G, H, I> P8<O, A, B, C, D, E, G, H, I> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b,
                RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g,
                RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i) {
            return new P8<>(a, b, c, d, e, g, h, i);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T at(Object[] v, int i) { return (T) v[i]; }

    public record P1<O, A>(RecordCodecBuilder<O, A> a) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<A, O> f) {
            return combine(List.of(a), v -> f.apply(at(v, 0)));
        }
    }
    public record P2<O, A, B>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<A, B, O> f) {
            return combine(List.of(a, b), v -> f.apply(at(v, 0), at(v, 1)));
        }
    }
    public record P3<O, A, B, C>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<A, B, C, O> f) {
            return combine(List.of(a, b, c), v -> f.apply(at(v, 0), at(v, 1), at(v, 2)));
        }
    }
    public record P4<O, A, B, C, D>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
                                    RecordCodecBuilder<O, D> d) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<A, B, C, D, O> f) {
            return combine(List.of(a, b, c, d), v -> f.apply(at(v, 0), at(v, 1), at(v, 2), at(v, 3)));
        }
    }
    public record P5<O, A, B, C, D, E>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
                                       RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<A, B, C, D, E, O> f) {
            return combine(List.of(a, b, c, d, e), v -> f.apply(at(v, 0), at(v, 1), at(v, 2), at(v, 3), at(v, 4)));
        }
    }
    public record P6<O, A, B, C, D, E, G>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
                                          RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function6<A, B, C, D, E, G, O> f) {
            return combine(List.of(a, b, c, d, e, g), v -> f.apply(at(v, 0), at(v, 1), at(v, 2), at(v, 3), at(v, 4), at(v, 5)));
        }
    }
    public record P7<O, A, B, C, D, E, G, H>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
                                             RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g,
                                             RecordCodecBuilder<O, H> h) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function7<A, B, C, D, E, G, H, O> f) {
            return combine(List.of(a, b, c, d, e, g, h),
                    v -> f.apply(at(v, 0), at(v, 1), at(v, 2), at(v, 3), at(v, 4), at(v, 5), at(v, 6)));
        }
    }
    public record P8<O, A, B, C, D, E, G, H, I>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
                                                RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g,
                                                RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function8<A, B, C, D, E, G, H, I, O> f) {
            return combine(List.of(a, b, c, d, e, g, h, i),
                    v -> f.apply(at(v, 0), at(v, 1), at(v, 2), at(v, 3), at(v, 4), at(v, 5), at(v, 6), at(v, 7)));
        }
    }
}
