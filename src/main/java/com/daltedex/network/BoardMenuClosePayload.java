/*
 * Network payload that carries only the token of the Menu-slot Board editing session to close,
 * written as one fixed-size long.
 */
package com.daltedex.network;

import com.daltedex.DalteDex;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Closes the Menu-slot Board editing session with the given token. */
public record BoardMenuClosePayload(long sessionToken) implements CustomPacketPayload {
    public static final Type<BoardMenuClosePayload> TYPE = new Type<>(DalteDex.id("board_menu_close"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BoardMenuClosePayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public BoardMenuClosePayload decode(RegistryFriendlyByteBuf buffer) {
                    // Decode and encode must mirror each other: the whole payload is exactly one
                    // eight-byte long.
                    return new BoardMenuClosePayload(buffer.readLong());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, BoardMenuClosePayload payload) {
                    buffer.writeLong(payload.sessionToken());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
