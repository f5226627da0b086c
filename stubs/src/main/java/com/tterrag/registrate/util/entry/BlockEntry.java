// Stand-in for Registrate (Create's registration library): a registered block.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntry<T extends Block> extends RegistryEntry<T> {
    public BlockEntry(ResourceLocation id, Supplier<? extends T> factory) { super(id, factory); }

    public BlockState getDefaultState() { return get().defaultBlockState(); }

    public boolean has(BlockState state) { return state.is(get()); }

    public ItemStack asStack() { return new ItemStack(get()); }

    public ItemStack asStack(int count) { return new ItemStack(get(), count); }

    public boolean isIn(ItemStack stack) { return !stack.isEmpty() && stack.is(get().asItem()); }
}
