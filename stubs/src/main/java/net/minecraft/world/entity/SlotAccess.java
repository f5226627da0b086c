// Stand-in for Minecraft: read/write access to one stack somewhere (e.g. the cursor).
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

public interface SlotAccess {
    SlotAccess NULL = new SlotAccess() {
        @Override
        public ItemStack get() { return ItemStack.EMPTY; }

        @Override
        public boolean set(ItemStack stack) { return false; }
    };

    ItemStack get();

    boolean set(ItemStack stack);

    static SlotAccess forContainer(net.minecraft.world.Container container, int slot) {
        return new SlotAccess() {
            @Override
            public ItemStack get() { return container.getItem(slot); }

            @Override
            public boolean set(ItemStack stack) {
                container.setItem(slot, stack);
                return true;
            }
        };
    }
}
