/*
 * Carries a bridge's full state as a custom network packet and defines the channel, port and draft
 * records that the state is built from. Encoding writes a fixed base section first and then a
 * marked, versioned extension. Decoding reads the base channels, then upgrades each one with
 * whichever extension fields the stream's version carries. Compact constructors clamp, trim,
 * default or reject incoming values, so records built from the wire and records built in code hold
 * the same normalized shapes. The draft records mirror the views, but some of their limits throw
 * instead of truncating.
 */
package com.daltedex.network.bridge;

import com.daltedex.DalteDex;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeChartComponent;
import com.daltedex.bridge.model.BridgeDialogueSender;
import com.daltedex.bridge.model.BridgeDisplayColors;
import com.daltedex.bridge.model.BridgeDisplayPresets;
import com.daltedex.bridge.model.BridgeFrequencyBoards;
import com.daltedex.bridge.model.BridgeMapFavorite;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.SecondaryMode;
import com.daltedex.network.ChannelTextCodec;
import com.daltedex.network.FrequencyExpression;
import com.daltedex.structured.StructuredDiagnostic;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Immutable snapshot record. After the compact constructor runs, every list component is an
 * immutable copy. Channels, display order and screen placements keep only their first 64 entries.
 * Frequency boards stay null, meaning absent, or must match the kept channel count exactly.
 */
