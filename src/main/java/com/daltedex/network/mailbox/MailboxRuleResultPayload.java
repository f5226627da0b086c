/*
 * Carries the outcome of a mailbox rule request: the echoed position, token, revision and source,
 * a diagnostic, preview text, an error key and whether the rule was committed. The diagnostic
 * travels as its enum ordinal in one byte and the preview through ChannelTextCodec. The
 * constructor fills defaults for null values and bounds the source and error key.
 */
package com.daltedex.network.mailbox;

import com.daltedex.DalteDex;
import com.daltedex.network.ChannelTextCodec;
import com.daltedex.structured.StructuredDiagnostic;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MailboxRuleResultPayload(BlockPos pos, long sessionToken, long requestRevision, String source, StructuredDiagnostic diagnostic, String preview, String errorKey, boolean committed) implements CustomPacketPayload {
    private static final int MAX_ERROR_KEY_UTF8_BYTES = 512;
    private static final int MAX_ERROR_KEY_CODE_POINTS = 128;
    public static final Type<MailboxRuleResultPayload> TYPE = new Type<>(DalteDex.id("mailbox_rule_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MailboxRuleResultPayload> STREAM_CODEC = new StreamCodec<>() {
        // Fields are read in encode's order; the source uses the same byte limit as the rule
        // request payload.
        @Override public MailboxRuleResultPayload decode(RegistryFriendlyByteBuf buffer) {
            BlockPos pos = buffer.readBlockPos();
            long token = buffer.readLong();
            long revision = buffer.readLong();
            String source = buffer.readUtf(MailboxRulePayload.MAX_RULE_SOURCE_UTF8_BYTES);
            // The ordinal is read as an unsigned byte, 0 to 255. Any value at or past the enum's
            // length fails the decode instead of mapping to a wrong diagnostic.
            int ordinal = buffer.readUnsignedByte();
            StructuredDiagnostic[] values = StructuredDiagnostic.values();
            if (ordinal >= values.length) throw new IllegalArgumentException("Unknown mailbox rule diagnostic: " + ordinal);
            // Java evaluates these arguments left to right, so the preview, error key and
            // committed flag are read in the order encode wrote them; reordering the arguments
            // would misread the buffer.
            return new MailboxRuleResultPayload(pos, token, revision, source, values[ordinal], ChannelTextCodec.read(buffer), buffer.readUtf(MAX_ERROR_KEY_UTF8_BYTES), buffer.readBoolean());
        }
        @Override public void encode(RegistryFriendlyByteBuf buffer, MailboxRuleResultPayload payload) { buffer.writeBlockPos(payload.pos()); buffer.writeLong(payload.sessionToken()); buffer.writeLong(payload.requestRevision()); buffer.writeUtf(payload.source(), MailboxRulePayload.MAX_RULE_SOURCE_UTF8_BYTES); buffer.writeByte(payload.diagnostic().ordinal()); ChannelTextCodec.write(buffer, payload.preview()); buffer.writeUtf(payload.errorKey(), MAX_ERROR_KEY_UTF8_BYTES); buffer.writeBoolean(payload.committed()); }
    };
    public MailboxRuleResultPayload {
        if (pos == null) throw new IllegalArgumentException("Mailbox rule result position is required");
        // A negative revision becomes 0, a null diagnostic becomes NONE and a null preview becomes
        // the empty string; a source or error key that is too long throws.
        requestRevision = Math.max(0, requestRevision);
        source = MailboxRulePayload.boundedText(source, "Mailbox rule result source");
        diagnostic = diagnostic == null ? StructuredDiagnostic.NONE : diagnostic;
        preview = preview == null ? "" : preview;
        errorKey = boundedErrorKey(errorKey);
    }
    /**
     * Shorthand with revision 0 and no error key.
     */
    public MailboxRuleResultPayload(BlockPos pos, long sessionToken, String source, StructuredDiagnostic diagnostic, String preview, boolean committed) {
        this(pos, sessionToken, 0, source, diagnostic, preview, "", committed);
    }
    /**
     * Same rule as MailboxRulePayload.boundedText with tighter limits: null gives the empty
     * string, and more than 128 code points or 512 UTF-8 bytes throws.
     */
    private static String boundedErrorKey(String value) {
        String safe = value == null ? "" : value;
        boolean bounded = safe.codePointCount(0, safe.length()) <= MAX_ERROR_KEY_CODE_POINTS && safe.getBytes(java.nio.charset.StandardCharsets.UTF_8).length <= MAX_ERROR_KEY_UTF8_BYTES;
        if (!bounded) throw new IllegalArgumentException("Mailbox rule error key exceeds the structured text boundary");
        return safe;
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
