/*
 * Carries rule source text for a mailbox position, with a session token and a request revision.
 * The constructor clamps the revision to zero or above and passes the text through boundedText,
 * which the other mailbox payloads also call. As a result every instance, whether built locally or
 * decoded, holds text within 1024 code points and 4096 UTF-8 bytes.
 */
package com.daltedex.network.mailbox;

import com.daltedex.DalteDex;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MailboxRulePayload(BlockPos pos, long sessionToken, long requestRevision, String ruleSource) implements CustomPacketPayload {
    public static final int MAX_RULE_SOURCE_UTF8_BYTES = 4096;
    public static final int MAX_RULE_SOURCE_CODE_POINTS = 1024;
    public static final Type<MailboxRulePayload> TYPE = new Type<>(DalteDex.id("mailbox_rule"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MailboxRulePayload> STREAM_CODEC = new StreamCodec<>() {
        // readUtf applies the buffer's own length limit first. The canonical constructor then
        // re-checks the decoded text with boundedText, so a string the buffer accepts is still
        // rejected at 1025 code points.
        @Override public MailboxRulePayload decode(RegistryFriendlyByteBuf buffer) { return new MailboxRulePayload(buffer.readBlockPos(), buffer.readLong(), buffer.readLong(), buffer.readUtf(MAX_RULE_SOURCE_UTF8_BYTES)); }
        @Override public void encode(RegistryFriendlyByteBuf buffer, MailboxRulePayload payload) { buffer.writeBlockPos(payload.pos()); buffer.writeLong(payload.sessionToken()); buffer.writeLong(payload.requestRevision()); buffer.writeUtf(payload.ruleSource(), MAX_RULE_SOURCE_UTF8_BYTES); }
    };
    public MailboxRulePayload {
        if (pos == null) throw new IllegalArgumentException("Mailbox rule position is required");
        requestRevision = Math.max(0, requestRevision);
        ruleSource = boundedText(ruleSource, "Mailbox rule source");
    }
    /**
     * Shorthand that sends revision 0.
     */
    public MailboxRulePayload(BlockPos pos, long sessionToken, String ruleSource) { this(pos, sessionToken, 0, ruleSource); }
    /**
     * Null becomes the empty string; otherwise the text must pass both checks. For example, 1024
     * ASCII letters pass while 1025 throw, and the message names the given label.
     */
    static String boundedText(String value, String label) {
        String safe = value == null ? "" : value;
        boolean bounded = safe.codePointCount(0, safe.length()) <= MAX_RULE_SOURCE_CODE_POINTS && safe.getBytes(java.nio.charset.StandardCharsets.UTF_8).length <= MAX_RULE_SOURCE_UTF8_BYTES;
        if (!bounded) throw new IllegalArgumentException(label + " exceeds the structured text boundary");
        return safe;
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
