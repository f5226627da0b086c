// Stand-in for NeoForge: what a payload handler knows of where a payload came from and can do in reply.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public interface IPayloadContext {
    Player player();

    PacketFlow flow();

    void reply(CustomPacketPayload payload);

    void disconnect(Component reason);

    CompletableFuture<Void> enqueueWork(Runnable task);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);

    /** Handles a payload as if it had arrived on this connection. */
    default void handle(CustomPacketPayload payload) {
        NetworkRegistry.handle(payload, this);
    }
}
