/*
 * Reports the outcome of a bridge rule request. It echoes the position, session token, channel,
 * request revision and source, and adds the resulting rule revision, a diagnostic, detail text, a
 * preview, an error key and a committed flag. The compact constructor normalises every instance,
 * decoded ones included: it clamps revisions, replaces null strings and a null diagnostic, and
 * bounds source, detail and error key through BridgeRulePayload.boundedText. The codec writes the
 * eleven fields in declaration order, with the diagnostic as a one-byte enum ordinal and the
 * preview through ChannelTextCodec.
 */
package com.daltedex.network.bridge;

import com.daltedex.DalteDex;
import com.daltedex.network.ChannelTextCodec;
import com.daltedex.structured.StructuredDiagnostic;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BridgeRuleResultPayload(BlockPos pos,
                                      long sessionToken,
                                      UUID channelId,
                                      long requestRevision,
                                      String source,
                                      long ruleRevision,
                                      StructuredDiagnostic diagnostic,
                                      String detail,
                                      String preview,
                                      String errorKey,
                                      boolean committed) implements CustomPacketPayload {
    /**
     * Detail and error key are held to 256 code points and 1024 UTF-8 bytes at construction, and
     * the codec reuses the byte figure as its readUtf and writeUtf limit.
     */
    private static final int MAX_DIAGNOSTIC_DETAIL_UTF8_BYTES = 1024;
    private static final int MAX_DIAGNOSTIC_DETAIL_CHARS = 256;

    public static final CustomPacketPayload.Type<BridgeRuleResultPayload> TYPE =
            new CustomPacketPayload.Type<>(DalteDex.id("bridge_rule_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BridgeRuleResultPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public BridgeRuleResultPayload decode(RegistryFriendlyByteBuf buf) {
                    BlockPos pos = buf.readBlockPos();
                    long token = buf.readLong();
                    UUID channelId = buf.readUUID();
                    long requestRevision = buf.readLong();
                    String source = buf.readUtf(4096);
                    long revision = buf.readLong();
                    // The diagnostic travels as its ordinal, so both sides need
                    // StructuredDiagnostic's constants in the same order. An unsigned byte reads
                    // as 0 to 255, and an index past the last constant throws
                    // IllegalArgumentException instead of indexing out of bounds.
                    int diagIndex = buf.readUnsignedByte();
                    var values = StructuredDiagnostic.values();
                    if (diagIndex >= values.length) {
                        throw new IllegalArgumentException("Unknown bridge rule diagnostic: " + diagIndex);
                    }
                    StructuredDiagnostic diag = values[diagIndex];
                    String diagnosticDetail = buf.readUtf(MAX_DIAGNOSTIC_DETAIL_UTF8_BYTES);
                    // Preview is the one text field whose wire format and length limit are left to
                    // ChannelTextCodec rather than readUtf.
                    String preview = ChannelTextCodec.read(buf);
                    String errorKey = buf.readUtf(MAX_DIAGNOSTIC_DETAIL_UTF8_BYTES);
                    boolean committed = buf.readBoolean();
                    return new BridgeRuleResultPayload(pos, token, channelId, requestRevision, source, revision,
                            diag, diagnosticDetail, preview, errorKey, committed);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, BridgeRuleResultPayload payload) {
                    buf.writeBlockPos(payload.pos());
                    buf.writeLong(payload.sessionToken());
                    buf.writeUUID(payload.channelId());
                    buf.writeLong(payload.requestRevision());
                    buf.writeUtf(payload.source(), 4096);
                    buf.writeLong(payload.ruleRevision());
                    // ordinal() cannot meet a null diagnostic here, because the constructor has
                    // already replaced any null with NONE.
                    buf.writeByte(payload.diagnostic().ordinal());
                    buf.writeUtf(payload.detail(), MAX_DIAGNOSTIC_DETAIL_UTF8_BYTES);
                    ChannelTextCodec.write(buf, payload.preview());
                    buf.writeUtf(payload.errorKey(), MAX_DIAGNOSTIC_DETAIL_UTF8_BYTES);
                    buf.writeBoolean(payload.committed());
                }
            };

    public BridgeRuleResultPayload {
        Objects.requireNonNull(pos, "Bridge rule result position");
        Objects.requireNonNull(channelId, "Bridge rule result channel");
        requestRevision = Math.max(0L, requestRevision);
        source = BridgeRulePayload.boundedText(source,
                1024,
                4096,
                "Bridge rule result source");
        ruleRevision = Math.max(0L, ruleRevision);
        diagnostic = diagnostic == null ? StructuredDiagnostic.NONE : diagnostic;
        detail = BridgeRulePayload.boundedText(detail,
                MAX_DIAGNOSTIC_DETAIL_CHARS,
                MAX_DIAGNOSTIC_DETAIL_UTF8_BYTES,
                "Bridge rule diagnostic detail");
        // Preview only has null turned into empty; this constructor applies no length bound to it.
        preview = preview == null ? "" : preview;
        errorKey = BridgeRulePayload.boundedText(errorKey,
                MAX_DIAGNOSTIC_DETAIL_CHARS,
                MAX_DIAGNOSTIC_DETAIL_UTF8_BYTES,
                "Bridge rule error key");
    }

    public BridgeRuleResultPayload(BlockPos pos,
                                   long sessionToken,
                                   UUID channelId,
                                   String source,
                                   long ruleRevision,
                                   StructuredDiagnostic diagnostic,
                                   String detail,
                                   String preview,
                                   String errorKey,
                                   boolean committed) {
        // Callers that omit the request revision get 0, which goes in fourth position, before
        // source.
        this(pos, sessionToken, channelId, 0L, source, ruleRevision, diagnostic, detail,
                preview, errorKey, committed);
    }

    /**
     * revision() and diagnosticDetail() expose ruleRevision and detail under shorter names,
     * returning the normalised values.
     */
    public long revision() { return ruleRevision; }

    public String diagnosticDetail() { return detail; }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
