/*
 * Server-to-client notice holding one flag, which HiddenTerminalPackets queues onto the client
 * thread and hands to ClientScreenHooks.handleHiddenTerminalCopyStatus.
 */
package com.daltedex.network.hidden;

import com.daltedex.DalteDex;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server notice telling the client whether copy mode is active for it.
 */
public record HiddenTerminalCopyStatusPayload(boolean active) implements CustomPacketPayload {
    /**
     * Registered only as play-to-client, so the server sends it and never receives it.
     */
    public static final Type<HiddenTerminalCopyStatusPayload> TYPE =
            new Type<>(DalteDex.id("hidden_terminal_copy_status"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HiddenTerminalCopyStatusPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public HiddenTerminalCopyStatusPayload decode(RegistryFriendlyByteBuf buf) {
                    // The payload is a single boolean, so decode reads exactly what encode writes.
                    return new HiddenTerminalCopyStatusPayload(buf.readBoolean());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, HiddenTerminalCopyStatusPayload payload) {
                    buf.writeBoolean(payload.active());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
