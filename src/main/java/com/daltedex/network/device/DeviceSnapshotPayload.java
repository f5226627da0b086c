package com.daltedex.network.device;

import com.daltedex.DalteDex;
import com.daltedex.block.DeviceKind;
import com.daltedex.data.BoardSettings;
import com.daltedex.ticket.InvoiceTemplates;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * Server-to-client view of one ticketing device, sent when its screen or menu opens and after
 * each action; the session token ties the next action to this view.
 */
public record DeviceSnapshotPayload(
        BlockPos pos,
        DeviceKind kind,
        long sessionToken,
        String title,
        String ownerName,
        String frequency,
        boolean canWrite,
        boolean readerActivationMode,
        boolean readerRemoteActivation,
        boolean readerRemoteLongSignal,
        int readerPulseSeconds,
        boolean credentialReady,
        ItemStack boardA,
        ItemStack boardB,
        long invoiceRevision,
        InvoiceTemplates invoiceTemplates,
        boolean readerMisclickPrevention) implements CustomPacketPayload {
    /**
     * Cap in characters for the title, owner name and frequency on the wire; longer text is cut
     * by the constructor, so encode never writes what decode would refuse.
     */
    public static final int MAX_TEXT = 256;
    public static final Type<DeviceSnapshotPayload> TYPE = new Type<>(DalteDex.id("device_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeviceSnapshotPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public DeviceSnapshotPayload decode(RegistryFriendlyByteBuf buffer) {
                    BlockPos pos = buffer.readBlockPos();
                    // The kind travels as its ordinal in one unsigned byte; a value past the enum
                    // fails decoding instead of indexing out of range.
                    int ordinal = buffer.readUnsignedByte();
                    // readUnsignedByte yields 0 to 255, so only the upper bound needs a check.
                    if (ordinal >= DeviceKind.values().length) {
                        throw new IllegalArgumentException("Unknown AFN device kind: " + ordinal);
                    }
                    DeviceKind kind = DeviceKind.values()[ordinal];
                    long token = buffer.readLong();
                    // Same MAX_TEXT cap as encode. The constructor has already cut the text to
                    // that many UTF-16 units, the unit readUtf counts.
                    String title = buffer.readUtf(MAX_TEXT);
                    String ownerName = buffer.readUtf(MAX_TEXT);
                    String frequency = buffer.readUtf(MAX_TEXT);
                    boolean canWrite = buffer.readBoolean();
                    boolean activationMode = buffer.readBoolean();
                    boolean remoteActivation = buffer.readBoolean();
                    boolean remoteLongSignal = buffer.readBoolean();
                    // VarInt is one byte for 0 to 127 seconds and five bytes for any negative
                    // value.
                    int pulseSeconds = buffer.readVarInt();
                    boolean credentialReady = buffer.readBoolean();
                    // Both board slots are always written, empty when no board is installed.
                    ItemStack boardA = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
                    ItemStack boardB = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
                    long revision = buffer.readVarLong();
                    // Read after the revision and before the misclick flag, mirroring encode.
                    InvoiceTemplates templates = InvoiceTemplates.read(buffer);
                    boolean misclickPrevention = buffer.readBoolean();
                    return new DeviceSnapshotPayload(pos, kind, token, title, ownerName, frequency,
                            canWrite, activationMode, remoteActivation, remoteLongSignal,
                            pulseSeconds, credentialReady, boardA, boardB, revision, templates,
                            misclickPrevention);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, DeviceSnapshotPayload payload) {
                    // Field order must match decode exactly, since nothing in the stream marks
                    // boundaries.
                    buffer.writeBlockPos(payload.pos());
                    // writeByte keeps only the low eight bits, so DeviceKind must stay at 256
                    // constants or fewer. Reordering the enum changes every kind's id.
                    buffer.writeByte(payload.kind().ordinal());
                    buffer.writeLong(payload.sessionToken());
                    buffer.writeUtf(payload.title(), MAX_TEXT);
                    buffer.writeUtf(payload.ownerName(), MAX_TEXT);
                    buffer.writeUtf(payload.frequency(), MAX_TEXT);
                    buffer.writeBoolean(payload.canWrite());
                    buffer.writeBoolean(payload.readerActivationMode());
                    buffer.writeBoolean(payload.readerRemoteActivation());
                    buffer.writeBoolean(payload.readerRemoteLongSignal());
                    buffer.writeVarInt(payload.readerPulseSeconds());
                    buffer.writeBoolean(payload.credentialReady());
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, payload.boardA());
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, payload.boardB());
                    buffer.writeVarLong(payload.invoiceRevision());
                    payload.invoiceTemplates().write(buffer);
                    buffer.writeBoolean(payload.readerMisclickPrevention());
                }
            };

    /**
     * pos and kind must not be null; text, stacks and templates default to empty, and the stacks
     * are copied so the payload shares no mutable state with the device.
     */
    public DeviceSnapshotPayload {
        Objects.requireNonNull(pos, "pos");
        Objects.requireNonNull(kind, "kind");
        // Stored immutable, so a mutable position passed in cannot change the payload later.
        pos = pos.immutable();
        title = bounded(title);
        ownerName = bounded(ownerName);
        frequency = bounded(frequency);
        // A null slot becomes EMPTY, which the optional stack codec can write.
        boardA = boardA == null ? ItemStack.EMPTY : boardA.copy();
        boardB = boardB == null ? ItemStack.EMPTY : boardB.copy();
        // Null templates become EMPTY, so encode can always call write.
        invoiceTemplates = invoiceTemplates == null ? InvoiceTemplates.EMPTY : invoiceTemplates;
    }

    /**
     * The same view with no invoice templates, small enough for the menu-opening buffer; the full
     * snapshot follows once the menu is open.
     */
    public DeviceSnapshotPayload withoutInvoiceTemplates() {
        // Keeps the session token and revision, so actions from the menu view stay tied to the
        // same session.
        return new DeviceSnapshotPayload(pos, kind, sessionToken, title, ownerName, frequency,
                canWrite, readerActivationMode, readerRemoteActivation, readerRemoteLongSignal,
                readerPulseSeconds, credentialReady, boardA, boardB, invoiceRevision,
                InvoiceTemplates.EMPTY, readerMisclickPrevention);
    }

    /**
     * The device's sender frequency as board settings for the frequency editor; the snapshot
     * carries no cross-layer flag or aliases, so those are off and empty.
     */
    public BoardSettings senderSettings() {
        // The cross-layer flag is always false and the alias list always empty, since the snapshot
        // carries neither.
        return new BoardSettings(frequency, false, List.of());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static String bounded(String value) {
        if (value == null) {
            // A null value becomes empty text, which writeUtf can encode.
            return "";
        }
        // Example: a 300-character title keeps its first 256 characters. Shorter text is returned
        // unchanged.
        return value.length() > MAX_TEXT ? value.substring(0, MAX_TEXT) : value;
    }
}
