/*
 * Network payload that carries a Board target, a short request string and the bound Board stack,
 * in that order on the wire.
 */
package com.daltedex.network;

import com.daltedex.DalteDex;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/** Reports a Board binding for a target together with the bound Board. */
public record BoardBoundPayload(BoardTarget target, String request, ItemStack board) implements CustomPacketPayload {
    public static final Type<BoardBoundPayload> TYPE = new Type<>(DalteDex.id("board_bound"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BoardBoundPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                BoardTarget.write(buffer, payload.target);
                // The request is limited to 20 characters on both write and read. The non-optional
                // ItemStack codec is used, so the board must be a non-empty stack.
                buffer.writeUtf(payload.request, 20);
                ItemStack.STREAM_CODEC.encode(buffer, payload.board);
            },
            buffer -> new BoardBoundPayload(
                    BoardTarget.read(buffer),
                    buffer.readUtf(20),
                    ItemStack.STREAM_CODEC.decode(buffer)));

    @Override
    public Type<BoardBoundPayload> type() {
        return TYPE;
    }
}
