// Stand-in for Minecraft: a creative-mode inventory slot change from a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ServerboundSetCreativeModeSlotPacket(short slotNum, ItemStack itemStack) implements Packet<ServerGamePacketListener> {
    public ServerboundSetCreativeModeSlotPacket(int slotNum, ItemStack itemStack) { this((short) slotNum, itemStack.copy()); }
}
