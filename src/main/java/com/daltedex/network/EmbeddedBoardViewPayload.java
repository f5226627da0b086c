/*
 * Carries one board stack from server to client for display. The from factory copies BoardData
 * with the owner id replaced by REDACTED_OWNER and two map fields emptied, then writes it onto a
 * new board item.
 */
package com.daltedex.network;

import com.daltedex.AFNItems;
import com.daltedex.DalteDex;
import com.daltedex.data.BoardData;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/** One-shot client-bound projection of an embedded board; it has no server query semantics. */
public record EmbeddedBoardViewPayload(ItemStack board) implements CustomPacketPayload {
    private static final UUID REDACTED_OWNER = new UUID(0L, 0L);

    public static final CustomPacketPayload.Type<EmbeddedBoardViewPayload> TYPE =
            new CustomPacketPayload.Type<>(DalteDex.id("embedded_board_view"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EmbeddedBoardViewPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public EmbeddedBoardViewPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Decoding goes through the compact constructor, so a received board is
                    // normalised the same way.
                    return new EmbeddedBoardViewPayload(ItemStack.STREAM_CODEC.decode(buffer));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, EmbeddedBoardViewPayload payload) {
                    ItemStack.STREAM_CODEC.encode(buffer, payload.board);
                }
            };

    public EmbeddedBoardViewPayload {
        // Null becomes the empty stack, and a board is copied with count 1, so the sender's
        // quantity and later edits to the source stack do not reach the payload.
        board = board == null ? ItemStack.EMPTY : board.copyWithCount(1);
    }

    public static EmbeddedBoardViewPayload from(BoardData source) {
        BoardData redacted = new BoardData(
                source.frequency(), source.crossLayer(), source.aliases(), source.matchMode(), source.customTitle(),
                Optional.of(REDACTED_OWNER), source.ownerName(), Map.of(), Map.of(), source.installationLocked(),
                source.legacyAliasOverflow());
        // The redacted data is applied to a new AUTH_FREQUENCY_BOARD stack, not to any existing
        // stack.
        return new EmbeddedBoardViewPayload(redacted.applyTo(new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get())));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
