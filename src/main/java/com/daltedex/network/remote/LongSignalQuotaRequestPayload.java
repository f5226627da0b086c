/*
 * Carries a client's request for long-signal quota usage. containerId is either an open menu's id
 * or a negative code selecting a device screen, a mailbox screen or an inventory tooltip. The
 * other fields give the position, session token, inventory slot, channel and optional bridge board
 * hints that the server needs for that target. The compact constructor enforces which field
 * combinations are allowed, and so it validates both sides of the codec.
 */
package com.daltedex.network.remote;

import com.daltedex.DalteDex;
import com.daltedex.bridge.model.BridgeFrequencyBoards;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LongSignalQuotaRequestPayload(long requestId, int containerId,
                                            String channelId, BlockPos pos,
                                            long sessionToken, int inventorySlot,
                                            BridgeFrequencyBoards boardHints)
        implements CustomPacketPayload {
    public static final int MAX_CHANNEL_ID_LENGTH = 64;
    /**
     * These negative codes share the containerId field with real menu ids. Any value below
     * MAILBOX_SCREEN is rejected.
     */
    public static final int DEVICE_SCREEN = -1;
    public static final int PORTABLE_TOOLTIP = -2;
    public static final int MAILBOX_SCREEN = -3;

    public static final Type<LongSignalQuotaRequestPayload> TYPE =
            new Type<>(DalteDex.id("long_signal_quota_request"));

    /**
     * Limits the NBT read for board hints to 32,768 accounted bytes, so an oversized tag fails
     * decoding.
     */
    private static final StreamCodec<ByteBuf, CompoundTag> BOARD_HINT_CODEC =
            ByteBufCodecs.compoundTagCodec(() -> NbtAccounter.create(32_768));

    public static final StreamCodec<RegistryFriendlyByteBuf, LongSignalQuotaRequestPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public LongSignalQuotaRequestPayload decode(RegistryFriendlyByteBuf buf) {
                    // Building a record with null hints first runs the constructor checks on the
                    // fixed fields before any NBT is read. The read order must match encode field
                    // for field.
                    LongSignalQuotaRequestPayload base = new LongSignalQuotaRequestPayload(
                            buf.readLong(), buf.readVarInt(), buf.readUtf(MAX_CHANNEL_ID_LENGTH),
                            buf.readBlockPos(), buf.readLong(), buf.readVarInt(), null);
                    // A boolean flag tells whether a hint tag follows; false leaves the hints
                    // null.
                    BridgeFrequencyBoards hints = buf.readBoolean()
                            ? BridgeFrequencyBoards.fromTag(BOARD_HINT_CODEC.decode(buf)) : null;
                    return new LongSignalQuotaRequestPayload(base.requestId(), base.containerId(),
                            base.channelId(), base.pos(), base.sessionToken(),
                            base.inventorySlot(), hints);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf,
                                   LongSignalQuotaRequestPayload payload) {
                    buf.writeLong(payload.requestId());
                    buf.writeVarInt(payload.containerId());
                    buf.writeUtf(payload.channelId(), MAX_CHANNEL_ID_LENGTH);
                    buf.writeBlockPos(payload.pos());
                    buf.writeLong(payload.sessionToken());
                    buf.writeVarInt(payload.inventorySlot());
                    buf.writeBoolean(payload.boardHints() != null);
                    if (payload.boardHints() != null) {
                        BOARD_HINT_CODEC.encode(buf, payload.boardHints().toTag());
                    }
                }
            };

    /**
     * Convenience form for targets without board hints.
     */
    public LongSignalQuotaRequestPayload(long requestId, int containerId, String channelId,
                                         BlockPos pos, long sessionToken, int inventorySlot) {
        this(requestId, containerId, channelId, pos, sessionToken, inventorySlot, null);
    }

    public LongSignalQuotaRequestPayload {
        Objects.requireNonNull(pos, "pos");
        channelId = channelId == null ? "" : channelId;
        // The requestId must be positive, and the slot must be -1..40. Only PORTABLE_TOOLTIP may
        // name a slot other than -1, and board hints are allowed only with a real menu id. For
        // example, (containerId -2, slot 5) passes, but (containerId 3, slot 5) throws.
        if (requestId <= 0L || containerId < MAILBOX_SCREEN
                || channelId.length() > MAX_CHANNEL_ID_LENGTH
                || inventorySlot < -1 || inventorySlot > 40
                || (containerId != PORTABLE_TOOLTIP && inventorySlot != -1)
                || (containerId < 0 && boardHints != null)) {
            throw new IllegalArgumentException("Invalid long-signal quota target");
        }
        pos = pos.immutable();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
