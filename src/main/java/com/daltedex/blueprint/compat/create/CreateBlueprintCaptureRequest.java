/*
 * Client-to-server payload asking for a paged Create capture. It carries a request id that the
 * reply pages echo, the box's origin corner, and bounds holding the box size along x, y and z in a
 * BlockPos. No checks are made here, because CreateBlueprintCapturePackets.request validates every
 * field.
 */
package com.daltedex.blueprint.compat.create;

import com.daltedex.DalteDex;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CreateBlueprintCaptureRequest(UUID request, BlockPos origin, BlockPos bounds)
        implements CustomPacketPayload {

    public static final Type<CreateBlueprintCaptureRequest> TYPE =
            new Type<>(DalteDex.id("blueprint_create_capture"));
    /**
     * Encode and decode must keep the same field order: id, origin, then bounds.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CreateBlueprintCaptureRequest> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public CreateBlueprintCaptureRequest decode(RegistryFriendlyByteBuf input) {
                    return new CreateBlueprintCaptureRequest(input.readUUID(),
                            input.readBlockPos(), input.readBlockPos());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf output, CreateBlueprintCaptureRequest value) {
                    output.writeUUID(value.request());
                    output.writeBlockPos(value.origin());
                    output.writeBlockPos(value.bounds());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
