/*
 * Defines the client request for one page of the ACL directory: a request id echoed back in the
 * reply, the board target, and the row offset to start from. Construction rejects a missing target
 * and out-of-range offsets.
 */
package com.daltedex.network.acl;

import com.daltedex.DalteDex;
import com.daltedex.network.BoardTarget;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AclDirectoryRequestPayload(long requestId, BoardTarget target, int offset)
        implements CustomPacketPayload {
    public static final Type<AclDirectoryRequestPayload> TYPE =
            new Type<>(DalteDex.id("acl_directory_request"));

    /**
     * Wire order is long request id, target, then var-int offset; decode must read in the same
     * order that encode writes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AclDirectoryRequestPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public AclDirectoryRequestPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new AclDirectoryRequestPayload(buffer.readLong(),
                            AclPayloadCodecs.readTarget(buffer), buffer.readVarInt());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, AclDirectoryRequestPayload payload) {
                    buffer.writeLong(payload.requestId());
                    AclPayloadCodecs.writeTarget(buffer, payload.target());
                    buffer.writeVarInt(payload.offset());
                }
            };

    /**
     * Decoding goes through this constructor, so a malformed packet fails during decode. The upper
     * limit is the largest offset for 1000 entries, the server's directory cap.
     */
    public AclDirectoryRequestPayload {
        Objects.requireNonNull(target, "target");
        if (offset < 0 || offset
                > AclDirectorySnapshotPayload.maximumOffset(1000)) {
            throw new IllegalArgumentException("Invalid ACL directory offset: " + offset);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
