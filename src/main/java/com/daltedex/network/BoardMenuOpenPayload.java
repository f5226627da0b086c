/*
 * Network payload asking to open the Board in one menu slot. It names the container and slot,
 * carries a request id for matching the reply, and holds its own copy of the Board stack. Fields
 * go on the wire as two var-ints, a long and an optional stack.
 */
package com.daltedex.network;

import com.daltedex.DalteDex;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/** Request to open one Menu-slot Board, carrying a copy of the requested Board. */
public record BoardMenuOpenPayload(
        int containerId,
        int menuSlot,
        long requestId,
        ItemStack requestedBoard
) implements CustomPacketPayload {
    public static final Type<BoardMenuOpenPayload> TYPE = new Type<>(DalteDex.id("board_menu_open"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BoardMenuOpenPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public BoardMenuOpenPayload decode(RegistryFriendlyByteBuf buffer) {
                    // The optional stack codec accepts an empty stack, which the compact
                    // constructor substitutes for null.
                    return new BoardMenuOpenPayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readLong(),
                            ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, BoardMenuOpenPayload payload) {
                    buffer.writeVarInt(payload.containerId());
                    buffer.writeVarInt(payload.menuSlot());
                    buffer.writeLong(payload.requestId());
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, payload.requestedBoard());
                }
            };

    public BoardMenuOpenPayload {
        // Copying means later changes to the caller's stack do not alter what the payload sends.
        requestedBoard = requestedBoard == null ? ItemStack.EMPTY : requestedBoard.copy();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
