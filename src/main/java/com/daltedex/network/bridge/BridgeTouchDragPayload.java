/*
 * Carries one point of a touch drag on a bridge at a block position: an adaptive flag, an optional
 * channel, x and y coordinates, a sequence number and whether the drag is ending. The codec writes
 * a presence flag before the channel UUID and otherwise keeps field order. No compact constructor
 * checks anything, so decoded values arrive unchanged and receivers must call valid() themselves.
 */
package com.daltedex.network.bridge;

import com.daltedex.DalteDex;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BridgeTouchDragPayload(BlockPos pos, boolean adaptive, @javax.annotation.Nullable UUID channelId,
                                     double x, double y, int sequence, boolean ending)
        implements CustomPacketPayload {
    public static final double MAX_COORD = 64.0;
    public static final CustomPacketPayload.Type<BridgeTouchDragPayload> TYPE =
            new CustomPacketPayload.Type<>(DalteDex.id("bridge_touch_drag"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BridgeTouchDragPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public BridgeTouchDragPayload decode(RegistryFriendlyByteBuf buf) {
                    BlockPos pos = buf.readBlockPos();
                    boolean adaptive = buf.readBoolean();
                    boolean hasChannel = buf.readBoolean();
                    // With the flag false no UUID bytes are read, which mirrors encode's
                    // conditional write.
                    UUID channelId = hasChannel ? buf.readUUID() : null;
                    return new BridgeTouchDragPayload(pos, adaptive, channelId, buf.readDouble(),
                            buf.readDouble(), buf.readVarInt(), buf.readBoolean());
                }
                @Override
                public void encode(RegistryFriendlyByteBuf buf, BridgeTouchDragPayload payload) {
                    buf.writeBlockPos(payload.pos()); buf.writeBoolean(payload.adaptive());
                    buf.writeBoolean(payload.channelId() != null);
                    if (payload.channelId() != null) buf.writeUUID(payload.channelId());
                    buf.writeDouble(payload.x()); buf.writeDouble(payload.y());
                    buf.writeVarInt(payload.sequence()); buf.writeBoolean(payload.ending());
                }
            };

    /**
     * Requires a non-negative sequence, finite coordinates within plus or minus MAX_COORD, and a
     * channel for adaptive drags unless ending. For example, x = 64.5 fails, and an adaptive drag
     * with no channel passes only when ending is true.
     */
    public boolean valid() {
        return pos != null
                && sequence >= 0
                && Double.isFinite(x) && Double.isFinite(y)
                && Math.abs(x) <= MAX_COORD && Math.abs(y) <= MAX_COORD
                && (!adaptive || ending || channelId != null);
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
