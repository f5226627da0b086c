/*
 * Carries the full state of one mailbox: kind, mode, automation, content, source choices and
 * selection, range and interval settings, rule text with diagnostic and preview, activation
 * strength and settings, write status labels and selected readings. The codec writes every field
 * in a fixed order. Decode treats most fields after the preview as optional and falls back to
 * defaults when the buffer ends early. The canonical constructor is where null defaults are
 * filled, numbers are clamped or rejected and text is cleaned; the shorter constructors only fill
 * trailing arguments before delegating to it.
 */
package com.daltedex.network.mailbox;

import com.daltedex.DalteDex;
import com.daltedex.block.MailboxKind;
import com.daltedex.block.MailboxMode;
import com.daltedex.block.entity.MailboxBlockEntity;
import com.daltedex.mailbox.SignalActivationSettings;
import com.daltedex.network.ChannelTextCodec;
import com.daltedex.structured.StructuredDiagnostic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MailboxSnapshotPayload(BlockPos pos, long sessionToken, MailboxKind kind, MailboxMode mode, MailboxBlockEntity.AutomationMode automation, String content, String selectedSourceId, List<SourceChoice> sources, boolean infiniteRange, boolean remoteCredentialReady, boolean canWrite, int minimumRange, int maximumRange, int timedIntervalSeconds, String ruleSource, StructuredDiagnostic diagnostic, String preview, int activationStrength, SignalActivationSettings activation, String writeTargetLabel, String writeResultLabel, int sourceMode, List<MailboxSourceSelection> selectedReadings) implements CustomPacketPayload {
    /**
     * Caps the decoded choice count, where exceeding it fails the packet, and also caps the
     * constructor, which silently keeps only the first 64.
     */
    public static final int MAX_SOURCE_CHOICES = 64;
    public static final int MAX_SOURCE_NAME = 96;
    /**
     * Wire limit for the selected source id and for each choice id.
     */
    public static final int MAX_RESOURCE_LOCATION = 256;
    /**
     * Used both as the wire limit for the two write labels and as the code point cap in
     * cleanLabel.
     */
    public static final int MAX_WRITE_STATUS = 96;
    /**
     * One selectable source. Its id is normalized with the outer cleanId and its name with its own
     * cleanLabel, so decoded and locally built choices end up cleaned the same way.
     */
    public record SourceChoice(String id, String name) {
        public SourceChoice {
            id = cleanId(id);
            name = cleanLabel(name);
        }

        /**
         * Drops ISO control characters and stops once 96 chars are kept. It counts UTF-16 chars,
         * not code points as the outer cleanLabel does; for example, Box, a tab, then 1 becomes
         * Box1.
         */
        private static String cleanLabel(String value) {
            if (value == null) return "";
            StringBuilder clean = new StringBuilder();
            for (int index = 0; index < value.length() && clean.length() < MAX_SOURCE_NAME; index++) {
                char character = value.charAt(index);
                if (!Character.isISOControl(character)) clean.append(character);
            }
            return clean.toString();
        }
    }

    public static final CustomPacketPayload.Type<MailboxSnapshotPayload> TYPE = new CustomPacketPayload.Type<>(DalteDex.id("mailbox_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MailboxSnapshotPayload> STREAM_CODEC = new StreamCodec<>() {
        // The fixed prefix up to the preview is read unconditionally in encode's order; enums go
        // through readEnum, so a bad ordinal fails the decode.
        @Override public MailboxSnapshotPayload decode(RegistryFriendlyByteBuf buffer) {
            BlockPos pos = buffer.readBlockPos(); long token = buffer.readLong();
            MailboxKind kind = readEnum(buffer, MailboxKind.values(), "mailbox kind");
            MailboxMode mode = readEnum(buffer, MailboxMode.values(), "mailbox mode");
            MailboxBlockEntity.AutomationMode automation = readEnum(buffer, MailboxBlockEntity.AutomationMode.values(), "mailbox automation mode");
            String content = ChannelTextCodec.read(buffer);
            String source = buffer.readUtf(MAX_RESOURCE_LOCATION); int count = buffer.readVarInt();
            // Checked before the list is allocated, so a negative or oversized varint never sizes
            // it.
            if (count < 0 || count > MAX_SOURCE_CHOICES) throw new IllegalArgumentException("Invalid mailbox source count: " + count);
            List<SourceChoice> choices = new ArrayList<>(count);
            for (int index = 0; index < count; index++) choices.add(new SourceChoice(buffer.readUtf(MAX_RESOURCE_LOCATION), buffer.readUtf(MAX_SOURCE_NAME)));
            boolean infinite = buffer.readBoolean(), remote = buffer.readBoolean(), write = buffer.readBoolean();
            int minimum = buffer.readVarInt(), maximum = buffer.readVarInt(), interval = buffer.readVarInt();
            String rule = buffer.readUtf(MailboxRulePayload.MAX_RULE_SOURCE_UTF8_BYTES); StructuredDiagnostic diagnostic = readEnum(buffer, StructuredDiagnostic.values(), "mailbox rule diagnostic"); String preview = ChannelTextCodec.read(buffer);
            // From here most fields are read only if bytes remain, defaulting to strength 0,
            // DEFAULT settings, empty labels and source mode 0. Encode always writes them, so the
            // defaults apply only to a buffer that ends early, and a field can be present only if
            // all fields before it are.
            int activation = buffer.isReadable() ? buffer.readUnsignedByte() : 0;
            SignalActivationSettings activationSettings = buffer.isReadable() ? SignalActivationSettings.read(buffer) : SignalActivationSettings.DEFAULT;
            String writeTarget = "", writeResult = ""; if (buffer.isReadable()) writeTarget = buffer.readUtf(MAX_WRITE_STATUS); if (buffer.isReadable()) writeResult = buffer.readUtf(MAX_WRITE_STATUS);
            int sourceMode = buffer.isReadable() ? buffer.readUnsignedByte() : 0;
            // Read without an isReadable guard, unlike the optional fields around it.
            List<MailboxSourceSelection> readings = MailboxSourceSelection.read(buffer);
            // Encode writes this last boolean only when continuous activation is on. Its absence
            // leaves the settings exactly as SignalActivationSettings.read returned them.
            if (buffer.isReadable()) {
                boolean continuousActivation = buffer.readBoolean();
                activationSettings = activationSettings.withContinuousActivation(continuousActivation);
            }
            return new MailboxSnapshotPayload(pos, token, kind, mode, automation, content, source, choices, infinite, remote, write, minimum, maximum, interval, rule, diagnostic, preview, activation, activationSettings, writeTarget, writeResult, sourceMode, readings);
        }
        @Override public void encode(RegistryFriendlyByteBuf buffer, MailboxSnapshotPayload payload) {
            // Writes the fields in decode's order; enum ordinals go out as single bytes that
            // readEnum reads back as unsigned values.
            buffer.writeBlockPos(payload.pos()); buffer.writeLong(payload.sessionToken()); buffer.writeByte(payload.kind().ordinal()); buffer.writeByte(payload.mode().ordinal()); buffer.writeByte(payload.automation().ordinal()); ChannelTextCodec.write(buffer, payload.content()); buffer.writeUtf(payload.selectedSourceId(), MAX_RESOURCE_LOCATION); buffer.writeVarInt(payload.sources().size());
            for (SourceChoice choice : payload.sources()) { buffer.writeUtf(choice.id(), MAX_RESOURCE_LOCATION); buffer.writeUtf(choice.name(), MAX_SOURCE_NAME); }
            // Strength and source mode fit in a byte because the constructor limits them to 0-15
            // and 0-4. The closing boolean is written only when true, matching decode's optional
            // read.
            buffer.writeBoolean(payload.infiniteRange()); buffer.writeBoolean(payload.remoteCredentialReady()); buffer.writeBoolean(payload.canWrite()); buffer.writeVarInt(payload.minimumRange()); buffer.writeVarInt(payload.maximumRange()); buffer.writeVarInt(payload.timedIntervalSeconds()); buffer.writeUtf(payload.ruleSource(), MailboxRulePayload.MAX_RULE_SOURCE_UTF8_BYTES); buffer.writeByte(payload.diagnostic().ordinal()); ChannelTextCodec.write(buffer, payload.preview()); buffer.writeByte(payload.activationStrength()); payload.activation().write(buffer); buffer.writeUtf(payload.writeTargetLabel(), MAX_WRITE_STATUS); buffer.writeUtf(payload.writeResultLabel(), MAX_WRITE_STATUS); buffer.writeByte(payload.sourceMode()); MailboxSourceSelection.write(buffer, payload.selectedReadings()); if (payload.activation().continuousActivation()) buffer.writeBoolean(true);
        }
    };
    /**
     * Builds a snapshot with no selected readings.
     */
    public MailboxSnapshotPayload(BlockPos pos, long sessionToken, MailboxKind kind, MailboxMode mode, MailboxBlockEntity.AutomationMode automation, String content, String selectedSourceId, List<SourceChoice> sources, boolean infiniteRange, boolean remoteCredentialReady, boolean canWrite, int minimumRange, int maximumRange, int timedIntervalSeconds, String ruleSource, StructuredDiagnostic diagnostic, String preview, int activationStrength, SignalActivationSettings activation, String writeTargetLabel, String writeResultLabel, int sourceMode) {
        this(pos, sessionToken, kind, mode, automation, content, selectedSourceId, sources, infiniteRange, remoteCredentialReady, canWrite, minimumRange, maximumRange, timedIntervalSeconds, ruleSource, diagnostic, preview, activationStrength, activation, writeTargetLabel, writeResultLabel, sourceMode, List.of());
    }
    /**
     * Adds empty write labels and source mode 0.
     */
    public MailboxSnapshotPayload(BlockPos pos, long sessionToken, MailboxKind kind, MailboxMode mode, MailboxBlockEntity.AutomationMode automation, String content, String selectedSourceId, List<SourceChoice> sources, boolean infiniteRange, boolean remoteCredentialReady, boolean canWrite, int minimumRange, int maximumRange, int timedIntervalSeconds, String ruleSource, StructuredDiagnostic diagnostic, String preview, int activationStrength, SignalActivationSettings activation) {
        this(pos, sessionToken, kind, mode, automation, content, selectedSourceId, sources, infiniteRange, remoteCredentialReady, canWrite, minimumRange, maximumRange, timedIntervalSeconds, ruleSource, diagnostic, preview, activationStrength, activation, "", "", 0);
    }
    /**
     * Uses DEFAULT activation settings.
     */
    public MailboxSnapshotPayload(BlockPos pos, long sessionToken, MailboxKind kind, MailboxMode mode, MailboxBlockEntity.AutomationMode automation, String content, String selectedSourceId, List<SourceChoice> sources, boolean infiniteRange, boolean remoteCredentialReady, boolean canWrite, int minimumRange, int maximumRange, int timedIntervalSeconds, String ruleSource, StructuredDiagnostic diagnostic, String preview, int activationStrength) {
        this(pos, sessionToken, kind, mode, automation, content, selectedSourceId, sources, infiniteRange, remoteCredentialReady, canWrite, minimumRange, maximumRange, timedIntervalSeconds, ruleSource, diagnostic, preview, activationStrength, SignalActivationSettings.DEFAULT, "", "", 0);
    }
    /**
     * Uses activation strength 0.
     */
    public MailboxSnapshotPayload(BlockPos pos, long sessionToken, MailboxKind kind, MailboxMode mode, MailboxBlockEntity.AutomationMode automation, String content, String selectedSourceId, List<SourceChoice> sources, boolean infiniteRange, boolean remoteCredentialReady, boolean canWrite, int minimumRange, int maximumRange, int timedIntervalSeconds, String ruleSource, StructuredDiagnostic diagnostic, String preview) {
        this(pos, sessionToken, kind, mode, automation, content, selectedSourceId, sources, infiniteRange, remoteCredentialReady, canWrite, minimumRange, maximumRange, timedIntervalSeconds, ruleSource, diagnostic, preview, 0, SignalActivationSettings.DEFAULT, "", "", 0);
    }
    /**
     * Range-only form: interval 0, empty rule, NONE diagnostic, empty preview and zero strength.
     */
    public MailboxSnapshotPayload(BlockPos pos, long sessionToken, MailboxKind kind, MailboxMode mode, MailboxBlockEntity.AutomationMode automation, String content, String selectedSourceId, List<SourceChoice> sources, boolean infiniteRange, boolean remoteCredentialReady, boolean canWrite, int minimumRange, int maximumRange) { this(pos, sessionToken, kind, mode, automation, content, selectedSourceId, sources, infiniteRange, remoteCredentialReady, canWrite, minimumRange, maximumRange, 0, "", StructuredDiagnostic.NONE, "", 0, SignalActivationSettings.DEFAULT, "", "", 0); }
    /**
     * Rule form without an interval; passes interval 0 into the 17-argument constructor.
     */
    public MailboxSnapshotPayload(BlockPos pos, long sessionToken, MailboxKind kind, MailboxMode mode, MailboxBlockEntity.AutomationMode automation, String content, String selectedSourceId, List<SourceChoice> sources, boolean infiniteRange, boolean remoteCredentialReady, boolean canWrite, int minimumRange, int maximumRange, String ruleSource, StructuredDiagnostic diagnostic, String preview) { this(pos, sessionToken, kind, mode, automation, content, selectedSourceId, sources, infiniteRange, remoteCredentialReady, canWrite, minimumRange, maximumRange, 0, ruleSource, diagnostic, preview); }
    /**
     * Runs on every construction path, decode included, so each instance keeps these rules: nulls
     * become defaults, ranges and interval are coerced, and an invalid strength or source mode
     * throws.
     */
    public MailboxSnapshotPayload {
        kind = kind == null ? MailboxKind.STANDARD : kind;
        activation = activation == null ? SignalActivationSettings.DEFAULT : activation;
        // Null enums fall back to STANDARD, RECEIVE and NONE; content goes through the block
        // entity's sanitizer and the selected id through cleanId.
        mode = mode == null ? MailboxMode.RECEIVE : mode; automation = automation == null ? MailboxBlockEntity.AutomationMode.NONE : automation; content = MailboxBlockEntity.sanitizeContent(content); selectedSourceId = cleanId(selectedSourceId); List<SourceChoice> safe = sources == null ? List.of() : sources;
        // Sources are cut to the first 64 and copied into an unmodifiable list. The minimum is
        // clamped to 1-256, and the maximum is clamped to 1-256 and then raised to at least the
        // minimum. For example, min 20 with max 5 gives 20 and 20, and min 0 with max 300 gives 1
        // and 256.
        sources = List.copyOf(safe.subList(0, Math.min(MAX_SOURCE_CHOICES, safe.size()))); minimumRange = Math.max(1, Math.min(256, minimumRange)); maximumRange = Math.max(minimumRange, Math.max(1, Math.min(256, maximumRange)));
        // An interval the block entity does not accept becomes 0 instead of failing.
        timedIntervalSeconds = MailboxBlockEntity.validTimedIntervalSeconds(timedIntervalSeconds) ? timedIntervalSeconds : 0;
        // Rule text that is too long throws rather than being cut, unlike the source list.
        ruleSource = MailboxRulePayload.boundedText(ruleSource, "Mailbox snapshot rule source"); diagnostic = diagnostic == null ? StructuredDiagnostic.NONE : diagnostic; preview = preview == null ? "" : preview;
        // Strength is rejected, not clamped, outside 0-15, so a decoded out-of-range byte fails
        // the packet.
        if (activationStrength < 0 || activationStrength > 15) throw new IllegalArgumentException("Invalid mailbox activation strength");
        writeTargetLabel = cleanLabel(writeTargetLabel, MAX_WRITE_STATUS); writeResultLabel = cleanLabel(writeResultLabel, MAX_WRITE_STATUS);
        // Normalization runs after selectedSourceId was cleaned above, so it sees the cleaned id;
        // a source mode outside 0-4 throws before it runs.
        if (sourceMode < 0 || sourceMode > 4) throw new IllegalArgumentException("Invalid mailbox display source mode"); selectedReadings = MailboxSourceSelection.normalize(selectedReadings, selectedSourceId, sourceMode);
    }
    /**
     * A blank, null or unparseable id becomes the empty string instead of failing; a valid one is
     * returned as the parsed location's string form.
     */
    private static String cleanId(String value) {
        if (value == null || value.isBlank()) return ""; ResourceLocation parsed = ResourceLocation.tryParse(value);
        return parsed == null ? "" : parsed.toString();
    }
    /**
     * Copies code points, skipping ISO control ones without counting them, until limit code points
     * are kept. For example, with limit 3, a, newline, bcd yields abc.
     */
    private static String cleanLabel(String value, int limit) {
        if (value == null || value.isEmpty()) return "";
        StringBuilder clean = new StringBuilder(Math.min(value.length(), limit));
        for (int index = 0, units = 0; index < value.length() && units < limit;) {
            int codePoint = value.codePointAt(index); index += Character.charCount(codePoint);
            if (Character.isISOControl(codePoint)) continue;
            clean.appendCodePoint(codePoint); units++;
        }
        return clean.toString();
    }
    /**
     * Reads one unsigned byte, 0-255, as an ordinal and throws with the label when it is at or
     * past the array length.
     */
    private static <E> E readEnum(RegistryFriendlyByteBuf buffer, E[] values, String label) {
        int ordinal = buffer.readUnsignedByte(); if (ordinal >= values.length) throw new IllegalArgumentException("Unknown " + label + ": " + ordinal);
        return values[ordinal];
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
