// Stand-in for Minecraft: told when a packet was sent (or failed).
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

import java.util.function.Supplier;

public interface PacketSendListener {
    static PacketSendListener thenRun(Runnable runnable) {
        return new PacketSendListener() {
            public void onSuccess() { runnable.run(); }
        };
    }

    static PacketSendListener exceptionallySend(Supplier<Packet<?>> supplier) {
        return new PacketSendListener() {
            public Packet<?> onFailure() { return supplier.get(); }
        };
    }

    default void onSuccess() {}
    default Packet<?> onFailure() { return null; }
}
