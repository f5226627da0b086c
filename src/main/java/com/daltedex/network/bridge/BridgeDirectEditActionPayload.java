/*
 * Carries one direct-edit request for a bridge channel: the target position and session token, the
 * configuration and information revisions it expects, the chosen Action, and whatever value or map
 * state that action uses. The static factories build each request from a
 * BridgeDirectEditSnapshotPayload by copying its position, token, channel and revisions, then
 * filling only the fields their action needs with fixed placeholders elsewhere. The compact
 * constructor normalises every instance, including decoded ones. STREAM_CODEC writes and reads the
 * fields in one fixed order.
 */
package com.daltedex.network.bridge;

import com.daltedex.DalteDex;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeMapPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Fields unused by an action still travel on the wire. For example, a display cycle sends an empty
 * text value, 0.0 and false, and map actions send an empty favourites list.
 */
public record BridgeDirectEditActionPayload(
        BlockPos pos,
        long sessionToken,
        long expectedConfigurationRevision,
        UUID channelId,
        long expectedInformationRevision,
        Action action,
        ValueKind valueKind,
        String textValue,
        double realValue,
        boolean booleanValue,
        double mapX,
        double mapY,
        double mapZ,
        int mapZoom,
        int mapRotation,
        double mapWorldSpan,
        List<BridgeSnapshotPayload.MapPointView> mapFavorites
) implements CustomPacketPayload {
    public static final int MAX_TEXT_LENGTH = 1024;

    public static final Type<BridgeDirectEditActionPayload> TYPE =
            new Type<>(DalteDex.id("bridge_direct_edit_action"));

    /**
     * decode and encode must stay field-for-field in the same order and width. Any change to one
     * side has to be mirrored in the other, or every field after the change is misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BridgeDirectEditActionPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public BridgeDirectEditActionPayload decode(RegistryFriendlyByteBuf buf) {
                    BlockPos pos = buf.readBlockPos();
                    long sessionToken = buf.readLong();
                    long revision = buf.readLong();
                    UUID channelId = buf.readUUID();
                    long informationRevision = buf.readLong();
                    // Action and ValueKind travel as their ordinal in one unsigned byte. Decode
                    // rejects any index past the end of the enum before indexing values(), so an
                    // unknown id fails with an exception instead of an array error.
                    int actionId = buf.readUnsignedByte();
                    int valueKindId = buf.readUnsignedByte();
                    if (actionId >= Action.values().length || valueKindId >= ValueKind.values().length) {
                        throw new IllegalArgumentException("Unknown bridge direct-edit action");
                    }
                    Action action = Action.values()[actionId];
                    ValueKind valueKind = ValueKind.values()[valueKindId];
                    // The channel value is read and written through the BridgeSnapshotPayload
                    // helpers, so its wire format is shared with that payload.
                    String textValue = BridgeSnapshotPayload.readChannelValue(buf);
                    double realValue = buf.readDouble();
                    boolean booleanValue = buf.readBoolean();
                    double mapX = buf.readDouble();
                    double mapY = buf.readDouble();
                    double mapZ = buf.readDouble();
                    // Zoom is written as a single byte and read back signed, so only -128 to 127
                    // survives the round trip. For example, 130 is sent as its low eight bits and
                    // decodes as -126.
                    int mapZoom = buf.readByte();
                    // Rotation is read unsigned, giving 0 to 255 on arrival. The compact
                    // constructor then clamps it through BridgeChannel.
                    int mapRotation = buf.readUnsignedByte();
                    double mapWorldSpan = buf.readDouble();
                    int favoriteCount = buf.readVarInt();
                    // The count is checked before the list is allocated, so a bad count on the
                    // wire cannot request a large list. The same limit of 16 is enforced again in
                    // the constructor.
                    if (favoriteCount < 0 || favoriteCount > 16) {
                        throw new IllegalArgumentException("Invalid bridge map favourite draft count");
                    }
                    List<BridgeSnapshotPayload.MapPointView> favorites = new ArrayList<>(favoriteCount);
                    for (int index = 0; index < favoriteCount; index++) {
                        // Each favourite is three doubles, a name limited to 16 characters by both
                        // readUtf and writeUtf, and a flag. The argument order matches the order
                        // encode writes them.
                        favorites.add(new BridgeSnapshotPayload.MapPointView(
                                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                                buf.readUtf(16), buf.readBoolean()));
                    }
                    return new BridgeDirectEditActionPayload(pos, sessionToken, revision, channelId,
                            informationRevision, action, valueKind, textValue, realValue, booleanValue,
                            mapX, mapY, mapZ, mapZoom, mapRotation, mapWorldSpan, favorites);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, BridgeDirectEditActionPayload value) {
                    buf.writeBlockPos(value.pos);
                    buf.writeLong(value.sessionToken);
                    buf.writeLong(value.expectedConfigurationRevision);
                    buf.writeUUID(value.channelId);
                    buf.writeLong(value.expectedInformationRevision);
                    // Writing ordinals ties the wire ids to declaration order in Action and
                    // ValueKind.
                    buf.writeByte(value.action.ordinal());
                    buf.writeByte(value.valueKind.ordinal());
                    BridgeSnapshotPayload.writeChannelValue(buf, value.textValue);
                    buf.writeDouble(value.realValue);
                    buf.writeBoolean(value.booleanValue);
                    buf.writeDouble(value.mapX);
                    buf.writeDouble(value.mapY);
                    buf.writeDouble(value.mapZ);
                    // writeByte keeps only the low eight bits of zoom and rotation. See decode for
                    // how each is read back.
                    buf.writeByte(value.mapZoom);
                    buf.writeByte(value.mapRotation);
                    buf.writeDouble(value.mapWorldSpan);
                    // The constructor caps the list at 16, so the count written here never exceeds
                    // what decode accepts.
                    buf.writeVarInt(value.mapFavorites.size());
                    value.mapFavorites.forEach(point -> {
                        buf.writeDouble(point.x());
                        buf.writeDouble(point.y());
                        buf.writeDouble(point.z());
                        buf.writeUtf(point.name(), 16);
                        buf.writeBoolean(point.customName());
                    });
                }
            };

    /**
     * Every instance, whether built locally or decoded, passes through these normalisations, so a
     * null channel, action, value kind or favourites list never reaches a consumer.
     */
    public BridgeDirectEditActionPayload {
        // A null channel id becomes a fixed UUID built from two zero longs. A null action falls
        // back to SAVE, and a null value kind falls back to NONE.
        channelId = channelId == null ? new UUID(0L, 0L) : channelId;
        action = action == null ? Action.SAVE : action;
        valueKind = valueKind == null ? ValueKind.NONE : valueKind;
        textValue = BridgeSnapshotPayload.validateChannelValue(textValue);
        // The list is replaced by an unmodifiable copy, so later changes to the caller's list do
        // not affect the payload. List.copyOf also rejects null elements.
        mapFavorites = List.copyOf(mapFavorites == null ? List.of() : mapFavorites);
        // Rotation and world span are clamped by BridgeChannel. This means the zeros passed by the
        // shorter constructors also end up within BridgeChannel's ranges.
        mapRotation = BridgeChannel.clampMapRotation(mapRotation);
        mapWorldSpan = BridgeChannel.clampMapWorldSpan(mapWorldSpan);
        // The check runs after the copy, so it applies to the stored list. Exceeding 16 favourites
        // fails construction instead of producing a packet that decode would reject.
        if (mapFavorites.size() > 16) {
            throw new IllegalArgumentException("Bridge map favourite draft limit exceeded");
        }
    }

    /**
     * Leaves map rotation at 0 and world span at 0.0, both before clamping.
     */
    public BridgeDirectEditActionPayload(BlockPos pos, long sessionToken, long expectedConfigurationRevision,
                                         UUID channelId, long expectedInformationRevision, Action action,
                                         ValueKind valueKind, String textValue, double realValue,
                                         boolean booleanValue, double mapX, double mapY, double mapZ,
                                         int mapZoom, List<BridgeSnapshotPayload.MapPointView> mapFavorites) {
        this(pos, sessionToken, expectedConfigurationRevision, channelId, expectedInformationRevision,
                action, valueKind, textValue, realValue, booleanValue, mapX, mapY, mapZ, mapZoom, 0, 0.0, mapFavorites);
    }

    /**
     * Used for requests with no map data: all coordinates and settings are zero and the favourites
     * list is empty.
     */
    public BridgeDirectEditActionPayload(BlockPos pos, long sessionToken, long expectedConfigurationRevision,
                                         UUID channelId, long expectedInformationRevision, Action action,
                                         ValueKind valueKind, String textValue, double realValue,
                                         boolean booleanValue) {
        this(pos, sessionToken, expectedConfigurationRevision, channelId, expectedInformationRevision,
                action, valueKind, textValue, realValue, booleanValue, 0.0, 0.0, 0.0, 0, 0, 0.0, List.of());
    }

    /**
     * Sends the edited value with the snapshot's revisions as the expected ones. powerOff builds
     * the same request with Action.POWER_OFF.
     */
    public static BridgeDirectEditActionPayload save(BridgeDirectEditSnapshotPayload snapshot, ValueKind valueKind,
                                                     String text, double real, boolean bool) {
        return new BridgeDirectEditActionPayload(snapshot.pos(), snapshot.sessionToken(),
                snapshot.configurationRevision(), snapshot.channelId(), snapshot.informationRevision(),
                Action.SAVE, valueKind, text, real, bool);
    }

    public static BridgeDirectEditActionPayload powerOff(BridgeDirectEditSnapshotPayload snapshot,
                                                         ValueKind valueKind, String text, double real, boolean bool) {
        return new BridgeDirectEditActionPayload(snapshot.pos(), snapshot.sessionToken(),
                snapshot.configurationRevision(), snapshot.channelId(), snapshot.informationRevision(),
                Action.POWER_OFF, valueKind, text, real, bool);
    }

    /**
     * A negative direction selects the previous display, and anything else selects the next. For
     * example, -1 gives PREVIOUS_DISPLAY, while 0 and 1 both give NEXT_DISPLAY. The value kind is
     * carried over from the snapshot.
     */
    public static BridgeDirectEditActionPayload cycleDisplay(BridgeDirectEditSnapshotPayload snapshot, int direction) {
        return new BridgeDirectEditActionPayload(snapshot.pos(), snapshot.sessionToken(),
                snapshot.configurationRevision(), snapshot.channelId(), snapshot.informationRevision(),
                direction < 0 ? Action.PREVIOUS_DISPLAY : Action.NEXT_DISPLAY,
                ValueKind.from(snapshot.valueKind()), "", 0.0, false);
    }

    /**
     * The target point and favourite toggle both keep the snapshot's current zoom and rotation.
     */
    public static BridgeDirectEditActionPayload setMapTarget(BridgeDirectEditSnapshotPayload snapshot, BridgeMapPoint point) {
        return mapAction(snapshot, Action.MAP_SET_TARGET, point, snapshot.mapZoom());
    }

    public static BridgeDirectEditActionPayload toggleMapFavorite(BridgeDirectEditSnapshotPayload snapshot, BridgeMapPoint point) {
        return mapAction(snapshot, Action.MAP_TOGGLE_FAVORITE, point, snapshot.mapZoom());
    }

    /**
     * Only the zoom changes here. The point is the origin and the rotation stays as in the
     * snapshot.
     */
    public static BridgeDirectEditActionPayload setMapZoom(BridgeDirectEditSnapshotPayload snapshot, int zoom) {
        return mapAction(snapshot, Action.MAP_SET_ZOOM, new BridgeMapPoint(0.0, 0.0, 0.0), zoom);
    }

    /**
     * Sends the new rotation with the snapshot's zoom and an origin point.
     */
    public static BridgeDirectEditActionPayload setMapRotation(BridgeDirectEditSnapshotPayload snapshot, int rotation) {
        return mapAction(snapshot, Action.MAP_SET_ROTATION,
                new BridgeMapPoint(0.0, 0.0, 0.0), snapshot.mapZoom(), rotation);
    }

    /**
     * Unlike the other map actions, zoom and rotation are both sent as 0 rather than taken from
     * the snapshot.
     */
    public static BridgeDirectEditActionPayload redirectMap(BridgeDirectEditSnapshotPayload snapshot) {
        return mapAction(snapshot, Action.MAP_REDIRECT, new BridgeMapPoint(0.0, 0.0, 0.0), 0, 0);
    }

    /**
     * true selects MAP_TOGGLE_HOSTILES and false selects MAP_TOGGLE_ENTITIES. The zoom is taken
     * from the snapshot.
     */
    public static BridgeDirectEditActionPayload toggleMapDisplayOption(BridgeDirectEditSnapshotPayload snapshot,
                                                                       boolean hostiles) {
        return mapAction(snapshot, hostiles ? Action.MAP_TOGGLE_HOSTILES : Action.MAP_TOGGLE_ENTITIES,
                new BridgeMapPoint(0.0, 0.0, 0.0), snapshot.mapZoom());
    }

    /**
     * Delegates with the snapshot's world span, for callers that do not edit the span.
     */
    public static BridgeDirectEditActionPayload commitMapDraft(BridgeDirectEditSnapshotPayload snapshot,
                                                               ValueKind valueKind, String text, double real,
                                                               boolean bool, int zoom, int rotation,
                                                               List<BridgeSnapshotPayload.MapPointView> favorites) {
        return commitMapDraft(snapshot, valueKind, text, real, bool, zoom, rotation, snapshot.mapWorldSpan(), favorites);
    }

    /**
     * The only factory that carries both an edited value and a favourites list. Map coordinates
     * are sent as zero.
     */
    public static BridgeDirectEditActionPayload commitMapDraft(BridgeDirectEditSnapshotPayload snapshot,
                                                               ValueKind valueKind, String text, double real,
                                                               boolean bool, int zoom, int rotation,
                                                               double mapWorldSpan,
                                                               List<BridgeSnapshotPayload.MapPointView> favorites) {
        return new BridgeDirectEditActionPayload(snapshot.pos(), snapshot.sessionToken(),
                snapshot.configurationRevision(), snapshot.channelId(), snapshot.informationRevision(),
                Action.MAP_COMMIT_DRAFT, valueKind, text, real, bool, 0.0, 0.0, 0.0, zoom, rotation,
                mapWorldSpan, favorites);
    }

    /**
     * Keeps the snapshot's rotation for map actions that do not change it.
     */
    private static BridgeDirectEditActionPayload mapAction(BridgeDirectEditSnapshotPayload snapshot, Action action,
                                                           BridgeMapPoint point, int zoom) {
        return mapAction(snapshot, action, point, zoom, snapshot.mapRotation());
    }

    /**
     * Shared by every map action. Value fields are blanked, favourites are left empty, and the
     * world span always comes from the snapshot.
     */
    private static BridgeDirectEditActionPayload mapAction(BridgeDirectEditSnapshotPayload snapshot, Action action,
                                                           BridgeMapPoint point, int zoom, int rotation) {
        // A null point is sent as the origin rather than failing.
        BridgeMapPoint safePoint = point == null ? new BridgeMapPoint(0.0, 0.0, 0.0) : point;
        return new BridgeDirectEditActionPayload(snapshot.pos(), snapshot.sessionToken(),
                snapshot.configurationRevision(), snapshot.channelId(), snapshot.informationRevision(),
                action, ValueKind.from(snapshot.valueKind()), "", 0.0, false,
                safePoint.x(), safePoint.y(), safePoint.z(), zoom, rotation, snapshot.mapWorldSpan(), List.of());
    }

    /**
     * Ordinals are the wire ids, so constants may be added only at the end. Moving or removing one
     * changes what already-encoded ids mean. All twelve fit within the one byte written.
     */
    public enum Action {
        SAVE,
        PREVIOUS_DISPLAY,
        NEXT_DISPLAY,
        POWER_OFF,
        MAP_SET_TARGET,
        MAP_TOGGLE_FAVORITE,
        MAP_SET_ZOOM,
        MAP_COMMIT_DRAFT,
        MAP_SET_ROTATION,
        MAP_REDIRECT,
        MAP_TOGGLE_ENTITIES,
        MAP_TOGGLE_HOSTILES
    }

    /**
     * Shares the ordinal-as-wire-id rule with Action, which is why the deprecated constants keep
     * their positions.
     */
    public enum ValueKind {
        NONE,
        TEXT,
        REAL,
        BOOLEAN,
        @Deprecated FREQUENCY,
        @Deprecated COORDINATE,
        @Deprecated PLAYER;

        /**
         * Maps the snapshot payload's value kind to the constant with the same name here, treating
         * null as NONE.
         */
        private static ValueKind from(BridgeDirectEditSnapshotPayload.ValueKind kind) {
            if (kind == null) {
                return NONE;
            }
            // The switch expression has no default, so it only compiles while it names every
            // constant of the snapshot's ValueKind. Adding a constant there forces a mapping here.
            return switch (kind) {
                case NONE -> NONE;
                case FREQUENCY -> FREQUENCY;
                case TEXT -> TEXT;
                case REAL -> REAL;
                case BOOLEAN -> BOOLEAN;
                case COORDINATE -> COORDINATE;
                case PLAYER -> PLAYER;
            };
        }
    }

    /**
     * TYPE is the id this payload is registered and sent under.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
