/*
 * Carries a client's bridge edit or display selection for the block at a position, together with a
 * token and an expected revision, and converts it to and from network bytes. The codec writes the
 * position, the two longs and an action byte. A SAVE action then carries a full draft, while any
 * other action carries only a short display id. The draft is sent as a fixed base block followed
 * by a versioned extension holding per-channel settings. The extension's field order must match
 * exactly between writeActivationExtension and readActivationExtension.
 */
package com.daltedex.network.bridge;

import com.daltedex.DalteDex;
import com.daltedex.bridge.model.BridgeFrequencyBoards;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.bridge.model.SecondaryMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BridgeActionPayload(BlockPos pos, long sessionToken, long expectedRevision,
                                  Action action, BridgeSnapshotPayload.BridgeDraft draft, String selectedDisplayId) implements CustomPacketPayload {
    /**
     * Marker int that must open the extension block; the reader checks it and rejects the payload
     * if it differs.
     */
    private static final int ACTIVATION_EXTENSION_MAGIC = 0x41464E41;
    /**
     * Highest extension version the reader accepts. The writer emits this version only when some
     * channel needs the version-20 trailing flags.
     */
    private static final int ACTIVATION_EXTENSION_VERSION = 20;
    public static final Type<BridgeActionPayload> TYPE = new Type<>(DalteDex.id("bridge_action"));
    /**
     * The action byte selects the body. SAVE is followed by a draft, and every other action is
     * followed by a display id of at most 36 characters, so encode and decode must branch
     * identically.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BridgeActionPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public BridgeActionPayload decode(RegistryFriendlyByteBuf buffer) {
            BlockPos pos = buffer.readBlockPos();
            long token = buffer.readLong();
            long revision = buffer.readLong();
            int id = buffer.readUnsignedByte();
            // Action ids come from enum ordinals, so reordering or inserting Action constants
            // changes what a received byte means.
            if (id >= Action.values().length) throw new IllegalArgumentException("Unknown bridge action: " + id);
            Action action = Action.values()[id];
            if (action == Action.SAVE) {
                // The display id is not on the wire for SAVE, so it is filled with an empty
                // string.
                return new BridgeActionPayload(pos, token, revision, action, readDraft(buffer), "");
            }
            // Non-SAVE actions carry no draft bytes, so an empty draft is substituted.
            return new BridgeActionPayload(pos, token, revision, action, emptyDraft(), buffer.readUtf(36));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, BridgeActionPayload payload) {
            buffer.writeBlockPos(payload.pos);
            buffer.writeLong(payload.sessionToken);
            buffer.writeLong(payload.expectedRevision);
            // The ordinal is written as a single byte and read back as unsigned, which is enough
            // for the two actions.
            buffer.writeByte(payload.action.ordinal());
            if (payload.action == Action.SAVE) {
                writeDraft(buffer, payload.draft);
            } else {
                buffer.writeUtf(payload.selectedDisplayId, 36);
            }
        }
    };

    /**
     * Replaces a null draft with emptyDraft() and a null id with "", so encode never has to deal
     * with null for these fields.
     */
    public BridgeActionPayload {
        draft = draft == null ? emptyDraft() : draft;
        selectedDisplayId = selectedDisplayId == null ? "" : selectedDisplayId;
    }

    public static BridgeActionPayload save(BlockPos pos, long token, long revision, BridgeSnapshotPayload.BridgeDraft draft) {
        return new BridgeActionPayload(pos, token, revision, Action.SAVE, draft, "");
    }

    /**
     * Only the id is meaningful for this action. The draft is replaced by emptyDraft() and is not
     * encoded.
     */
    public static BridgeActionPayload selectDisplay(BlockPos pos, long token, long revision, String channelId) {
        return new BridgeActionPayload(pos, token, revision, Action.SELECT_DISPLAY, emptyDraft(), channelId);
    }

    /**
     * Reads the base draft in the same order writeLegacyDraft writes it. Each count is
     * bounds-checked before a list is allocated, then any trailing extension is applied through
     * readActivationExtension.
     */
    private static BridgeSnapshotPayload.BridgeDraft readDraft(RegistryFriendlyByteBuf buffer) {
        int channelCount = buffer.readVarInt();
        // A negative or oversized count is rejected before being used as an ArrayList capacity.
        if (channelCount < 0 || channelCount > 64) {
            throw new IllegalArgumentException("Invalid bridge draft channel count: " + channelCount);
        }
        List<BridgeSnapshotPayload.ChannelDraft> channels = new ArrayList<>(channelCount);
        for (int i = 0; i < channelCount; i++) channels.add(readChannel(buffer));
        boolean custom = buffer.readBoolean();
        boolean screenEnabled = buffer.readBoolean();
        int orderCount = buffer.readVarInt();
        if (orderCount < 0 || orderCount > 64) {
            throw new IllegalArgumentException("Invalid bridge draft display count: " + orderCount);
        }
        List<String> order = new ArrayList<>(orderCount);
        for (int i = 0; i < orderCount; i++) order.add(buffer.readUtf(36));
        boolean computerRead = buffer.readBoolean();
        boolean computerActivate = buffer.readBoolean();
        boolean computerConfigure = buffer.readBoolean();
        int whitelistCount = buffer.readVarInt();
        if (whitelistCount < 0 || whitelistCount > 32) {
            throw new IllegalArgumentException("Invalid ComputerID whitelist count: " + whitelistCount);
        }
        List<Integer> whitelist = new ArrayList<>(whitelistCount);
        // HashSet.add returns false for a repeated value, which turns a duplicate into a
        // rejection. For example, ids 3, 7, 3 fail on the third entry.
        HashSet<Integer> unique = new HashSet<>();
        for (int i = 0; i < whitelistCount; i++) {
            int id = buffer.readVarInt();
            if (id < 0 || !unique.add(id)) {
                throw new IllegalArgumentException("Invalid or duplicate ComputerID: " + id);
            }
            whitelist.add(id);
        }
        // This shorter constructor form carries no placements or frequency boards. The extension
        // reader rebuilds the draft with those fields.
        BridgeSnapshotPayload.BridgeDraft draft = new BridgeSnapshotPayload.BridgeDraft(
                channels, custom, screenEnabled, order,
                computerRead, computerActivate, computerConfigure, whitelist
        );
        return readActivationExtension(buffer, draft);
    }

    /**
     * The base draft is always followed by an extension, so a draft written here always comes back
     * through the extension path on read.
     */
    private static void writeDraft(RegistryFriendlyByteBuf buffer, BridgeSnapshotPayload.BridgeDraft draft) {
        writeLegacyDraft(buffer, draft);
        writeActivationExtension(buffer, draft);
    }

    /**
     * The channel and display-order limits of 64 are checked before any byte is written. The
     * whitelist limit of 32 is checked only after the earlier fields have been written.
     */
    static void writeLegacyDraft(RegistryFriendlyByteBuf buffer, BridgeSnapshotPayload.BridgeDraft draft) {
        if (draft.channels().size() > 64 || draft.displayOrder().size() > 64) {
            throw new IllegalArgumentException("Bridge draft exceeds channel limit");
        }
        buffer.writeVarInt(draft.channels().size());
        draft.channels().forEach(channel -> writeChannel(buffer, channel));
        buffer.writeBoolean(draft.customDisplayOrder());
        buffer.writeBoolean(draft.screenEnabled());
        buffer.writeVarInt(draft.displayOrder().size());
        // Display-order entries use the same 36-character limit that readDraft applies.
        draft.displayOrder().forEach(id -> buffer.writeUtf(id, 36));
        buffer.writeBoolean(draft.computerRead());
        buffer.writeBoolean(draft.computerActivate());
        buffer.writeBoolean(draft.computerConfigure());
        if (draft.computerWhitelist().size() > 32) {
            throw new IllegalArgumentException("ComputerID whitelist exceeds limit");
        }
        buffer.writeVarInt(draft.computerWhitelist().size());
        draft.computerWhitelist().forEach(buffer::writeVarInt);
    }

    /**
     * Applies the optional extension to a base draft. Per-channel fields are read in a separate
     * pass for each version step, and each step overwrites channel i through a with... copy
     * method.
     */
    private static BridgeSnapshotPayload.BridgeDraft readActivationExtension(
            RegistryFriendlyByteBuf buffer, BridgeSnapshotPayload.BridgeDraft draft) {
        // With no bytes left after the base draft, the draft is returned unchanged.
        if (!buffer.isReadable()) return draft;
        // At least five bytes are required, four for the marker int and one for the version.
        // Because of the short-circuit, readInt only runs when those bytes exist.
        if (buffer.readableBytes() < 5 || buffer.readInt() != ACTIVATION_EXTENSION_MAGIC) {
            throw new IllegalArgumentException("Invalid bridge action extension");
        }
        int version = buffer.readUnsignedByte();
        if (version < 1 || version > ACTIVATION_EXTENSION_VERSION) {
            throw new IllegalArgumentException("Unsupported bridge action extension: " + version);
        }
        int count = buffer.readVarInt();
        // Extension entries are matched to base channels by index, so their count must equal the
        // draft's channel count.
        if (count < 0 || count > 64 || count != draft.channels().size()) {
            throw new IllegalArgumentException("Bridge activation-port count does not match draft channels");
        }
        List<BridgeSnapshotPayload.ChannelDraft> channels = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            BridgeSnapshotPayload.ChannelDraft source = draft.channels().get(i);
            BridgeSnapshotPayload.ChannelDraft channel = source.withActivationPort(readPort(buffer));
            // Chart components share the port's per-channel loop, so each channel's port and
            // components sit next to each other on the wire. Every later field uses its own full
            // pass over all channels.
            if (version >= 2) channel = channel.withChartComponents(BridgeSnapshotPayload.readChartComponents(buffer));
            channels.add(channel);
        }
        if (version >= 3) {
            for (int i = 0; i < count; i++) channels.set(i, channels.get(i).withInfiniteRange(buffer.readBoolean()));
        }
        if (version >= 4) {
            for (int i = 0; i < count; i++) {
                channels.set(i, channels.get(i).withTimedActivationSeconds(buffer.readVarInt()));
            }
        }
        List<BridgeScreenPlacement> placements = null;
        // From version 5, a boolean tells whether a placement list follows. If it is absent or
        // false, placements stays null.
        if (version >= 5 && buffer.readBoolean()) {
            int placementCount = buffer.readVarInt();
            if (placementCount < 0 || placementCount > 64) {
                throw new IllegalArgumentException("Invalid bridge screen placement count");
            }
            placements = new ArrayList<>(placementCount);
            for (int i = 0; i < placementCount; i++) {
                UUID channelId = buffer.readUUID();
                int x = buffer.readUnsignedByte();
                int y = buffer.readUnsignedByte();
                int width = buffer.readUnsignedByte();
                int height = buffer.readUnsignedByte();
                // Each rectangle must lie inside a 16-by-16 grid with a size of at least 1. For
                // example, x 10 with width 6 ends at 16 and is accepted, while width 7 reaches 17
                // and is rejected.
                if (x >= 16 || y >= 16 || width < 1 || width > 16 || height < 1 || height > 16
                        || x + width > 16 || y + height > 16) {
                    throw new IllegalArgumentException("Invalid bridge screen rectangle");
                }
                placements.add(new BridgeScreenPlacement(channelId, x, y, width, height));
            }
        }
        if (version >= 6) {
            for (int i = 0; i < count; i++) {
                channels.set(i, channels.get(i).withInteractionEnabled(buffer.readBoolean()));
            }
            for (int i = 0; i < count; i++) {
                channels.set(i, channels.get(i).withShowName(buffer.readBoolean()));
            }
        }
        if (version >= 7) {
            for (int i = 0; i < count; i++) {
                // The map source mask is an unsigned byte before version 10 and a VarInt from
                // version 10. The writer always uses VarInt, which fits because it never writes a
                // version below 19.
                int mask = version >= 10 ? buffer.readVarInt() : buffer.readUnsignedByte();
                channels.set(i, channels.get(i).withMapSourceMask(mask));
            }
        }
        if (version >= 8) {
            for (int i = 0; i < count; i++) {
                channels.set(i, channels.get(i).withDisplayPresets(BridgeSnapshotPayload.readDisplayPresets(buffer)));
            }
        }
        if (version >= 9) {
            for (int i = 0; i < count; i++) {
                channels.set(i, channels.get(i).withShowIdle(buffer.readBoolean()));
            }
        }
        if (version >= 11) {
            for (int i = 0; i < count; i++) {
                channels.set(i, channels.get(i).withDisplayColors(
                        BridgeSnapshotPayload.readDisplayColor(buffer),
                        BridgeSnapshotPayload.readDisplayColor(buffer)));
            }
        }
        if (version >= 12) {
            for (int i = 0; i < count; i++) {
                channels.set(i, channels.get(i).withDisplayOutputSyntax(buffer.readBoolean()));
            }
        }
        // The version-15 colour is read before the version-13 frequency boards. The byte order
        // therefore follows the writer's sequence rather than version number order.
        if (version >= 15) {
            for (int i = 0; i < count; i++) {
                channels.set(i, channels.get(i).withOtherColor(BridgeSnapshotPayload.readDisplayColor(buffer)));
            }
        }
        // Below version 13, the boards already on the base draft are kept.
        List<BridgeFrequencyBoards> frequencyBoards = version >= 13
                ? BridgeSnapshotPayload.readFrequencyBoards(buffer, count)
                : draft.frequencyBoards();
        if (version >= 16) {
            for (int i = 0; i < count; i++) {
                channels.set(i, channels.get(i).withActivateOnScreenEdit(buffer.readBoolean()));
            }
        }
        if (version >= 17) {
            for (int i = 0; i < count; i++) {
                // Condition text is capped at 4096 characters, and writeActivationExtension uses
                // the same cap.
                channels.set(i, channels.get(i).withActivationCondition(buffer.readUtf(4096)));
            }
        }
        if (version >= 18) {
            for (int i = 0; i < count; i++) {
                channels.set(i, channels.get(i).withOutputSignalStrength(buffer.readUtf(4096)));
            }
        }
        if (version >= 19) {
            for (int i = 0; i < count; i++) {
                channels.set(i, channels.get(i)
                        .withDialogueSender(BridgeSnapshotPayload.readDialogueSender(buffer)));
            }
        }
        // These flags are present only in version 20. For a version-19 stream, the extension does
        // not set continuous activation.
        if (version >= 20) {
            for (int i = 0; i < count; i++) {
                channels.set(i, channels.get(i).withContinuousActivation(buffer.readBoolean()));
            }
        }
        // Rebuilds the draft with the updated channels, the placements (null when none were sent)
        // and the frequency boards. All other base fields come from the base draft.
        return new BridgeSnapshotPayload.BridgeDraft(
                channels, draft.customDisplayOrder(), draft.screenEnabled(),
                draft.displayOrder(), draft.computerRead(), draft.computerActivate(),
                draft.computerConfigure(), draft.computerWhitelist(), placements,
                frequencyBoards);
    }

    /**
     * Writes every extension section in the order readActivationExtension consumes them. The only
     * conditional parts are the placement list, guarded by a presence flag, and the version-20
     * trailer.
     */
    private static void writeActivationExtension(
            RegistryFriendlyByteBuf buffer, BridgeSnapshotPayload.BridgeDraft draft) {
        List<BridgeSnapshotPayload.ChannelDraft> channels = draft.channels();
        // If no channel uses continuous activation, version 19 is written and the final flag pass
        // is omitted. The reader then stops before the version-20 block.
        boolean continuous = channels.stream().anyMatch(BridgeSnapshotPayload.ChannelDraft::continuousActivation);
        buffer.writeInt(ACTIVATION_EXTENSION_MAGIC);
        // The version byte must agree with the continuous check, because the reader only looks for
        // the trailing flags at version 20.
        buffer.writeByte(continuous ? ACTIVATION_EXTENSION_VERSION : 19);
        buffer.writeVarInt(channels.size());
        channels.forEach(channel -> {
            writePort(buffer, channel.activationPort());
            BridgeSnapshotPayload.writeChartComponents(buffer, channel.chartComponents());
        });
        channels.forEach(channel -> buffer.writeBoolean(channel.infiniteRange()));
        channels.forEach(channel -> buffer.writeVarInt(channel.timedActivationSeconds()));
        // A null placement list is sent as false, and readActivationExtension turns that back into
        // null.
        buffer.writeBoolean(draft.screenPlacements() != null);
        if (draft.screenPlacements() != null) {
            buffer.writeVarInt(draft.screenPlacements().size());
            for (BridgeScreenPlacement placement : draft.screenPlacements()) {
                buffer.writeUUID(placement.channelId());
                buffer.writeByte(placement.x());
                buffer.writeByte(placement.y());
                buffer.writeByte(placement.width());
                buffer.writeByte(placement.height());
            }
        }
        channels.forEach(channel -> buffer.writeBoolean(channel.interactionEnabled()));
        channels.forEach(channel -> buffer.writeBoolean(channel.showName()));
        // Written as VarInt to match the reader's handling at version 10 and above.
        channels.forEach(channel -> buffer.writeVarInt(channel.mapSourceMask()));
        channels.forEach(channel -> BridgeSnapshotPayload.writeDisplayPresets(
                buffer, channel.displayPresets()));
        channels.forEach(channel -> buffer.writeBoolean(channel.showIdle()));
        channels.forEach(channel -> {
            BridgeSnapshotPayload.writeDisplayColor(buffer, channel.controlColor());
            BridgeSnapshotPayload.writeDisplayColor(buffer, channel.backgroundColor());
        });
        channels.forEach(channel -> buffer.writeBoolean(channel.displayOutputSyntax()));
        channels.forEach(channel -> BridgeSnapshotPayload.writeDisplayColor(
                buffer, channel.otherColor()));
        // The channel count is passed along so the boards are written for the same number of
        // channels the reader will expect.
        BridgeSnapshotPayload.writeFrequencyBoards(
                buffer, draft.frequencyBoards(), channels.size());
        channels.forEach(channel -> buffer.writeBoolean(channel.activateOnScreenEdit()));
        channels.forEach(channel -> buffer.writeUtf(channel.activationCondition(), 4096));
        channels.forEach(channel -> buffer.writeUtf(channel.outputSignalStrength(), 4096));
        channels.forEach(channel -> BridgeSnapshotPayload.writeDialogueSender(
                buffer, channel.dialogueSender()));
        if (continuous) {
            channels.forEach(channel -> buffer.writeBoolean(channel.continuousActivation()));
        }
    }

    /**
     * Java evaluates constructor arguments left to right. The parameter order here is therefore
     * the wire order, and it must match writeChannel call for call.
     */
    private static BridgeSnapshotPayload.ChannelDraft readChannel(RegistryFriendlyByteBuf buffer) {
        return new BridgeSnapshotPayload.ChannelDraft(
                buffer.readUtf(36), buffer.readUtf(16),
                readEnum(buffer, BridgeSnapshotPayload.ChannelKind.values()),
                buffer.readBoolean(), BridgeSnapshotPayload.readChannelValue(buffer), buffer.readDouble(),
                buffer.readBoolean(), buffer.readUtf(128),
                readEnum(buffer, SecondaryMode.values()), buffer.readUtf(128), buffer.readBoolean(),
                buffer.readLong(), buffer.readBoolean(), buffer.readBoolean(), buffer.readVarInt(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readUtf(32), buffer.readUtf(32), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), readPort(buffer),
                readPort(buffer), buffer.readUnsignedByte(),
                readRedstoneBindings(buffer), buffer.readByte(), buffer.readUnsignedByte(),
                buffer.readDouble(), readMapFavorites(buffer)
        );
    }

    private static List<BridgeSnapshotPayload.RedstoneBindingDraft> readRedstoneBindings(
            RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // Binding counts are limited to 112, and writeChannel enforces the same limit before
        // writing.
        if (count < 0 || count > 112) {
            throw new IllegalArgumentException("Invalid bridge redstone binding count: " + count);
        }
        List<BridgeSnapshotPayload.RedstoneBindingDraft> bindings = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            bindings.add(new BridgeSnapshotPayload.RedstoneBindingDraft(
                    buffer.readUtf(8), buffer.readUnsignedByte()));
        }
        return bindings;
    }

    /**
     * Each favourite is three doubles followed by a name of up to 16 characters and a flag, capped
     * at 16 entries.
     */
    private static List<BridgeSnapshotPayload.MapPointView> readMapFavorites(
            RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > 16) {
            throw new IllegalArgumentException("Invalid bridge map favourite count: " + count);
        }
        List<BridgeSnapshotPayload.MapPointView> points = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            points.add(new BridgeSnapshotPayload.MapPointView(
                    buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readUtf(16), buffer.readBoolean()));
        }
        return points;
    }

    /**
     * Writes a channel field by field in the order readChannel consumes it. Enums are written as
     * ordinal bytes, and some numeric values are clamped on the way out.
     */
    private static void writeChannel(RegistryFriendlyByteBuf buffer, BridgeSnapshotPayload.ChannelDraft channel) {
        buffer.writeUtf(channel.id(), 36);
        buffer.writeUtf(channel.name(), 16);
        buffer.writeByte(channel.kind().ordinal());
        buffer.writeBoolean(channel.receiveEnabled());
        BridgeSnapshotPayload.writeChannelValue(buffer, channel.textValue());
        buffer.writeDouble(channel.realValue());
        buffer.writeBoolean(channel.booleanValue());
        buffer.writeUtf(channel.primaryFrequency(), 128);
        buffer.writeByte(channel.secondaryMode().ordinal());
        buffer.writeUtf(channel.secondaryFrequency(), 128);
        buffer.writeBoolean(channel.valuePresent());
        buffer.writeLong(channel.valueRevision());
        buffer.writeBoolean(channel.valueDirty());
        buffer.writeBoolean(channel.displayed());
        buffer.writeVarInt(channel.displayOrder());
        buffer.writeDouble(channel.sensitivity());
        buffer.writeDouble(channel.minimum());
        buffer.writeDouble(channel.maximum());
        buffer.writeUtf(channel.charset(), 32);
        buffer.writeUtf(channel.appearance(), 32);
        buffer.writeBoolean(channel.changeConfirmation());
        buffer.writeBoolean(channel.integerAdjustment());
        buffer.writeBoolean(channel.mapBackgroundHidden());
        buffer.writeBoolean(channel.attachAuth());
        writePort(buffer, channel.receivePort());
        writePort(buffer, channel.publishPort());
        // The boolean strength is clamped to the range 1 to 15. A value of 0 is sent as 1 and a
        // value of 20 is sent as 15.
        buffer.writeByte(Math.max(1, Math.min(15, channel.booleanStrength())));
        if (channel.redstoneBindings().size() > 112) {
            throw new IllegalArgumentException("Bridge channel has too many redstone bindings");
        }
        buffer.writeVarInt(channel.redstoneBindings().size());
        channel.redstoneBindings().forEach(binding -> {
            buffer.writeUtf(binding.side(), 8);
            // Binding strength is clamped to the range 0 to 15 before being written as a byte.
            buffer.writeByte(Math.max(0, Math.min(15, binding.strength())));
        });
        buffer.writeByte(channel.mapZoom());
        buffer.writeByte(channel.mapRotation());
        buffer.writeDouble(channel.mapWorldSpan());
        // The limit is checked before the count is written, so the count never disagrees with the
        // 16-entry cap in readMapFavorites.
        if (channel.mapFavorites().size() > 16) {
            throw new IllegalArgumentException("Bridge channel has too many map favourites");
        }
        buffer.writeVarInt(channel.mapFavorites().size());
        channel.mapFavorites().forEach(point -> {
            buffer.writeDouble(point.x());
            buffer.writeDouble(point.y());
            buffer.writeDouble(point.z());
            buffer.writeUtf(point.name(), 16);
            buffer.writeBoolean(point.customName());
        });
    }

    /**
     * Reads an enabled flag, a signal kind as an ordinal byte, x as an unsigned byte and y as a
     * VarInt, mirroring writePort.
     */
    private static BridgeSnapshotPayload.PortDraft readPort(RegistryFriendlyByteBuf buffer) {
        return new BridgeSnapshotPayload.PortDraft(
                buffer.readBoolean(),
                readEnum(buffer, BridgeSnapshotPayload.SignalKind.values()),
                buffer.readUnsignedByte(), buffer.readVarInt()
        );
    }

    private static void writePort(RegistryFriendlyByteBuf buffer, BridgeSnapshotPayload.PortDraft value) {
        // A null port is written as disabled with REAL kind and coordinates 0,0, so the reader
        // always receives a complete port.
        BridgeSnapshotPayload.PortDraft safe = value == null
                ? new BridgeSnapshotPayload.PortDraft(false, BridgeSnapshotPayload.SignalKind.REAL, 0, 0) : value;
        buffer.writeBoolean(safe.enabled());
        buffer.writeByte(safe.signalKind().ordinal());
        // Both coordinates are clamped to 0 to 112. For example, x 130 is sent as 112 and y -4 is
        // sent as 0. The clamp keeps x within a single unsigned byte.
        buffer.writeByte(Math.max(0, Math.min(112, safe.x())));
        buffer.writeVarInt(Math.max(0, Math.min(112, safe.y())));
    }

    /**
     * Shared enum decoder. An ordinal byte at or beyond the array length is rejected rather than
     * indexed.
     */
    private static <E> E readEnum(RegistryFriendlyByteBuf buffer, E[] values) {
        int id = buffer.readUnsignedByte();
        if (id >= values.length) throw new IllegalArgumentException("Unknown bridge enum: " + id);
        return values[id];
    }

    /**
     * Default draft with no channels, no display order and an empty whitelist. Screen, read and
     * activate are set true, while custom order and configure are false.
     */
    private static BridgeSnapshotPayload.BridgeDraft emptyDraft() {
        return new BridgeSnapshotPayload.BridgeDraft(List.of(), false, true,
                List.of(), true, true, false, List.of());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The wire id of each action is its ordinal. SAVE takes the draft branch in the codec, and
     * every other constant takes the display-id branch.
     */
    public enum Action { SAVE, SELECT_DISPLAY }
}
