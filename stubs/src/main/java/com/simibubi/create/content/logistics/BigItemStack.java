// Stand-in for Create: an item stack with a count beyond the stack limit, enough for the mod's code to run.
package com.simibubi.create.content.logistics;

import net.minecraft.world.item.ItemStack;

public class BigItemStack {
    public static final int INF = 1_000_000_000;

    public ItemStack stack;
    public int count;

    public BigItemStack(ItemStack stack) {
        this(stack, 1);
    }

    public BigItemStack(ItemStack stack, int count) {
        this.stack = stack;
        this.count = count;
    }

    public boolean isInfinite() {
        return count >= INF;
    }

    @Override
    public String toString() {
        return "(" + stack.getHoverName().getString() + " x" + count + ")";
    }
}
