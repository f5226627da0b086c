/*
 * Carries the server's quota answer back to the client. It echoes the request's id and holds at
 * most MAX_USAGES used/quota pairs, one per resolved owner, and none when the target was invalid.
 * Both the compact constructors and the decoder check the bounds, so no malformed snapshot can be
 * built or read.
 */
package com.daltedex.network.remote;

import com.daltedex.DalteDex;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LongSignalQuotaSnapshotPayload(long requestId, List<Usage> usages)
        implements CustomPacketPayload {
    public static final int MAX_USAGES = 2;

    /**
     * One owner's consumption against its limit. Both values must be zero or positive.
     */
    public record Usage(int used, int quota) {
        public Usage {
            if (used < 0 || quota < 0) {
                throw new IllegalArgumentException("Long-signal quota values must be non-negative");
            }
        }
    }

    public static final Type<LongSignalQuotaSnapshotPayload> TYPE =
            new Type<>(DalteDex.id("long_signal_quota_snapshot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, LongSignalQuotaSnapshotPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public LongSignalQuotaSnapshotPayload decode(RegistryFriendlyByteBuf buf) {
                    long requestId = buf.readLong();
                    int count = buf.readVarInt();
                    // The count is checked before the list is allocated, so a bad count fails
                    // without reading any pairs.
                    if (count < 0 || count > MAX_USAGES) {
                        throw new IllegalArgumentException("Invalid long-signal quota count");
                    }
                    List<Usage> usages = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        // Each pair is read used first, then quota, matching encode; negative
                        // values throw from the Usage constructor.
                        usages.add(new Usage(buf.readVarInt(), buf.readVarInt()));
                    }
                    return new LongSignalQuotaSnapshotPayload(requestId, usages);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf,
                                   LongSignalQuotaSnapshotPayload payload) {
                    buf.writeLong(payload.requestId());
                    buf.writeVarInt(payload.usages().size());
                    for (Usage usage : payload.usages()) {
                        buf.writeVarInt(usage.used());
                        buf.writeVarInt(usage.quota());
                    }
                }
            };

    public LongSignalQuotaSnapshotPayload {
        // A null list becomes an empty one. The list is copied unmodifiable before its size is
        // checked, so three usages, for example, always fail here.
        usages = List.copyOf(usages == null ? List.of() : usages);
        if (requestId <= 0L || usages.size() > MAX_USAGES) {
            throw new IllegalArgumentException("Invalid long-signal quota snapshot");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
