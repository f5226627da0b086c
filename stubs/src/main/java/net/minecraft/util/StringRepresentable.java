// Stand-in for Minecraft: something (usually an enum) with a stable serialized name, and codecs by that name.
package net.minecraft.util;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return fromEnumWithMapping(values, Function.identity());
    }

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnumWithMapping(Supplier<E[]> values, Function<String, String> keyMapper) {
        E[] all = values.get();
        // Colliding mapped names keep the first value; Minecraft's map lookup, used above 16
        // values, throws on them.
        Map<String, E> byName = Arrays.stream(all).collect(Collectors.toMap(e -> keyMapper.apply(e.getSerializedName()), e -> e, (a, b) -> a));
        return new EnumCodec<>(all, name -> name == null ? null : byName.get(name));
    }

    static <T extends StringRepresentable> Codec<T> fromValues(Supplier<T[]> values) {
        T[] all = values.get();
        Map<String, T> byName = Arrays.stream(all).collect(Collectors.toMap(StringRepresentable::getSerializedName, e -> e, (a, b) -> a));
        // Decodes names only, never indexes, even for ops that compress maps, unlike Minecraft.
        return Codec.STRING.comapFlatMap(s -> {
            T v = byName.get(s);
            return v != null ? DataResult.success(v) : DataResult.error(() -> "Unknown element name: " + s);
        }, StringRepresentable::getSerializedName);
    }

    static Keyable keys(StringRepresentable[] values) { return () -> Arrays.stream(values).map(StringRepresentable::getSerializedName); }

    interface Keyable { java.util.stream.Stream<String> keys(); }

    class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final E[] values;
        private final Function<String, E> resolver;

        public EnumCodec(E[] values, Function<String, E> resolver) {
            this.values = values;
            this.resolver = resolver;
        }

        /**
         * Tries a name, then an index, whatever the ops, and encode always writes the name;
         * Minecraft uses indexes exactly when the ops compress maps.
         */
        public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<String> name = ops.getStringValue(input);
            if (name.isSuccess()) {
                E e = resolver.apply(name.getOrThrow());
                return e != null ? DataResult.success(Pair.of(e, ops.empty())) : DataResult.error(() -> "Unknown element name: " + name.getOrThrow());
            }
            return ops.getNumberValue(input).flatMap(n -> {
                int i = n.intValue();
                return i >= 0 && i < values.length ? DataResult.success(Pair.of(values[i], ops.empty()))
                        : DataResult.error(() -> "Unknown element id: " + i);
            });
        }

        public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createString(input.getSerializedName()));
        }

        public E byName(String name) { return resolver.apply(name); }
        public E byName(String name, E fallback) { E e = resolver.apply(name); return e != null ? e : fallback; }
        public E byName(String name, Supplier<? extends E> fallback) { E e = resolver.apply(name); return e != null ? e : fallback.get(); }
    }
}
