/*
 * Carries a bridge rule's source text, addressed by block position and channel UUID, together with
 * a session token, the rule revision the sender expects and a request revision. Every instance,
 * including each one the codec decodes, passes through the compact constructor. That constructor
 * rejects a null position or channel, clamps both revisions to zero or more and bounds the text.
 * The codec writes and reads the six fields in declaration order, so encode and decode must change
 * together.
 */
package com.daltedex.network.bridge;

import com.daltedex.DalteDex;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BridgeRulePayload(BlockPos pos,
                                long sessionToken,
                                UUID channelId,
                                long expectedRuleRevision,
                                long requestRevision,
                                String ruleSource) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BridgeRulePayload> TYPE =
            new CustomPacketPayload.Type<>(DalteDex.id("bridge_rule"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BridgeRulePayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public BridgeRulePayload decode(RegistryFriendlyByteBuf buf) {
                    // Java evaluates these arguments left to right, so the reads follow the order
                    // encode writes them. The result still goes through the compact constructor,
                    // so text of, say, 2000 ASCII characters fits readUtf's 4096 limit but is
                    // rejected there.
                    return new BridgeRulePayload(buf.readBlockPos(), buf.readLong(), buf.readUUID(),
                            buf.readLong(), buf.readLong(), buf.readUtf(4096));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, BridgeRulePayload payload) {
                    buf.writeBlockPos(payload.pos());
                    buf.writeLong(payload.sessionToken());
                    buf.writeUUID(payload.channelId());
                    buf.writeLong(payload.expectedRuleRevision());
                    buf.writeLong(payload.requestRevision());
                    buf.writeUtf(payload.ruleSource(), 4096);
                }
            };

    public BridgeRulePayload {
        Objects.requireNonNull(pos, "Bridge rule position");
        Objects.requireNonNull(channelId, "Bridge rule channel");
        // A negative revision such as -5 becomes 0, while the session token is kept exactly as
        // given.
        expectedRuleRevision = Math.max(0L, expectedRuleRevision);
        requestRevision = Math.max(0L, requestRevision);
        // Null text becomes empty, and since a string never has more chars than UTF-8 bytes, the
        // 4096-byte bound also keeps it inside the codec's 4096 limit.
        ruleSource = boundedText(ruleSource,
                1024,
                4096,
                "Bridge rule source");
    }

    public BridgeRulePayload(BlockPos pos,
                             long sessionToken,
                             UUID channelId,
                             long expectedRuleRevision,
                             String ruleSource) {
        // Callers that omit the request revision get 0, as does the five-argument of factory.
        this(pos, sessionToken, channelId, expectedRuleRevision, 0L, ruleSource);
    }

    public long expectedRevision() { return expectedRuleRevision; }

    public static BridgeRulePayload of(BlockPos pos, long sessionToken, UUID channelId,
                                       long expectedRevision, String source) {
        return new BridgeRulePayload(pos, sessionToken, channelId, expectedRevision, 0L, source);
    }

    public static BridgeRulePayload of(BlockPos pos, long sessionToken, UUID channelId,
                                       long expectedRevision, long requestRevision, String source) {
        return new BridgeRulePayload(pos, sessionToken, channelId, expectedRevision, requestRevision, source);
    }

    /** Treats null as empty and rejects text over the code point or UTF-8 byte limit. */
    static String boundedText(String value, int maximumCodePoints,
                              int maximumUtf8Bytes, String label) {
        String safe = value == null ? "" : value;
        // Both limits apply. 1024 characters of three UTF-8 bytes each (3072 bytes) pass, and 1025
        // ASCII characters fail the code-point limit. 1024 four-byte code points come to exactly
        // 4096 bytes and still pass.
        if (safe.codePointCount(0, safe.length()) > maximumCodePoints
                || safe.getBytes(StandardCharsets.UTF_8).length > maximumUtf8Bytes) {
            throw new IllegalArgumentException(label + " exceeds the structured text boundary");
        }
        return safe;
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
