/*
 * Callback through which a client host receives a submitted board save and its record item stack.
 */
package com.daltedex.client;

import net.minecraft.world.item.ItemStack;

public interface ContainerBoardDraftHost {
    void afnBoardSaveSubmitted(int wellKnownId, ItemStack recordStack);
}
