package com.daltedex.client.screen;

import com.daltedex.network.BoardTarget;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Frequency screen for an item in the player's inventory slot.
 */
public final class ItemFrequencyScreen extends FrequencyScreen {
    public ItemFrequencyScreen(final int inventorySlot, final ItemStack stack) {
        // Targets the given inventory slot through BoardTarget.inventory.
        super(Component.translatable("screen.create_afn.item_frequency"),
                BoardTarget.inventory(inventorySlot), stack, true);
    }
}
