/*
 * Carries a mailbox block position, a session token and a minimum and maximum range as a custom
 * payload; the codec writes and reads the four fields in one fixed order, and the constructor
 * rejects a null position.
 */
package com.daltedex.network.mailbox;

import com.daltedex.DalteDex;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MailboxRangePayload(BlockPos pos, long sessionToken, int minimumRange, int maximumRange) implements CustomPacketPayload {
    public static final Type<MailboxRangePayload> TYPE = new Type<>(DalteDex.id("mailbox_range"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MailboxRangePayload> STREAM_CODEC = new StreamCodec<>() {
        // Reads in the exact order encode writes them: position, 8-byte token, then both ranges as
        // varints. The ranges are neither clamped nor ordered here, so a negative or inverted pair
        // decodes as sent.
        @Override public MailboxRangePayload decode(RegistryFriendlyByteBuf buffer) { return new MailboxRangePayload(buffer.readBlockPos(), buffer.readLong(), buffer.readVarInt(), buffer.readVarInt()); }
        @Override public void encode(RegistryFriendlyByteBuf buffer, MailboxRangePayload payload) { buffer.writeBlockPos(payload.pos()); buffer.writeLong(payload.sessionToken()); buffer.writeVarInt(payload.minimumRange()); buffer.writeVarInt(payload.maximumRange()); }
    };
    public MailboxRangePayload {
        if (pos == null) throw new IllegalArgumentException("Mailbox range position cannot be null");
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
