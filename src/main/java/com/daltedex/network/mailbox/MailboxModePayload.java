/*
 * Carries a mailbox mode change for a block position, tagged with a session token, as a custom
 * network payload. The codec writes the position, the token and the mode ordinal as a single byte,
 * and decode reads them back in that order. Decode rejects ordinals past the last MailboxMode
 * constant before indexing values(). The compact constructor refuses a null position or mode, so
 * every instance holds both.
 */
package com.daltedex.network.mailbox;

import com.daltedex.DalteDex;
import com.daltedex.block.MailboxMode;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MailboxModePayload(BlockPos pos, long sessionToken, MailboxMode mode) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<MailboxModePayload> TYPE = new CustomPacketPayload.Type(DalteDex.id("mailbox_mode"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MailboxModePayload> STREAM_CODEC = new StreamCodec<RegistryFriendlyByteBuf, MailboxModePayload>() {
        @Override
        public MailboxModePayload decode(RegistryFriendlyByteBuf buffer) {
            BlockPos pos = buffer.readBlockPos();
            long token = buffer.readLong();
            // An unsigned byte yields 0 to 255, so any value beyond the enum's length must be
            // caught before indexing.
            int ordinal = buffer.readUnsignedByte();
            if (ordinal >= MailboxMode.values().length) {
                throw new IllegalArgumentException("Invalid mailbox mode");
            }
            return new MailboxModePayload(pos, token, MailboxMode.values()[ordinal]);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, MailboxModePayload payload) {
            buffer.writeBlockPos(payload.pos());
            buffer.writeLong(payload.sessionToken());
            buffer.writeByte(payload.mode().ordinal());
        }
    };

    /**
     * A null mode throws here, whereas MailboxActionPayload turns a null mode into RECEIVE.
     */
    public MailboxModePayload {
        if (pos == null || mode == null) {
            throw new IllegalArgumentException("Mailbox mode payload fields cannot be null");
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
