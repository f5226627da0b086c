// Stand-in for Create: the packet that places a schematic instantly in creative mode, enough for the mod's code to run.
package com.simibubi.create.content.schematics.packet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public record SchematicPlacePacket(ItemStack stack) {
    public void handle(ServerPlayer player) {}
}
