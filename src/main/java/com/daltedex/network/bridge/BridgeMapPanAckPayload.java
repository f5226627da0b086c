/*
 * Defines the reply to a map pan gesture: the gesture and step it answers, whether the pan was
 * accepted, and the base center X and Z that resulted. The codec's decode reads fields in the same
 * order that encode writes them, so any new or moved field must change in both places together.
 */
package com.daltedex.network.bridge;

import com.daltedex.DalteDex;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Acknowledgement of a map pan gesture, carrying the resulting base center. */
public record BridgeMapPanAckPayload(long gestureId, int sequence, boolean accepted, double baseCenterX,
        double baseCenterZ) implements CustomPacketPayload {
    public static final Type<BridgeMapPanAckPayload> TYPE =
            new Type<>(DalteDex.id("bridge_map_pan_ack"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BridgeMapPanAckPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override public BridgeMapPanAckPayload decode(RegistryFriendlyByteBuf input) {
                    // The sequence travels as a VarInt, so small step numbers take fewer bytes,
                    // while the gesture id is always a full eight-byte long.
                    return new BridgeMapPanAckPayload(input.readLong(), input.readVarInt(),
                            input.readBoolean(), input.readDouble(), input.readDouble());
                }
                @Override public void encode(RegistryFriendlyByteBuf output, BridgeMapPanAckPayload payload) {
                    output.writeLong(payload.gestureId());
                    output.writeVarInt(payload.sequence());
                    output.writeBoolean(payload.accepted());
                    output.writeDouble(payload.baseCenterX());
                    output.writeDouble(payload.baseCenterZ());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
