package com.daltedex.network.hidden;

import com.daltedex.DalteDex;
import com.daltedex.menu.HiddenTerminalMenu;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client request to apply the hidden terminal screen's settings to one face. The session id and
 * revision tie it to the menu the server opened, which checks them before applying anything.
 */
public record HiddenTerminalConfigPayload(BlockPos pos, Direction face, UUID sessionId,
                                          long revision, boolean longSignal,
                                          String outputSyntax, boolean closeAfterApply,
                                          String outputSignalStrength, boolean automaticOutput)
        implements CustomPacketPayload {
    /**
     * The same limit as the screen's text boxes and the menu's open data.
     */
    public static final int MAX_TEXT_LENGTH = HiddenTerminalMenu.VALUE_LIMIT;

    /**
     * The id must match on both sides, since the payload is registered under this type.
     */
    public static final Type<HiddenTerminalConfigPayload> TYPE =
            new Type<>(DalteDex.id("hidden_terminal_config"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HiddenTerminalConfigPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public HiddenTerminalConfigPayload decode(RegistryFriendlyByteBuf buf) {
                    // Fields are read in the order encode writes them.
                    return new HiddenTerminalConfigPayload(buf.readBlockPos(),
                            HiddenTerminalFacesPayload.readFace(buf), buf.readUUID(),
                            buf.readLong(), buf.readBoolean(), buf.readUtf(MAX_TEXT_LENGTH),
                            buf.readBoolean(), buf.readUtf(MAX_TEXT_LENGTH), buf.readBoolean());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, HiddenTerminalConfigPayload payload) {
                    buf.writeBlockPos(payload.pos());
                    // The face goes out as one ordinal byte, and readFace takes it back.
                    // Reordering Direction would change which face a byte means.
                    buf.writeByte(payload.face().ordinal());
                    buf.writeUUID(payload.sessionId());
                    buf.writeLong(payload.revision());
                    buf.writeBoolean(payload.longSignal());
                    // The constructor already limits both texts to MAX_TEXT_LENGTH, so the encode
                    // side stays within the limit that decode reads with.
                    buf.writeUtf(payload.outputSyntax(), MAX_TEXT_LENGTH);
                    buf.writeBoolean(payload.closeAfterApply());
                    buf.writeUtf(payload.outputSignalStrength(), MAX_TEXT_LENGTH);
                    buf.writeBoolean(payload.automaticOutput());
                }
            };

    /**
     * Runs on both sides, so a malformed request fails before it reaches the handler. Null text
     * becomes empty.
     */
    public HiddenTerminalConfigPayload {
        // Null text is allowed and becomes empty. A missing position, face or session id makes the
        // request unusable.
        if (pos == null || face == null || sessionId == null) {
            throw new IllegalArgumentException("Hidden terminal configuration fields cannot be null");
        }
        // Null is replaced before the length check, so the check and the codec never see null.
        outputSyntax = outputSyntax == null ? "" : outputSyntax;
        outputSignalStrength = outputSignalStrength == null ? "" : outputSignalStrength;
        if (outputSyntax.length() > MAX_TEXT_LENGTH
                || outputSignalStrength.length() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException("Hidden terminal configuration text is too long");
        }
        // Stores an immutable copy, so a mutable position passed in cannot change the record
        // later.
        pos = pos.immutable();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
