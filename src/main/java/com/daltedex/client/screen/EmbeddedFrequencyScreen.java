/*
 * Frequency screen for a filter item stack, built with its own translated title, a board target of
 * inventory(-1) and the final flag false.
 */
package com.daltedex.client.screen;

import com.daltedex.network.BoardTarget;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class EmbeddedFrequencyScreen extends FrequencyScreen {

    public EmbeddedFrequencyScreen(ItemStack filter) {
        super(Component.translatable("screen.create_afn.embedded_frequency"),
                BoardTarget.inventory(-1), filter, false);
    }
}
