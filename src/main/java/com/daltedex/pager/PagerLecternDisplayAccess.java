/*
 * Lets an implementing object expose and replace a pager display stack through a getter and a
 * setter.
 */
package com.daltedex.pager;

import net.minecraft.world.item.ItemStack;

public interface PagerLecternDisplayAccess {
    ItemStack dalteDex$getPagerDisplayStack();
    void dalteDex$setPagerDisplayStack(ItemStack stack);
}
