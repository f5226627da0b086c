/*
 * Carries a snapshot of one bridge channel's direct-edit state between sides as a Minecraft custom
 * packet payload, with its own stream codec. Every way of building it, decoding included, ends in
 * the canonical record constructor. That constructor normalises strings, numbers and lists and
 * enforces the favourite and chart limits, so received values obey the same bounds as locally
 * built ones. The codec writes fields in a fixed order that decode must read in the same order,
 * with the map source mask last and optional. Helper methods then turn the stored fields into an
 * InformationValue, a map target point or the device's own map point.
 */
package com.daltedex.network.bridge;

import com.daltedex.DalteDex;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.network.AFNLinkRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Every narrower constructor fills in defaults and chains down to this full 26-component form, so
 * the compact constructor below sees every instance.
 */
public record BridgeDirectEditSnapshotPayload(
        BlockPos pos, long sessionToken, long configurationRevision,
        UUID channelId, String channelName, ValueKind valueKind, String textValue,
        double realValue, boolean booleanValue, String appearance, boolean changeConfirmation,
        boolean integerAdjustment, boolean mapBackgroundHidden, double sensitivity,
        double minimum, double maximum, long informationRevision, int mapZoom, int mapRotation,
        double mapWorldSpan, List<BridgeSnapshotPayload.MapPointView> mapFavorites,
        List<BridgeSnapshotPayload.ChartComponentView> chartComponents,
        boolean canWrite, String statusKey, boolean response,
        int mapSourceMask
        ) implements CustomPacketPayload {
    /**
     * These caps are used both when cleaning strings and as the codec's readUtf and writeUtf
     * limits, so a cleaned name or status key always fits what the codec accepts.
     */
    public static final int MAX_NAME_LENGTH = 16;
    public static final int MAX_TEXT_LENGTH = 1024;
    public static final int MAX_STATUS_LENGTH = 128;
    public static final Type<BridgeDirectEditSnapshotPayload> TYPE = new Type<>(DalteDex.id("bridge_direct_edit_snapshot"));

    /**
     * The codec sends the ordinal as one byte, so declaration order is the wire format: inserting
     * or reordering constants changes what every existing ordinal means.
     */
    public enum ValueKind { NONE, @Deprecated FREQUENCY, TEXT, REAL, BOOLEAN, @Deprecated COORDINATE, @Deprecated PLAYER }


    public BridgeDirectEditSnapshotPayload {
        // A null channel becomes the all-zero UUID, which hasTarget treats as having no target.
        channelId = channelId == null ? new UUID(0L, 0L) : channelId;
        channelName = clean(channelName, MAX_NAME_LENGTH);
        valueKind = valueKind == null ? ValueKind.NONE : valueKind;
        // Channel text goes through the same validation BridgeSnapshotPayload applies to its own
        // channel values.
        textValue = BridgeSnapshotPayload.validateChannelValue(textValue);
        // NaN or infinite reals become 0.0 before truncation, so the codec never writes a
        // non-finite real.
        realValue = Double.isFinite(realValue) ? InformationValue.RealValue.truncate(realValue) : 0.0D;
        // Appearance is capped at 32 characters to match the codec's readUtf(32) and is
        // lower-cased with the root locale so results do not vary with the default locale; an
        // empty result, including one from null, becomes "default".
        appearance = clean(appearance, 32).toLowerCase(java.util.Locale.ROOT);
        if (appearance.isEmpty()) appearance = "default";
        // Sensitivity must be finite and positive, else 1.0; for example, -2.0 or NaN gives 1.0.
        // Non-finite minimum and maximum fall back to 0.0 and 15.0.
        sensitivity = Double.isFinite(sensitivity) && sensitivity > 0.0D ? sensitivity : 1.0D;
        minimum = Double.isFinite(minimum) ? minimum : 0.0D;
        maximum = Double.isFinite(maximum) ? maximum : 15.0D;
        informationRevision = Math.max(0L, informationRevision);
        // Zoom is clamped to -4..10, which fits the signed byte the codec uses; for example, 12
        // becomes 10 and -9 becomes -4.
        mapZoom = Math.max(-4, Math.min(10, mapZoom));
        mapRotation = BridgeChannel.clampMapRotation(mapRotation);
        mapWorldSpan = BridgeChannel.clampMapWorldSpan(mapWorldSpan);
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // reach the payload; the size limits are checked on the copy and throw rather than trim.
        mapFavorites = List.copyOf(mapFavorites == null ? List.of() : mapFavorites);
        if (mapFavorites.size() > 16)
            throw new IllegalArgumentException("Bridge map favourite limit exceeded");
        chartComponents = List.copyOf(chartComponents == null ? List.of() : chartComponents);
        if (chartComponents.size() > 8)
            throw new IllegalArgumentException("Bridge chart component limit exceeded");
        statusKey = clean(statusKey, MAX_STATUS_LENGTH);
        mapSourceMask = BridgeChannel.clampMapSourceMask(mapSourceMask);
    }

    /**
     * Rebuilds through the canonical constructor, so the new mask is clamped and the other fields
     * pass through normalisation again.
     */
    public BridgeDirectEditSnapshotPayload withMapSourceMask(int value) {
        return new BridgeDirectEditSnapshotPayload(
                pos, sessionToken, configurationRevision, channelId, channelName, valueKind,
                textValue, realValue, booleanValue, appearance, changeConfirmation,
                integerAdjustment, mapBackgroundHidden, sensitivity, minimum, maximum,
                informationRevision, mapZoom, mapRotation, mapWorldSpan, mapFavorites,
                chartComponents, canWrite, statusKey, response, value);
    }

    /** Bit 7 of the source mask set means block coordinates are hidden, clear means visible. */
    public boolean mapShowCoordinates() { return (mapSourceMask & 0x80) == 0; }

    /**
     * Chains with source mask 7, the same default decode uses when the mask is absent; 7 & 0x80 is
     * 0, so mapShowCoordinates returns true.
     */
    public BridgeDirectEditSnapshotPayload(
            BlockPos pos, long sessionToken, long configurationRevision, UUID channelId,
            String channelName, ValueKind valueKind, String textValue, double realValue,
            boolean booleanValue, String appearance, boolean changeConfirmation,
            boolean integerAdjustment, boolean mapBackgroundHidden, double sensitivity,
            double minimum, double maximum, long informationRevision, int mapZoom,
            int mapRotation, double mapWorldSpan, List<BridgeSnapshotPayload.MapPointView> mapFavorites,
            List<BridgeSnapshotPayload.ChartComponentView> chartComponents,
            boolean canWrite, String statusKey, boolean response
    ) {
        this(pos, sessionToken, configurationRevision, channelId, channelName, valueKind,
                textValue, realValue, booleanValue, appearance, changeConfirmation,
                integerAdjustment, mapBackgroundHidden, sensitivity, minimum, maximum,
                informationRevision, mapZoom, mapRotation, mapWorldSpan, mapFavorites,
                chartComponents, canWrite, statusKey, response, 7);
    }

    /**
     * Has no chart parameter and passes an empty chart list.
     */
    public BridgeDirectEditSnapshotPayload(
            BlockPos pos, long sessionToken, long configurationRevision, UUID channelId,
            String channelName, ValueKind valueKind, String textValue, double realValue,
            boolean booleanValue, String appearance, boolean changeConfirmation,
            boolean integerAdjustment, boolean mapBackgroundHidden, double sensitivity,
            double minimum, double maximum, long informationRevision, int mapZoom,
            int mapRotation, double mapWorldSpan,
            List<BridgeSnapshotPayload.MapPointView> mapFavorites, boolean canWrite,
            String statusKey, boolean response
    ) {
        this(pos, sessionToken, configurationRevision, channelId, channelName, valueKind,
                textValue, realValue, booleanValue, appearance, changeConfirmation,
                integerAdjustment, mapBackgroundHidden, sensitivity, minimum, maximum,
                informationRevision, mapZoom, mapRotation, mapWorldSpan, mapFavorites, List.of(),
                canWrite, statusKey, response);
    }

    /**
     * Has no rotation or span parameters and passes 0 and 0.0 on to the clamps in the canonical
     * constructor.
     */
    public BridgeDirectEditSnapshotPayload(
            BlockPos pos, long sessionToken, long configurationRevision, UUID channelId,
            String channelName, ValueKind valueKind, String textValue, double realValue,
            boolean booleanValue, String appearance, boolean changeConfirmation,
            boolean integerAdjustment, boolean mapBackgroundHidden, double sensitivity,
            double minimum, double maximum, long informationRevision, int mapZoom,
            List<BridgeSnapshotPayload.MapPointView> mapFavorites, boolean canWrite,
            String statusKey, boolean response
    ) {
        this(pos, sessionToken, configurationRevision, channelId, channelName, valueKind,
                textValue, realValue, booleanValue, appearance, changeConfirmation,
                integerAdjustment, mapBackgroundHidden, sensitivity, minimum, maximum,
                informationRevision, mapZoom, 0, 0.0D, mapFavorites, canWrite, statusKey, response);
    }

    /** Uses default confirmation, adjustment and map settings. */
    public BridgeDirectEditSnapshotPayload(
            BlockPos pos, long sessionToken, long configurationRevision, UUID channelId,
            String channelName, ValueKind valueKind, String textValue, double realValue,
            boolean booleanValue, String appearance, double sensitivity, double minimum,
            double maximum, long informationRevision, boolean canWrite, String statusKey,
            boolean response
    ) {
        // Passes changeConfirmation true, integerAdjustment and mapBackgroundHidden false, zoom 1,
        // rotation 0, span 0.0 and empty favourites and charts, reaching the canonical constructor
        // through the mask-defaulting overload.
        this(pos, sessionToken, configurationRevision, channelId, channelName, valueKind,
                textValue, realValue, booleanValue, appearance, true, false, false, sensitivity,
                minimum, maximum, informationRevision, 1, 0, 0.0D,
                List.of(), List.of(), canWrite, statusKey, response);
    }

    /** Uses a visible map background and default rotation and span. */
    public BridgeDirectEditSnapshotPayload(
            BlockPos pos, long sessionToken, long configurationRevision, UUID channelId,
            String channelName, ValueKind valueKind, String textValue, double realValue,
            boolean booleanValue, String appearance, boolean changeConfirmation,
            boolean integerAdjustment, double sensitivity, double minimum, double maximum,
            long informationRevision, int mapZoom,
            List<BridgeSnapshotPayload.MapPointView> mapFavorites, boolean canWrite,
            String statusKey, boolean response
    ) {
        // Fills in mapBackgroundHidden false, rotation 0 and span 0.0, then goes through the
        // chart-less overload.
        this(pos, sessionToken, configurationRevision, channelId, channelName, valueKind,
                textValue, realValue, booleanValue, appearance, changeConfirmation,
                integerAdjustment, false, sensitivity, minimum, maximum, informationRevision,
                mapZoom, 0, 0.0D, mapFavorites, canWrite, statusKey, response);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, BridgeDirectEditSnapshotPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public BridgeDirectEditSnapshotPayload decode(RegistryFriendlyByteBuf buffer) {
                    BlockPos pos = buffer.readBlockPos();
                    long token = buffer.readLong();
                    long configurationRevision = buffer.readLong();
                    UUID id = buffer.readUUID();
                    // The kind byte is bounds-checked before values() is indexed, so an unknown
                    // ordinal fails with a clear message instead of an array index error.
                    int kindValue = buffer.readUnsignedByte();
                    if (kindValue >= ValueKind.values().length)
                        throw new IllegalArgumentException("Unknown bridge direct-edit value kind: " + kindValue);
                    ValueKind kind = ValueKind.values()[kindValue];
                    String name = buffer.readUtf(MAX_NAME_LENGTH);
                    String text = BridgeSnapshotPayload.readChannelValue(buffer);
                    double real = buffer.readDouble();
                    boolean bool = buffer.readBoolean();
                    String appearance = buffer.readUtf(32);
                    boolean changeConfirmation = buffer.readBoolean();
                    boolean integerAdjustment = buffer.readBoolean();
                    boolean mapBackgroundHidden = buffer.readBoolean();
                    double sensitivity = buffer.readDouble();
                    double minimum = buffer.readDouble();
                    double maximum = buffer.readDouble();
                    long informationRevision = buffer.readLong();
                    // Zoom is read as a signed byte so that negative values such as -4 survive,
                    // while rotation is read unsigned.
                    int mapZoom = buffer.readByte();
                    int mapRotation = buffer.readUnsignedByte();
                    double mapWorldSpan = buffer.readDouble();
                    int favoriteCount = buffer.readVarInt();
                    // The count is checked before the list is allocated, so a large varint cannot
                    // size an oversized ArrayList.
                    if (favoriteCount < 0 || favoriteCount > 16)
                        throw new IllegalArgumentException("Invalid bridge map favourite count");
                    List<BridgeSnapshotPayload.MapPointView> favorites = new ArrayList<>(favoriteCount);
                    for (int index = 0; index < favoriteCount; ++index) {
                        // Each favourite is x, y and z doubles, a name of up to 16 characters and
                        // a custom-name flag, matching the loop in encode.
                        favorites.add(new BridgeSnapshotPayload.MapPointView(
                                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                                buffer.readUtf(16), buffer.readBoolean()));
                    }
                    List<BridgeSnapshotPayload.ChartComponentView> components =
                            BridgeSnapshotPayload.readChartComponents(buffer);
                    boolean canWrite = buffer.readBoolean();
                    String status = buffer.readUtf(MAX_STATUS_LENGTH);
                    boolean response = buffer.readBoolean();
                    // Older senders omit the trailing source mask.
                    int mapSourceMask = buffer.isReadable() ? buffer.readVarInt() : 7;
                    return new BridgeDirectEditSnapshotPayload(
                            pos, token, configurationRevision, id, name, kind, text, real, bool, appearance,
                            changeConfirmation, integerAdjustment, mapBackgroundHidden, sensitivity,
                            minimum, maximum, informationRevision, mapZoom, mapRotation, mapWorldSpan,
                            favorites, components, canWrite, status, response, mapSourceMask);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, BridgeDirectEditSnapshotPayload value) {
                    buffer.writeBlockPos(value.pos);
                    buffer.writeLong(value.sessionToken);
                    buffer.writeLong(value.configurationRevision);
                    buffer.writeUUID(value.channelId);
                    buffer.writeByte(value.valueKind.ordinal());
                    buffer.writeUtf(value.channelName, MAX_NAME_LENGTH);
                    BridgeSnapshotPayload.writeChannelValue(buffer, value.textValue);
                    buffer.writeDouble(value.realValue);
                    buffer.writeBoolean(value.booleanValue);
                    buffer.writeUtf(value.appearance, 32);
                    buffer.writeBoolean(value.changeConfirmation);
                    buffer.writeBoolean(value.integerAdjustment);
                    buffer.writeBoolean(value.mapBackgroundHidden);
                    buffer.writeDouble(value.sensitivity);
                    buffer.writeDouble(value.minimum);
                    buffer.writeDouble(value.maximum);
                    buffer.writeLong(value.informationRevision);
                    buffer.writeByte(value.mapZoom);
                    buffer.writeByte(value.mapRotation);
                    buffer.writeDouble(value.mapWorldSpan);
                    // Favourites are a varint count followed by their fields; the constructor
                    // guarantees at most 16, which decode also requires.
                    buffer.writeVarInt(value.mapFavorites.size());
                    value.mapFavorites.forEach(point -> {
                        buffer.writeDouble(point.x());
                        buffer.writeDouble(point.y());
                        buffer.writeDouble(point.z());
                        buffer.writeUtf(point.name(), 16);
                        buffer.writeBoolean(point.customName());
                    });
                    BridgeSnapshotPayload.writeChartComponents(buffer, value.chartComponents);
                    buffer.writeBoolean(value.canWrite);
                    buffer.writeUtf(value.statusKey, MAX_STATUS_LENGTH);
                    buffer.writeBoolean(value.response);
                    // The mask goes last because decode reads it only while bytes remain and uses
                    // 7 otherwise.
                    buffer.writeVarInt(value.mapSourceMask);
                }
            };

    /**
     * False only for the all-zero UUID, which the constructor also substitutes for a null channel.
     */
    public boolean hasTarget() { return !channelId.equals(new UUID(0L, 0L)); }
    /**
     * Out-of-range indexes return an empty name; index 8 is always out of range because the list
     * holds at most 8.
     */
    public String chartComponentName(int index) {
        return index >= 0 && index < chartComponents.size() ? chartComponents.get(index).name() : "";
    }
    /**
     * Out-of-range indexes fall back to the payload's own minimum and maximum, so a channel
     * without chart components still yields bounds for index 0.
     */
    public double chartMinimum(int index) {
        return index >= 0 && index < chartComponents.size() ? chartComponents.get(index).minimum() : minimum;
    }
    public double chartMaximum(int index) {
        return index >= 0 && index < chartComponents.size() ? chartComponents.get(index).maximum() : maximum;
    }
    /**
     * NONE and FREQUENCY yield nothing, while COORDINATE and PLAYER are treated as text. The outer
     * catch turns an IllegalArgumentException from building any value into an empty result.
     */
    public Optional<InformationValue> informationValue() {
        try {
            return switch (valueKind) {
                case NONE, FREQUENCY -> Optional.empty();
                case TEXT -> Optional.of(new InformationValue.TextValue(textValue));
                case REAL -> {
                    // REAL first parses the text form. If that fails, empty text falls back to
                    // realValue (for example, "" with 2.5 gives a RealValue of 2.5), and
                    // unparsable non-empty text is kept as a TextValue.
                    try { yield Optional.of(InformationValue.RealValue.parseText(textValue)); }
                    catch (IllegalArgumentException ignored) {
                        yield textValue.isEmpty() ? Optional.of(new InformationValue.RealValue(realValue))
                                : Optional.of(new InformationValue.TextValue(textValue));
                    }
                }
                case BOOLEAN -> Optional.of(new InformationValue.BooleanValue(booleanValue));
                case COORDINATE, PLAYER -> Optional.of(new InformationValue.TextValue(textValue));
            };
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
    public Optional<BridgeSnapshotPayload.MapPointView> mapTarget() {
        // Only appearances that BridgeChannel classes as map interaction produce a target.
        if (!BridgeChannel.isMapInteraction(appearance)) return Optional.empty();
        Optional<InformationValue> value = informationValue();
        if (value.isEmpty()) return Optional.empty();
        try {
            List<Double> components;
            // A real supplies its components directly, and text is parsed as a real, with a parse
            // failure caught below as no target. Any other kind, such as a boolean, has no point.
            if (value.orElseThrow() instanceof InformationValue.RealValue real) {
                components = real.values();
            } else if (value.orElseThrow() instanceof InformationValue.TextValue text) {
                components = InformationValue.RealValue.parseText(text.value()).values();
            } else {
                return Optional.empty();
            }
            // At least three components are needed; the first three become x, y and z and any
            // extras are ignored, so 1, 64, -3, 9 gives (1, 64, -3).
            if (components.size() < 3) return Optional.empty();
            return Optional.of(new BridgeSnapshotPayload.MapPointView(
                    components.get(0), components.get(1), components.get(2)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
    /**
     * Calls the level overload with a null level.
     */
    public BridgeSnapshotPayload.MapPointView mapDevicePoint() { return mapDevicePoint(null); }
    public BridgeSnapshotPayload.MapPointView mapDevicePoint(net.minecraft.world.level.Level level) {
        // The point comes from AFNLinkRange.projectedCenter for this payload's block position, not
        // from the position's own coordinates.
        net.minecraft.world.phys.Vec3 center = AFNLinkRange.projectedCenter(level, pos);
        return new BridgeSnapshotPayload.MapPointView(center.x, center.y, center.z);
    }
    /**
     * Drops ISO control characters and stops once max characters are kept, so the cap counts kept
     * characters; for example, "ab\ncd" with max 3 gives "abc". Null becomes the empty string.
     */
    private static String clean(String value, int max) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder(Math.min(max, value.length()));
        for (int index = 0; index < value.length() && out.length() < max; ++index) {
            char character = value.charAt(index);
            if (!Character.isISOControl(character)) out.append(character);
        }
        return out.toString();
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
