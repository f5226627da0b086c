// Stand-in for NeoForge: a plain payload context for the stand-in connections; work runs at once, replies go back through PacketDistributor.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

public class PayloadContext implements IPayloadContext {
    private final Player player;
    private final PacketFlow flow;
    private Component disconnectReason;

    public PayloadContext(Player player, PacketFlow flow) {
        this.player = player;
        this.flow = flow;
    }

    @Override
    public Player player() {
        return player;
    }

    @Override
    public PacketFlow flow() {
        return flow;
    }

    @Override
    public void reply(CustomPacketPayload payload) {
        // A clientbound reply is only recorded with target "server", not sent, unlike NeoForge,
        // which sends it over the connection.
        if (flow == PacketFlow.SERVERBOUND && player instanceof ServerPlayer serverPlayer)
            PacketDistributor.sendToPlayer(serverPlayer, payload);
        else PacketDistributor.record(flow == PacketFlow.SERVERBOUND ? "player" : "server", player, payload);
    }

    @Override
    public void disconnect(Component reason) {
        // Only stores the reason; unlike NeoForge, no connection is closed.
        disconnectReason = reason;
    }

    public Component disconnectReason() {
        return disconnectReason;
    }

    @Override
    public CompletableFuture<Void> enqueueWork(Runnable task) {
        try {
            task.run();
            return CompletableFuture.completedFuture(null);
        } catch (Throwable t) {
            return CompletableFuture.failedFuture(t);
        }
    }

    @Override
    public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
        try {
            return CompletableFuture.completedFuture(task.get());
        } catch (Throwable t) {
            return CompletableFuture.failedFuture(t);
        }
    }
}
