// Stand-in for Minecraft: insertion-ordered sets of item stacks that compare by item and components.
package net.minecraft.world.item;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ItemStackLinkedSet {
    private ItemStackLinkedSet() {}

    public static Set<ItemStack> createTypeAndComponentsSet() { return new TypeAndComponentsSet(); }

    private record Key(ItemStack stack) {
        @Override
        public boolean equals(Object o) {
            return o instanceof Key other && (stack == other.stack
                    || stack != null && other.stack != null && stack.isEmpty() == other.stack.isEmpty()
                    && ItemStack.isSameItemSameComponents(stack, other.stack));
        }

        @Override
        public int hashCode() { return stack == null ? 0 : ItemStack.hashItemAndComponents(stack); }
    }

    private static final class TypeAndComponentsSet extends AbstractSet<ItemStack> {
        private final Map<Key, ItemStack> map = new LinkedHashMap<>();

        @Override
        public boolean add(ItemStack stack) { return map.putIfAbsent(new Key(stack), stack) == null; }

        @Override
        public boolean contains(Object o) { return o instanceof ItemStack stack && map.containsKey(new Key(stack)); }

        @Override
        public boolean remove(Object o) { return o instanceof ItemStack stack && map.remove(new Key(stack)) != null; }

        @Override
        public Iterator<ItemStack> iterator() { return map.values().iterator(); }

        @Override
        public int size() { return map.size(); }

        @Override
        public void clear() { map.clear(); }
    }
}
