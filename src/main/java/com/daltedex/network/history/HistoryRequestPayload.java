/*
 * Client-to-server payload that asks for the player's current history; it carries only a request
 * id.
 */
package com.daltedex.network.history;

import com.daltedex.DalteDex;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The server echoes requestId in the HistorySnapshotPayload it returns, which lets the client
 * match the reply to this request. The codec encodes the id as a single long.
 */
public record HistoryRequestPayload(long requestId) implements CustomPacketPayload {
    public static final Type<HistoryRequestPayload> TYPE = new Type<>(DalteDex.id("history_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HistoryRequestPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public HistoryRequestPayload decode(RegistryFriendlyByteBuf buffer) {
                return new HistoryRequestPayload(buffer.readLong());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, HistoryRequestPayload payload) {
                buffer.writeLong(payload.requestId);
            }
        };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
