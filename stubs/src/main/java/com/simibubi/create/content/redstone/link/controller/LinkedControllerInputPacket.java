// Stand-in for Create: the packet carrying the Linked Controller's pressed buttons, enough for the mod's code to run.
package com.simibubi.create.content.redstone.link.controller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class LinkedControllerInputPacket {
    private final List<Integer> activatedButtons;
    private final boolean press;

    public LinkedControllerInputPacket(Collection<Integer> activatedButtons, boolean press) {
        this.activatedButtons = new ArrayList<>(activatedButtons);
        this.press = press;
    }

    /**
     * Empty body: no button presses reach any link.
     */
    protected void handleItem(ServerPlayer player, ItemStack heldItem) {}
}
