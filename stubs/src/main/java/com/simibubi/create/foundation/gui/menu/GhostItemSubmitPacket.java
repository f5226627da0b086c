// Stand-in for Create: the client's ghost item for one slot of the open ghost menu.
package com.simibubi.create.foundation.gui.menu;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public record GhostItemSubmitPacket(ItemStack item, int slot) {
    public void handle(ServerPlayer player) {
        if (player == null || !(player.containerMenu instanceof GhostItemMenu<?> menu)) return;
        if (slot < 0 || slot >= menu.ghostInventory.getSlots()) return;
        menu.ghostInventory.setStackInSlot(slot, item);
        menu.getSlot(36 + slot).setChanged();
    }
}
