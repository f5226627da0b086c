/*
 * Carries a copy request from client to server, where HiddenTerminalPackets passes it to
 * HiddenTerminalService.handleCopy. Encode and decode keep one field order: block position, face
 * as a byte, then the clear flag.
 */
package com.daltedex.network.hidden;

import com.daltedex.DalteDex;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client request to copy the settings of the face it points at, or, with clear set, to end copy
 * mode; a clearing request carries a placeholder position and face.
 */
public record HiddenTerminalCopyPayload(BlockPos pos, Direction face, boolean clear)
        implements CustomPacketPayload {
    public static final Type<HiddenTerminalCopyPayload> TYPE =
            new Type<>(DalteDex.id("hidden_terminal_copy"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HiddenTerminalCopyPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public HiddenTerminalCopyPayload decode(RegistryFriendlyByteBuf buf) {
                    // Decode reads fields in encode's order, and readFace rejects a byte past the
                    // last Direction ordinal, so a malformed packet fails here.
                    return new HiddenTerminalCopyPayload(buf.readBlockPos(),
                            HiddenTerminalFacesPayload.readFace(buf), buf.readBoolean());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, HiddenTerminalCopyPayload payload) {
                    buf.writeBlockPos(payload.pos());
                    // The face is sent as one ordinal byte, which readFace turns back into a
                    // Direction.
                    buf.writeByte(payload.face().ordinal());
                    buf.writeBoolean(payload.clear());
                }
            };

    /**
     * A null position or face is refused even when clear is set, so a clearing request must still
     * fill both placeholders.
     */
    public HiddenTerminalCopyPayload {
        if (pos == null || face == null) {
            throw new IllegalArgumentException("Hidden terminal copy fields cannot be null");
        }
        pos = pos.immutable();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
