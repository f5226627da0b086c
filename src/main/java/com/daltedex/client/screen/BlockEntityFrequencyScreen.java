/*
 * Frequency screen for block-entity targets; it only supplies its own translated title and passes
 * target, stack and editability to FrequencyScreen.
 */
package com.daltedex.client.screen;

import com.daltedex.network.BoardTarget;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class BlockEntityFrequencyScreen extends FrequencyScreen
{
    public BlockEntityFrequencyScreen(BoardTarget target, ItemStack stack, boolean contextEditable)
    {
        super(Component.translatable("screen.create_afn.block_entity_frequency"), target, stack, contextEditable);
    }
}
