// Stand-in for Minecraft: a reference to a (registered or direct) value.
package net.minecraft.core;

import com.mojang.datafixers.util.Either;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

public interface Holder<T> {
    T value();

    default boolean isBound() { return true; }
    default Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    default boolean is(ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }
    default boolean is(ResourceKey<T> key) { return unwrapKey().map(k -> k == key || k.equals(key)).orElse(false); }
    default boolean is(Predicate<ResourceKey<T>> predicate) { return unwrapKey().map(predicate::test).orElse(false); }
    default boolean is(TagKey<T> tag) { return tags().anyMatch(tag::equals); }
    default boolean is(Holder<T> other) { return other == this || Objects.equals(value(), other.value()); }
    default Stream<TagKey<T>> tags() { return Stream.empty(); }
    default Either<ResourceKey<T>, T> unwrap() {
        return unwrapKey().<Either<ResourceKey<T>, T>>map(Either::left).orElseGet(() -> Either.right(value()));
    }
    default Kind kind() { return unwrapKey().isPresent() ? Kind.REFERENCE : Kind.DIRECT; }
    default boolean canSerializeIn(HolderOwner<T> owner) { return true; }
    default String getRegisteredName() { return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]"); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    enum Kind { REFERENCE, DIRECT }

    record Direct<T>(T value) implements Holder<T> {
        @Override public String toString() { return "Direct{" + value + "}"; }
    }

    class Reference<T> implements Holder<T> {
        private final HolderOwner<T> owner;
        private ResourceKey<T> key;
        private T value;
        private Set<TagKey<T>> tags = Set.of();

        protected Reference(HolderOwner<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public static <T> Reference<T> createStandAlone(HolderOwner<T> owner, ResourceKey<T> key) { return new Reference<>(owner, key, null); }

        public ResourceKey<T> key() {
            if (key == null) throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry " + owner);
            return key;
        }

        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
            return value;
        }

        @Override public boolean isBound() { return key != null && value != null; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }
        @Override public Stream<TagKey<T>> tags() { return tags.stream(); }
        @Override public boolean canSerializeIn(HolderOwner<T> owner) { return this.owner == null || this.owner.canSerializeIn(owner); }

        /**
         * Always overwrites any key already bound here, while the game's Holder.Reference throws
         * IllegalStateException when a different key is bound a second time.
         */
        public void bindKey(ResourceKey<T> key) { this.key = key; }
        public void bindValue(T value) { this.value = value; }
        public void bindTags(Collection<TagKey<T>> tags) { this.tags = Set.copyOf(new HashSet<>(tags)); }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
