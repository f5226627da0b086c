package com.daltedex.mixin;

import com.daltedex.information.InformationPacketTransport;

import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Server half of client.InformationPacketSendMixin: custom payloads that
 * {@link InformationPacketTransport} accepts into a player's queue are paced from there instead
 * of being sent directly; everything else passes through untouched.
 */
@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class InformationPacketServerSendMixin {
    /**
     * At HEAD so an accepted payload is cancelled before anything is written. When enqueue
     * refuses, the packet is sent normally. Only the payload is handed on, so the send listener
     * goes with no queued packet.
     */
    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketSendListener;)V",
            at = @At("HEAD"), cancellable = true)
    private void create_afn$paceInformation(Packet<?> packet, PacketSendListener listener, CallbackInfo ci) {
        // Only game-phase listeners have a player to queue for.
        if ((Object) this instanceof ServerGamePacketListenerImpl game
                && packet instanceof ClientboundCustomPayloadPacket custom
                && InformationPacketTransport.enqueue(game.getPlayer(), custom.payload()))
            ci.cancel();
    }
}
