/*
 * Asks a client to refresh the map of the Bridge at a block position, with a bitmask that selects
 * the map sources. The compact constructor normalizes both fields, so decoded payloads and
 * payloads built locally hold the same kind of values.
 */
package com.daltedex.network.bridge;

import com.daltedex.DalteDex;
import com.daltedex.bridge.model.BridgeChannel;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Map refresh for the Bridge at {@code pos}, with the selected map sources as a bitmask.
 */
public record BridgeMapRefreshPayload(BlockPos pos, int mapSourceMask) implements CustomPacketPayload {
    public static final Type<BridgeMapRefreshPayload> TYPE =
            new Type<>(DalteDex.id("bridge_map_refresh"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BridgeMapRefreshPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public BridgeMapRefreshPayload decode(RegistryFriendlyByteBuf input) {
                    return new BridgeMapRefreshPayload(input.readBlockPos(), input.readVarInt());
                }
                @Override
                public void encode(RegistryFriendlyByteBuf output, BridgeMapRefreshPayload payload) {
                    output.writeBlockPos(payload.pos());
                    output.writeVarInt(payload.mapSourceMask());
                }
            };

    public BridgeMapRefreshPayload {
        // A null position becomes BlockPos.ZERO, and any other position is replaced by its
        // immutable form, so the record never holds a position that changes afterwards.
        pos = pos == null ? BlockPos.ZERO : pos.immutable();
        mapSourceMask = BridgeChannel.clampMapSourceMask(mapSourceMask);
    }

    public BridgeMapRefreshPayload(BlockPos pos) {
        // The one-argument form uses a fixed default mask, which still passes through
        // clampMapSourceMask in the compact constructor.
        this(pos, 4194311);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
