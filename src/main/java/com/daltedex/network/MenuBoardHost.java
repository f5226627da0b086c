package com.daltedex.network;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A menu that exposes AFN boards in its slots as logical groups.
 */
public interface MenuBoardHost {
    /** @return the group addressed by {@code menuSlot}, or null if the slot holds no board group. */
    BoardGroup afnBoardGroup(int menuSlot);

    /** @return the stacks of all members of that group. */
    List<ItemStack> afnBoardGroupStacks(int menuSlot);

    /** @return whether {@code player} may edit the addressed group. */
    boolean afnCanEditBoard(int menuSlot, Player player);

    /** Replaces the board in one menu slot; returns whether the host accepted it. */
    boolean afnSetBoard(int menuSlot, ItemStack stack, Player player);

    /**
     * Index must be zero or more and size at least one, so a member range such as index times size
     * never starts negative or comes out empty.
     */
    record BoardGroup(int index, int size) {
        public BoardGroup {
            if (index < 0 || size <= 0) throw new IllegalArgumentException("Invalid AFN menu board group");
        }
    }
}
