// Stand-in for Minecraft: a set of holders, direct or named by a tag.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();
    int size();
    Holder<T> get(int index);
    boolean contains(Holder<T> holder);
    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }
    static <T> Direct<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(new ArrayList<>(holders)); }

    class Direct<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;
        Direct(List<Holder<T>> contents) { this.contents = contents; }
        public Stream<Holder<T>> stream() { return contents.stream(); }
        public int size() { return contents.size(); }
        public Holder<T> get(int index) { return contents.get(index); }
        public boolean contains(Holder<T> holder) { return contents.contains(holder); }
        public Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }

    /**
     * Named inherits list membership from Direct for contains, while the game's
     * HolderSet.Named.contains asks the holder whether it carries this tag.
     */
    class Named<T> extends Direct<T> {
        private final TagKey<T> key;
        public Named(TagKey<T> key, List<Holder<T>> contents) { super(new ArrayList<>(contents)); this.key = key; }
        public TagKey<T> key() { return key; }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
    }
}
