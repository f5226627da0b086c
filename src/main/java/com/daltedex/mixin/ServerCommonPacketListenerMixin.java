/*
 * Intercepts each packet sent on a player's game connection so TerminalClientSyncSecurity can
 * produce a per-player version. Block entity data packets take the incremental path, and every
 * other packet takes the pager item path. When a different packet comes back, the original send is
 * cancelled and the replacement goes back through the same send method.
 */
package com.daltedex.mixin;

import com.daltedex.security.TerminalClientSyncSecurity;

import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class ServerCommonPacketListenerMixin {
    @Unique
    private static final ThreadLocal<Boolean> CREATE_AFN$PERSONALIZED_SEND = new ThreadLocal<>();

    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketSendListener;)V",
            at = @At("HEAD"), cancellable = true)
    private void dalteDex$personalizeBlockEntityPacket(Packet<?> packet, PacketSendListener sendListener, CallbackInfo ci) {
        if (CREATE_AFN$PERSONALIZED_SEND.get() == Boolean.TRUE) return;
        // Only game-phase listeners have a player here. Packets on other listener kinds pass
        // through unchanged.
        if (!((Object) this instanceof ServerGamePacketListenerImpl listener)) return;
        Packet<?> personalizedPacket = packet instanceof ClientboundBlockEntityDataPacket blockEntityPacket
                ? TerminalClientSyncSecurity.personalizeIncrementalPacket(listener.getPlayer(), blockEntityPacket)
                : TerminalClientSyncSecurity.personalizePagerItemPacket(listener.getPlayer(), packet);
        if (personalizedPacket == packet) return;
        ci.cancel();
        CREATE_AFN$PERSONALIZED_SEND.set(Boolean.TRUE);
        try {
            ((ServerCommonPacketListenerImpl) (Object) this).send(personalizedPacket, sendListener);
        } finally {
            // Removed in finally so the flag is cleared even if sending throws. A flag left set
            // would make later sends on this thread skip personalization.
            CREATE_AFN$PERSONALIZED_SEND.remove();
        }
    }
}
