// Stand-in for Create: the packet that binds a Linked Controller button to a link, enough for the mod's code to run.
package com.simibubi.create.content.redstone.link.controller;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class LinkedControllerBindPacket {
    private final int button;
    private final BlockPos linkLocation;

    public LinkedControllerBindPacket(int button, BlockPos linkLocation) {
        this.button = button;
        this.linkLocation = linkLocation;
    }

    /**
     * Empty body: nothing gets bound, unlike Create.
     */
    protected void handleItem(ServerPlayer player, ItemStack heldItem) {}
}
