// Stand-in for Minecraft: a network packet, handled by a listener.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /**
     * A no-op default here; in Minecraft handle is abstract.
     */
    default void handle(T listener) {}
    default boolean isSkippable() { return false; }
    default boolean isTerminal() { return false; }
}
