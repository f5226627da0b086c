// Stand-in for Minecraft: something that handles received packets.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public interface PacketListener {
    /**
     * Real PacketListener leaves flow abstract; this stub always answers serverbound.
     */
    default PacketFlow flow() { return PacketFlow.SERVERBOUND; }
    default boolean isAcceptingMessages() { return true; }
}
