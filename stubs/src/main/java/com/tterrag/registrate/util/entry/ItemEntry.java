// Stand-in for Registrate (Create's registration library): a registered item.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemEntry<T extends Item> extends RegistryEntry<T> {
    public ItemEntry(ResourceLocation id, Supplier<? extends T> factory) { super(id, factory); }

    public ItemStack asStack() { return new ItemStack(get()); }

    public ItemStack asStack(int count) { return new ItemStack(get(), count); }

    public boolean isIn(ItemStack stack) { return !stack.isEmpty() && stack.is(get()); }

    public boolean is(ItemStack stack) { return isIn(stack); }
}
