// Stand-in for NeoForge: a kind of data attached to a holder, with its default value and how it is saved.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

public final class AttachmentType<T> {
    private final Function<IAttachmentHolder, T> defaultValueSupplier;
    private final Codec<T> codec;
    private final Predicate<? super T> shouldSerialize;
    private final boolean serializable;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValueSupplier = builder.defaultValueSupplier;
        this.codec = builder.codec;
        this.shouldSerialize = builder.shouldSerialize;
        this.serializable = builder.serializable;
        this.copyOnDeath = builder.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValueSupplier) {
        return new Builder<>(holder -> defaultValueSupplier.get());
    }

    public static <T> Builder<T> builder(Function<IAttachmentHolder, T> defaultValueConstructor) {
        return new Builder<>(defaultValueConstructor);
    }

    public static <S extends Tag, T extends INBTSerializable<S>> Builder<T> serializable(Supplier<T> defaultValueSupplier) {
        Builder<T> b = new Builder<>(holder -> defaultValueSupplier.get());
        b.serializable = true;
        return b;
    }

    public static <S extends Tag, T extends INBTSerializable<S>> Builder<T> serializable(Function<IAttachmentHolder, T> defaultValueConstructor) {
        Builder<T> b = new Builder<>(defaultValueConstructor);
        b.serializable = true;
        return b;
    }

    T createDefault(IAttachmentHolder holder) {
        return defaultValueSupplier.apply(holder);
    }

    /** The saved form of a value: its own NBT if it is INBTSerializable, else its codec's. */
    @SuppressWarnings("unchecked")
    Tag write(Object value, HolderLookup.Provider provider) {
        if (serializable) {
            return ((INBTSerializable<Tag>) value).serializeNBT(provider);
        }
        return codec.encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), (T) value).getOrThrow();
    }

    /** A value read back from its saved form, for the holder. */
    @SuppressWarnings("unchecked")
    T read(IAttachmentHolder holder, Tag tag, HolderLookup.Provider provider) {
        if (serializable) {
            T value = createDefault(holder);
            ((INBTSerializable<Tag>) value).deserializeNBT(provider, tag);
            return value;
        }
        return codec.parse(provider.createSerializationContext(NbtOps.INSTANCE), tag).getOrThrow();
    }

    public Codec<T> codec() {
        return codec;
    }

    public boolean shouldSerialize(T value) {
        return (serializable || codec != null) && shouldSerialize.test(value);
    }

    public boolean isSerializable() {
        return serializable || codec != null;
    }

    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    public static class Builder<T> {
        private final Function<IAttachmentHolder, T> defaultValueSupplier;
        private Codec<T> codec;
        private Predicate<? super T> shouldSerialize = v -> true;
        private boolean serializable;
        private boolean copyOnDeath;

        private Builder(Function<IAttachmentHolder, T> defaultValueSupplier) {
            this.defaultValueSupplier = defaultValueSupplier;
        }

        public Builder<T> serialize(Codec<T> codec) {
            return serialize(codec, v -> true);
        }

        public Builder<T> serialize(Codec<T> codec, Predicate<? super T> shouldSerialize) {
            // No null check here, and a later call replaces an earlier codec and predicate;
            // NeoForge rejects a null serializer and throws IllegalStateException when one is
            // already set.
            this.codec = codec;
            this.shouldSerialize = shouldSerialize;
            return this;
        }

        public Builder<T> copyOnDeath() {
            if (!serializable && codec == null) {
                throw new IllegalStateException("copyOnDeath requires a serializer");
            }
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
