package com.daltedex.mixin.client;

import com.daltedex.client.InformationPacketClient;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sender half of {@link InformationPacketClient}: custom payloads it accepts into
 * its queue are not sent directly; everything else passes through untouched.
 */
@Mixin(ClientCommonPacketListenerImpl.class)
public abstract class InformationPacketSendMixin {

    /**
     * Checked before anything is sent, so queued payloads never go out twice.
     */
    @Inject(method = "send", at = @At("HEAD"), cancellable = true)
    private void create_afn$paceInformation(Packet<?> packet, CallbackInfo ci) {
        if (packet instanceof ServerboundCustomPayloadPacket custom
            && InformationPacketClient.enqueue(custom.payload())) {
            // Cancelled only when the queue accepted the payload; a refused payload is sent as
            // normal.
            ci.cancel();
        }
    }
}
