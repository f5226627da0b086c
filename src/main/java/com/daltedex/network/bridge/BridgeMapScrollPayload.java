/*
 * Carries a scroll-wheel step on the Bridge map at a block position, with the pointer's x and y
 * and a signed direction. The compact constructor reduces the direction to its sign, which keeps
 * it small enough to send as a single byte.
 */
package com.daltedex.network.bridge;

import com.daltedex.DalteDex;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Map scroll-wheel input; the direction is normalized to -1, 0 or 1. */
public record BridgeMapScrollPayload(BlockPos pos, double x, double y, int direction)
        implements CustomPacketPayload {
    public static final Type<BridgeMapScrollPayload> TYPE =
            new Type<>(DalteDex.id("bridge_map_scroll"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BridgeMapScrollPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public BridgeMapScrollPayload decode(RegistryFriendlyByteBuf input) {
                    // readByte returns a signed byte, so a direction of -1 written as a byte reads
                    // back as -1.
                    return new BridgeMapScrollPayload(input.readBlockPos(), input.readDouble(),
                            input.readDouble(), input.readByte());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf output, BridgeMapScrollPayload payload) {
                    output.writeBlockPos(payload.pos());
                    output.writeDouble(payload.x());
                    output.writeDouble(payload.y());
                    output.writeByte(payload.direction());
                }
            };

    public BridgeMapScrollPayload {
        // For example, -120 becomes -1 and 3 becomes 1, so a large wheel delta never exceeds the
        // byte range.
        direction = direction < 0 ? -1 : (direction > 0 ? 1 : 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
