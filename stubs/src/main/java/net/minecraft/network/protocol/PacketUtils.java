// Stand-in for Minecraft: runs packet handling on the right thread (here: right away).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public final class PacketUtils {
    private PacketUtils() {}

    /**
     * A no-op here; Minecraft requeues off-thread calls on the executor and throws.
     */
    public static <T extends PacketListener> void ensureRunningOnSameThread(Packet<T> packet, T listener, Object executor) {
        // single-threaded stand-in: the caller is already on the handling thread
    }
}
