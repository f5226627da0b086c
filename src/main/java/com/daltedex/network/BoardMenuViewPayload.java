/*
 * Network payload answering a Menu-slot Board open request. It echoes the request id and gives a
 * result code. When the open succeeded it also carries the Board stack, along with an optional
 * target and an editable flag.
 */
package com.daltedex.network;

import com.daltedex.DalteDex;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/** Result and Board content for a pending Menu-slot Board open request. */
public record BoardMenuViewPayload(
        long requestId,
        MenuBoardSessions.Result result,
        BoardTarget target,
        ItemStack board,
        boolean editable
) implements CustomPacketPayload {
    public static final Type<BoardMenuViewPayload> TYPE = new Type<>(DalteDex.id("board_menu_view"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BoardMenuViewPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public BoardMenuViewPayload decode(RegistryFriendlyByteBuf buffer) {
                    long requestId = buffer.readLong();
                    int resultId = buffer.readUnsignedByte();
                    // Results travel as ordinals in one unsigned byte; an unknown id is rejected
                    // before indexing the values array.
                    if (resultId >= MenuBoardSessions.Result.values().length) {
                        throw new IllegalArgumentException("Unknown AFN menu result: " + resultId);
                    }
                    var result = MenuBoardSessions.Result.values()[resultId];
                    // A boolean marks whether a target follows, so a null target costs one byte
                    // and decodes back to null.
                    BoardTarget target = buffer.readBoolean() ? BoardTarget.read(buffer) : null;
                    ItemStack board = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
                    boolean editable = buffer.readBoolean();
                    return new BoardMenuViewPayload(requestId, result, target, board, editable);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, BoardMenuViewPayload payload) {
                    buffer.writeLong(payload.requestId());
                    buffer.writeByte(payload.result().ordinal());
                    buffer.writeBoolean(payload.target() != null);
                    if (payload.target() != null) {
                        BoardTarget.write(buffer, payload.target());
                    }
                    // The Board stack is sent only for an OK result. Any other result writes an
                    // empty stack whatever board the payload holds, so the receiver of a failed
                    // open gets no Board content. The ordinal comparison is equivalent to
                    // comparing the constants.
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, payload.result().ordinal()
                            == MenuBoardSessions.Result.OK.ordinal() ? payload.board() : ItemStack.EMPTY);
                    buffer.writeBoolean(payload.editable());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
