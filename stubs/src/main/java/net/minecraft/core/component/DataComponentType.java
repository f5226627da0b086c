// Stand-in for Minecraft: the type of a data component, with its save codec and network codec.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public interface DataComponentType<T> {
    Codec<DataComponentType<?>> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.DATA_COMPONENT_TYPE.byNameCodec());
    Codec<DataComponentType<?>> PERSISTENT_CODEC = CODEC;

    Codec<T> codec();
    StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    default Codec<T> codecOrThrow() {
        Codec<T> c = codec();
        if (c == null) throw new IllegalStateException(this + " is not a persistent component");
        return c;
    }

    default boolean isTransient() { return codec() == null; }

    static <T> Builder<T> builder() { return new Builder<>(); }

    class Builder<T> {
        private Codec<T> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
        private boolean cacheEncoding;

        public Builder<T> persistent(Codec<T> codec) { this.codec = codec; return this; }
        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) { this.streamCodec = streamCodec; return this; }
        public Builder<T> cacheEncoding() { this.cacheEncoding = true; return this; }

        /**
         * This stub ignores cacheEncoding. When neither codec is set, it builds a type whose
         * streamCodec() throws later. Minecraft's builder wraps the codec in an encoding cache and
         * throws at build time when no codec is given.
         */
        public DataComponentType<T> build() {
            Codec<T> c = codec;
            StreamCodec<? super RegistryFriendlyByteBuf, T> s = streamCodec != null ? streamCodec
                    : c != null ? ByteBufCodecs.fromCodecWithRegistries(c) : null;
            return new Simple<>(c, s);
        }
    }

    class Simple<T> implements DataComponentType<T> {
        private final Codec<T> codec;
        private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        Simple(Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.codec = codec;
            this.streamCodec = streamCodec;
        }

        public Codec<T> codec() { return codec; }
        public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
            if (streamCodec == null) throw new IllegalStateException(this + " has no network codec");
            return streamCodec;
        }

        @Override public String toString() {
            var id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
            return id == null ? "<unregistered component>" : id.toString();
        }
    }
}
