/*
 * Pairs a frequency-slot holder's redstone link with a slot setter. The factory of wraps a Create
 * LinkBehaviour, passing the stack to its first or second slot.
 */
package com.daltedex.security;

import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.LinkBehaviour;

import net.minecraft.world.item.ItemStack;

public interface BlockFrequencySlots {
    IRedstoneLinkable link();

    boolean setFrequency(boolean first, ItemStack stack);

    static BlockFrequencySlots of(final LinkBehaviour link) {
        return new BlockFrequencySlots() {
            @Override public IRedstoneLinkable link() { return link; }
            // Reports every write as accepted, whatever the behaviour does with the stack.
            @Override public boolean setFrequency(final boolean first, final ItemStack stack) {
                link.setFrequency(first, stack);
                return true;
            }
        };
    }
}
