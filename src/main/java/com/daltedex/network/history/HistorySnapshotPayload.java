/*
 * Server-to-client reply to either a request or a mutation. It echoes the request id and carries
 * the stored revision, a result code and up to 64 history entries. The constructor enforces the
 * same bounds that the codec relies on, so a snapshot that could not be decoded is never built.
 */
package com.daltedex.network.history;

import com.daltedex.DalteDex;
import com.daltedex.history.HistoryEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record HistorySnapshotPayload(
    long requestId,
    long revision,
    Result result,
    List<HistoryEntry> entries
) implements CustomPacketPayload {
    public static final Type<HistorySnapshotPayload> TYPE = new Type<>(DalteDex.id("history_snapshot"));

    /**
     * Wire layout: request id and revision as longs, the result ordinal as a byte, a VarInt entry
     * count, then each entry through HistoryPayloadCodecs.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HistorySnapshotPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public HistorySnapshotPayload decode(RegistryFriendlyByteBuf buffer) {
                long requestId = buffer.readLong();
                long revision = buffer.readLong();
                int resultId = buffer.readUnsignedByte();
                // An unknown result byte fails with a descriptive exception rather than an array
                // index error.
                if (resultId >= Result.values().length) {
                    throw new IllegalArgumentException("Unknown AFN history result: " + resultId);
                }
                // The decoder enforces the same limit of 64 entries as the constructor.
                int entryCount = HistoryPayloadCodecs.readBoundedCount(
                    buffer,
                    64,
                    "history entries"
                );
                List<HistoryEntry> entries = new ArrayList<>(entryCount);
                for (int i = 0; i < entryCount; i++) {
                    entries.add(HistoryPayloadCodecs.readEntry(buffer));
                }
                return new HistorySnapshotPayload(requestId, revision, Result.values()[resultId], entries);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, HistorySnapshotPayload payload) {
                buffer.writeLong(payload.requestId);
                buffer.writeLong(payload.revision);
                buffer.writeByte(payload.result.ordinal());
                buffer.writeVarInt(payload.entries.size());
                for (HistoryEntry entry : payload.entries) {
                    HistoryPayloadCodecs.writeEntry(buffer, entry);
                }
            }
        };

    public HistorySnapshotPayload {
        result = Objects.requireNonNull(result, "result");
        // A null list becomes empty. List.copyOf makes an unmodifiable copy, so later changes to
        // the caller's list do not affect the payload, and it throws on null elements.
        entries = List.copyOf(entries == null ? List.of() : entries);
        if (revision < 0L) {
            throw new IllegalArgumentException("History revision must not be negative");
        }
        // This keeps every encodable snapshot within the decoder's 64-entry bound.
        if (entries.size() > 64) {
            throw new IllegalArgumentException("History snapshot is too large");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Each result's ordinal is its wire id, so the order of these constants must stay fixed.
     */
    public enum Result {
        OK,
        STALE,
        FULL,
        INVALID,
        NOT_FOUND,
        RATE_LIMITED
    }
}
