/*
 * Describes one step of a pan drag on a Bridge map: the Bridge block position, a channel UUID, the
 * gesture id and step sequence, the hit point, running totals along U and V, and whether the drag
 * ends here. The codec's decode reads the fields in exactly the order that encode writes them.
 * valid() is the range check a receiver can apply before it uses the values.
 */
package com.daltedex.network.bridge;

import com.daltedex.DalteDex;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Bridge-map pan gesture.
 */
public record BridgeMapPanPayload(BlockPos pos, UUID channelId, long gestureId, int sequence,
        double hitX, double hitY, double totalU, double totalV, boolean ending)
        implements CustomPacketPayload {
    /** Upper bound on the absolute gesture totals accepted by {@link #valid()}. */
    public static final double MAX_TOTAL = 64.0D;
    /** Per-packet step bound. */
    public static final double MAX_STEP = 4.0D;

    public static final Type<BridgeMapPanPayload> TYPE =
            new Type<>(DalteDex.id("bridge_map_pan"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BridgeMapPanPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override public BridgeMapPanPayload decode(RegistryFriendlyByteBuf input) {
                    return new BridgeMapPanPayload(input.readBlockPos(), input.readUUID(),
                            input.readLong(), input.readVarInt(), input.readDouble(),
                            input.readDouble(), input.readDouble(), input.readDouble(),
                            input.readBoolean());
                }
                @Override public void encode(RegistryFriendlyByteBuf output, BridgeMapPanPayload payload) {
                    output.writeBlockPos(payload.pos());
                    output.writeUUID(payload.channelId());
                    output.writeLong(payload.gestureId());
                    output.writeVarInt(payload.sequence());
                    output.writeDouble(payload.hitX());
                    output.writeDouble(payload.hitY());
                    output.writeDouble(payload.totalU());
                    output.writeDouble(payload.totalV());
                    output.writeBoolean(payload.ending());
                }
            };

    /**
     * Rejects a zero gesture id, a negative sequence, any NaN or infinite value, and any total
     * beyond MAX_TOTAL in either direction. For example, a totalU of -64.0 passes but 64.5 fails,
     * and a NaN hitX fails even when every other field is in range.
     */
    public boolean valid() {
        return gestureId != 0L && sequence >= 0 && Double.isFinite(hitX) && Double.isFinite(hitY)
                && Double.isFinite(totalU) && Double.isFinite(totalV)
                && Math.abs(totalU) <= MAX_TOTAL && Math.abs(totalV) <= MAX_TOTAL;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