public record BridgeSnapshotPayload(BlockPos pos, long sessionToken, long revision, boolean canWrite,
                                     List<ChannelView> channels, String selectedDisplayId, String credentialTitle,
                                     String owner, String frequency, boolean customDisplayOrder, boolean screenEnabled,
                                     List<String> displayOrder,
                                     String statusKey, boolean canManageComputer, boolean computerRead,
                                     boolean computerActivate, boolean computerConfigure,
                                     List<Integer> computerWhitelist, int layoutWidth, int layoutHeight,
                                     List<BridgeScreenPlacement> screenPlacements,
                                     List<BridgeFrequencyBoards> frequencyBoards) implements CustomPacketPayload {
    /**
     * Shared upper bound for channels, display-order entries, screen placements, activation ports
     * and frequency-board pairs. Decoding throws when a count goes above it, while the snapshot
     * constructor quietly truncates longer lists to this size.
     */
    public static final int MAX_CHANNELS = 64;
    /**
     * Per-channel cap on redstone bindings. readChannel rejects a larger count outright, and
     * ChannelView's constructor keeps only the first 112 entries of a longer list.
     */
    public static final int MAX_REDSTONE_BINDINGS = 112;
    /**
     * Cap on computer IDs in the whitelist. It is enforced both when reading, through readCount,
     * and in validateComputerWhitelist, which throws rather than truncating.
     */
    public static final int MAX_COMPUTER_WHITELIST = 32;
    /**
     * Marker int written directly after the base section. If bytes follow the base section but do
     * not begin with this value, decoding throws, so stray trailing bytes are never parsed as
     * extension fields.
     */
    private static final int ACTIVATION_EXTENSION_MAGIC = 0x41464E50;
    /**
     * Highest extension version this reader accepts. The writer emits it only when some channel
     * needs the trailing continuous-activation booleans; otherwise it writes version 19.
     */
    private static final int ACTIVATION_EXTENSION_VERSION = 20;
    /**
     * Size budget for each frequency-board NBT tag, passed to NbtAccounter: 64 × 1024 = 65536
     * bytes per pair.
     */
    private static final long MAX_FREQUENCY_BOARD_TAG_BYTES = 64L * 1024L;

    /**
     * Packet type built from DalteDex.id("bridge_snapshot"). type() returns this same instance.
     */
    public static final Type<BridgeSnapshotPayload> TYPE =
            new Type<>(DalteDex.id("bridge_snapshot"));

    /**
     * Hand-written codec. The reads in decode must match writeLegacy followed by
     * writeActivationExtension field for field, because nothing on the wire names a field.
     * Inserting a read or write in one place only shifts every later value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BridgeSnapshotPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public BridgeSnapshotPayload decode(RegistryFriendlyByteBuf buf) {
                    var originalPos = buf.readBlockPos();
                    var originalToken = buf.readLong();
                    var originalRevision = buf.readLong();
                    var originalCanWrite = buf.readBoolean();
                    // The count is checked against 64 before the list is allocated, so the
                    // ArrayList capacity is bounded. A negative or larger count throws
                    // IllegalArgumentException.
                    var count = readCount(buf, MAX_CHANNELS, "channels");
                    // Each base channel is read through readChannel. At this point it carries only
                    // base fields, and every extension field holds the defaults of the constructor
                    // chain.
                    var channels = new ArrayList<ChannelView>(count);
                    for (var index = 0; index < count; index++) channels.add(readChannel(buf));
                    // These readUtf limits of 36, 64, 64 and 128 match the limits the writer uses
                    // for the same strings, so any string the writer accepts can be read back.
                    var originalSelected = buf.readUtf(36);
                    var originalTitle = buf.readUtf(64);
                    var originalOwner = buf.readUtf(64);
                    var originalFrequency = buf.readUtf(128);
                    var originalCustom = buf.readBoolean();
                    var originalScreenEnabled = buf.readBoolean();
                    // The display-order limit of 64 is the same value as MAX_CHANNELS, written as
                    // a literal. Each entry is read with the 36-character limit used for channel
                    // IDs.
                    var displayCount = readCount(buf, 64, "display order");
                    var order = new ArrayList<String>(displayCount);
                    for (var index = 0; index < displayCount; index++) order.add(buf.readUtf(36));
                    var originalStatus = buf.readUtf(128);
                    var originalCanManageComputer = buf.readBoolean();
                    var originalComputerRead = buf.readBoolean();
                    var originalComputerActivate = buf.readBoolean();
                    var originalComputerConfigure = buf.readBoolean();
                    // The whitelist read throws on any negative or repeated ID, which rejects the
                    // whole packet rather than dropping the bad entry.
                    var originalComputerWhitelist = readComputerWhitelist(buf);
                    // Replaces the base channels with upgraded copies and supplies layout size,
                    // placements and frequency boards. If the buffer is already empty here,
                    // defaults come back instead.
                    var snapshotLayout = readActivationExtension(buf, channels);
                    // The canonical constructor normalizes again, so a decoded snapshot passes
                    // through the same clamps and checks as one built in code.
                    return new BridgeSnapshotPayload(
                            originalPos, originalToken, originalRevision, originalCanWrite,
                            snapshotLayout.channels(), originalSelected,
                            originalTitle, originalOwner, originalFrequency, originalCustom,
                            originalScreenEnabled, order,
                            originalStatus, originalCanManageComputer, originalComputerRead, originalComputerActivate,
                            originalComputerConfigure, originalComputerWhitelist, snapshotLayout.width(),
                            snapshotLayout.height(), snapshotLayout.placements(), snapshotLayout.frequencyBoards());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf,
                                   BridgeSnapshotPayload value) {
                    // The base section must come first. The decoder reads it unconditionally and
                    // only then looks for the extension marker in whatever bytes remain.
                    writeLegacy(buf, value);
                    writeActivationExtension(buf, value);
                }
            };

    /**
     * Normalizes every component before the record fields are assigned. The order matters because
     * the frequency-board check at the end uses the size of the already truncated channel list.
     */
    public BridgeSnapshotPayload {
        // Null becomes an empty list, and a longer list keeps its first 64 channels. For example,
        // 70 channels become 64, and the last 6 are dropped without an error.
        channels = List.copyOf(channels == null ? List.of() : channels.subList(0, Math.min(MAX_CHANNELS, channels.size())));
        // clean removes ISO control characters and cuts the text to the given number of UTF-16
        // units, so these strings can never exceed the limits used by writeUtf.
        selectedDisplayId = clean(selectedDisplayId, 36);
        credentialTitle = clean(credentialTitle, 64);
        owner = clean(owner, 64);
        // The snapshot frequency goes through FrequencyExpression.normalize, the same
        // normalization that channel frequencies get inside boundedFrequency.
        frequency = FrequencyExpression.normalize(frequency);
        displayOrder = List.copyOf(displayOrder == null ? List.of() : displayOrder.subList(0, Math.min(MAX_CHANNELS, displayOrder.size())));
        // Throws when there are more than 32 entries, a null entry, a negative ID or a duplicate.
        // A null list becomes empty.
        computerWhitelist = validateComputerWhitelist(computerWhitelist);
        statusKey = clean(statusKey, 128);
        // Layout dimensions are clamped into 1..16. For example, a width of 0 becomes 1 and a
        // width of 20 becomes 16, which keeps each value inside the single byte the writer uses.
        layoutWidth = Math.max(1, Math.min(16, layoutWidth));
        layoutHeight = Math.max(1, Math.min(16, layoutHeight));
        // Placements are only truncated here. Bounds against the layout are checked only when
        // reading the extension, where out-of-range placements are dropped.
        screenPlacements = List.copyOf(screenPlacements == null ? List.of() : screenPlacements.subList(0, Math.min(MAX_CHANNELS, screenPlacements.size())));
        // A null board list stays null. Otherwise its size must equal the kept channel count, so
        // passing 70 channels and 70 boards throws, because only 64 channels remain.
        frequencyBoards = validateFrequencyBoards(frequencyBoards, channels.size());
    }

    /**
     * Builds a snapshot without frequency boards. Passing null makes the encoder write a false
     * presence flag, and no boards are decoded on the other side.
     */
    public BridgeSnapshotPayload(BlockPos pos, long sessionToken, long revision, boolean canWrite,
                                 List<ChannelView> channels, String selectedDisplayId,
                                 String credentialTitle, String owner, String frequency,
                                 boolean customDisplayOrder, boolean screenEnabled, List<String> displayOrder,
                                 String statusKey, boolean canManageComputer, boolean computerRead,
                                 boolean computerActivate, boolean computerConfigure,
                                 List<Integer> computerWhitelist,
                                 int layoutWidth, int layoutHeight,
                                 List<BridgeScreenPlacement> screenPlacements) {
        this(pos, sessionToken, revision, canWrite, channels, selectedDisplayId, credentialTitle, owner,
                frequency, customDisplayOrder, screenEnabled, displayOrder, statusKey, canManageComputer, computerRead,
                computerActivate, computerConfigure, computerWhitelist, layoutWidth, layoutHeight, screenPlacements, null);
    }

    /**
     * Builds a snapshot with a 1×1 layout and no screen placements, then continues through the
     * constructor above, so frequency boards are also absent.
     */
    public BridgeSnapshotPayload(BlockPos pos, long sessionToken, long revision, boolean canWrite,
                                 List<ChannelView> channels, String selectedDisplayId,
                                 String credentialTitle, String owner, String frequency,
                                 boolean customDisplayOrder, boolean screenEnabled, List<String> displayOrder,
                                 String statusKey, boolean canManageComputer, boolean computerRead,
                                 boolean computerActivate, boolean computerConfigure, List<Integer> computerWhitelist) {
        this(pos, sessionToken, revision, canWrite, channels, selectedDisplayId, credentialTitle, owner,
                frequency, customDisplayOrder, screenEnabled, displayOrder, statusKey, canManageComputer, computerRead,
                computerActivate, computerConfigure, computerWhitelist, 1, 1, List.of());
    }

    /**
     * Shortest form. It enables the screen and sets computer read and activate to true, computer
     * configure and computer management to false, and leaves the whitelist empty.
     */
    public BridgeSnapshotPayload(BlockPos pos, long sessionToken, long revision, boolean canWrite,
                                 List<ChannelView> channels, String selectedDisplayId,
                                 String credentialTitle, String owner, String frequency,
                                 boolean customDisplayOrder, List<String> displayOrder,
                                 String statusKey) {
        this(pos, sessionToken, revision, canWrite, channels, selectedDisplayId, credentialTitle, owner,
                frequency, customDisplayOrder, true, displayOrder, statusKey, false, true, true, false, List.of());
    }

    /**
     * Returns a copy that keeps only position, session token and revision. Write access is off,
     * every string and list is empty, and the defaults of the shortest constructor apply,
     * including a 1×1 layout and no frequency boards.
     */
    public BridgeSnapshotPayload openingView() {
        return new BridgeSnapshotPayload(pos, sessionToken, revision, false, List.of(), "", "", "",
                "", false, List.of(), "");
    }

    /**
     * Writes the base section. It relies on the constructor having already trimmed strings and
     * lists, so the length limits passed to writeUtf match the reader's limits of 36, 64 and 128.
     */
    static void writeLegacy(RegistryFriendlyByteBuf buf, BridgeSnapshotPayload value) {
        buf.writeBlockPos(value.pos);
        buf.writeLong(value.sessionToken);
        buf.writeLong(value.revision);
        buf.writeBoolean(value.canWrite);
        // Each list is written as a VarInt count followed by its elements. The channel count is at
        // most 64 because the constructor truncated the list.
        buf.writeVarInt(value.channels.size());
        value.channels.forEach(channel -> writeChannel(buf, channel));
        buf.writeUtf(value.selectedDisplayId, 36);
        buf.writeUtf(value.credentialTitle, 64);
        buf.writeUtf(value.owner, 64);
        buf.writeUtf(value.frequency, 128);
        buf.writeBoolean(value.customDisplayOrder);
        buf.writeBoolean(value.screenEnabled);
        buf.writeVarInt(value.displayOrder.size());
        // Display-order entries reuse the 36-character ID limit, matching the decode loop that
        // reads them back.
        value.displayOrder.forEach(id -> buf.writeUtf(id, 36));
        buf.writeUtf(value.statusKey, 128);
        buf.writeBoolean(value.canManageComputer);
        buf.writeBoolean(value.computerRead);
        buf.writeBoolean(value.computerActivate);
        buf.writeBoolean(value.computerConfigure);
        // The whitelist is validated again on write, so a value that bypassed the constructor
        // still cannot put an over-long or duplicate list on the wire.
        writeComputerWhitelist(buf, value.computerWhitelist);
    }

    /**
     * Rebuilds each channel by applying the extension fields in ascending version order. Apart
     * from the first block, each field group is stored as one pass over all channels: every
     * channel's value for one field, then every channel's value for the next field.
     */
    private static LayoutData readActivationExtension(RegistryFriendlyByteBuf buf, List<ChannelView> originalChannels) {
        // An empty remainder means the stream has no extension. Channels keep their constructor
        // defaults, and the result has a 1×1 layout, no placements and null boards.
        if (!buf.isReadable()) return new LayoutData(List.copyOf(originalChannels), 1, 1, List.of(), null);
        // Five bytes are needed: four for the marker int and one for the version byte. Because of
        // the short-circuit, readInt runs only when those bytes exist, and a wrong marker throws.
        if (buf.readableBytes() < 5 || buf.readInt() != ACTIVATION_EXTENSION_MAGIC)
            throw new IllegalArgumentException("Invalid bridge snapshot extension");
        // Versions from 1 to 20 are accepted. A version of 0 or above 20 throws, since the reader
        // cannot know the layout of unknown fields.
        var originalVersion = buf.readUnsignedByte();
        if (originalVersion < 1 || originalVersion > ACTIVATION_EXTENSION_VERSION)
            throw new IllegalArgumentException("Unsupported bridge snapshot extension: " + originalVersion);
        // The extension carries one activation-port entry per base channel. A count that differs
        // from the decoded channel count throws instead of pairing ports with the wrong channels.
        var originalActivationPortCount = readCount(buf, MAX_CHANNELS, "activation ports");
        if (originalActivationPortCount != originalChannels.size())
            throw new IllegalArgumentException("Bridge activation-port count does not match channels");
        var upgradedChannels = new ArrayList<ChannelView>(originalActivationPortCount);
        for (var index = 0; index < originalActivationPortCount; index++) {
            // Unlike the later field groups, version 1 and version 2 data are interleaved per
            // channel: the port, then, from version 2 on, that channel's chart components. This
            // matches the writer's single loop.
            var activationPort = readPort(buf);
            var upgradedChannel = originalChannels.get(index).withActivationPort(activationPort);
            if (originalVersion >= 2)
                upgradedChannel = upgradedChannel.withChartComponents(readChartComponents(buf));
            upgradedChannels.add(upgradedChannel);
        }
        // Version 3 adds one infinite-range boolean per channel, read in channel order.
        if (originalVersion >= 3) {
            for (var index = 0; index < originalActivationPortCount; index++) {
                upgradedChannels.set(index, upgradedChannels.get(index).withInfiniteRange(buf.readBoolean()));
            }
        }
        if (originalVersion >= 4) {
            for (var index = 0; index < originalActivationPortCount; index++) {
                var channel = upgradedChannels.get(index);
                // Version 4 block per channel: rule source of up to 4096 characters, revision,
                // diagnostic index, detail of up to 256 characters, and preview text. A negative
                // revision is raised to 0.
                var outputRuleSource = buf.readUtf(4096);
                var outputRuleRevision = Math.max(0L, buf.readLong());
                var diagnosticIndex = buf.readUnsignedByte();
                // An index past the end of the diagnostic enum maps to INVALID_EXPRESSION instead
                // of failing the packet, so only the diagnostic is replaced and the rest of the
                // stream is still read.
                var outputRuleDiagnostic = diagnosticIndex < StructuredDiagnostic.values().length
                        ? StructuredDiagnostic.values()[diagnosticIndex]
                        : StructuredDiagnostic.INVALID_EXPRESSION;
                var outputRuleDetail = buf.readUtf(256);
                // The preview goes through readChannelValue, so unsafe characters in it throw just
                // as they would in a text value.
                var outputRulePreview = readChannelValue(buf);
                upgradedChannels.set(index, channel.withOutputRule(
                        outputRuleSource, outputRuleRevision, outputRuleDiagnostic, outputRuleDetail, outputRulePreview));
            }
        }
        // Version 5 adds a VarInt of timed-activation seconds per channel. The ChannelView
        // constructor then clamps it through BridgeChannel.clampTimedActivationSeconds.
        if (originalVersion >= 5) {
            for (var index = 0; index < originalActivationPortCount; index++) {
                upgradedChannels.set(index, upgradedChannels.get(index)
                        .withTimedActivationSeconds(buf.readVarInt()));
            }
        }
        List<BridgeScreenPlacement> screenPlacements = List.of();
        var layoutWidth = 1;
        var layoutHeight = 1;
        // Version 6 adds the screen layout: width and height as unsigned bytes, each clamped into
        // 1..16, followed by the placement list.
        if (originalVersion >= 6) {
            layoutWidth = Math.max(1, Math.min(16, buf.readUnsignedByte()));
            layoutHeight = Math.max(1, Math.min(16, buf.readUnsignedByte()));
            // The placement count is capped at 64 before the loop runs, matching the constructor's
            // truncation limit.
            var placementCount = readCount(buf, MAX_CHANNELS, "screen placements");
            var placements = new ArrayList<BridgeScreenPlacement>(placementCount);
            for (var index = 0; index < placementCount; index++) {
                try {
                    // All five fields are read before any check, so a placement that is later
                    // discarded has still consumed its bytes and the stream stays aligned.
                    var channelId = buf.readUUID();
                    var x = buf.readUnsignedByte();
                    var y = buf.readUnsignedByte();
                    var width = buf.readUnsignedByte();
                    var height = buf.readUnsignedByte();
                    // A placement is kept only if it fits inside the layout. For example, in a 4×3
                    // layout, x=2 with width 2 fits because 2+2 ≤ 4, but x=3 with width 2 is
                    // dropped because 3+2 > 4.
                    if (width > 0 && width <= layoutWidth && height > 0 && height <= layoutHeight
                            && x + width <= layoutWidth && y + height <= layoutHeight) {
                        placements.add(new BridgeScreenPlacement(channelId, x, y, width, height));
                    }
                } catch (IllegalArgumentException ignored) {
                    // Placements the model rejects are skipped.
                }
            }
            screenPlacements = List.copyOf(placements);
        }
        // Version 7 stores two separate passes: first every channel's interaction flag, then every
        // channel's show-name flag. They cannot be merged into one loop without changing the byte
        // order.
        if (originalVersion >= 7) {
            for (var index = 0; index < originalActivationPortCount; index++) {
                upgradedChannels.set(index, upgradedChannels.get(index)
                        .withInteractionEnabled(buf.readBoolean()));
            }
            for (var index = 0; index < originalActivationPortCount; index++) {
                upgradedChannels.set(index, upgradedChannels.get(index)
                        .withShowName(buf.readBoolean()));
            }
        }
        // The map-source mask is one unsigned byte in versions 8 to 10 and a VarInt from version
        // 11 on. For example, a mask of 300 fits only in the VarInt form.
        if (originalVersion >= 8) {
            for (var index = 0; index < originalActivationPortCount; index++) {
                upgradedChannels.set(index, upgradedChannels.get(index)
                        .withMapSourceMask(originalVersion >= 11 ? buf.readVarInt() : buf.readUnsignedByte()));
            }
        }
        // Version 9 adds a display-preset list per channel. readDisplayPresets enforces a limit of
        // 32 entries and a total code-point budget.
        if (originalVersion >= 9) {
            for (var index = 0; index < originalActivationPortCount; index++) {
                upgradedChannels.set(index, upgradedChannels.get(index)
                        .withDisplayPresets(readDisplayPresets(buf)));
            }
        }
        if (originalVersion >= 10) {
            for (var index = 0; index < originalActivationPortCount; index++) {
                upgradedChannels.set(index, upgradedChannels.get(index)
                        .withShowIdle(buf.readBoolean()));
            }
        }
        // Version 12 adds two colours per channel in a fixed order: control colour, then
        // background colour. Each colour is shifted by one on the wire.
        if (originalVersion >= 12) {
            for (var index = 0; index < originalActivationPortCount; index++) {
                upgradedChannels.set(index, upgradedChannels.get(index).withDisplayColors(
                        readDisplayColor(buf), readDisplayColor(buf)));
            }
        }
        // Version 13 sets or clears bit 0x1000 of the mask already set in version 8. It must run
        // after that step, or the mask read from the stream would overwrite it.
        if (originalVersion >= 13) {
            for (var index = 0; index < originalActivationPortCount; index++) {
                upgradedChannels.set(index, upgradedChannels.get(index).withDisplayOutputSyntax(buf.readBoolean()));
            }
        }
        // Version 15 data is read before version 14 data because the writer emits the other colour
        // ahead of the frequency boards. A version-14 stream skips this block, and its boards
        // follow directly.
        if (originalVersion >= 15) {
            for (var index = 0; index < originalActivationPortCount; index++) {
                upgradedChannels.set(index, upgradedChannels.get(index).withOtherColor(readDisplayColor(buf)));
            }
        }
        // Versions below 14 leave boards null. From 14 on, a presence flag decides whether exactly
        // one tag per channel follows.
        var frequencyBoards = originalVersion >= 14
                ? readFrequencyBoards(buf, originalActivationPortCount) : null;
        // Versions 16 to 20 each add one per-channel pass, in this order: activate-on-screen-edit
        // flag, activation condition, output signal strength, dialogue sender and
        // continuous-activation flag.
        if (originalVersion >= 16) {
            for (var index = 0; index < originalActivationPortCount; index++) {
                upgradedChannels.set(index, upgradedChannels.get(index).withActivateOnScreenEdit(buf.readBoolean()));
            }
        }
        if (originalVersion >= 17) {
            for (var index = 0; index < originalActivationPortCount; index++) {
                upgradedChannels.set(index, upgradedChannels.get(index)
                        .withActivationCondition(buf.readUtf(4096)));
            }
        }
        if (originalVersion >= 18) {
            for (var index = 0; index < originalActivationPortCount; index++) {
                upgradedChannels.set(index, upgradedChannels.get(index)
                        .withOutputSignalStrength(buf.readUtf(4096)));
            }
        }
        if (originalVersion >= 19) {
            for (var index = 0; index < originalActivationPortCount; index++) {
                upgradedChannels.set(index, upgradedChannels.get(index)
                        .withDialogueSender(readDialogueSender(buf)));
            }
        }
        // The continuous-activation booleans exist only when the writer chose version 20. With
        // version 19 this block is skipped and the flag keeps its default of false.
        if (originalVersion >= 20) {
            for (var index = 0; index < originalActivationPortCount; index++) {
                upgradedChannels.set(index, upgradedChannels.get(index)
                        .withContinuousActivation(buf.readBoolean()));
            }
        }
        // Channels are copied into an immutable list. Layout values are already clamped, and
        // placements are already filtered to those that fit.
        return new LayoutData(List.copyOf(upgradedChannels), layoutWidth, layoutHeight, screenPlacements, frequencyBoards);
    }

    /**
     * Always writes every field through version 19, plus the version-20 block when it is needed.
     * The passes follow readActivationExtension's order exactly, including other colour before
     * frequency boards.
     */
    private static void writeActivationExtension(RegistryFriendlyByteBuf buf, BridgeSnapshotPayload snapshot) {
        var snapshotChannels = snapshot.channels();
        // Scans all channels once. The result chooses both the version byte and whether the
        // trailing continuous-activation block is written, and the two must agree.
        var continuousActivation = snapshotChannels.stream().anyMatch(ChannelView::continuousActivation);
        buf.writeInt(ACTIVATION_EXTENSION_MAGIC);
        // For example, with three channels and none marked continuous, the writer emits version 19
        // with no trailing booleans, and the reader leaves every continuous-activation flag false.
        buf.writeByte(continuousActivation ? ACTIVATION_EXTENSION_VERSION : 19);
        buf.writeVarInt(snapshotChannels.size());
        // Port and chart components are written together per channel, matching the reader's
        // combined loop for versions 1 and 2.
        snapshotChannels.forEach(channel -> {
            writePort(buf, channel.activationPort());
            writeChartComponents(buf, channel.chartComponents());
        });
        snapshotChannels.forEach(channel -> buf.writeBoolean(channel.infiniteRange()));
        snapshotChannels.forEach(channel -> {
            buf.writeUtf(channel.outputRuleSource(), 4096);
            buf.writeLong(channel.outputRuleRevision());
            // The diagnostic is sent as its ordinal in one byte. The reader maps any ordinal it
            // does not know to INVALID_EXPRESSION.
            buf.writeByte(channel.outputRuleDiagnostic().ordinal());
            buf.writeUtf(channel.outputRuleDetail(), 256);
            writeChannelValue(buf, channel.outputRulePreview());
        });
        snapshotChannels.forEach(channel -> buf.writeVarInt(channel.timedActivationSeconds()));
        // Width and height fit one byte because the constructor clamps them into 1..16. The reader
        // clamps again into the same range.
        buf.writeByte(snapshot.layoutWidth());
        buf.writeByte(snapshot.layoutHeight());
        // Placements are written as stored. Any that do not fit the layout are dropped by the
        // reader's bounds check rather than here.
        buf.writeVarInt(snapshot.screenPlacements().size());
        for (var placement : snapshot.screenPlacements()) {
            buf.writeUUID(placement.channelId());
            buf.writeByte(placement.x());
            buf.writeByte(placement.y());
            buf.writeByte(placement.width());
            buf.writeByte(placement.height());
        }
        snapshotChannels.forEach(channel -> buf.writeBoolean(channel.interactionEnabled()));
        snapshotChannels.forEach(channel -> buf.writeBoolean(channel.showName()));
        // The mask is always written as a VarInt, which matches readers handling version 11 or
        // later, and every version this writer emits is 19 or 20.
        snapshotChannels.forEach(channel -> buf.writeVarInt(channel.mapSourceMask()));
        snapshotChannels.forEach(channel -> writeDisplayPresets(buf, channel.displayPresets()));
        snapshotChannels.forEach(channel -> buf.writeBoolean(channel.showIdle()));
        // Control colour first, then background colour, per channel. writeDisplayColor throws for
        // a value that BridgeDisplayColors rejects.
        snapshotChannels.forEach(channel -> {
            writeDisplayColor(buf, channel.controlColor());
            writeDisplayColor(buf, channel.backgroundColor());
        });
        snapshotChannels.forEach(channel -> buf.writeBoolean(channel.displayOutputSyntax()));
        // Other colour must be written before the boards, because the reader handles version 15
        // before version 14.
        snapshotChannels.forEach(channel -> writeDisplayColor(buf, channel.otherColor()));
        // Writes a presence flag and then one tag per channel. Boards whose count differs from the
        // channel count throw here instead of producing a stream the reader would reject.
        writeFrequencyBoards(buf, snapshot.frequencyBoards(), snapshotChannels.size());
        snapshotChannels.forEach(channel -> buf.writeBoolean(channel.activateOnScreenEdit()));
        snapshotChannels.forEach(channel -> buf.writeUtf(channel.activationCondition(), 4096));
        snapshotChannels.forEach(channel -> buf.writeUtf(channel.outputSignalStrength(), 4096));
        // Dialogue senders go last in the version-19 layout, immediately before the optional
        // continuous-activation block.
        snapshotChannels.forEach(channel -> writeDialogueSender(buf, channel.dialogueSender()));
        if (continuousActivation) {
            snapshotChannels.forEach(channel -> buf.writeBoolean(channel.continuousActivation()));
        }
    }

    /**
     * Reads avatar then name, with limits of 320 and 128 characters that match
     * writeDialogueSender.
     */
    static BridgeDialogueSender readDialogueSender(RegistryFriendlyByteBuf buf) {
        return new BridgeDialogueSender(buf.readUtf(320), buf.readUtf(128));
    }

    /**
     * The argument order must match readDialogueSender: avatar first, then name.
     */
    static void writeDialogueSender(RegistryFriendlyByteBuf buf, BridgeDialogueSender sender) {
        buf.writeUtf(sender.avatar(), 320);
        buf.writeUtf(sender.name(), 128);
    }

    /**
     * A false flag returns null, meaning no boards. Otherwise exactly channelCount tags follow,
     * one per channel, and the resulting list is immutable.
     */
    static List<BridgeFrequencyBoards> readFrequencyBoards(RegistryFriendlyByteBuf buf, int channelCount) {
        if (!buf.readBoolean()) return null;
        var boards = new ArrayList<BridgeFrequencyBoards>(channelCount);
        for (var index = 0; index < channelCount; index++) {
            // Each tag gets its own NbtAccounter limited to 65536 bytes, so a single oversized tag
            // fails the read while other tags keep their own budgets.
            var tag = buf.readNbt(NbtAccounter.create(MAX_FREQUENCY_BOARD_TAG_BYTES));
            if (tag instanceof CompoundTag pairTag) {
                boards.add(BridgeFrequencyBoards.fromTag(pairTag));
            } else {
                throw new IllegalArgumentException("Missing or invalid bridge frequency-board pair");
            }
        }
        return List.copyOf(boards);
    }

    /**
     * Validates before writing, so the flag and the tag count always agree with the channel count
     * the reader will use.
     */
    static void writeFrequencyBoards(RegistryFriendlyByteBuf buf, List<BridgeFrequencyBoards> boards, int channelCount) {
        var validated = validateFrequencyBoards(boards, channelCount);
        buf.writeBoolean(validated != null);
        if (validated != null) {
            validated.forEach(pair -> buf.writeNbt(pair.toTag()));
        }
    }

    /**
     * Null passes through as null, which every caller treats as boards being absent. Any non-null
     * list must contain exactly one pair per channel.
     */
    private static List<BridgeFrequencyBoards> validateFrequencyBoards(List<BridgeFrequencyBoards> boards, int channelCount) {
        if (boards == null) return null;
        // The 64 bound matters for BridgeDraft, whose channel list is not truncated. For example,
        // a draft with 70 channels and 70 boards passes the equality test but fails this check.
        if (boards.size() != channelCount || boards.size() > MAX_CHANNELS) {
            throw new IllegalArgumentException("Frequency-board pair count does not match channels");
        }
        // List.copyOf makes the stored list immutable, and it also throws on a null element.
        return List.copyOf(boards);
    }

    /**
     * The wire value is the colour plus one, and any value from 0 to 0x1000000 is accepted. For
     * example, 0 decodes to -1 and 0x1000000 decodes to 0xFFFFFF.
     */
    static int readDisplayColor(RegistryFriendlyByteBuf buf) {
        var encoded = buf.readVarInt();
        if (encoded < 0 || encoded > 0x1_000_000) {
            throw new IllegalArgumentException("Invalid bridge display colour");
        }
        // The one-step shift lets -1 travel as a non-negative VarInt, 0, instead of a negative
        // number.
        return encoded - 1;
    }

    static void writeDisplayColor(RegistryFriendlyByteBuf buf, int colour) {
        // The colour is validated by BridgeDisplayColors.requireRgbOrInherited before the shift,
        // so only values that validator accepts get the plus-one encoding.
        buf.writeVarInt(BridgeDisplayColors.requireRgbOrInherited(colour) + 1);
    }

    /**
     * Reads up to 32 presets within a budget of 8192 code points. Every preset after the first
     * also costs one more unit. For example, three presets of 10 code points cost 10 + 11 + 11 =
     * 32.
     */
    static List<String> readDisplayPresets(RegistryFriendlyByteBuf buf) {
        var count = readCount(buf, 32, "display presets");
        var presets = new ArrayList<String>(count);
        var nextBudget = 8192;
        for (var index = 0; index < count; index++) {
            var preset = readChannelValue(buf);
            nextBudget -= preset.codePointCount(0, preset.length()) + (index == 0 ? 0 : 1);
            // The budget is checked after every preset, so the read stops as soon as it goes
            // negative instead of decoding the rest of the list first.
            if (nextBudget < 0) throw new IllegalArgumentException("Bridge display preset budget exceeded");
            presets.add(preset);
        }
        // The presets are validated against the fixed appearance string "logistics" here.
        // ChannelView's constructor validates them again against the channel's own appearance.
        return BridgeDisplayPresets.validate(presets, "logistics");
    }

    static void writeDisplayPresets(RegistryFriendlyByteBuf buf, List<String> presets) {
        // Validation uses the same "logistics" argument as the reader, so whatever is written here
        // passes readDisplayPresets' final validation.
        var validated = BridgeDisplayPresets.validate(presets, "logistics");
        buf.writeVarInt(validated.size());
        validated.forEach(preset -> writeChannelValue(buf, preset));
    }

    /**
     * Decode-side whitelist. It throws on the first negative or repeated ID; for example, [3, 3]
     * fails on the second 3. Otherwise it keeps the wire order.
     */
    private static List<Integer> readComputerWhitelist(RegistryFriendlyByteBuf buf) {
        var count = readCount(buf, MAX_COMPUTER_WHITELIST, "computer whitelist");
        var result = new ArrayList<Integer>(count);
        var seen = new HashSet<Integer>();
        for (var index = 0; index < count; index++) {
            var computerId = buf.readVarInt();
            // HashSet.add returns false for an ID already seen, which is how duplicates are
            // detected within the same test as negative values.
            if (computerId < 0 || !seen.add(computerId)) {
                throw new IllegalArgumentException("Invalid or duplicate ComputerID: " + computerId);
            }
            result.add(computerId);
        }
        return List.copyOf(result);
    }

    /**
     * The whitelist goes through the same validator as the constructor, then its size and each ID
     * are written as VarInts.
     */
    private static void writeComputerWhitelist(RegistryFriendlyByteBuf buf, List<Integer> value) {
        var validated = validateComputerWhitelist(value);
        buf.writeVarInt(validated.size());
        validated.forEach(buf::writeVarInt);
    }

    /**
     * Null becomes empty. Otherwise the size limit is checked first, then every entry is checked
     * for null, a negative value or a duplicate.
     */
    private static List<Integer> validateComputerWhitelist(List<Integer> value) {
        var source = value == null ? List.<Integer>of() : value;
        if (source.size() > MAX_COMPUTER_WHITELIST) {
            throw new IllegalArgumentException("ComputerID whitelist exceeds limit");
        }
        // LinkedHashSet keeps first-seen order, so [5, 2, 9] comes back as [5, 2, 9]. A duplicate
        // never reaches the result because it throws first.
        var unique = new LinkedHashSet<Integer>();
        for (var computerId : source) {
            if (computerId == null || computerId < 0 || !unique.add(computerId)) {
                throw new IllegalArgumentException("Invalid or duplicate ComputerID: " + computerId);
            }
        }
        return List.copyOf(unique);
    }

    /**
     * Reads one base channel in the same order writeChannel uses. It builds the channel through
     * the constructor without extension fields, so the activation port, charts, rule, colours and
     * later fields hold chain defaults until the extension applies them.
     */
    private static ChannelView readChannel(RegistryFriendlyByteBuf buf) {
        var id = buf.readUtf(36);
        var name = buf.readUtf(16);
        // readEnum rejects an ordinal past the end of ChannelKind, so an unknown channel kind
        // fails the decode.
        var kind = readEnum(buf, ChannelKind.values(), "channel kind");
        var receiveEnabled = buf.readBoolean();
        var active = buf.readBoolean();
        // The strength is read unsigned. The constructor then clamps it into 0..15.
        var strength = buf.readUnsignedByte();
        var textValue = readChannelValue(buf);
        var realValue = buf.readDouble();
        var booleanValue = buf.readBoolean();
        var primaryFrequency = buf.readUtf(128);
        var secondaryMode = readEnum(buf, SecondaryMode.values(), "secondary mode");
        var secondaryFrequency = buf.readUtf(128);
        var valuePresent = buf.readBoolean();
        var valueRevision = buf.readLong();
        var displayed = buf.readBoolean();
        // The display order value is a VarInt and is stored as read. Only the list of IDs in the
        // snapshot is bounded.
        var displayOrder = buf.readVarInt();
        var sensitivity = buf.readDouble();
        var minimum = buf.readDouble();
        var maximum = buf.readDouble();
        var charset = buf.readUtf(32);
        var appearance = buf.readUtf(32);
        var changeConfirmation = buf.readBoolean();
        var integerAdjustment = buf.readBoolean();
        var mapBackgroundHidden = buf.readBoolean();
        var attachAuth = buf.readBoolean();
        var receivePort = readPort(buf);
        var publishPort = readPort(buf);
        var booleanStrength = buf.readUnsignedByte();
        // The redstone binding count is rejected above 112 before allocation. Each binding is a
        // side of up to 8 characters and a strength byte.
        var bindingCount = readCount(buf, MAX_REDSTONE_BINDINGS, "redstone bindings");
        var redstoneBindings = new ArrayList<RedstoneBindingView>(bindingCount);
        for (var index = 0; index < bindingCount; index++) {
            redstoneBindings.add(new RedstoneBindingView(buf.readUtf(8), buf.readUnsignedByte()));
        }
        // The zoom uses a signed byte because the constructor allows -4..10. For example, -4 is
        // written as 0xFC and read back as -4.
        var mapZoom = buf.readByte();
        // The rotation is read unsigned and then clamped by BridgeChannel.clampMapRotation in the
        // constructor.
        var mapRotation = buf.readUnsignedByte();
        var mapWorldSpan = buf.readDouble();
        // At most 16 map favourites per channel. A larger count throws before the list is
        // allocated.
        var mapFavoriteCount = readCount(buf, 16, "map favourites");
        var mapFavorites = new ArrayList<MapPointView>(mapFavoriteCount);
        for (var index = 0; index < mapFavoriteCount; index++) {
            // Java evaluates arguments left to right, so these reads consume x, y, z, name and
            // custom-name flag in the order writeChannel wrote them.
            mapFavorites.add(new MapPointView(
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readUtf(16), buf.readBoolean()));
        }
        // The canonical chain then defaults interaction and show-name to true, colours to -1,
        // timed activation to 0 and the activation port to DISABLED.
        return new ChannelView(id, name, kind, receiveEnabled, active, strength, textValue, realValue,
                booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                displayed, displayOrder,
                sensitivity, minimum, maximum, charset, appearance, changeConfirmation, integerAdjustment,
                mapBackgroundHidden, attachAuth, receivePort, publishPort,
                booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan, mapFavorites);
    }

    /**
     * Writes one base channel. Every write must stay aligned with the matching read in
     * readChannel.
     */
    private static void writeChannel(RegistryFriendlyByteBuf buf, ChannelView channel) {
        buf.writeUtf(channel.id, 36);
        buf.writeUtf(channel.name, 16);
        // The kind is sent as its ordinal in one byte, so reordering the ChannelKind constants
        // changes which kind a reader decodes.
        buf.writeByte(channel.kind.ordinal());
        buf.writeBoolean(channel.receiveEnabled);
        buf.writeBoolean(channel.active);
        // The strength is clamped again on write so the byte always holds 0..15, even for a value
        // that did not go through the constructor.
        buf.writeByte(Math.max(0, Math.min(15, channel.strength)));
        writeChannelValue(buf, channel.textValue);
        buf.writeDouble(channel.realValue);
        buf.writeBoolean(channel.booleanValue);
        buf.writeUtf(channel.primaryFrequency, 128);
        buf.writeByte(channel.secondaryMode.ordinal());
        buf.writeUtf(channel.secondaryFrequency, 128);
        buf.writeBoolean(channel.valuePresent);
        buf.writeLong(channel.valueRevision);
        buf.writeBoolean(channel.displayed);
        buf.writeVarInt(channel.displayOrder);
        buf.writeDouble(channel.sensitivity);
        buf.writeDouble(channel.minimum);
        buf.writeDouble(channel.maximum);
        buf.writeUtf(channel.charset, 32);
        buf.writeUtf(channel.appearance, 32);
        buf.writeBoolean(channel.changeConfirmation);
        buf.writeBoolean(channel.integerAdjustment);
        buf.writeBoolean(channel.mapBackgroundHidden);
        buf.writeBoolean(channel.attachAuth);
        writePort(buf, channel.receivePort);
        writePort(buf, channel.publishPort);
        // The boolean strength is written as a raw byte. The constructor keeps it within 1..15, so
        // it fits.
        buf.writeByte(channel.booleanStrength);
        buf.writeVarInt(channel.redstoneBindings.size());
        channel.redstoneBindings.forEach(binding -> {
            buf.writeUtf(binding.side, 8);
            buf.writeByte(binding.strength);
        });
        // The zoom is written as a byte and read back signed, which preserves the -4..10 range.
        buf.writeByte(channel.mapZoom);
        buf.writeByte(channel.mapRotation);
        buf.writeDouble(channel.mapWorldSpan);
        buf.writeVarInt(channel.mapFavorites.size());
        channel.mapFavorites.forEach(point -> {
            // Coordinates are written in x, y, z order to match the left-to-right argument reads
            // in readChannel.
            buf.writeDouble(point.x); buf.writeDouble(point.y); buf.writeDouble(point.z);
            buf.writeUtf(point.name, 16);
            buf.writeBoolean(point.customName);
        });
    }

    /**
     * The constructor arguments are evaluated left to right, so the wire order is enabled flag,
     * signal-kind ordinal, x as an unsigned byte, then y as a VarInt.
     */
    private static PortView readPort(RegistryFriendlyByteBuf buf) {
        return new PortView(buf.readBoolean(), readEnum(buf, SignalKind.values(), "signal kind"),
                buf.readUnsignedByte(), buf.readVarInt());
    }

    private static void writePort(RegistryFriendlyByteBuf buf, PortView value) {
        // A null port is written as DISABLED: not enabled, REAL, 0, 0.
        var port = value == null ? PortView.DISABLED : value;
        buf.writeBoolean(port.enabled);
        buf.writeByte(port.signalKind.ordinal());
        // PortView clamps x into 0..112, which fits one byte. y is clamped to the same range but
        // written as a VarInt.
        buf.writeByte(port.x);
        buf.writeVarInt(port.y);
    }

    /**
     * Reads up to 8 chart components, each a name of up to 16 characters and a minimum and maximum
     * double. ChartComponentView throws on an invalid range, which fails the read.
     */
    static List<ChartComponentView> readChartComponents(RegistryFriendlyByteBuf buf) {
        var count = readCount(buf, 8, "chart components");
        var components = new ArrayList<ChartComponentView>(count);
        for (var index = 0; index < count; index++) {
            components.add(new ChartComponentView(buf.readUtf(16), buf.readDouble(), buf.readDouble()));
        }
        return List.copyOf(components);
    }

    /**
     * Null is written as an empty list. More than 8 components throws instead of truncating, since
     * the reader rejects counts above 8.
     */
    static void writeChartComponents(RegistryFriendlyByteBuf buf, List<ChartComponentView> components) {
        var safeComponents = components == null ? List.<ChartComponentView>of() : components;
        if (safeComponents.size() > 8) {
            throw new IllegalArgumentException("Bridge chart component limit exceeded");
        }
        buf.writeVarInt(safeComponents.size());
        for (var component : safeComponents) {
            buf.writeUtf(component.name(), 16);
            buf.writeDouble(component.minimum());
            buf.writeDouble(component.maximum());
        }
    }

    /**
     * Only REAL or BOOLEAN ports are accepted for activation. Null becomes DISABLED, whose kind is
     * REAL, so a missing activation port always passes.
     */
    private static PortView requireActivationPort(PortView value) {
        var port = value == null ? PortView.DISABLED : value;
        if (port.signalKind != SignalKind.REAL && port.signalKind != SignalKind.BOOLEAN) {
            throw new IllegalArgumentException("Bridge activation port must use real or boolean");
        }
        return port;
    }

    /**
     * The same rule for drafts. A draft activation port of any other signal kind, such as VEC3,
     * throws when the draft is built.
     */
    private static PortDraft requireActivationPort(PortDraft value) {
        var port = value == null ? PortDraft.DISABLED : value;
        if (port.signalKind != SignalKind.REAL && port.signalKind != SignalKind.BOOLEAN) {
            throw new IllegalArgumentException("Bridge activation port must use real or boolean");
        }
        return port;
    }

    /**
     * Reads a VarInt and accepts 0..maximum inclusive. The description only feeds the error
     * message, for example "Invalid bridge display presets count: 40".
     */
    private static int readCount(RegistryFriendlyByteBuf buf, int maximum, String description) {
        var count = buf.readVarInt();
        if (count < 0 || count > maximum) {
            throw new IllegalArgumentException("Invalid bridge " + description + " count: " + count);
        }
        return count;
    }

    /**
     * Reads through ChannelTextCodec and rejects the result if it contains unsafe characters, so
     * decoded text meets the same rules as text set in code.
     */
    static String readChannelValue(RegistryFriendlyByteBuf buf) {
        return validateChannelValue(ChannelTextCodec.read(buf));
    }

    /**
     * The value is validated before ChannelTextCodec writes it. Null is written as the empty
     * string.
     */
    static void writeChannelValue(RegistryFriendlyByteBuf buf, String value) {
        ChannelTextCodec.write(buf, validateChannelValue(value));
    }

    /**
     * Walks the text one code point at a time. It rejects the section sign, control characters
     * other than newline, format characters and surrogates. Because valid pairs combine into one
     * supplementary code point, only an unpaired surrogate is rejected.
     */
    static String validateChannelValue(String value) {
        var safe = value == null ? "" : value;
        // The index advances by Character.charCount, so a supplementary character moves it by 2
        // and its low surrogate is never examined alone.
        for (var index = 0; index < safe.length();) {
            var codePoint = safe.codePointAt(index);
            if (codePoint == '§'
                    || Character.isISOControl(codePoint) && codePoint != '\n'
                    || Character.getType(codePoint) == Character.FORMAT
                    || Character.getType(codePoint) == Character.SURROGATE) {
                throw new IllegalArgumentException("Bridge channel value contains unsafe characters");
            }
            index += Character.charCount(codePoint);
        }
        return safe;
    }

    /**
     * Normalizes with FrequencyExpression first, then throws if the result is longer than 128
     * characters. Null is treated as empty.
     */
    private static String boundedFrequency(String value) {
        var normalized = FrequencyExpression.normalize(value == null ? "" : value);
        if (normalized.length() > 128) {
            throw new IllegalArgumentException("Bridge frequency exceeds limit");
        }
        return normalized;
    }

    /**
     * Used by the legacy constructors. A FREQUENCY channel takes its primary frequency from the
     * text value; every other kind gets an empty one.
     */
    private static String legacyPrimaryFrequency(ChannelKind kind, String textValue) {
        return kind == ChannelKind.FREQUENCY ? boundedFrequency(textValue) : "";
    }

    /**
     * Maps the legacy attachAuth flag onto a secondary mode: AUTH when it is set, NONE otherwise.
     */
    private static SecondaryMode legacySecondaryMode(boolean attachAuth) {
        return attachAuth ? SecondaryMode.AUTH : SecondaryMode.NONE;
    }

    /**
     * Reads one unsigned byte as an ordinal. Any value at or past the array length throws, so
     * valid results are 0..values.length-1.
     */
    private static <E> E readEnum(RegistryFriendlyByteBuf buf, E[] values, String description) {
        var ordinal = buf.readUnsignedByte();
        if (ordinal >= values.length) {
            throw new IllegalArgumentException("Unknown bridge " + description + ": " + ordinal);
        }
        return values[ordinal];
    }

    /**
     * Removes ISO control characters and keeps at most maximum UTF-16 units. For example,
     * clean("ab\ncd", 3) returns "abc", because the newline is skipped and the loop stops once
     * three characters are kept.
     */
    private static String clean(String value, int maximum) {
        if (value == null) return "";
        var builder = new StringBuilder(Math.min(value.length(), maximum));
        // The loop ends as soon as the builder is full, so the rest of a long input is never
        // examined.
        for (var index = 0; index < value.length() && builder.length() < maximum; index++) {
            var character = value.charAt(index);
            if (!Character.isISOControl(character)) builder.append(character);
        }
        return builder.toString();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Returns the shared TYPE constant, which pairs this payload with its stream codec.
        return TYPE;
    }

    /**
     * Ordinals are the wire values written by writePort and checked by readEnum, so any constant
     * added here must go at the end to keep existing encodings.
     */
    public enum SignalKind {
        REAL, BOOLEAN, VEC3, QUATERNION, POSE, TWIST
    }

    /**
     * Internal carrier for everything readActivationExtension produces: upgraded channels, clamped
     * layout size, filtered placements and boards, which may be null.
     */
    private record LayoutData(List<ChannelView> channels, int width, int height,
                              List<BridgeScreenPlacement> placements,
                              List<BridgeFrequencyBoards> frequencyBoards) {}

    /**
     * As with SignalKind, the ordinal is the value sent on the wire. FREQUENCY is also the
     * fallback when a constructor receives a null kind.
     */
    public enum ChannelKind {
        FREQUENCY, REAL, TEXT, BOOLEAN, COORDINATE, PLAYER
    }

    public record RedstoneBindingView(String side, int strength) {
        /**
         * The side is cleaned to 8 characters and lowercased with Locale.ROOT, so the result does
         * not depend on the default locale. The strength is clamped into 0..15.
         */
        public RedstoneBindingView {
            side = clean(side, 8).toLowerCase(Locale.ROOT);
            strength = Math.max(0, Math.min(15, strength));
        }
    }

    /**
     * Map point with an optional display name. The custom-name flag survives only while the
     * cleaned name is non-blank.
     */
    public record MapPointView(double x, double y, double z, String name, boolean customName) {
        public MapPointView {
            // The BridgeMapPoint is built only to validate x, y and z. The object is discarded,
            // and any exception its constructor throws rejects the point.
            new BridgeMapPoint(x, y, z);
            name = BridgeMapFavorite.cleanName(name);
            // A blank cleaned name forces customName to false, whatever value the caller passed.
            if (name.isBlank()) customName = false;
        }

        /**
         * Derives customName from whether the cleaned name is non-blank, so any name that survives
         * cleaning counts as custom.
         */
        public MapPointView(double x, double y, double z, String name) {
            this(x, y, z, name, !BridgeMapFavorite.cleanName(name).isBlank());
        }

        /**
         * A point with no name. customName is false.
         */
        public MapPointView(double x, double y, double z) {
            this(x, y, z, "", false);
        }

        /**
         * Converts to the model point without a name.
         */
        public BridgeMapPoint toModel() {
            return new BridgeMapPoint(x, y, z);
        }

        public static MapPointView from(BridgeMapPoint point) {
            // Builds from a bare model point, so the view has an empty name and no custom flag.
            return new MapPointView(point.x(), point.y(), point.z());
        }

        public static MapPointView from(BridgeMapFavorite favorite) {
            // Copies the favourite's name and custom flag. Compact-constructor cleaning may still
            // clear the flag if the name cleans to blank.
            return new MapPointView(favorite.point().x(), favorite.point().y(), favorite.point().z(),
                    favorite.name(), favorite.customName());
        }

        /**
         * A blank name is replaced with BridgeMapFavorite.defaultName(index). The favourite is
         * marked custom only when this view itself had a non-blank custom name.
         */
        public BridgeMapFavorite toFavorite(int index) {
            var publicName = name.isBlank() ? BridgeMapFavorite.defaultName(index) : name;
            return new BridgeMapFavorite(publicName, toModel(), customName && !name.isBlank());
        }
    }

    /**
     * Named chart range. Its constructor cleans the name and throws when
     * BridgeChannel.validChartRange rejects the minimum and maximum pair.
     */
    public record ChartComponentView(String name, double minimum, double maximum) {
        public ChartComponentView {
            name = BridgeChartComponent.cleanName(name);
            if (!BridgeChannel.validChartRange(minimum, maximum)) {
                throw new IllegalArgumentException("Invalid bridge chart component range");
            }
        }

        public static ChartComponentView from(BridgeChartComponent component) {
            // Copies from the model component. The range is validated again here, so an invalid
            // model range throws.
            return new ChartComponentView(component.name(), component.minimum(), component.maximum());
        }

        public BridgeChartComponent toModel() {
            // Converts back to the model component with the already cleaned name.
            return new BridgeChartComponent(name, minimum, maximum);
        }
    }

    /**
     * Port settings. A null signal kind becomes REAL, and x and y are clamped into 0..112.
     */
    public record PortView(boolean enabled, SignalKind signalKind, int x, int y) {
        /**
         * The shared disabled port used wherever a port is null or missing.
         */
        public static final PortView DISABLED = new PortView(false, SignalKind.REAL, 0, 0);

        public PortView {
            signalKind = signalKind == null ? SignalKind.REAL : signalKind;
            x = Math.max(0, Math.min(112, x));
            y = Math.max(0, Math.min(112, y));
        }
    }

    /**
     * Immutable, fully normalized channel state. Many overloaded constructors supply defaults for
     * trailing fields, and each with-method copies every component except one, so every change
     * re-runs the compact constructor and its clamps.
     */
    public record ChannelView(String id, String name, ChannelKind kind, boolean receiveEnabled, boolean active,
                              int strength, String textValue, double realValue, boolean booleanValue,
                              String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                              boolean valuePresent, long valueRevision, boolean displayed,
                              int displayOrder, double sensitivity, double minimum, double maximum, String charset,
                              String appearance, boolean changeConfirmation, boolean integerAdjustment,
                              boolean mapBackgroundHidden, boolean attachAuth,
                              PortView receivePort, PortView publishPort, int booleanStrength,
                              List<RedstoneBindingView> redstoneBindings, int mapZoom, int mapRotation,
                              double mapWorldSpan, List<MapPointView> mapFavorites,
                              PortView activationPort, List<ChartComponentView> chartComponents,
                              boolean infiniteRange, String outputRuleSource, long outputRuleRevision,
                              StructuredDiagnostic outputRuleDiagnostic, String outputRuleDetail,
                              String outputRulePreview,
                              int timedActivationSeconds, boolean interactionEnabled, boolean showName,
                              int mapSourceMask, List<String> displayPresets, boolean showIdle, int controlColor,
                              int backgroundColor, int otherColor, boolean activateOnScreenEdit,
                              String activationCondition, String outputSignalStrength,
                              BridgeDialogueSender dialogueSender, boolean continuousActivation) {
        // Omits the last two components: the dialogue sender becomes BridgeDialogueSender.DEFAULT
        // and continuous activation becomes false.
        public ChannelView(String id, String name, ChannelKind kind, boolean receiveEnabled, boolean active,
                           int strength, String textValue, double realValue, boolean booleanValue,
                           String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                           boolean valuePresent, long valueRevision, boolean displayed,
                           int displayOrder, double sensitivity, double minimum, double maximum, String charset,
                           String appearance, boolean changeConfirmation, boolean integerAdjustment,
                           boolean mapBackgroundHidden, boolean attachAuth,
                           PortView receivePort, PortView publishPort, int booleanStrength,
                           List<RedstoneBindingView> redstoneBindings, int mapZoom, int mapRotation,
                           double mapWorldSpan, List<MapPointView> mapFavorites,
                           PortView activationPort, List<ChartComponentView> chartComponents,
                           boolean infiniteRange, String outputRuleSource, long outputRuleRevision,
                           StructuredDiagnostic outputRuleDiagnostic, String outputRuleDetail,
                           String outputRulePreview,
                           int timedActivationSeconds, boolean interactionEnabled, boolean showName,
                           int mapSourceMask, List<String> displayPresets, boolean showIdle, int controlColor,
                           int backgroundColor, int otherColor, boolean activateOnScreenEdit,
                           String activationCondition, String outputSignalStrength) {
            this(id, name, kind, receiveEnabled, active, strength, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, displayed,
                    displayOrder, sensitivity, minimum, maximum, charset, appearance, changeConfirmation,
                    integerAdjustment, mapBackgroundHidden, attachAuth, receivePort, publishPort,
                    booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan, mapFavorites,
                    activationPort, chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, timedActivationSeconds,
                    interactionEnabled, showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition, outputSignalStrength,
                    BridgeDialogueSender.DEFAULT, false);
        }
        // Leaves out the output signal strength, which defaults to the empty string, then
        // continues up the chain.
        public ChannelView(String id, String name, ChannelKind kind, boolean receiveEnabled, boolean active,
                           int strength, String textValue, double realValue, boolean booleanValue,
                           String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                           boolean valuePresent, long valueRevision, boolean displayed,
                           int displayOrder, double sensitivity, double minimum, double maximum, String charset,
                           String appearance, boolean changeConfirmation, boolean integerAdjustment,
                           boolean mapBackgroundHidden, boolean attachAuth,
                           PortView receivePort, PortView publishPort, int booleanStrength,
                           List<RedstoneBindingView> redstoneBindings, int mapZoom, int mapRotation,
                           double mapWorldSpan, List<MapPointView> mapFavorites,
                           PortView activationPort, List<ChartComponentView> chartComponents,
                           boolean infiniteRange, String outputRuleSource, long outputRuleRevision,
                           StructuredDiagnostic outputRuleDiagnostic, String outputRuleDetail,
                           String outputRulePreview,
                           int timedActivationSeconds, boolean interactionEnabled, boolean showName,
                           int mapSourceMask, List<String> displayPresets, boolean showIdle, int controlColor,
                           int backgroundColor, int otherColor, boolean activateOnScreenEdit,
                           String activationCondition) {
            this(id, name, kind, receiveEnabled, active, strength, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, displayed,
                    displayOrder, sensitivity, minimum, maximum, charset, appearance, changeConfirmation,
                    integerAdjustment, mapBackgroundHidden, attachAuth, receivePort, publishPort,
                    booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan, mapFavorites,
                    activationPort, chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, timedActivationSeconds,
                    interactionEnabled, showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition, "");
        }

        // Leaves out the activation condition, which defaults to the empty string. Both the
        // condition and the signal strength are then checked by the BridgeChannel validators.
        public ChannelView(String id, String name, ChannelKind kind, boolean receiveEnabled, boolean active,
                           int strength, String textValue, double realValue, boolean booleanValue,
                           String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                           boolean valuePresent, long valueRevision, boolean displayed,
                           int displayOrder, double sensitivity, double minimum, double maximum, String charset,
                           String appearance, boolean changeConfirmation, boolean integerAdjustment,
                           boolean mapBackgroundHidden, boolean attachAuth,
                           PortView receivePort, PortView publishPort, int booleanStrength,
                           List<RedstoneBindingView> redstoneBindings, int mapZoom, int mapRotation,
                           double mapWorldSpan, List<MapPointView> mapFavorites,
                           PortView activationPort, List<ChartComponentView> chartComponents,
                           boolean infiniteRange, String outputRuleSource, long outputRuleRevision,
                           StructuredDiagnostic outputRuleDiagnostic, String outputRuleDetail,
                           String outputRulePreview,
                           int timedActivationSeconds, boolean interactionEnabled, boolean showName,
                           int mapSourceMask, List<String> displayPresets, boolean showIdle, int controlColor,
                           int backgroundColor, int otherColor, boolean activateOnScreenEdit) {
            this(id, name, kind, receiveEnabled, active, strength, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, displayed,
                    displayOrder, sensitivity, minimum, maximum, charset, appearance, changeConfirmation,
                    integerAdjustment, mapBackgroundHidden, attachAuth, receivePort, publishPort,
                    booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan, mapFavorites,
                    activationPort, chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, timedActivationSeconds,
                    interactionEnabled, showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, "");
        }

        // Activate-on-screen-edit defaults to false.
        public ChannelView(String id, String name, ChannelKind kind, boolean receiveEnabled, boolean active,
                           int strength, String textValue, double realValue, boolean booleanValue,
                           String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                           boolean valuePresent, long valueRevision, boolean displayed,
                           int displayOrder, double sensitivity, double minimum, double maximum, String charset,
                           String appearance, boolean changeConfirmation, boolean integerAdjustment,
                           boolean mapBackgroundHidden, boolean attachAuth,
                           PortView receivePort, PortView publishPort, int booleanStrength,
                           List<RedstoneBindingView> redstoneBindings, int mapZoom, int mapRotation,
                           double mapWorldSpan, List<MapPointView> mapFavorites,
                           PortView activationPort, List<ChartComponentView> chartComponents,
                           boolean infiniteRange, String outputRuleSource, long outputRuleRevision,
                           StructuredDiagnostic outputRuleDiagnostic, String outputRuleDetail,
                           String outputRulePreview,
                           int timedActivationSeconds, boolean interactionEnabled, boolean showName,
                           int mapSourceMask, List<String> displayPresets, boolean showIdle, int controlColor,
                           int backgroundColor, int otherColor) {
            this(id, name, kind, receiveEnabled, active, strength, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, displayed,
                    displayOrder, sensitivity, minimum, maximum, charset, appearance, changeConfirmation,
                    integerAdjustment, mapBackgroundHidden, attachAuth, receivePort, publishPort,
                    booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan, mapFavorites,
                    activationPort, chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, timedActivationSeconds,
                    interactionEnabled, showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, false);
        }

        // All three colours default to -1, which BridgeDisplayColors must accept and which
        // writeDisplayColor encodes as 0.
        public ChannelView(String id, String name, ChannelKind kind, boolean receiveEnabled, boolean active,
                           int strength, String textValue, double realValue, boolean booleanValue,
                           String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                           boolean valuePresent, long valueRevision, boolean displayed,
                           int displayOrder, double sensitivity, double minimum, double maximum, String charset,
                           String appearance, boolean changeConfirmation, boolean integerAdjustment,
                           boolean mapBackgroundHidden, boolean attachAuth,
                           PortView receivePort, PortView publishPort, int booleanStrength,
                           List<RedstoneBindingView> redstoneBindings, int mapZoom, int mapRotation,
                           double mapWorldSpan, List<MapPointView> mapFavorites,
                           PortView activationPort, List<ChartComponentView> chartComponents,
                           boolean infiniteRange, String outputRuleSource, long outputRuleRevision,
                           StructuredDiagnostic outputRuleDiagnostic, String outputRuleDetail,
                           String outputRulePreview,
                           int timedActivationSeconds, boolean interactionEnabled, boolean showName,
                           int mapSourceMask, List<String> displayPresets, boolean showIdle) {
            this(id, name, kind, receiveEnabled, active, strength, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, displayed,
                    displayOrder, sensitivity, minimum, maximum, charset, appearance, changeConfirmation,
                    integerAdjustment, mapBackgroundHidden, attachAuth, receivePort, publishPort,
                    booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan, mapFavorites,
                    activationPort, chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, timedActivationSeconds,
                    interactionEnabled, showName, mapSourceMask, displayPresets, showIdle, -1, -1, -1);
        }

        // The preset list defaults to empty and show-idle defaults to true.
        public ChannelView(String id, String name, ChannelKind kind, boolean receiveEnabled, boolean active,
                           int strength, String textValue, double realValue, boolean booleanValue,
                           String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                           boolean valuePresent, long valueRevision, boolean displayed,
                           int displayOrder, double sensitivity, double minimum, double maximum, String charset,
                           String appearance, boolean changeConfirmation, boolean integerAdjustment,
                           boolean mapBackgroundHidden, boolean attachAuth,
                           PortView receivePort, PortView publishPort, int booleanStrength,
                           List<RedstoneBindingView> redstoneBindings, int mapZoom, int mapRotation,
                           double mapWorldSpan, List<MapPointView> mapFavorites,
                           PortView activationPort, List<ChartComponentView> chartComponents,
                           boolean infiniteRange, String outputRuleSource, long outputRuleRevision,
                           StructuredDiagnostic outputRuleDiagnostic, String outputRuleDetail,
                           String outputRulePreview,
                           int timedActivationSeconds, boolean interactionEnabled, boolean showName,
                           int mapSourceMask) {
            this(id, name, kind, receiveEnabled, active, strength, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, displayed,
                    displayOrder, sensitivity, minimum, maximum, charset, appearance, changeConfirmation,
                    integerAdjustment, mapBackgroundHidden, attachAuth, receivePort, publishPort,
                    booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan, mapFavorites,
                    activationPort, chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, timedActivationSeconds,
                    interactionEnabled, showName, mapSourceMask, List.of(), true);
        }

        // The map-source mask defaults to 4_194_311, which then goes through
        // BridgeChannel.clampMapSourceMask like any other mask.
        public ChannelView(String id, String name, ChannelKind kind, boolean receiveEnabled, boolean active,
                           int strength, String textValue, double realValue, boolean booleanValue,
                           String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                           boolean valuePresent, long valueRevision, boolean displayed,
                           int displayOrder, double sensitivity, double minimum, double maximum, String charset,
                           String appearance, boolean changeConfirmation, boolean integerAdjustment,
                           boolean mapBackgroundHidden, boolean attachAuth,
                           PortView receivePort, PortView publishPort, int booleanStrength,
                           List<RedstoneBindingView> redstoneBindings, int mapZoom, int mapRotation,
                           double mapWorldSpan, List<MapPointView> mapFavorites,
                           PortView activationPort, List<ChartComponentView> chartComponents,
                           boolean infiniteRange, String outputRuleSource, long outputRuleRevision,
                           StructuredDiagnostic outputRuleDiagnostic, String outputRuleDetail,
                           String outputRulePreview,
                           int timedActivationSeconds, boolean interactionEnabled, boolean showName) {
            this(id, name, kind, receiveEnabled, active, strength, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, displayed,
                    displayOrder, sensitivity, minimum, maximum, charset, appearance, changeConfirmation,
                    integerAdjustment, mapBackgroundHidden, attachAuth, receivePort, publishPort,
                    booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan, mapFavorites,
                    activationPort, chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, timedActivationSeconds,
                    interactionEnabled, showName, 4_194_311);
        }

        // Interaction and show-name both default to true. Interaction can still end up false if
        // the mask has bit 0x1000 set.
        public ChannelView(String id, String name, ChannelKind kind, boolean receiveEnabled, boolean active,
                           int strength, String textValue, double realValue, boolean booleanValue,
                           String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                           boolean valuePresent, long valueRevision, boolean displayed,
                           int displayOrder, double sensitivity, double minimum, double maximum, String charset,
                           String appearance, boolean changeConfirmation, boolean integerAdjustment,
                           boolean mapBackgroundHidden, boolean attachAuth,
                           PortView receivePort, PortView publishPort, int booleanStrength,
                           List<RedstoneBindingView> redstoneBindings, int mapZoom, int mapRotation,
                           double mapWorldSpan, List<MapPointView> mapFavorites,
                           PortView activationPort, List<ChartComponentView> chartComponents,
                           boolean infiniteRange, String outputRuleSource, long outputRuleRevision,
                           StructuredDiagnostic outputRuleDiagnostic, String outputRuleDetail,
                           String outputRulePreview,
                           int timedActivationSeconds) {
            this(id, name, kind, receiveEnabled, active, strength, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, displayed,
                    displayOrder, sensitivity, minimum, maximum, charset, appearance, changeConfirmation,
                    integerAdjustment, mapBackgroundHidden, attachAuth, receivePort, publishPort,
                    booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan, mapFavorites,
                    activationPort, chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, timedActivationSeconds,
                    true, true);
        }

        // Timed activation defaults to 0 seconds before clamping.
        public ChannelView(String id, String name, ChannelKind kind, boolean receiveEnabled, boolean active,
                           int strength, String textValue, double realValue, boolean booleanValue,
                           String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                           boolean valuePresent, long valueRevision, boolean displayed,
                           int displayOrder, double sensitivity, double minimum, double maximum, String charset,
                           String appearance, boolean changeConfirmation, boolean integerAdjustment,
                           boolean mapBackgroundHidden, boolean attachAuth,
                           PortView receivePort, PortView publishPort, int booleanStrength,
                           List<RedstoneBindingView> redstoneBindings, int mapZoom, int mapRotation,
                           double mapWorldSpan, List<MapPointView> mapFavorites,
                           PortView activationPort, List<ChartComponentView> chartComponents,
                           boolean infiniteRange, String outputRuleSource, long outputRuleRevision,
                           StructuredDiagnostic outputRuleDiagnostic, String outputRuleDetail,
                           String outputRulePreview) {
            this(id, name, kind, receiveEnabled, active, strength, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, displayed,
                    displayOrder, sensitivity, minimum, maximum, charset, appearance, changeConfirmation,
                    integerAdjustment, mapBackgroundHidden, attachAuth, receivePort, publishPort,
                    booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan, mapFavorites,
                    activationPort, chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, 0);
        }

        // Output-rule defaults: infinite range off, empty source, revision 0, diagnostic NONE,
        // empty detail and preview, no timed activation.
        public ChannelView(String id, String name, ChannelKind kind, boolean receiveEnabled, boolean active,
                           int strength, String textValue, double realValue, boolean booleanValue,
                           String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                           boolean valuePresent, long valueRevision, boolean displayed,
                           int displayOrder, double sensitivity, double minimum, double maximum, String charset,
                           String appearance, boolean changeConfirmation, boolean integerAdjustment,
                           boolean mapBackgroundHidden, boolean attachAuth,
                           PortView receivePort, PortView publishPort, int booleanStrength,
                           List<RedstoneBindingView> redstoneBindings, int mapZoom, int mapRotation,
                           double mapWorldSpan, List<MapPointView> mapFavorites,
                           PortView activationPort, List<ChartComponentView> chartComponents) {
            this(id, name, kind, receiveEnabled, active, strength, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, displayed,
                    displayOrder, sensitivity, minimum, maximum, charset, appearance, changeConfirmation,
                    integerAdjustment, mapBackgroundHidden, attachAuth, receivePort, publishPort,
                    booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan, mapFavorites,
                    activationPort, chartComponents, false, "", 0L, StructuredDiagnostic.NONE,
                    "", "", 0);
        }

        // The constructor readChannel uses. It adds a DISABLED activation port and no chart
        // components, and every later field then takes the chain defaults above.
        public ChannelView(String id, String name, ChannelKind kind, boolean receiveEnabled, boolean active,
                           int strength, String textValue, double realValue, boolean booleanValue,
                           String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                           boolean valuePresent, long valueRevision, boolean displayed,
                           int displayOrder, double sensitivity, double minimum, double maximum, String charset,
                           String appearance, boolean changeConfirmation, boolean integerAdjustment,
                           boolean mapBackgroundHidden, boolean attachAuth,
                           PortView receivePort, PortView publishPort, int booleanStrength,
                           List<RedstoneBindingView> redstoneBindings, int mapZoom, int mapRotation,
                           double mapWorldSpan, List<MapPointView> mapFavorites) {
            this(id, name, kind, receiveEnabled, active, strength, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, displayed,
                    displayOrder, sensitivity, minimum, maximum, charset, appearance, changeConfirmation,
                    integerAdjustment, mapBackgroundHidden, attachAuth, receivePort, publishPort,
                    booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan, mapFavorites,
                    PortView.DISABLED, List.of());
        }

        // Legacy form without frequency fields. It derives the primary frequency from the text of
        // a FREQUENCY channel, the secondary mode from attachAuth, an empty secondary frequency
        // and revision 0. Values count as present for every kind except FREQUENCY.
        public ChannelView(String id, String name, ChannelKind kind, boolean receiveEnabled, boolean active,
                           int strength, String textValue, double realValue, boolean booleanValue,
                           boolean displayed, int displayOrder, double sensitivity, double minimum,
                           double maximum, String charset, String appearance, boolean changeConfirmation,
                           boolean integerAdjustment, boolean mapBackgroundHidden, boolean attachAuth,
                           PortView receivePort, PortView publishPort, int booleanStrength,
                           List<RedstoneBindingView> redstoneBindings, int mapZoom, int mapRotation,
                           double mapWorldSpan, List<MapPointView> mapFavorites) {
            this(id, name, kind, receiveEnabled, active, strength, textValue, realValue, booleanValue,
                    legacyPrimaryFrequency(kind, textValue), legacySecondaryMode(attachAuth), "", kind != ChannelKind.FREQUENCY,
                    0L, displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    changeConfirmation, integerAdjustment, mapBackgroundHidden, attachAuth,
                    receivePort, publishPort, booleanStrength, redstoneBindings, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites);
        }

        // Like the legacy form above but without rotation or span, which default to 0 and 0.0
        // before the BridgeChannel clamps.
        public ChannelView(String id, String name, ChannelKind kind, boolean receiveEnabled, boolean active,
                           int strength, String textValue, double realValue, boolean booleanValue,
                           boolean displayed, int displayOrder, double sensitivity, double minimum,
                           double maximum, String charset, String appearance, boolean changeConfirmation,
                           boolean integerAdjustment, boolean mapBackgroundHidden, boolean attachAuth,
                           PortView receivePort, PortView publishPort, int booleanStrength,
                           List<RedstoneBindingView> redstoneBindings, int mapZoom,
                           List<MapPointView> mapFavorites) {
            this(id, name, kind, receiveEnabled, active, strength, textValue, realValue, booleanValue,
                    legacyPrimaryFrequency(kind, textValue), legacySecondaryMode(attachAuth), "", kind != ChannelKind.FREQUENCY,
                    0L, displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    changeConfirmation, integerAdjustment, mapBackgroundHidden, attachAuth,
                    receivePort, publishPort, booleanStrength, redstoneBindings, mapZoom, 0, 0.0, mapFavorites);
        }

        // Also leaves out map-background-hidden, which defaults to false.
        public ChannelView(String id, String name, ChannelKind kind, boolean receiveEnabled, boolean active,
                           int strength, String textValue, double realValue, boolean booleanValue,
                           boolean displayed, int displayOrder, double sensitivity, double minimum,
                           double maximum, String charset, String appearance, boolean changeConfirmation,
                           boolean integerAdjustment, boolean attachAuth,
                           PortView receivePort, PortView publishPort, int booleanStrength,
                           List<RedstoneBindingView> redstoneBindings, int mapZoom,
                           List<MapPointView> mapFavorites) {
            this(id, name, kind, receiveEnabled, active, strength, textValue, realValue, booleanValue,
                    legacyPrimaryFrequency(kind, textValue), legacySecondaryMode(attachAuth), "", kind != ChannelKind.FREQUENCY,
                    0L, displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    changeConfirmation, integerAdjustment, false, attachAuth,
                    receivePort, publishPort, booleanStrength, redstoneBindings, mapZoom, 0, 0.0, mapFavorites);
        }

        // Also leaves out integer adjustment, which defaults to false together with
        // map-background-hidden.
        public ChannelView(String id, String name, ChannelKind kind, boolean receiveEnabled, boolean active,
                           int strength, String textValue, double realValue, boolean booleanValue,
                           boolean displayed, int displayOrder, double sensitivity, double minimum,
                           double maximum, String charset, String appearance, boolean changeConfirmation,
                           boolean attachAuth, PortView receivePort, PortView publishPort,
                           int booleanStrength, List<RedstoneBindingView> redstoneBindings, int mapZoom,
                           List<MapPointView> mapFavorites) {
            this(id, name, kind, receiveEnabled, active, strength, textValue, realValue, booleanValue,
                    legacyPrimaryFrequency(kind, textValue), legacySecondaryMode(attachAuth), "", kind != ChannelKind.FREQUENCY,
                    0L, displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    changeConfirmation, false, false, attachAuth,
                    receivePort, publishPort, booleanStrength, redstoneBindings, mapZoom, 0, 0.0, mapFavorites);
        }

        // Oldest form with bindings. Change confirmation defaults to true, zoom to 1, rotation and
        // span to 0, and there are no favourites.
        public ChannelView(String id, String name, ChannelKind kind, boolean receiveEnabled, boolean active,
                           int strength, String textValue, double realValue, boolean booleanValue,
                           boolean displayed, int displayOrder, double sensitivity, double minimum,
                           double maximum, String charset, String appearance, boolean attachAuth,
                           PortView receivePort, PortView publishPort, int booleanStrength,
                           List<RedstoneBindingView> redstoneBindings) {
            this(id, name, kind, receiveEnabled, active, strength, textValue, realValue, booleanValue,
                    legacyPrimaryFrequency(kind, textValue), legacySecondaryMode(attachAuth), "", kind != ChannelKind.FREQUENCY,
                    0L, displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    true, false, false, attachAuth, receivePort, publishPort,
                    booleanStrength, redstoneBindings, 1, 0, 0.0, List.of());
        }

        // Oldest form overall. Boolean strength defaults to 15 and there are no redstone bindings,
        // plus all the defaults of the form above.
        public ChannelView(String id, String name, ChannelKind kind, boolean receiveEnabled, boolean active,
                           int strength, String textValue, double realValue, boolean booleanValue,
                           boolean displayed, int displayOrder, double sensitivity, double minimum,
                           double maximum, String charset, String appearance, boolean attachAuth,
                           PortView receivePort, PortView publishPort) {
            this(id, name, kind, receiveEnabled, active, strength, textValue, realValue, booleanValue,
                    legacyPrimaryFrequency(kind, textValue), legacySecondaryMode(attachAuth), "", kind != ChannelKind.FREQUENCY,
                    0L, displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    true, false, false, attachAuth, receivePort, publishPort, 15, List.of(), 1, 0, 0.0, List.of());
        }

        // Canonical normalization. Every constructor and with-method ends here, so these rules
        // hold for any ChannelView that exists. Validators that throw, such as the
        // activation-condition and colour checks, reject the whole channel.
        public ChannelView {
            dialogueSender = dialogueSender == null ? BridgeDialogueSender.DEFAULT : dialogueSender;
            activationCondition = BridgeChannel.requireActivationCondition(activationCondition);
            outputSignalStrength = BridgeChannel.requireOutputSignalStrength(outputSignalStrength);
            id = clean(id, 36);
            name = clean(name, 16);
            kind = kind == null ? ChannelKind.FREQUENCY : kind;
            // Strength is clamped into 0..15. For example, -3 becomes 0 and 20 becomes 15.
            strength = Math.max(0, Math.min(15, strength));
            textValue = validateChannelValue(textValue);
            // A non-finite real value such as NaN or infinity becomes 0.0. A finite one goes
            // through InformationValue.RealValue.truncate.
            realValue = Double.isFinite(realValue) ? InformationValue.RealValue.truncate(realValue) : 0.0;
            primaryFrequency = boundedFrequency(primaryFrequency);
            secondaryMode = secondaryMode == null ? SecondaryMode.NONE : secondaryMode;
            secondaryFrequency = boundedFrequency(secondaryFrequency);
            // The secondary frequency survives only in MANUAL mode. For example, AUTH mode with
            // "abc" stores an empty string.
            if (secondaryMode != SecondaryMode.MANUAL) secondaryFrequency = "";
            valueRevision = Math.max(0L, valueRevision);
            // A sensitivity that is zero, negative or non-finite falls back to 1.0, so later code
            // can rely on a positive finite value.
            sensitivity = Double.isFinite(sensitivity) && sensitivity > 0.0 ? sensitivity : 1.0;
            // Non-finite bounds become the largest finite doubles, -Double.MAX_VALUE for the
            // minimum and Double.MAX_VALUE for the maximum, so both bounds stay finite.
            minimum = Double.isFinite(minimum) ? minimum : -Double.MAX_VALUE;
            maximum = Double.isFinite(maximum) ? maximum : Double.MAX_VALUE;
            charset = clean(charset, 32);
            appearance = clean(appearance, 32);
            receivePort = receivePort == null ? PortView.DISABLED : receivePort;
            publishPort = publishPort == null ? PortView.DISABLED : publishPort;
            // The activation port must be REAL or BOOLEAN. Any other kind throws from
            // requireActivationPort.
            activationPort = requireActivationPort(activationPort);
            // Boolean strength is clamped into 1..15, so 0 becomes 1. The lower bound here differs
            // from the 0..15 range of strength.
            booleanStrength = Math.max(1, Math.min(15, booleanStrength));
            // Bindings beyond 112 are dropped, and the stored list is an immutable copy.
            redstoneBindings = List.copyOf(redstoneBindings == null ? List.of() : redstoneBindings.subList(0, Math.min(MAX_REDSTONE_BINDINGS, redstoneBindings.size())));
            // Zoom is clamped into -4..10, which matches the signed byte used on the wire.
            mapZoom = Math.max(-4, Math.min(10, mapZoom));
            mapRotation = BridgeChannel.clampMapRotation(mapRotation);
            mapWorldSpan = BridgeChannel.clampMapWorldSpan(mapWorldSpan);
            mapSourceMask = BridgeChannel.clampMapSourceMask(mapSourceMask);
            // Uses the mask after clamping. If bit 0x1000 is set, interaction is forced off
            // whatever value was passed.
            interactionEnabled = interactionEnabled && (mapSourceMask & 0x1000) == 0;
            controlColor = BridgeDisplayColors.requireRgbOrInherited(controlColor);
            backgroundColor = BridgeDisplayColors.requireRgbOrInherited(backgroundColor);
            otherColor = BridgeDisplayColors.requireRgbOrInherited(otherColor);
            // Presets are validated against the cleaned appearance assigned a few lines earlier,
            // so reordering these statements would validate against raw input.
            displayPresets = BridgeDisplayPresets.validate(displayPresets, appearance);
            // Favourites beyond 16 are dropped, matching the read limit.
            mapFavorites = List.copyOf(mapFavorites == null ? List.of() : mapFavorites.subList(0, Math.min(16, mapFavorites.size())));
            // Chart components beyond 8 are dropped here, while writeChartComponents and
            // ChannelDraft throw for more than 8.
            chartComponents = List.copyOf(chartComponents == null ? List.of()
                    : chartComponents.subList(0, Math.min(8, chartComponents.size())));
            outputRuleSource = outputRuleSource == null ? "" : outputRuleSource;
            // An over-long rule source is replaced with an empty string instead of throwing. For
            // example, 1500 ASCII characters use 1500 bytes, within 4096, but exceed the 1024
            // code-point limit, so the source is cleared.
            if (outputRuleSource.getBytes(StandardCharsets.UTF_8).length > 4096
                    || outputRuleSource.codePointCount(0, outputRuleSource.length()) > 1024) {
                outputRuleSource = "";
            }
            outputRuleRevision = Math.max(0L, outputRuleRevision);
            // A null diagnostic becomes NONE, so writeActivationExtension can always call
            // ordinal().
            outputRuleDiagnostic = outputRuleDiagnostic == null ? StructuredDiagnostic.NONE : outputRuleDiagnostic;
            outputRuleDetail = clean(outputRuleDetail, 256);
            outputRulePreview = validateChannelValue(outputRulePreview);
            timedActivationSeconds = BridgeChannel.clampTimedActivationSeconds(timedActivationSeconds);
            // attachAuth is recomputed from the secondary mode, overriding any passed value, so
            // the two can never disagree.
            attachAuth = secondaryMode == SecondaryMode.AUTH;
        }

        // Replaces only the dialogue sender. A null sender becomes BridgeDialogueSender.DEFAULT.
        public ChannelView withDialogueSender(BridgeDialogueSender value) {
            return new ChannelView(id, name, kind, receiveEnabled, active, strength, textValue,
                    realValue, booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    changeConfirmation, integerAdjustment, mapBackgroundHidden, attachAuth,
                    receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, timedActivationSeconds,
                    interactionEnabled, showName, mapSourceMask, displayPresets, showIdle,
                    controlColor, backgroundColor, otherColor, activateOnScreenEdit,
                    activationCondition, outputSignalStrength, value, continuousActivation);
        }

        // Replaces only the continuous-activation flag. Any channel with this flag set makes the
        // writer use version 20.
        public ChannelView withContinuousActivation(boolean value) {
            return new ChannelView(id, name, kind, receiveEnabled, active, strength, textValue,
                    realValue, booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    changeConfirmation, integerAdjustment, mapBackgroundHidden, attachAuth,
                    receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, timedActivationSeconds,
                    interactionEnabled, showName, mapSourceMask, displayPresets, showIdle,
                    controlColor, backgroundColor, otherColor, activateOnScreenEdit,
                    activationCondition, outputSignalStrength, dialogueSender, value);
        }

        // Two-colour form. It keeps the current other colour and delegates to the three-colour
        // method.
        public ChannelView withDisplayColors(int controlColor, int backgroundColor) {
            return withDisplayColors(controlColor, backgroundColor, otherColor);
        }

        // Sets all three colours at once. Each colour goes through
        // BridgeDisplayColors.requireRgbOrInherited again, so a rejected value throws.
        public ChannelView withDisplayColors(int controlColor, int backgroundColor, int otherColor) {
            return new ChannelView(id, name, kind, receiveEnabled, active, strength, textValue,
                    realValue, booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    changeConfirmation, integerAdjustment, mapBackgroundHidden, attachAuth,
                    receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, timedActivationSeconds,
                    interactionEnabled, showName, mapSourceMask, displayPresets, showIdle,
                    controlColor, backgroundColor, otherColor, activateOnScreenEdit,
                    activationCondition, outputSignalStrength, dialogueSender, continuousActivation);
        }

        // Changes only the other colour and keeps the control and background colours.
        public ChannelView withOtherColor(int otherColor) {
            return withDisplayColors(controlColor, backgroundColor, otherColor);
        }

        public boolean displayOutputSyntax() {
            // The display-output-syntax flag is stored as bit 0x1000 of the map-source mask, not
            // as a separate component.
            return (mapSourceMask & 0x1000) != 0;
        }

        // Setting the flag ORs in 0x1000, and clearing it masks the bit out. For example, a mask
        // of 0x18 becomes 0x1018 and back. Setting it also forces interaction off through the
        // constructor, and clearing it does not turn interaction back on.
        public ChannelView withDisplayOutputSyntax(boolean value) {
            var mask = value
                    ? mapSourceMask | 0x1000
                    : mapSourceMask & ~0x1000;
            return withMapSourceMask(mask);
        }

        // Replaces the activation port. A VEC3, QUATERNION, POSE or TWIST port throws, and null
        // becomes DISABLED.
        public ChannelView withActivationPort(PortView value) {
            return new ChannelView(id, name, kind, receiveEnabled, active, strength, textValue,
                    realValue, booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    changeConfirmation, integerAdjustment, mapBackgroundHidden, attachAuth,
                    receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, value,
                    chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, timedActivationSeconds,
                    interactionEnabled, showName, mapSourceMask, displayPresets, showIdle,
                    controlColor, backgroundColor, otherColor, activateOnScreenEdit,
                    activationCondition, outputSignalStrength, dialogueSender, continuousActivation);
        }

        // Passing true has no effect while bit 0x1000 of the mask is set, because the constructor
        // forces the flag back to false.
        public ChannelView withInteractionEnabled(boolean value) {
            return new ChannelView(id, name, kind, receiveEnabled, active, strength, textValue,
                    realValue, booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent,
                    valueRevision, displayed, displayOrder, sensitivity, minimum, maximum,
                    charset, appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, timedActivationSeconds,
                    value, showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition,
                    outputSignalStrength, dialogueSender, continuousActivation);
        }

        // Replaces only the show-name flag. No other component changes.
        public ChannelView withShowName(boolean value) {
            return new ChannelView(id, name, kind, receiveEnabled, active, strength, textValue,
                    realValue, booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent,
                    valueRevision, displayed, displayOrder, sensitivity, minimum, maximum,
                    charset, appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, timedActivationSeconds,
                    interactionEnabled, value, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition,
                    outputSignalStrength, dialogueSender, continuousActivation);
        }

        // Replaces the chart list. More than 8 components are truncated to the first 8, and null
        // becomes empty.
        public ChannelView withChartComponents(List<ChartComponentView> value) {
            return new ChannelView(id, name, kind, receiveEnabled, active, strength, textValue,
                    realValue, booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    changeConfirmation, integerAdjustment, mapBackgroundHidden, attachAuth,
                    receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    value, infiniteRange, outputRuleSource, outputRuleRevision, outputRuleDiagnostic,
                    outputRuleDetail, outputRulePreview, timedActivationSeconds, interactionEnabled,
                    showName, mapSourceMask, displayPresets, showIdle, controlColor, backgroundColor,
                    otherColor, activateOnScreenEdit, activationCondition, outputSignalStrength,
                    dialogueSender, continuousActivation);
        }

        // Replaces only the infinite-range flag.
        public ChannelView withInfiniteRange(boolean value) {
            return new ChannelView(id, name, kind, receiveEnabled, active, strength, textValue,
                    realValue, booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent,
                    valueRevision, displayed, displayOrder, sensitivity, minimum, maximum,
                    charset, appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, value, outputRuleSource, outputRuleRevision, outputRuleDiagnostic,
                    outputRuleDetail, outputRulePreview, timedActivationSeconds, interactionEnabled,
                    showName, mapSourceMask, displayPresets, showIdle, controlColor, backgroundColor,
                    otherColor, activateOnScreenEdit, activationCondition, outputSignalStrength,
                    dialogueSender, continuousActivation);
        }

        // Replaces all five output-rule parts together. An over-long source silently becomes
        // empty, a null diagnostic becomes NONE, the detail is cleaned to 256 characters and the
        // preview is checked for unsafe characters.
        public ChannelView withOutputRule(String value, long revision, StructuredDiagnostic diagnostic,
                                          String detail, String preview) {
            return new ChannelView(id, name, kind, receiveEnabled, active, strength, textValue,
                    realValue, booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent,
                    valueRevision, displayed, displayOrder, sensitivity, minimum, maximum,
                    charset, appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, value, revision, diagnostic, detail, preview,
                    timedActivationSeconds, interactionEnabled, showName, mapSourceMask, displayPresets,
                    showIdle, controlColor, backgroundColor, otherColor, activateOnScreenEdit,
                    activationCondition, outputSignalStrength, dialogueSender, continuousActivation);
        }

        // Sets the timed-activation seconds, which BridgeChannel.clampTimedActivationSeconds then
        // clamps.
        public ChannelView withTimedActivationSeconds(int value) {
            return new ChannelView(id, name, kind, receiveEnabled, active, strength, textValue,
                    realValue, booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent,
                    valueRevision, displayed, displayOrder, sensitivity, minimum, maximum,
                    charset, appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, value, interactionEnabled,
                    showName, mapSourceMask, displayPresets, showIdle, controlColor, backgroundColor,
                    otherColor, activateOnScreenEdit, activationCondition, outputSignalStrength,
                    dialogueSender, continuousActivation);
        }

        // Every mask helper goes through here. The mask is clamped, and the new value may turn
        // interaction off if it sets bit 0x1000.
        public ChannelView withMapSourceMask(int value) {
            return new ChannelView(id, name, kind, receiveEnabled, active, strength, textValue,
                    realValue, booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, timedActivationSeconds,
                    interactionEnabled, showName, value, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition,
                    outputSignalStrength, dialogueSender, continuousActivation);
        }

        public boolean mapShowConnection() {
            // These flags are inverted: a set bit hides the item. Bit 8 clear means the connection
            // is shown.
            return (mapSourceMask & 8) == 0;
        }

        public boolean mapShowDistance() {
            // Bit 0x10 clear means the distance is shown.
            return (mapSourceMask & 0x10) == 0;
        }

        public boolean mapShowCoordinates() {
            // Bit 0x80 clear means the coordinates are shown.
            return (mapSourceMask & 0x80) == 0;
        }

        // Showing clears bit 8, and hiding sets it. For example, a mask of 0x18 with value true
        // becomes 0x10.
        public ChannelView withMapShowConnection(boolean value) {
            var mask = value
                    ? mapSourceMask & ~8
                    : mapSourceMask | 8;
            return withMapSourceMask(mask);
        }

        // For example, a mask of 0x18 with value true becomes 0x08 after 0x10 is cleared, and with
        // false it stays 0x18.
        public ChannelView withMapShowDistance(boolean value) {
            var mask = value
                    ? mapSourceMask & ~0x10
                    : mapSourceMask | 0x10;
            return withMapSourceMask(mask);
        }

        // Showing coordinates clears bit 0x80, and hiding sets it. Other bits are left alone.
        public ChannelView withMapShowCoordinates(boolean value) {
            var mask = value
                    ? mapSourceMask & ~0x80
                    : mapSourceMask | 0x80;
            return withMapSourceMask(mask);
        }

        // Replaces the presets, which are validated against this channel's appearance by the
        // compact constructor.
        public ChannelView withDisplayPresets(List<String> presets) {
            return new ChannelView(id, name, kind, receiveEnabled, active, strength, textValue,
                    realValue, booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, timedActivationSeconds,
                    interactionEnabled, showName, mapSourceMask, presets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition,
                    outputSignalStrength, dialogueSender, continuousActivation);
        }

        // Replaces only the show-idle flag.
        public ChannelView withShowIdle(boolean value) {
            return new ChannelView(id, name, kind, receiveEnabled, active, strength, textValue, realValue,
                    booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    changeConfirmation, integerAdjustment, mapBackgroundHidden, attachAuth,
                    receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, outputRuleSource, outputRuleRevision, outputRuleDiagnostic,
                    outputRuleDetail, outputRulePreview, timedActivationSeconds, interactionEnabled, showName,
                    mapSourceMask, displayPresets, value, controlColor, backgroundColor, otherColor,
                    activateOnScreenEdit, activationCondition, outputSignalStrength, dialogueSender,
                    continuousActivation);
        }

        // Replaces the activation condition. BridgeChannel.requireActivationCondition in the
        // constructor decides whether it is accepted.
        public ChannelView withActivationCondition(String value) {
            return new ChannelView(id, name, kind, receiveEnabled, active, strength, textValue, realValue,
                    booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    changeConfirmation, integerAdjustment, mapBackgroundHidden, attachAuth,
                    receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, timedActivationSeconds,
                    interactionEnabled, showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, value, outputSignalStrength,
                    dialogueSender, continuousActivation);
        }

        // Replaces the output signal strength, which is checked by
        // BridgeChannel.requireOutputSignalStrength.
        public ChannelView withOutputSignalStrength(String value) {
            return new ChannelView(id, name, kind, receiveEnabled, active, strength, textValue, realValue,
                    booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    changeConfirmation, integerAdjustment, mapBackgroundHidden, attachAuth,
                    receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, timedActivationSeconds,
                    interactionEnabled, showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition, value,
                    dialogueSender, continuousActivation);
        }

        // Replaces only the activate-on-screen-edit flag.
        public ChannelView withActivateOnScreenEdit(boolean value) {
            return new ChannelView(id, name, kind, receiveEnabled, active, strength, textValue, realValue,
                    booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    changeConfirmation, integerAdjustment, mapBackgroundHidden, attachAuth,
                    receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, outputRuleSource, outputRuleRevision,
                    outputRuleDiagnostic, outputRuleDetail, outputRulePreview, timedActivationSeconds,
                    interactionEnabled, showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, value, activationCondition, outputSignalStrength,
                    dialogueSender, continuousActivation);
        }

        // Returns a map point only when a value is present, the appearance is one
        // BridgeChannel.isMapInteraction accepts, and the kind is REAL or TEXT. The text value
        // must parse into at least three components, taken as x, y and z.
        public Optional<MapPointView> mapTarget() {
            if (!valuePresent || !BridgeChannel.isMapInteraction(appearance)
                    || (kind != ChannelKind.REAL && kind != ChannelKind.TEXT)) {
                return Optional.empty();
            }
            try {
                var components = InformationValue.RealValue.parseText(textValue).values();
                // Fewer than three parsed components, for example just two, gives an empty result
                // instead of an error.
                if (components.size() < 3) return Optional.empty();
                return Optional.of(MapPointView.from(new BridgeMapPoint(
                        components.get(0).doubleValue(), components.get(1).doubleValue(), components.get(2).doubleValue())));
            } catch (IllegalArgumentException ignored) {
                return Optional.empty();
            }
        }
    }

    /**
     * Draft counterpart of PortView, with the same null-to-REAL default and the same 0..112 clamps
     * on x and y.
     */
    public record PortDraft(boolean enabled, SignalKind signalKind, int x, int y) {
        /**
         * The shared disabled draft port, used wherever a draft port is null.
         */
        public static final PortDraft DISABLED = new PortDraft(false, SignalKind.REAL, 0, 0);

        public PortDraft {
            signalKind = signalKind == null ? SignalKind.REAL : signalKind;
            x = Math.max(0, Math.min(112, x));
            y = Math.max(0, Math.min(112, y));
        }
    }

    /**
     * Holds a side and a strength exactly as given. It has no compact constructor, so neither
     * value is cleaned or clamped.
     */
    public record RedstoneBindingDraft(String side, int strength) {
    }

    /**
     * Editable form of a channel. Compared with ChannelView it adds valueDirty and has no active
     * flag, strength, output-rule fields or booleanStrength clamp. Its constructor throws for too
     * many favourites or chart components instead of truncating.
     */
    public record ChannelDraft(String id, String name, ChannelKind kind, boolean receiveEnabled,
                               String textValue, double realValue, boolean booleanValue,
                               String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                               boolean valuePresent, long valueRevision, boolean valueDirty,
                               boolean displayed, int displayOrder,
                               double sensitivity, double minimum, double maximum, String charset,
                               String appearance, boolean changeConfirmation, boolean integerAdjustment,
                               boolean mapBackgroundHidden, boolean attachAuth,
                               PortDraft receivePort, PortDraft publishPort, int booleanStrength,
                               List<RedstoneBindingDraft> redstoneBindings, int mapZoom, int mapRotation,
                               double mapWorldSpan, List<MapPointView> mapFavorites,
                               PortDraft activationPort, List<ChartComponentView> chartComponents,
                               boolean infiniteRange, int timedActivationSeconds, boolean interactionEnabled,
                               boolean showName, int mapSourceMask, List<String> displayPresets, boolean showIdle,
                               int controlColor, int backgroundColor, int otherColor, boolean activateOnScreenEdit,
                               String activationCondition, String outputSignalStrength,
                               BridgeDialogueSender dialogueSender, boolean continuousActivation) {
        // Leaves out the last two components: the dialogue sender becomes DEFAULT and continuous
        // activation becomes false.
        public ChannelDraft(String id, String name, ChannelKind kind, boolean receiveEnabled,
                            String textValue, double realValue, boolean booleanValue,
                            String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                            boolean valuePresent, long valueRevision, boolean valueDirty,
                            boolean displayed, int displayOrder,
                            double sensitivity, double minimum, double maximum, String charset,
                            String appearance, boolean changeConfirmation, boolean integerAdjustment,
                            boolean mapBackgroundHidden, boolean attachAuth,
                            PortDraft receivePort, PortDraft publishPort, int booleanStrength,
                            List<RedstoneBindingDraft> redstoneBindings, int mapZoom, int mapRotation,
                            double mapWorldSpan, List<MapPointView> mapFavorites,
                            PortDraft activationPort, List<ChartComponentView> chartComponents,
                            boolean infiniteRange, int timedActivationSeconds, boolean interactionEnabled,
                            boolean showName, int mapSourceMask, List<String> displayPresets, boolean showIdle,
                            int controlColor, int backgroundColor, int otherColor, boolean activateOnScreenEdit,
                            String activationCondition, String outputSignalStrength) {
            this(id, name, kind, receiveEnabled, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, valueDirty,
                    displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    changeConfirmation, integerAdjustment, mapBackgroundHidden, attachAuth, receivePort,
                    publishPort, booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan,
                    mapFavorites, activationPort, chartComponents, infiniteRange, timedActivationSeconds,
                    interactionEnabled, showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition, outputSignalStrength,
                    BridgeDialogueSender.DEFAULT, false);
        }

        // The output signal strength defaults to the empty string.
        public ChannelDraft(String id, String name, ChannelKind kind, boolean receiveEnabled,
                            String textValue, double realValue, boolean booleanValue,
                            String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                            boolean valuePresent, long valueRevision, boolean valueDirty,
                            boolean displayed, int displayOrder,
                            double sensitivity, double minimum, double maximum, String charset,
                            String appearance, boolean changeConfirmation, boolean integerAdjustment,
                            boolean mapBackgroundHidden, boolean attachAuth,
                            PortDraft receivePort, PortDraft publishPort, int booleanStrength,
                            List<RedstoneBindingDraft> redstoneBindings, int mapZoom, int mapRotation,
                            double mapWorldSpan, List<MapPointView> mapFavorites,
                            PortDraft activationPort, List<ChartComponentView> chartComponents,
                            boolean infiniteRange, int timedActivationSeconds, boolean interactionEnabled,
                            boolean showName, int mapSourceMask, List<String> displayPresets, boolean showIdle,
                            int controlColor, int backgroundColor, int otherColor, boolean activateOnScreenEdit,
                            String activationCondition) {
            this(id, name, kind, receiveEnabled, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, valueDirty,
                    displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    changeConfirmation, integerAdjustment, mapBackgroundHidden, attachAuth, receivePort,
                    publishPort, booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan,
                    mapFavorites, activationPort, chartComponents, infiniteRange, timedActivationSeconds,
                    interactionEnabled, showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition, "");
        }

        // The activation condition defaults to the empty string.
        public ChannelDraft(String id, String name, ChannelKind kind, boolean receiveEnabled,
                            String textValue, double realValue, boolean booleanValue,
                            String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                            boolean valuePresent, long valueRevision, boolean valueDirty,
                            boolean displayed, int displayOrder,
                            double sensitivity, double minimum, double maximum, String charset,
                            String appearance, boolean changeConfirmation, boolean integerAdjustment,
                            boolean mapBackgroundHidden, boolean attachAuth,
                            PortDraft receivePort, PortDraft publishPort, int booleanStrength,
                            List<RedstoneBindingDraft> redstoneBindings, int mapZoom, int mapRotation,
                            double mapWorldSpan, List<MapPointView> mapFavorites,
                            PortDraft activationPort, List<ChartComponentView> chartComponents,
                            boolean infiniteRange, int timedActivationSeconds, boolean interactionEnabled,
                            boolean showName, int mapSourceMask, List<String> displayPresets,
                            boolean showIdle, int controlColor, int backgroundColor, int otherColor,
                            boolean activateOnScreenEdit) {
            this(id, name, kind, receiveEnabled, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, valueDirty,
                    displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    changeConfirmation, integerAdjustment, mapBackgroundHidden, attachAuth, receivePort,
                    publishPort, booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan,
                    mapFavorites, activationPort, chartComponents, infiniteRange, timedActivationSeconds,
                    interactionEnabled, showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, "");
        }

        // Activate-on-screen-edit defaults to false.
        public ChannelDraft(String id, String name, ChannelKind kind, boolean receiveEnabled,
                            String textValue, double realValue, boolean booleanValue,
                            String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                            boolean valuePresent, long valueRevision, boolean valueDirty,
                            boolean displayed, int displayOrder,
                            double sensitivity, double minimum, double maximum, String charset,
                            String appearance, boolean changeConfirmation, boolean integerAdjustment,
                            boolean mapBackgroundHidden, boolean attachAuth,
                            PortDraft receivePort, PortDraft publishPort, int booleanStrength,
                            List<RedstoneBindingDraft> redstoneBindings, int mapZoom, int mapRotation,
                            double mapWorldSpan, List<MapPointView> mapFavorites,
                            PortDraft activationPort, List<ChartComponentView> chartComponents,
                            boolean infiniteRange, int timedActivationSeconds, boolean interactionEnabled,
                            boolean showName, int mapSourceMask, List<String> displayPresets,
                            boolean showIdle, int controlColor, int backgroundColor, int otherColor) {
            this(id, name, kind, receiveEnabled, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, valueDirty,
                    displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    changeConfirmation, integerAdjustment, mapBackgroundHidden, attachAuth, receivePort,
                    publishPort, booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan,
                    mapFavorites, activationPort, chartComponents, infiniteRange, timedActivationSeconds,
                    interactionEnabled, showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, false);
        }

        // All three colours default to -1.
        public ChannelDraft(String id, String name, ChannelKind kind, boolean receiveEnabled,
                            String textValue, double realValue, boolean booleanValue,
                            String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                            boolean valuePresent, long valueRevision, boolean valueDirty,
                            boolean displayed, int displayOrder,
                            double sensitivity, double minimum, double maximum, String charset,
                            String appearance, boolean changeConfirmation, boolean integerAdjustment,
                            boolean mapBackgroundHidden, boolean attachAuth,
                            PortDraft receivePort, PortDraft publishPort, int booleanStrength,
                            List<RedstoneBindingDraft> redstoneBindings, int mapZoom, int mapRotation,
                            double mapWorldSpan, List<MapPointView> mapFavorites,
                            PortDraft activationPort, List<ChartComponentView> chartComponents,
                            boolean infiniteRange, int timedActivationSeconds, boolean interactionEnabled,
                            boolean showName, int mapSourceMask, List<String> displayPresets,
                            boolean showIdle) {
            this(id, name, kind, receiveEnabled, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, valueDirty,
                    displayed, displayOrder, sensitivity, minimum, maximum, charset, appearance,
                    changeConfirmation, integerAdjustment, mapBackgroundHidden, attachAuth, receivePort,
                    publishPort, booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan,
                    mapFavorites, activationPort, chartComponents, infiniteRange, timedActivationSeconds,
                    interactionEnabled, showName, mapSourceMask, displayPresets, showIdle, -1, -1, -1);
        }

        // The presets default to empty and show-idle defaults to true.
        public ChannelDraft(String id, String name, ChannelKind kind, boolean receiveEnabled,
                            String textValue, double realValue, boolean booleanValue,
                            String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                            boolean valuePresent, long valueRevision, boolean valueDirty,
                            boolean displayed, int displayOrder,
                            double sensitivity, double minimum, double maximum, String charset,
                            String appearance, boolean changeConfirmation, boolean integerAdjustment,
                            boolean mapBackgroundHidden, boolean attachAuth,
                            PortDraft receivePort, PortDraft publishPort, int booleanStrength,
                            List<RedstoneBindingDraft> redstoneBindings, int mapZoom, int mapRotation,
                            double mapWorldSpan, List<MapPointView> mapFavorites,
                            PortDraft activationPort, List<ChartComponentView> chartComponents,
                            boolean infiniteRange, int timedActivationSeconds,
                            boolean interactionEnabled, boolean showName, int mapSourceMask) {
            this(id, name, kind, receiveEnabled, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, valueDirty,
                    displayed, displayOrder,
                    sensitivity, minimum, maximum, charset, appearance, changeConfirmation,
                    integerAdjustment, mapBackgroundHidden, attachAuth, receivePort, publishPort,
                    booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan,
                    mapFavorites, activationPort, chartComponents, infiniteRange,
                    timedActivationSeconds, interactionEnabled, showName, mapSourceMask, List.of(), true);
        }

        // The mask defaults to the same 4_194_311 constant the ChannelView chain uses.
        public ChannelDraft(String id, String name, ChannelKind kind, boolean receiveEnabled,
                            String textValue, double realValue, boolean booleanValue,
                            String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                            boolean valuePresent, long valueRevision, boolean valueDirty,
                            boolean displayed, int displayOrder,
                            double sensitivity, double minimum, double maximum, String charset,
                            String appearance, boolean changeConfirmation, boolean integerAdjustment,
                            boolean mapBackgroundHidden, boolean attachAuth,
                            PortDraft receivePort, PortDraft publishPort, int booleanStrength,
                            List<RedstoneBindingDraft> redstoneBindings, int mapZoom, int mapRotation,
                            double mapWorldSpan, List<MapPointView> mapFavorites,
                            PortDraft activationPort, List<ChartComponentView> chartComponents,
                            boolean infiniteRange, int timedActivationSeconds,
                            boolean interactionEnabled, boolean showName) {
            this(id, name, kind, receiveEnabled, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, valueDirty,
                    displayed,
                    displayOrder, sensitivity, minimum, maximum, charset, appearance, changeConfirmation,
                    integerAdjustment, mapBackgroundHidden, attachAuth, receivePort, publishPort,
                    booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan,
                    mapFavorites, activationPort, chartComponents, infiniteRange,
                    timedActivationSeconds, interactionEnabled, showName,
                    4_194_311);
        }

        // Interaction and show-name default to true, subject to the constructor's 0x1000 rule.
        public ChannelDraft(String id, String name, ChannelKind kind, boolean receiveEnabled,
                            String textValue, double realValue, boolean booleanValue,
                            String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                            boolean valuePresent, long valueRevision, boolean valueDirty,
                            boolean displayed, int displayOrder,
                            double sensitivity, double minimum, double maximum, String charset,
                            String appearance, boolean changeConfirmation, boolean integerAdjustment,
                            boolean mapBackgroundHidden, boolean attachAuth,
                            PortDraft receivePort, PortDraft publishPort, int booleanStrength,
                            List<RedstoneBindingDraft> redstoneBindings, int mapZoom, int mapRotation,
                            double mapWorldSpan, List<MapPointView> mapFavorites,
                            PortDraft activationPort, List<ChartComponentView> chartComponents,
                            boolean infiniteRange, int timedActivationSeconds) {
            this(id, name, kind, receiveEnabled, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, valueDirty,
                    displayed,
                    displayOrder, sensitivity, minimum, maximum, charset, appearance, changeConfirmation,
                    integerAdjustment, mapBackgroundHidden, attachAuth, receivePort, publishPort,
                    booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan,
                    mapFavorites, activationPort, chartComponents, infiniteRange, timedActivationSeconds,
                    true, true);
        }

        // Timed activation defaults to 0.
        public ChannelDraft(String id, String name, ChannelKind kind, boolean receiveEnabled,
                            String textValue, double realValue, boolean booleanValue,
                            String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                            boolean valuePresent, long valueRevision, boolean valueDirty,
                            boolean displayed, int displayOrder,
                            double sensitivity, double minimum, double maximum, String charset,
                            String appearance, boolean changeConfirmation, boolean integerAdjustment,
                            boolean mapBackgroundHidden, boolean attachAuth,
                            PortDraft receivePort, PortDraft publishPort, int booleanStrength,
                            List<RedstoneBindingDraft> redstoneBindings, int mapZoom, int mapRotation,
                            double mapWorldSpan, List<MapPointView> mapFavorites,
                            PortDraft activationPort, List<ChartComponentView> chartComponents,
                            boolean infiniteRange) {
            this(id, name, kind, receiveEnabled, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, valueDirty,
                    displayed,
                    displayOrder, sensitivity, minimum, maximum, charset, appearance, changeConfirmation,
                    integerAdjustment, mapBackgroundHidden, attachAuth, receivePort, publishPort,
                    booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan,
                    mapFavorites, activationPort, chartComponents, infiniteRange, 0);
        }

        // This form skips several steps of the chain at once. It supplies infinite range false,
        // timed activation 0, interaction and show-name true, the default mask, empty presets and
        // show-idle true directly.
        public ChannelDraft(String id, String name, ChannelKind kind, boolean receiveEnabled,
                            String textValue, double realValue, boolean booleanValue,
                            String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                            boolean valuePresent, long valueRevision, boolean valueDirty,
                            boolean displayed, int displayOrder,
                            double sensitivity, double minimum, double maximum, String charset,
                            String appearance, boolean changeConfirmation, boolean integerAdjustment,
                            boolean mapBackgroundHidden, boolean attachAuth,
                            PortDraft receivePort, PortDraft publishPort, int booleanStrength,
                            List<RedstoneBindingDraft> redstoneBindings, int mapZoom, int mapRotation,
                            double mapWorldSpan, List<MapPointView> mapFavorites,
                            PortDraft activationPort, List<ChartComponentView> chartComponents) {
            this(id, name, kind, receiveEnabled, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, valueDirty,
                    displayed,
                    displayOrder, sensitivity, minimum, maximum, charset, appearance, changeConfirmation,
                    integerAdjustment, mapBackgroundHidden, attachAuth, receivePort, publishPort,
                    booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan,
                    mapFavorites, activationPort, chartComponents, false, 0, true, true,
                    4_194_311, List.of(), true);
        }

        // Adds a DISABLED activation port and no chart components.
        public ChannelDraft(String id, String name, ChannelKind kind, boolean receiveEnabled,
                            String textValue, double realValue, boolean booleanValue,
                            String primaryFrequency, SecondaryMode secondaryMode, String secondaryFrequency,
                            boolean valuePresent, long valueRevision, boolean valueDirty,
                            boolean displayed, int displayOrder,
                            double sensitivity, double minimum, double maximum, String charset,
                            String appearance, boolean changeConfirmation, boolean integerAdjustment,
                            boolean mapBackgroundHidden, boolean attachAuth,
                            PortDraft receivePort, PortDraft publishPort, int booleanStrength,
                            List<RedstoneBindingDraft> redstoneBindings, int mapZoom, int mapRotation,
                            double mapWorldSpan, List<MapPointView> mapFavorites) {
            this(id, name, kind, receiveEnabled, textValue, realValue, booleanValue,
                    primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision, valueDirty,
                    displayed,
                    displayOrder, sensitivity, minimum, maximum, charset, appearance, changeConfirmation,
                    integerAdjustment, mapBackgroundHidden, attachAuth, receivePort, publishPort,
                    booleanStrength, redstoneBindings, mapZoom, mapRotation, mapWorldSpan,
                    mapFavorites, PortDraft.DISABLED, List.of());
        }

        // Legacy form. It derives frequency fields the same way as the ChannelView legacy
        // constructors, and it also marks the value dirty.
        public ChannelDraft(String id, String name, ChannelKind kind, boolean receiveEnabled,
                            String textValue, double realValue, boolean booleanValue,
                            boolean displayed, int displayOrder,
                            double sensitivity, double minimum, double maximum, String charset,
                            String appearance, boolean changeConfirmation, boolean integerAdjustment,
                            boolean mapBackgroundHidden, boolean attachAuth,
                            PortDraft receivePort, PortDraft publishPort, int booleanStrength,
                            List<RedstoneBindingDraft> redstoneBindings, int mapZoom, int mapRotation,
                            double mapWorldSpan, List<MapPointView> mapFavorites) {
            this(id, name, kind, receiveEnabled, textValue, realValue, booleanValue,
                    legacyPrimaryFrequency(kind, textValue), legacySecondaryMode(attachAuth), "", kind != ChannelKind.FREQUENCY,
                    0L, true, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden, attachAuth,
                    receivePort, publishPort, booleanStrength, redstoneBindings, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites);
        }

        // Legacy form without rotation or span, which default to 0 and 0.0. The value is still
        // marked dirty.
        public ChannelDraft(String id, String name, ChannelKind kind, boolean receiveEnabled,
                            String textValue, double realValue, boolean booleanValue,
                            boolean displayed, int displayOrder,
                            double sensitivity, double minimum, double maximum, String charset,
                            String appearance, boolean changeConfirmation, boolean integerAdjustment,
                            boolean mapBackgroundHidden, boolean attachAuth,
                            PortDraft receivePort, PortDraft publishPort, int booleanStrength,
                            List<RedstoneBindingDraft> redstoneBindings, int mapZoom,
                            List<MapPointView> mapFavorites) {
            this(id, name, kind, receiveEnabled, textValue, realValue, booleanValue,
                    legacyPrimaryFrequency(kind, textValue), legacySecondaryMode(attachAuth), "", kind != ChannelKind.FREQUENCY,
                    0L, true, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden, attachAuth,
                    receivePort, publishPort, booleanStrength, redstoneBindings, mapZoom, 0, 0.0,
                    mapFavorites);
        }

        // Also leaves out map-background-hidden, which defaults to false.
        public ChannelDraft(String id, String name, ChannelKind kind, boolean receiveEnabled,
                            String textValue, double realValue, boolean booleanValue,
                            boolean displayed, int displayOrder,
                            double sensitivity, double minimum, double maximum, String charset,
                            String appearance, boolean changeConfirmation, boolean integerAdjustment,
                            boolean attachAuth, PortDraft receivePort, PortDraft publishPort,
                            int booleanStrength, List<RedstoneBindingDraft> redstoneBindings,
                            int mapZoom, List<MapPointView> mapFavorites) {
            this(id, name, kind, receiveEnabled, textValue, realValue, booleanValue,
                    legacyPrimaryFrequency(kind, textValue), legacySecondaryMode(attachAuth), "", kind != ChannelKind.FREQUENCY,
                    0L, true, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, false, attachAuth, receivePort,
                    publishPort, booleanStrength, redstoneBindings, mapZoom, 0, 0.0, mapFavorites);
        }

        // Also leaves out integer adjustment, which defaults to false.
        public ChannelDraft(String id, String name, ChannelKind kind, boolean receiveEnabled,
                            String textValue, double realValue, boolean booleanValue,
                            boolean displayed, int displayOrder,
                            double sensitivity, double minimum, double maximum, String charset,
                            String appearance, boolean changeConfirmation, boolean attachAuth,
                            PortDraft receivePort, PortDraft publishPort, int booleanStrength,
                            List<RedstoneBindingDraft> redstoneBindings, int mapZoom,
                            List<MapPointView> mapFavorites) {
            this(id, name, kind, receiveEnabled, textValue, realValue, booleanValue,
                    legacyPrimaryFrequency(kind, textValue), legacySecondaryMode(attachAuth), "", kind != ChannelKind.FREQUENCY,
                    0L, true, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, false, false, attachAuth, receivePort,
                    publishPort, booleanStrength, redstoneBindings, mapZoom, 0, 0.0, mapFavorites);
        }

        // Oldest draft form. Change confirmation defaults to true, zoom to 1, rotation and span to
        // 0, and there are no favourites.
        public ChannelDraft(String id, String name, ChannelKind kind, boolean receiveEnabled,
                            String textValue, double realValue, boolean booleanValue,
                            boolean displayed, int displayOrder,
                            double sensitivity, double minimum, double maximum, String charset,
                            String appearance, boolean attachAuth, PortDraft receivePort,
                            PortDraft publishPort, int booleanStrength,
                            List<RedstoneBindingDraft> redstoneBindings) {
            this(id, name, kind, receiveEnabled, textValue, realValue, booleanValue,
                    legacyPrimaryFrequency(kind, textValue), legacySecondaryMode(attachAuth), "", kind != ChannelKind.FREQUENCY,
                    0L, true, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, true, false, false, attachAuth, receivePort, publishPort,
                    booleanStrength, redstoneBindings, 1, 0, 0.0, List.of());
        }

        // Replaces only the dialogue sender. A null sender becomes DEFAULT.
        public ChannelDraft withDialogueSender(BridgeDialogueSender value) {
            return new ChannelDraft(id, name, kind, receiveEnabled, textValue, realValue,
                    booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    valueDirty, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, timedActivationSeconds, interactionEnabled,
                    showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition,
                    outputSignalStrength, value, continuousActivation);
        }

        // Replaces only the continuous-activation flag.
        public ChannelDraft withContinuousActivation(boolean value) {
            return new ChannelDraft(id, name, kind, receiveEnabled, textValue, realValue,
                    booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    valueDirty, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, timedActivationSeconds, interactionEnabled,
                    showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition,
                    outputSignalStrength, dialogueSender, value);
        }

        // Keeps the current other colour and changes control and background.
        public ChannelDraft withDisplayColors(int controlColor, int backgroundColor) {
            return withDisplayColors(controlColor, backgroundColor, otherColor);
        }

        // Sets all three colours. Each colour is checked again by
        // BridgeDisplayColors.requireRgbOrInherited.
        public ChannelDraft withDisplayColors(int controlColor, int backgroundColor, int otherColor) {
            return new ChannelDraft(id, name, kind, receiveEnabled, textValue, realValue,
                    booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    valueDirty, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, timedActivationSeconds, interactionEnabled,
                    showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition,
                    outputSignalStrength, dialogueSender, continuousActivation);
        }

        // Changes only the other colour.
        public ChannelDraft withOtherColor(int otherColor) {
            return withDisplayColors(controlColor, backgroundColor, otherColor);
        }

        public boolean displayOutputSyntax() {
            // As in ChannelView, the flag is bit 0x1000 of the mask.
            return (mapSourceMask & 0x1000) != 0;
        }

        // Setting the flag also forces interaction off through the draft constructor, and clearing
        // it afterwards leaves interaction off.
        public ChannelDraft withDisplayOutputSyntax(boolean value) {
            var mask = value
                    ? mapSourceMask | 0x1000
                    : mapSourceMask & ~0x1000;
            return withMapSourceMask(mask);
        }

        // Replaces the activation port. A kind other than REAL or BOOLEAN throws.
        public ChannelDraft withActivationPort(PortDraft value) {
            return new ChannelDraft(id, name, kind, receiveEnabled, textValue, realValue,
                    booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    valueDirty, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, value,
                    chartComponents, infiniteRange, timedActivationSeconds, interactionEnabled,
                    showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition,
                    outputSignalStrength, dialogueSender, continuousActivation);
        }

        // Replaces the chart list. Unlike ChannelView, more than 8 entries throws here.
        public ChannelDraft withChartComponents(List<ChartComponentView> value) {
            return new ChannelDraft(id, name, kind, receiveEnabled, textValue, realValue,
                    booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    valueDirty, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    value, infiniteRange, timedActivationSeconds, interactionEnabled,
                    showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition,
                    outputSignalStrength, dialogueSender, continuousActivation);
        }

        // Replaces only the infinite-range flag.
        public ChannelDraft withInfiniteRange(boolean value) {
            return new ChannelDraft(id, name, kind, receiveEnabled, textValue, realValue,
                    booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    valueDirty, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, value, timedActivationSeconds, interactionEnabled,
                    showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition,
                    outputSignalStrength, dialogueSender, continuousActivation);
        }

        // Sets the timed-activation seconds, clamped by the draft constructor.
        public ChannelDraft withTimedActivationSeconds(int value) {
            return new ChannelDraft(id, name, kind, receiveEnabled, textValue, realValue,
                    booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    valueDirty, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, value, interactionEnabled,
                    showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition,
                    outputSignalStrength, dialogueSender, continuousActivation);
        }

        // Passing true has no effect while bit 0x1000 of the mask is set.
        public ChannelDraft withInteractionEnabled(boolean value) {
            return new ChannelDraft(id, name, kind, receiveEnabled, textValue, realValue,
                    booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    valueDirty, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, timedActivationSeconds, value,
                    showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition,
                    outputSignalStrength, dialogueSender, continuousActivation);
        }

        // Replaces only the show-name flag.
        public ChannelDraft withShowName(boolean value) {
            return new ChannelDraft(id, name, kind, receiveEnabled, textValue, realValue,
                    booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    valueDirty, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, timedActivationSeconds, interactionEnabled,
                    value, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition,
                    outputSignalStrength, dialogueSender, continuousActivation);
        }

        // Every draft mask helper goes through here. The mask is clamped, and interaction may be
        // forced off.
        public ChannelDraft withMapSourceMask(int value) {
            return new ChannelDraft(id, name, kind, receiveEnabled, textValue, realValue,
                    booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    valueDirty, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, timedActivationSeconds, interactionEnabled,
                    showName, value, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition,
                    outputSignalStrength, dialogueSender, continuousActivation);
        }

        public boolean mapShowConnection() {
            // Bit 8 set hides the connection, the same inverted encoding as ChannelView.
            return (mapSourceMask & 8) == 0;
        }

        public boolean mapShowDistance() {
            // Bit 0x10 set hides the distance.
            return (mapSourceMask & 0x10) == 0;
        }

        public boolean mapShowCoordinates() {
            // Bit 0x80 set hides the coordinates.
            return (mapSourceMask & 0x80) == 0;
        }

        // Showing clears bit 8, and hiding sets it.
        public ChannelDraft withMapShowConnection(boolean value) {
            var mask = value
                    ? mapSourceMask & ~8
                    : mapSourceMask | 8;
            return withMapSourceMask(mask);
        }

        // Showing clears bit 0x10, and hiding sets it.
        public ChannelDraft withMapShowDistance(boolean value) {
            var mask = value
                    ? mapSourceMask & ~0x10
                    : mapSourceMask | 0x10;
            return withMapSourceMask(mask);
        }

        // Showing clears bit 0x80, and hiding sets it.
        public ChannelDraft withMapShowCoordinates(boolean value) {
            var mask = value
                    ? mapSourceMask & ~0x80
                    : mapSourceMask | 0x80;
            return withMapSourceMask(mask);
        }

        // Replaces the presets, which are validated against the draft's appearance.
        public ChannelDraft withDisplayPresets(List<String> presets) {
            return new ChannelDraft(id, name, kind, receiveEnabled, textValue, realValue,
                    booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    valueDirty, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, timedActivationSeconds, interactionEnabled,
                    showName, mapSourceMask, presets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition,
                    outputSignalStrength, dialogueSender, continuousActivation);
        }

        // Replaces only the show-idle flag.
        public ChannelDraft withShowIdle(boolean value) {
            return new ChannelDraft(id, name, kind, receiveEnabled, textValue, realValue,
                    booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    valueDirty, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, timedActivationSeconds, interactionEnabled,
                    showName, mapSourceMask, displayPresets, value, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition,
                    outputSignalStrength, dialogueSender, continuousActivation);
        }

        // Replaces the activation condition, which BridgeChannel.requireActivationCondition
        // checks.
        public ChannelDraft withActivationCondition(String value) {
            return new ChannelDraft(id, name, kind, receiveEnabled, textValue, realValue,
                    booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    valueDirty, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, timedActivationSeconds, interactionEnabled,
                    showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, value,
                    outputSignalStrength, dialogueSender, continuousActivation);
        }

        // Replaces the output signal strength, which BridgeChannel.requireOutputSignalStrength
        // checks.
        public ChannelDraft withOutputSignalStrength(String value) {
            return new ChannelDraft(id, name, kind, receiveEnabled, textValue, realValue,
                    booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    valueDirty, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, timedActivationSeconds, interactionEnabled,
                    showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, activateOnScreenEdit, activationCondition,
                    value, dialogueSender, continuousActivation);
        }

        // Replaces only the activate-on-screen-edit flag.
        public ChannelDraft withActivateOnScreenEdit(boolean value) {
            return new ChannelDraft(id, name, kind, receiveEnabled, textValue, realValue,
                    booleanValue, primaryFrequency, secondaryMode, secondaryFrequency, valuePresent, valueRevision,
                    valueDirty, displayed, displayOrder, sensitivity, minimum, maximum, charset,
                    appearance, changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    attachAuth, receivePort, publishPort, booleanStrength, redstoneBindings,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, activationPort,
                    chartComponents, infiniteRange, timedActivationSeconds, interactionEnabled,
                    showName, mapSourceMask, displayPresets, showIdle, controlColor,
                    backgroundColor, otherColor, value, activationCondition,
                    outputSignalStrength, dialogueSender, continuousActivation);
        }

        // Draft normalization. It shares the text, frequency, port, map and colour rules with
        // ChannelView but leaves the real value, sensitivity and bounds as given, and it throws
        // for lists that go over their limits.
        public ChannelDraft {
            dialogueSender = dialogueSender == null ? BridgeDialogueSender.DEFAULT : dialogueSender;
            activationCondition = BridgeChannel.requireActivationCondition(activationCondition);
            outputSignalStrength = BridgeChannel.requireOutputSignalStrength(outputSignalStrength);
            id = clean(id, 36);
            name = clean(name, 16);
            kind = kind == null ? ChannelKind.FREQUENCY : kind;
            textValue = validateChannelValue(textValue);
            primaryFrequency = boundedFrequency(primaryFrequency);
            secondaryMode = secondaryMode == null ? SecondaryMode.NONE : secondaryMode;
            secondaryFrequency = boundedFrequency(secondaryFrequency);
            // As in ChannelView, the secondary frequency is kept only in MANUAL mode.
            if (secondaryMode != SecondaryMode.MANUAL) secondaryFrequency = "";
            valueRevision = Math.max(0L, valueRevision);
            // attachAuth is derived from the secondary mode here as well, so a draft cannot carry
            // a conflicting flag.
            attachAuth = secondaryMode == SecondaryMode.AUTH;
            receivePort = receivePort == null ? PortDraft.DISABLED : receivePort;
            publishPort = publishPort == null ? PortDraft.DISABLED : publishPort;
            activationPort = requireActivationPort(activationPort);
            // Bindings are copied without truncation or per-entry cleaning.
            redstoneBindings = List.copyOf(redstoneBindings == null ? List.of() : redstoneBindings);
            mapZoom = Math.max(-4, Math.min(10, mapZoom));
            mapRotation = BridgeChannel.clampMapRotation(mapRotation);
            mapWorldSpan = BridgeChannel.clampMapWorldSpan(mapWorldSpan);
            mapSourceMask = BridgeChannel.clampMapSourceMask(mapSourceMask);
            // Uses the clamped mask, so a draft with bit 0x1000 set always has interaction off.
            interactionEnabled = interactionEnabled && (mapSourceMask & 0x1000) == 0;
            controlColor = BridgeDisplayColors.requireRgbOrInherited(controlColor);
            backgroundColor = BridgeDisplayColors.requireRgbOrInherited(backgroundColor);
            otherColor = BridgeDisplayColors.requireRgbOrInherited(otherColor);
            // Presets are validated against the raw appearance, because the draft does not clean
            // the appearance string.
            displayPresets = BridgeDisplayPresets.validate(displayPresets, appearance);
            mapFavorites = List.copyOf(mapFavorites == null ? List.of() : mapFavorites);
            // More than 16 favourites throws, where ChannelView would keep the first 16.
            if (mapFavorites.size() > 16) {
                throw new IllegalArgumentException("Bridge map favourite limit exceeded");
            }
            chartComponents = List.copyOf(chartComponents == null ? List.of() : chartComponents);
            // More than 8 chart components throws, matching the limit in writeChartComponents.
            if (chartComponents.size() > 8) {
                throw new IllegalArgumentException("Bridge chart component limit exceeded");
            }
            timedActivationSeconds = BridgeChannel.clampTimedActivationSeconds(timedActivationSeconds);
        }
    }

    /**
     * Editable form of the whole bridge. Channels and display order are copied but not truncated,
     * the whitelist is validated, and placements and boards may be null to mean absent.
     */
    public record BridgeDraft(List<ChannelDraft> channels, boolean customDisplayOrder, boolean screenEnabled,
                              List<String> displayOrder, boolean computerRead,
                              boolean computerActivate, boolean computerConfigure,
                              List<Integer> computerWhitelist,
                              List<BridgeScreenPlacement> screenPlacements,
                              List<BridgeFrequencyBoards> frequencyBoards) {
        public BridgeDraft {
            channels = List.copyOf(channels == null ? List.of() : channels);
            displayOrder = List.copyOf(displayOrder == null ? List.of() : displayOrder);
            computerWhitelist = validateComputerWhitelist(computerWhitelist);
            // Null placements stay null, separate from an empty list. A non-null list is copied
            // and must hold at most 64 entries.
            screenPlacements = screenPlacements == null ? null : List.copyOf(screenPlacements);
            if (screenPlacements != null && screenPlacements.size() > MAX_CHANNELS) {
                throw new IllegalArgumentException("Screen placement count exceeds limit");
            }
            // Boards are checked against the untruncated channel count, so more than 64 channels
            // with boards throws.
            frequencyBoards = validateFrequencyBoards(frequencyBoards, channels.size());
        }

        /**
         * Builds a draft without frequency boards, which are left null.
         */
        public BridgeDraft(List<ChannelDraft> channels, boolean customDisplayOrder, boolean screenEnabled,
                           List<String> displayOrder, boolean computerRead,
                           boolean computerActivate, boolean computerConfigure,
                           List<Integer> computerWhitelist,
                           List<BridgeScreenPlacement> screenPlacements) {
            this(channels, customDisplayOrder, screenEnabled, displayOrder,
                    computerRead, computerActivate, computerConfigure, computerWhitelist, screenPlacements, null);
        }

        /**
         * Builds a draft with neither screen placements nor boards; both stay null.
         */
        public BridgeDraft(List<ChannelDraft> channels, boolean customDisplayOrder, boolean screenEnabled,
                           List<String> displayOrder, boolean computerRead,
                           boolean computerActivate, boolean computerConfigure,
                           List<Integer> computerWhitelist) {
            this(channels, customDisplayOrder, screenEnabled, displayOrder,
                    computerRead, computerActivate, computerConfigure, computerWhitelist, null);
        }

        /**
         * Shortest draft form. It enables the screen and sets computer read and activate to true,
         * computer configure to false, and leaves the whitelist empty.
         */
        public BridgeDraft(List<ChannelDraft> channels, boolean customDisplayOrder, List<String> displayOrder) {
            this(channels, customDisplayOrder, true, displayOrder, true, true, false, List.of());
        }
    }
}
