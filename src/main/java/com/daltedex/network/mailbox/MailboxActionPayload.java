/*
 * Carries a mailbox configuration change across the network as a custom payload, tagged with the
 * block position and a session token. STREAM_CODEC writes the fields in a fixed order, and decode
 * reads them back in that same order. Decode then routes everything through the canonical
 * constructor, so decoded payloads and locally built ones get the same normalization. The shorter
 * constructors fill in defaults and chain down to that canonical constructor.
 */
package com.daltedex.network.mailbox;

import com.daltedex.DalteDex;
import com.daltedex.block.MailboxMode;
import com.daltedex.block.entity.MailboxBlockEntity;
import com.daltedex.mailbox.SignalActivationSettings;
import com.daltedex.network.ChannelTextCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The explicit canonical constructor below replaces the implicit one, so each component is
 * normalized before it is assigned.
 */
public record MailboxActionPayload(
    BlockPos pos,
    long sessionToken,
    MailboxMode mode,
    MailboxBlockEntity.AutomationMode automation,
    boolean infiniteRange,
    String selectedSourceId,
    String content,
    int timedIntervalSeconds,
    SignalActivationSettings activation,
    int sourceMode,
    List<MailboxSourceSelection> selectedReadings
) implements CustomPacketPayload {
    /**
     * Identifies this payload by the mod-namespaced id mailbox_action, and type() returns this
     * same instance.
     */
    public static final CustomPacketPayload.Type<MailboxActionPayload> TYPE = new CustomPacketPayload.Type(DalteDex.id("mailbox_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MailboxActionPayload> STREAM_CODEC = new StreamCodec<RegistryFriendlyByteBuf, MailboxActionPayload>() {
        @Override
        public MailboxActionPayload decode(RegistryFriendlyByteBuf buffer) {
            // Reads must follow exactly the order that encode writes, or every later field would
            // be read from the wrong bytes.
            BlockPos pos = buffer.readBlockPos();
            long token = buffer.readLong();
            // Each enum travels as one unsigned byte holding its ordinal, so any value from 0 to
            // 255 can arrive here. Both values are bounds-checked before values() is indexed, so a
            // stale or corrupt ordinal raises IllegalArgumentException instead of an array index
            // error.
            int modeId = buffer.readUnsignedByte();
            int automationId = buffer.readUnsignedByte();
            if (
                modeId >= MailboxMode.values().length
                    || automationId >= MailboxBlockEntity.AutomationMode.values().length
            ) {
                throw new IllegalArgumentException("Invalid mailbox action enum");
            }
            boolean infiniteRange = buffer.readBoolean();
            // The 256 cap matches the cap that encode passes to writeUtf.
            String selectedSourceId = buffer.readUtf(256);
            String content = ChannelTextCodec.read(buffer);
            int timedIntervalSeconds = buffer.readVarInt();
            SignalActivationSettings activation = SignalActivationSettings.read(buffer);
            // If the buffer is already exhausted, the source mode falls back to 0, the same
            // default the nine-argument constructor uses.
            int sourceMode = buffer.isReadable() ? buffer.readUnsignedByte() : 0;
            List<MailboxSourceSelection> readings = MailboxSourceSelection.read(buffer);
            // Optional trailing flag, only written when continuous activation is enabled
            if (buffer.isReadable()) {
                activation = activation.withContinuousActivation(buffer.readBoolean());
            }
            // Because this goes through the canonical constructor, decoded values are sanitized
            // again, and a source mode byte above 4 makes decoding fail here.
            return new MailboxActionPayload(
                pos,
                token,
                MailboxMode.values()[modeId],
                MailboxBlockEntity.AutomationMode.values()[automationId],
                infiniteRange,
                selectedSourceId,
                content,
                timedIntervalSeconds,
                activation,
                sourceMode,
                readings
            );
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, MailboxActionPayload payload) {
            buffer.writeBlockPos(payload.pos());
            buffer.writeLong(payload.sessionToken());
            // writeByte keeps only the low 8 bits, which decode reads back as an unsigned ordinal.
            buffer.writeByte(payload.mode().ordinal());
            buffer.writeByte(payload.automation().ordinal());
            buffer.writeBoolean(payload.infiniteRange());
            buffer.writeUtf(payload.selectedSourceId(), 256);
            ChannelTextCodec.write(buffer, payload.content());
            buffer.writeVarInt(payload.timedIntervalSeconds());
            payload.activation().write(buffer);
            buffer.writeByte(payload.sourceMode());
            MailboxSourceSelection.write(buffer, payload.selectedReadings());
            // The flag is omitted when false. When no bytes remain, decode keeps whatever
            // SignalActivationSettings.read produced.
            if (payload.activation().continuousActivation()) {
                buffer.writeBoolean(true);
            }
        }
    };

    /**
     * Normalizes every argument, then assigns the fields.
     */
    public MailboxActionPayload(
        BlockPos pos,
        long sessionToken,
        MailboxMode mode,
        MailboxBlockEntity.AutomationMode automation,
        boolean infiniteRange,
        String selectedSourceId,
        String content,
        int timedIntervalSeconds,
        SignalActivationSettings activation,
        int sourceMode,
        List<MailboxSourceSelection> selectedReadings
    ) {
        // A null mode or automation becomes RECEIVE or NONE rather than failing.
        mode = mode == null ? MailboxMode.RECEIVE : mode;
        automation = automation == null ? MailboxBlockEntity.AutomationMode.NONE : automation;
        // A null or blank id skips parsing, and tryParse returns null for malformed text. Either
        // case, or a parsed id with an empty path, collapses to the empty string. A valid id is
        // stored in its toString form, so a bare path such as stone gains the default namespace.
        ResourceLocation parsedSourceId = selectedSourceId == null || selectedSourceId.isBlank()
            ? null
            : ResourceLocation.tryParse(selectedSourceId);
        selectedSourceId = parsedSourceId == null || parsedSourceId.getPath().isEmpty()
            ? ""
            : parsedSourceId.toString();
        // Only 0 through 4 are accepted, so a value of 5 or -1 throws.
        if (sourceMode < 0 || sourceMode > 4) {
            throw new IllegalArgumentException("Invalid mailbox display source mode");
        }
        content = MailboxBlockEntity.sanitizeContent(content);
        activation = activation == null ? SignalActivationSettings.DEFAULT : activation;
        // This runs after the id and source mode are settled, so normalize receives the normalized
        // id rather than the raw argument.
        selectedReadings = MailboxSourceSelection.normalize(selectedReadings, selectedSourceId, sourceMode);
        this.pos = pos;
        this.sessionToken = sessionToken;
        this.mode = mode;
        this.automation = automation;
        this.infiniteRange = infiniteRange;
        this.selectedSourceId = selectedSourceId;
        this.content = content;
        this.timedIntervalSeconds = timedIntervalSeconds;
        this.activation = activation;
        this.sourceMode = sourceMode;
        this.selectedReadings = selectedReadings;
    }

    /**
     * Defaults the selected readings to an empty list, which then passes through normalize like
     * any other list.
     */
    public MailboxActionPayload(
        BlockPos pos,
        long sessionToken,
        MailboxMode mode,
        MailboxBlockEntity.AutomationMode automation,
        boolean infiniteRange,
        String selectedSourceId,
        String content,
        int timedIntervalSeconds,
        SignalActivationSettings activation,
        int sourceMode
    ) {
        this(
            pos,
            sessionToken,
            mode,
            automation,
            infiniteRange,
            selectedSourceId,
            content,
            timedIntervalSeconds,
            activation,
            sourceMode,
            List.of()
        );
    }

    /**
     * Defaults the source mode to 0 and chains to the ten-argument form.
     */
    public MailboxActionPayload(
        BlockPos pos,
        long sessionToken,
        MailboxMode mode,
        MailboxBlockEntity.AutomationMode automation,
        boolean infiniteRange,
        String selectedSourceId,
        String content,
        int timedIntervalSeconds,
        SignalActivationSettings activation
    ) {
        this(
            pos,
            sessionToken,
            mode,
            automation,
            infiniteRange,
            selectedSourceId,
            content,
            timedIntervalSeconds,
            activation,
            0
        );
    }

    /**
     * Uses SignalActivationSettings.DEFAULT and source mode 0.
     */
    public MailboxActionPayload(
        BlockPos pos,
        long sessionToken,
        MailboxMode mode,
        MailboxBlockEntity.AutomationMode automation,
        boolean infiniteRange,
        String selectedSourceId,
        String content,
        int timedIntervalSeconds
    ) {
        this(
            pos,
            sessionToken,
            mode,
            automation,
            infiniteRange,
            selectedSourceId,
            content,
            timedIntervalSeconds,
            SignalActivationSettings.DEFAULT,
            0
        );
    }

    /**
     * Sets the timer interval to 0 as well as using the defaults above.
     */
    public MailboxActionPayload(
        BlockPos pos,
        long sessionToken,
        MailboxMode mode,
        MailboxBlockEntity.AutomationMode automation,
        boolean infiniteRange,
        String selectedSourceId,
        String content
    ) {
        this(
            pos,
            sessionToken,
            mode,
            automation,
            infiniteRange,
            selectedSourceId,
            content,
            0,
            SignalActivationSettings.DEFAULT,
            0
        );
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
