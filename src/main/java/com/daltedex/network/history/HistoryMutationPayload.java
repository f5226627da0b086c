/*
 * Client-to-server payload describing one history change. A single record covers all three
 * actions, and the factory methods fill the fields an action does not use with neutral values:
 * entry id 0, an empty path and BoardSettings.EMPTY. The request id is echoed in the server's
 * reply, and the expected revision must match the server's stored revision for the change to
 * apply. The codec writes every field in a fixed order whatever the action, and the decoder reads
 * them back in the same order.
 */
package com.daltedex.network.history;

import com.daltedex.DalteDex;
import com.daltedex.data.BoardSettings;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record HistoryMutationPayload(
    long requestId,
    long expectedRevision,
    Action action,
    long entryId,
    String subtreePath,
    BoardSettings settings
) implements CustomPacketPayload {
    public static final Type<HistoryMutationPayload> TYPE =
        new Type<>(DalteDex.id("history_mutation"));

    /**
     * Wire layout: request id and expected revision as longs, the action as one byte, the entry id
     * as a long, the subtree path as UTF of at most 128 characters, then the settings through
     * HistoryPayloadCodecs.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HistoryMutationPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public HistoryMutationPayload decode(RegistryFriendlyByteBuf buffer) {
                long requestId = buffer.readLong();
                long expectedRevision = buffer.readLong();
                int actionId = buffer.readUnsignedByte();
                // An out-of-range action byte fails with a descriptive exception instead of an
                // array index error. For example, byte 3 fails, since Action has only three
                // values.
                if (actionId >= Action.values().length) {
                    throw new IllegalArgumentException("Unknown AFN history action: " + actionId);
                }
                long entryId = buffer.readLong();
                // The 128 limit matches the one used in encode, so a longer path fails on both
                // sides.
                String subtreePath = buffer.readUtf(128);
                BoardSettings settings = HistoryPayloadCodecs.readSettings(buffer);
                return new HistoryMutationPayload(
                    requestId,
                    expectedRevision,
                    Action.values()[actionId],
                    entryId,
                    subtreePath,
                    settings
                );
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, HistoryMutationPayload payload) {
                buffer.writeLong(payload.requestId);
                buffer.writeLong(payload.expectedRevision);
                // The action's ordinal is its wire id, so reordering the Action constants would
                // change what existing ids mean.
                buffer.writeByte(payload.action.ordinal());
                buffer.writeLong(payload.entryId);
                buffer.writeUtf(payload.subtreePath, 128);
                HistoryPayloadCodecs.writeSettings(buffer, payload.settings);
            }
        };

    public HistoryMutationPayload {
        action = Objects.requireNonNull(action, "action");
        // A null path becomes "" because encode writes the path unconditionally. Action and
        // settings are also written unconditionally, so they may not be null.
        subtreePath = subtreePath == null ? "" : subtreePath;
        settings = Objects.requireNonNull(settings, "settings");
    }

    public static HistoryMutationPayload add(long requestId, long expectedRevision, BoardSettings settings) {
        return new HistoryMutationPayload(
            requestId,
            expectedRevision,
            Action.ADD,
            0L,
            "",
            settings
        );
    }

    public static HistoryMutationPayload delete(long requestId, long expectedRevision, long entryId) {
        return new HistoryMutationPayload(
            requestId,
            expectedRevision,
            Action.DELETE,
            entryId,
            "",
            BoardSettings.EMPTY
        );
    }

    public static HistoryMutationPayload deleteSubtree(long requestId, long expectedRevision, String subtreePath) {
        return new HistoryMutationPayload(
            requestId,
            expectedRevision,
            Action.DELETE_SUBTREE,
            0L,
            subtreePath,
            BoardSettings.EMPTY
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Declaration order defines the wire ids used by encode and decode; new actions appended at
     * the end keep the existing ids stable.
     */
    public enum Action {
        ADD,
        DELETE,
        DELETE_SUBTREE
    }
}
