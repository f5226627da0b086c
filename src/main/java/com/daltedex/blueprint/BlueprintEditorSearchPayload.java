/*
 * Describes a blueprint editor search request: the menu id, a token, a request id, the query text,
 * and two bit sets of matched item and block registry ids. The compact constructor turns a null
 * query into an empty one. It rejects request ids below 1 and queries longer than 128 characters,
 * and it copies both bit sets. The accessors return clones, so callers never reach the stored
 * sets. The codec writes the fields in a fixed order, and decode reads them back in that same
 * order.
 */
package com.daltedex.blueprint;

import com.daltedex.DalteDex;

import java.util.BitSet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// Search request for the blueprint editor, carrying the matching item and block registry ids as bit sets.
public record BlueprintEditorSearchPayload(int menuId, long token, int requestId, String query,
        BitSet matchedItemIds, BitSet matchedBlockIds)
        implements CustomPacketPayload {
    public static final int MAX_QUERY_LENGTH = 128;
    public static final int MAX_REGISTRY_IDS = 65_536;
    /**
     * 65,536 / 8 gives 8,192 bytes. A set whose highest bit is 65,535 serializes to at most 8,192
     * bytes, so the decode read limit matches the bound that boundedCopy enforces.
     */
    public static final int MAX_BITSET_BYTES = MAX_REGISTRY_IDS / Byte.SIZE;
    public static final Type<BlueprintEditorSearchPayload> TYPE =
            new Type<>(DalteDex.id("blueprint_editor_search"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BlueprintEditorSearchPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public BlueprintEditorSearchPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Java evaluates constructor arguments left to right, so the reads follow the
                    // order encode uses. Decoded values still pass through the compact
                    // constructor, so a received request id of 0 throws here.
                    return new BlueprintEditorSearchPayload(buffer.readVarInt(), buffer.readLong(),
                            buffer.readVarInt(), buffer.readUtf(MAX_QUERY_LENGTH),
                            BitSet.valueOf(buffer.readByteArray(MAX_BITSET_BYTES)),
                            BitSet.valueOf(buffer.readByteArray(MAX_BITSET_BYTES)));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, BlueprintEditorSearchPayload payload) {
                    buffer.writeVarInt(payload.menuId);
                    buffer.writeLong(payload.token);
                    buffer.writeVarInt(payload.requestId);
                    buffer.writeUtf(payload.query, MAX_QUERY_LENGTH);
                    // An empty set produces a zero-length array, and that decodes back to an empty
                    // BitSet.
                    buffer.writeByteArray(payload.matchedItemIds.toByteArray());
                    buffer.writeByteArray(payload.matchedBlockIds.toByteArray());
                }
            };
    public BlueprintEditorSearchPayload {
        // Normalising here means the length check and writeUtf never see null.
        query = query == null ? "" : query;
        if (requestId < 1 || query.length() > MAX_QUERY_LENGTH) throw new IllegalArgumentException("Invalid blueprint search request");
        // Store defensive copies whose highest set id stays within the registry bound.
        matchedItemIds = boundedCopy(matchedItemIds);
        matchedBlockIds = boundedCopy(matchedBlockIds);
    }

    private static BitSet boundedCopy(BitSet source) {
        if (source == null) return new BitSet();
        // length() is the highest set index plus one. A set with bit 65,535 set has length 65,536
        // and passes, while bit 65,536 gives 65,537 and throws. A null source becomes an empty
        // set.
        if (source.length() > MAX_REGISTRY_IDS) throw new IllegalArgumentException("Too many blueprint registry search hints");
        return (BitSet) source.clone();
    }

    public BitSet matchedItemIds() {
        return (BitSet) matchedItemIds.clone();
    }

    public BitSet matchedBlockIds() {
        return (BitSet) matchedBlockIds.clone();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
