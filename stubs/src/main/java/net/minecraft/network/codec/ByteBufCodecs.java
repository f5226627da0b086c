// Stand-in for Minecraft: the common network codecs (numbers, strings, NBT, collections, codec bridges).
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

public interface ByteBufCodecs {
    int MAX_INITIAL_COLLECTION_SIZE = 65536;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((b, v) -> b.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((b, v) -> b.writeShort(v), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> UNSIGNED_SHORT = StreamCodec.of((b, v) -> b.writeShort(v), ByteBuf::readUnsignedShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = new StreamCodec<>() {
        public byte[] decode(ByteBuf buf) { return new FriendlyByteBuf(buf).readByteArray(); }
        public void encode(ByteBuf buf, byte[] v) { new FriendlyByteBuf(buf).writeByteArray(v); }
    };
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(Short.MAX_VALUE);
    StreamCodec<ByteBuf, Tag> TAG = tagCodec(() -> NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA));
    StreamCodec<ByteBuf, Tag> TRUSTED_TAG = tagCodec(NbtAccounter::unlimitedHeap);
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = compoundTagCodec(() -> NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA));
    StreamCodec<ByteBuf, CompoundTag> TRUSTED_COMPOUND_TAG = compoundTagCodec(NbtAccounter::unlimitedHeap);
    StreamCodec<ByteBuf, Optional<CompoundTag>> OPTIONAL_COMPOUND_TAG = new StreamCodec<>() {
        public Optional<CompoundTag> decode(ByteBuf buf) {
            Tag t = FriendlyByteBuf.readNbt(buf, NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA));
            // A tag that is not a compound fails here with ClassCastException, while Minecraft
            // rejects it with DecoderException.
            return Optional.ofNullable((CompoundTag) t);
        }
        public void encode(ByteBuf buf, Optional<CompoundTag> v) { FriendlyByteBuf.writeNbt(buf, v.orElse(null)); }
    };
    StreamCodec<ByteBuf, Vector3f> VECTOR3F = new StreamCodec<>() {
        public Vector3f decode(ByteBuf buf) { return new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()); }
        public void encode(ByteBuf buf, Vector3f v) { buf.writeFloat(v.x()); buf.writeFloat(v.y()); buf.writeFloat(v.z()); }
    };
    StreamCodec<ByteBuf, Quaternionf> QUATERNIONF = new StreamCodec<>() {
        public Quaternionf decode(ByteBuf buf) { return new Quaternionf(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()); }
        public void encode(ByteBuf buf, Quaternionf q) { buf.writeFloat(q.x); buf.writeFloat(q.y); buf.writeFloat(q.z); buf.writeFloat(q.w); }
    };

    static StreamCodec<ByteBuf, byte[]> byteArray(int max) {
        return new StreamCodec<>() {
            public byte[] decode(ByteBuf buf) { return new FriendlyByteBuf(buf).readByteArray(max); }
            public void encode(ByteBuf buf, byte[] v) {
                if (v.length > max) throw new EncoderException("ByteArray with size " + v.length + " is bigger than allowed " + max);
                new FriendlyByteBuf(buf).writeByteArray(v);
            }
        };
    }

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            public String decode(ByteBuf buf) { return Utf8String.read(buf, maxLength); }
            public void encode(ByteBuf buf, String s) { Utf8String.write(buf, s, maxLength); }
        };
    }

    static StreamCodec<ByteBuf, Tag> tagCodec(Supplier<NbtAccounter> accounter) {
        return new StreamCodec<>() {
            public Tag decode(ByteBuf buf) {
                Tag t = FriendlyByteBuf.readNbt(buf, accounter.get());
                if (t == null) throw new DecoderException("Expected non-null compound tag");
                return t;
            }
            public void encode(ByteBuf buf, Tag t) {
                if (t == EndTag.INSTANCE) throw new EncoderException("Expected non-null compound tag");
                FriendlyByteBuf.writeNbt(buf, t);
            }
        };
    }

    static StreamCodec<ByteBuf, CompoundTag> compoundTagCodec(Supplier<NbtAccounter> accounter) {
        return tagCodec(accounter).map(t -> {
            if (t instanceof CompoundTag c) return c;
            throw new DecoderException("Not a compound tag: " + t);
        }, c -> c);
    }

    static <T> StreamCodec<ByteBuf, T> fromCodecTrusted(Codec<T> codec) { return fromCodec(codec, NbtAccounter::unlimitedHeap); }
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) { return fromCodec(codec, () -> NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA)); }

    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec, Supplier<NbtAccounter> accounter) {
        return tagCodec(accounter).map(
                t -> codec.parse(NbtOps.INSTANCE, t).getOrThrow(msg -> new DecoderException("Failed to decode: " + msg + " " + t)),
                v -> codec.encodeStart(NbtOps.INSTANCE, v).getOrThrow(msg -> new EncoderException("Failed to encode: " + msg + " " + v)));
    }

    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return fromCodecWithRegistries(codec, () -> NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA));
    }

    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistriesTrusted(Codec<T> codec) {
        return fromCodecWithRegistries(codec, NbtAccounter::unlimitedHeap);
    }

    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec, Supplier<NbtAccounter> accounter) {
        StreamCodec<ByteBuf, Tag> tags = tagCodec(accounter);
        return new StreamCodec<>() {
            public T decode(RegistryFriendlyByteBuf buf) {
                Tag t = tags.decode(buf);
                DynamicOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, buf.registryAccess());
                return codec.parse(ops, t).getOrThrow(msg -> new DecoderException("Failed to decode: " + msg + " " + t));
            }
            public void encode(RegistryFriendlyByteBuf buf, T v) {
                DynamicOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, buf.registryAccess());
                tags.encode(buf, codec.encodeStart(ops, v).getOrThrow(msg -> new EncoderException("Failed to encode: " + msg + " " + v)));
            }
        };
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return new StreamCodec<>() {
            public Optional<V> decode(B buf) { return buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty(); }
            public void encode(B buf, Optional<V> v) {
                if (v.isPresent()) { buf.writeBoolean(true); codec.encode(buf, v.get()); } else buf.writeBoolean(false);
            }
        };
    }

    static int readCount(ByteBuf buf, int max) {
        int n = VarInt.read(buf);
        if (n > max) throw new DecoderException(n + " elements exceeded max size of: " + max);
        return n;
    }

    static void writeCount(ByteBuf buf, int n, int max) {
        if (n > max) throw new EncoderException(n + " elements exceeded max size of: " + max);
        VarInt.write(buf, n);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec, int max) {
        return new StreamCodec<>() {
            public C decode(B buf) {
                int n = readCount(buf, max);
                C c = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
                for (int i = 0; i < n; i++) c.add(codec.decode(buf));
                return c;
            }
            public void encode(B buf, C c) {
                writeCount(buf, c.size(), max);
                for (V v : c) codec.encode(buf, v);
            }
        };
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec.CodecOperation<B, V, C> collection(IntFunction<C> factory) {
        return codec -> collection(factory, codec);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() { return codec -> collection(ArrayList::new, codec); }
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) { return codec -> collection(ArrayList::new, codec, max); }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values) {
        return map(factory, keys, values, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values, int max) {
        return new StreamCodec<>() {
            public M decode(B buf) {
                int n = readCount(buf, max);
                M m = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
                for (int i = 0; i < n; i++) m.put(keys.decode(buf), values.decode(buf));
                return m;
            }
            public void encode(B buf, M m) {
                writeCount(buf, m.size(), max);
                m.forEach((k, v) -> { keys.encode(buf, k); values.encode(buf, v); });
            }
        };
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return new StreamCodec<>() {
            public T decode(ByteBuf buf) { return byId.apply(VarInt.read(buf)); }
            public void encode(ByteBuf buf, T v) { VarInt.write(buf, toId.applyAsInt(v)); }
        };
    }

    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        return new StreamCodec<>() {
            private Registry<T> registry(RegistryFriendlyByteBuf buf) { return buf.registryAccess().registryOrThrow(key); }
            public T decode(RegistryFriendlyByteBuf buf) {
                int id = VarInt.read(buf);
                T v = registry(buf).byId(id);
                if (v == null) throw new DecoderException("Unknown id " + id + " in " + key.location());
                return v;
            }
            public void encode(RegistryFriendlyByteBuf buf, T v) { VarInt.write(buf, registry(buf).getId(v)); }
        };
    }

    static <T> StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holderRegistry(ResourceKey<? extends Registry<T>> key) {
        return new StreamCodec<>() {
            private Registry<T> registry(RegistryFriendlyByteBuf buf) { return buf.registryAccess().registryOrThrow(key); }
            public Holder<T> decode(RegistryFriendlyByteBuf buf) {
                int id = VarInt.read(buf);
                return registry(buf).getHolder(id).<Holder<T>>map(h -> h).orElseThrow(() -> new DecoderException("Unknown id " + id + " in " + key.location()));
            }
            public void encode(RegistryFriendlyByteBuf buf, Holder<T> h) { VarInt.write(buf, registry(buf).getId(h.value())); }
        };
    }

    static <T> StreamCodec<ByteBuf, T> builtInRegistry(ResourceKey<? extends Registry<T>> key) {
        return new StreamCodec<>() {
            public T decode(ByteBuf buf) { return BuiltInRegistries.<T>lookup(key).byId(VarInt.read(buf)); }
            public void encode(ByteBuf buf, T v) { VarInt.write(buf, BuiltInRegistries.<T>lookup(key).getId(v)); }
        };
    }

    static <K, V> Map<K, V> newMap(int n) { return new HashMap<>(n); }
}
