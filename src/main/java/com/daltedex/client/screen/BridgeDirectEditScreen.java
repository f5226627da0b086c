/*
 * Shows one bridge channel of a block in a fixed panel and lets the player edit its value as text,
 * a switch, bar or gauge charts, or a map, chosen by the snapshot's appearance. Snapshots enter
 * through the constructor and acceptSnapshot, which reset the local drafts unless unsent edits
 * must survive. Edits leave as BridgeDirectEditActionPayload packets: awaitingResponse is set on
 * send and cleared by the next snapshot or by tick after a timeout, and while it is set no further
 * save, cycle or map action goes out. Without change confirmation, edits submit after a short
 * delay, on mouse release or on close; with it, they wait for Confirm. Map drawing keeps a terrain
 * texture, a tile frame and a viewport anchor across frames.
 */
package com.daltedex.client.screen;

import com.daltedex.DalteDex;
import com.daltedex.bridge.BridgeMapGeometry;
import com.daltedex.bridge.BridgeMapHeightResolver;
import com.daltedex.bridge.BridgeScreenValuePolicy;
import com.daltedex.bridge.MapEntityMarkers;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.UnifiedChannelValueInput;
import com.daltedex.client.map.BridgeMapEntityOverlay;
import com.daltedex.client.map.BridgeMapTerrainSource;
import com.daltedex.client.map.MapMarkerGlyphs;
import com.daltedex.client.render.BridgeChartLayout;
import com.daltedex.client.render.BridgeMapLabelLayout;
import com.daltedex.client.render.BridgeMapTerrainCache;
import com.daltedex.client.render.UnifiedChannelPresentation;
import com.daltedex.compat.simulated.SimulatedNavigationCompat;
import com.daltedex.network.bridge.BridgeDirectEditActionPayload;
import com.daltedex.network.bridge.BridgeDirectEditSnapshotPayload;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.math.Axis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BridgeDirectEditScreen extends Screen {
    /**
     * Number of ticks tick waits for a reply to a save, cycle or map action before unlocking the
     * screen and showing the timeout status; at the standard 20 ticks per second this is five
     * seconds.
     */
    private static final int RESPONSE_TIMEOUT_TICKS = 100;
    /**
     * Countdown loaded by scheduleAutoSubmit after each valid edit. tick post-decrements it and
     * submits when it reads 0, so with 6 the save goes out on the seventh tick after the last
     * keystroke, and every further keystroke restarts the count.
     */
    private static final int AUTO_SUBMIT_DELAY_TICKS = 6;
    /**
     * Single atlas holding the panel, bar, gauge, needle and switch sprites; every blit from it
     * passes TEXTURE_SIZE for both atlas dimensions, so U and V are plain pixel offsets into a
     * 1000 by 1000 sheet.
     */
    private static final ResourceLocation TEXTURE = DalteDex.id("textures/gui/bridge.png");
    private static final int TEXTURE_SIZE = 1000;
    /**
     * Top-left corner of the panel sprite in the atlas; the sprite is drawn unscaled, so
     * PANEL_WIDTH and PANEL_HEIGHT are also its on-screen size and drive the centring in left and
     * top.
     */
    private static final int PANEL_U = 12;
    private static final int PANEL_V = 378;
    private static final int PANEL_WIDTH = 207;
    private static final int PANEL_HEIGHT = 207;
    /**
     * Colors are packed ARGB with full alpha, the form GuiGraphics.fill and drawString take.
     */
    private static final int TEXT = 0xFFC6D2B8;
    private static final int MUTED = 0xFF8F9C8C;
    private static final int ACTIVE = 0xFF9BD58D;
    private static final int WARNING = 0xFFFFB084;
    private static final int DEEP = 0xFF18251D;
    private static final int EDGE = 0xFF111713;
    private static final int BAR_DARK = 0xFF536D5B;
    private static final int BAR_LIGHT = 0xFFC6D2B8;
    private static final int POWER_RED = 0xFFD7564E;
    private static final int POWER_RED_HOVER = 0xFFFF776B;
    private static final int POWER_RED_PRESSED = 0xFF9D3833;
    /**
     * All X and Y layout constants from here on are offsets from the panel's top-left corner as
     * returned by left and top, not screen coordinates.
     */
    private static final int TITLE_Y = 16;
    private static final int VALUE_Y = 52;
    private static final int POWER_WIDTH = 14;
    private static final int POWER_HEIGHT = 12;
    private static final int POWER_X = 96;
    private static final int POWER_Y = 194;
    private static final int CONFIRM_BUTTON_Y = 174;
    private static final int CONFIRM_BUTTON_WIDTH = 44;
    private static final int CONFIRM_BUTTON_HEIGHT = 15;
    private static final int CANCEL_BUTTON_X = 58;
    private static final int CONFIRM_BUTTON_X = 106;
    private static final int LEFT_STEP_X = 12;
    private static final int RIGHT_STEP_X = 183;
    private static final int STEP_Y = 90;
    private static final int STEP_WIDTH = 12;
    private static final int STEP_HEIGHT = 24;
    private static final int BAR_X = 76;
    private static final int BAR_Y = 66;
    private static final int BAR_WIDTH = 54;
    private static final int BAR_HEIGHT = 102;
    private static final int GAUGE_X = 35;
    private static final int GAUGE_Y = 88;
    private static final int GAUGE_WIDTH = 137;
    private static final int GAUGE_HEIGHT = 76;
    /**
     * The needle is translated to this point before rotating, and updateGraph measures pointer
     * angles from the same point.
     */
    private static final float GAUGE_PIVOT_X = 103.5F;
    private static final float GAUGE_PIVOT_Y = 155.0F;
    /**
     * Needle sweep in degrees with 0 pointing straight up: a normalised value of 0 gives -60, 0.5
     * gives 0 and 1 gives 60.
     */
    private static final float GAUGE_MIN_ANGLE = -60.0F;
    private static final float GAUGE_MAX_ANGLE = 60.0F;
    // 多个实数分量共用的分组图表区域。
    private static final int GROUPED_GRAPH_LEFT = 28;
    private static final int GROUPED_GRAPH_RIGHT = 179;
    private static final int GROUPED_TOP = 36;
    private static final int GROUPED_BOTTOM = 170;
    /**
     * Height of the strip at the bottom of each group that holds the value label, taken out of the
     * chart cell by groupedChartCell; GROUPED_CELL_INSET is the gap left around each cell on every
     * side.
     */
    private static final int GROUPED_VALUE_HEIGHT = 20;
    private static final int GROUPED_CELL_INSET = 2;
    private static final int SWITCH_X = 61;
    private static final int SWITCH_Y = 100;
    private static final int SWITCH_WIDTH = 85;
    private static final int SWITCH_HEIGHT = 27;
    /**
     * Map window on the panel, 144 by 108 pixels. The unrotated terrain raster is 72 by 54, half
     * of each side, so every raster pixel is stretched over a 2 by 2 block of screen pixels.
     */
    private static final int MAP_X = 31;
    private static final int MAP_Y = 44;
    private static final int MAP_WIDTH = 144;
    private static final int MAP_HEIGHT = 108;
    private static final int MAP_RASTER_WIDTH = 72;
    private static final int MAP_RASTER_HEIGHT = 54;
    /**
     * Map buttons share one row; the MAP_*_X values are their left edges, 13 pixels apart for
     * 11-pixel buttons.
     */
    private static final int MAP_BUTTON_Y = 138;
    private static final int MAP_BUTTON_SIZE = 11;
    private static final int MAP_FAVORITE_X = 35;
    private static final int MAP_REDIRECT_X = 48;
    private static final int MAP_ENTITIES_X = 61;
    private static final int MAP_HOSTILES_X = 74;
    /**
     * Favourite strip below the map: cell n starts n times MAP_FAVORITE_CELL pixels right of
     * MAP_FAVORITES_X and is 6 pixels square, leaving a 2-pixel gap that favoriteAt treats as
     * empty.
     */
    private static final int MAP_FAVORITES_X = 39;
    private static final int MAP_FAVORITES_Y = 165;
    private static final int MAP_FAVORITE_CELL = 8;
    /**
     * Same value as DEEP; lcdMapColor returns this color unchanged, so unknown terrain matches the
     * map's own background instead of being tinted.
     */
    private static final int MAP_UNKNOWN = 0xFF18251D;
    private static final int MAP_GRID = 0x80536D5B;
    private static final int MAP_DEVICE = 0xFFE3E6CF;
    private static final int MAP_TARGET = 0xFF9BD58D;
    private static final int MAP_SAVED = 0xFFD2A45E;

    private static final int MAP_ENTITY_MARKER = 0xFF83D7E8;
    private static final int MAP_HOSTILE_MARKER = 0xFFFF786B;
    private static final int MAP_LABEL_BACKGROUND = 0xD018251D;
    /**
     * Label margins inside the map: the top inset of 14 keeps favourite labels below the legend
     * band, which ends 13 pixels into the map, and the bottom inset keeps them off the lower edge.
     */
    private static final int MAP_LABEL_HORIZONTAL_INSET = 2;
    private static final int MAP_LABEL_TOP_INSET = 14;
    private static final int MAP_LABEL_BOTTOM_INSET = 12;
    private static final int MAP_LABEL_PADDING = 3;
    private static final int MAP_LABEL_GAP = 2;
    /**
     * Latest state from the server; replaced by acceptSnapshot, and the source of every read-only
     * value, range and option this screen shows.
     */
    private BridgeDirectEditSnapshotPayload snapshot;
    /**
     * Exists only in plain text mode; null in switch, chart and map modes and when nothing is
     * editable, so every use checks for null.
     */
    private EditBox valueBox;
    /**
     * Text form of the draft value and the single source that parsing, dirty tracking and payloads
     * read, even in chart and switch modes, where setRealDraft and the switch click rewrite it.
     */
    private String textDraft;
    private String realTextDraft;
    /**
     * Formatted text of the snapshot's stored value at the last reset; refreshDirty compares
     * textDraft with it.
     */
    private String snapshotValueText = "";
    /**
     * Per-component draft numbers for chart modes, holding at least one entry after resetDraft;
     * kept as a mutable list because setRealDraft replaces entries in place.
     */
    private List<Double> realDrafts = List.of(0.0D);
    /**
     * Component named in the single value label above the chart; clamped wherever the component
     * count may have changed.
     */
    private int selectedRealIndex;
    /**
     * Component captured on mouse down for dragging, or -1 when no drag is active.
     */
    private int draggingRealIndex = -1;
    /**
     * False while textDraft does not parse; this blocks canSubmit and auto-submit.
     */
    private boolean realInputValid = true;
    /**
     * Marks that localStatus holds the invalid-value message, so a later valid edit clears that
     * message but leaves other local statuses alone.
     */
    private boolean localValidationError;
    private boolean booleanDraft;
    /**
     * Map settings held locally; read only when the snapshot requires confirmation, through
     * currentMapZoom, currentMapRotation, currentMapWorldSpan and currentMapFavorites, and sent
     * together with the value by commitMapDraft.
     */
    private int mapZoomDraft;
    private int mapRotationDraft;
    private double mapWorldSpanDraft;
    private List<BridgeSnapshotPayload.MapPointView> mapFavoriteDrafts = List.of();
    /**
     * Set from sending a save, cycle or map action until the next snapshot or the timeout; while
     * set, canEdit is false and no further request is sent.
     */
    private boolean awaitingResponse;
    private int awaitingResponseTicks;
    private boolean dirty;
    /**
     * Ticks left until auto-submit, or -1 when none is scheduled.
     */
    private int autoSubmitTicks = -1;
    /**
     * Step direction of -1 or 1 clicked while a save was pending; acceptSnapshot sends it only
     * after that save succeeds, and 0 means nothing is queued.
     */
    private int queuedCycleDirection;
    /**
     * Kind of request awaiting a reply; SAVE allows a queued cycle to follow, MAP makes
     * mapViewport hold the anchored zoom and rotation.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Set once closing starts, so onClose and powerOff run their send-and-close path only once.
     */
    private boolean closing;
    private Component localStatus = Component.empty();
    /**
     * Button that received the left mouse press; its action runs in mouseReleased only when the
     * release is still over it.
     */
    private Pressed pressed = Pressed.NONE;
    /**
     * True between a left press on a chart component and the left release; mouseDragged changes
     * values only while it is set.
     */
    private boolean draggingGraph;
    /**
     * Dynamic texture for the terrain raster, its registered location and the raster last copied
     * into it; releaseMapTerrainTexture clears all three together.
     */
    private DynamicTexture mapTerrainTexture;
    private ResourceLocation mapTerrainTextureLocation;
    private BridgeMapTerrainCache.Raster uploadedMapTerrainRaster;
    /**
     * Terrain source used last frame; selectedMapSource drops the texture and tile cache when the
     * selection differs from it.
     */
    private BridgeMapTerrainSource.Source mapTerrainSource;
    /**
     * Tile frame cached per level and game tick, so visibleGpuTiles is queried at most once per
     * tick however often the screen renders.
     */
    private BridgeMapTerrainSource.GpuTileFrame xaeroTileFrame;
    private ClientLevel xaeroTileFrameLevel;
    private long xaeroTileFrameTick = Long.MIN_VALUE;
    /**
     * Viewport anchor: when set, mapViewport keeps this world centre as long as the fitted zoom,
     * rotation and span equal the stored ones, so the map does not jump while a pointer zoom waits
     * for the server.
     */
    private boolean mapViewportAnchor;
    private double mapViewportCenterX;
    private double mapViewportCenterZ;
    private int mapAnchorZoom;
    private int mapAnchorRotation;
    private double mapAnchorWorldSpan;
    /**
     * Pointer position of the last scroll over the map, read by changeMapZoom to zoom around that
     * point.
     */
    private double pendingMapMouseX;
    private double pendingMapMouseY;
    /**
     * Partial tick of the current render call, passed to the orientation lookup when mapViewport
     * computes a dynamic rotation.
     */
    private float mapRenderPartialTick;

    /**
     * Seeds every draft from the first snapshot; widgets are created later by init, which the base
     * screen runs once it knows its size.
     */
    public BridgeDirectEditScreen(BridgeDirectEditSnapshotPayload snapshot) {
        super(Component.translatable("screen.create_afn.bridge.direct_edit"));
        this.snapshot = snapshot;
        resetDraft();
    }

    /**
     * Matches on block position only, so an update that switches the channel on the same block is
     * still accepted.
     */
    public boolean isFor(BridgeDirectEditSnapshotPayload update) {
        return this.snapshot.pos().equals(update.pos());
    }

    /**
     * Applies a snapshot from the server, either the reply to this screen's request or an
     * unsolicited update, and rebuilds the widgets from it.
     */
    public void acceptSnapshot(BridgeDirectEditSnapshotPayload update) {
        if (!isFor(update))
            return;
        // A different channel or appearance invalidates the anchored map centre, so the next frame
        // refits the viewport.
        if (!snapshot.channelId().equals(update.channelId()) ||
                !snapshot.appearance().equals(update.appearance()))
            clearMapViewportAnchor();
        // Captured before the fields are reset below, because the queued-cycle decision needs the
        // request that this snapshot completes.
        PendingAction completed = this.pendingAction;
        int queuedDirection = this.queuedCycleDirection;
        // A reply counts as successful only when it carries no status key.
        boolean successfulResponse = update.response() && update.statusKey().isEmpty();
        // An unsolicited update for the same channel must not wipe edits that are dirty and not
        // yet sent; any reply, or a switch to another channel, resets the drafts.
        boolean preserveLocalDraft = this.dirty && !this.awaitingResponse &&
                !update.response() && this.snapshot.channelId().equals(update.channelId());
        this.snapshot = update;
        this.awaitingResponse = false;
        this.awaitingResponseTicks = 0;
        this.pendingAction = PendingAction.NONE;
        this.localStatus = update.statusKey().isEmpty() ? Component.empty() : Component.translatable(update.statusKey());
        if (!preserveLocalDraft)
            resetDraft();
        // Runs init again, which recreates the text box with the new draft and editability.
        rebuildWidgets();
        // A cycle clicked while a save was in flight is sent only after that save succeeds; a
        // failed save or any other reply drops it. Example: with unsent text, clicking the right
        // arrow queues 1 and submits; a reply with an empty status key then sends cycleDisplay
        // with 1.
        if (successfulResponse && completed == PendingAction.SAVE && queuedDirection != 0) {
            this.queuedCycleDirection = 0;
            sendCycle(queuedDirection);
        } else if (!successfulResponse || completed != PendingAction.SAVE)
            this.queuedCycleDirection = 0;
    }

    /**
     * Rebuilds every draft from the current snapshot and clears the dirty flag and any scheduled
     * auto-submit; used on open, on replies and by Cancel.
     */
    private void resetDraft() {
        Optional<InformationValue> stored = snapshot.informationValue();
        textDraft = UnifiedChannelValueInput.format(stored);
        snapshotValueText = textDraft;
        UnifiedChannelPresentation.View presentation =
                UnifiedChannelPresentation.resolve(stored, snapshot.appearance());
        // A missing or non-numeric value still yields one zero component, so realDrafts.size() - 1
        // is never negative in the clamps that follow.
        realDrafts = new ArrayList<>(presentation.numericValues().isEmpty() ?
                List.of(0.0D) : presentation.numericValues());
        realTextDraft = new InformationValue.RealValue(realDrafts).asDisplayText();
        // Keeps the previous selection where the new value still has that component, otherwise
        // falls to the last one.
        selectedRealIndex = Mth.clamp(selectedRealIndex, 0, realDrafts.size() - 1);
        draggingRealIndex = -1;
        realInputValid = true;
        localValidationError = false;
        booleanDraft = presentation.switchOn();
        mapZoomDraft = snapshot.mapZoom();
        mapRotationDraft = snapshot.mapRotation();
        mapWorldSpanDraft = snapshot.mapWorldSpan();
        mapFavoriteDrafts = new ArrayList<>(snapshot.mapFavorites());
        dirty = false;
        autoSubmitTicks = -1;
    }

    /**
     * Also runs on every rebuildWidgets, so transient mouse state is reset here and the text box
     * is created afresh.
     */
    @Override
    protected void init() {
        valueBox = null;
        pressed = Pressed.NONE;
        draggingGraph = false;
        draggingRealIndex = -1;
        // Only plain text mode gets a text box; switch, chart and map modes are edited by mouse,
        // and read-only kinds show their text from renderValue.
        if (!snapshot.hasTarget() || !editableKind(snapshot.valueKind()))
            return;
        if (switchMode() || realChart() || mapMode())
            return;
        // Sits inside the dark field that renderValue fills behind it, which spans 34 to 173
        // across and 67 to 87 down.
        valueBox = new PunctuationEditBox(font, left() + 38, top() + 70, 131, 14,
                Component.translatable("gui.create_afn.bridge.direct.value"));
        valueBox.setBordered(false);
        valueBox.setMaxLength(4096);
        valueBox.setTextColor(TEXT);
        valueBox.setTextColorUneditable(MUTED);
        valueBox.setEditable(canEdit());
        // The responder is attached after the initial value is set, so filling the box does not
        // count as an edit or schedule a save.
        valueBox.setValue(textDraft);
        valueBox.setResponder(this::acceptDraft);
        addRenderableWidget(valueBox);
        // Focus goes to the box only when it accepts input.
        if (canEdit())
            setInitialFocus(valueBox);
    }

    /**
     * Responder for every change in the text box: checks that the text parses, updates the dirty
     * flag and schedules or cancels auto-submit.
     */
    private void acceptDraft(String value) {
        textDraft = value == null ? "" : value;
        try {
            // Parsed only to validate; the result is discarded here and parsed again when a draft
            // is built.
            UnifiedChannelValueInput.parse(textDraft);
            realInputValid = true;
            refreshDirty();
            scheduleAutoSubmit();
            // Only a validation warning is cleared, so a status from the server stays until the
            // next snapshot.
            if (localValidationError) {
                localStatus = Component.empty();
                localValidationError = false;
            }
        } catch (IllegalArgumentException ignored) {
            // The dirty flag is still refreshed so Cancel and Confirm appear, but canSubmit stays
            // false until the text parses again.
            realInputValid = false;
            refreshDirty();
            autoSubmitTicks = -1;
            showInvalidRealInput();
        }
    }

    private void showInvalidRealInput() {
        localStatus = Component.translatable("message.create_afn.bridge.direct.invalid_value");
        localValidationError = true;
    }

    /**
     * Writing also stops while a reply is awaited, which greys out controls and locks the text
     * box.
     */
    private boolean canEdit() {
        return snapshot.canWrite() && editableKind(snapshot.valueKind()) && !awaitingResponse;
    }

    private boolean canSubmit() {
        return canEdit() && dirty && realInputValid;
    }

    /**
     * Starts the countdown only without confirmation and with a valid, changed draft; every other
     * case disables it with -1.
     */
    private void scheduleAutoSubmit() {
        autoSubmitTicks = (!confirmationRequired() && dirty && realInputValid) ? AUTO_SUBMIT_DELAY_TICKS : -1;
    }

    private boolean confirmationRequired() {
        return snapshot.changeConfirmation();
    }

    /**
     * Compares text forms only: typing 5 over a stored 5 leaves the draft clean, and editing back
     * to the stored text clears the flag again.
     */
    private void refreshDirty() {
        boolean valueChanged = editableKind(snapshot.valueKind()) && !textDraft.equals(snapshotValueText);
        dirty = valueChanged;
    }

    /**
     * Kinds this screen can edit; FREQUENCY, COORDINATE and PLAYER values are shown read-only and
     * fall back to the snapshot's stored fields.
     */
    private static boolean editableKind(BridgeDirectEditSnapshotPayload.ValueKind kind) {
        return kind == BridgeDirectEditSnapshotPayload.ValueKind.NONE ||
                kind == BridgeDirectEditSnapshotPayload.ValueKind.TEXT ||
                kind == BridgeDirectEditSnapshotPayload.ValueKind.REAL ||
                kind == BridgeDirectEditSnapshotPayload.ValueKind.BOOLEAN;
    }

    /**
     * Chart mode needs a chart appearance, a component count the policy can render and a finite,
     * non-empty range; otherwise the value falls back to text mode.
     */
    private boolean realChart() {
        return ("bar".equals(snapshot.appearance()) ||
                "bar_horizontal".equals(snapshot.appearance()) ||
                "gauge".equals(snapshot.appearance())) &&
                physicalRealContentRenderable() &&
                validRange();
    }

    private boolean mapMode() {
        return "map".equals(snapshot.appearance()) && physicalRealContentRenderable();
    }

    private boolean switchMode() {
        return "switch".equals(snapshot.appearance()) && physicalRealContentRenderable();
    }

    /**
     * Non-real values always pass; a real value passes only when BridgeScreenValuePolicy accepts
     * its component count.
     */
    private boolean physicalRealContentRenderable() {
        Optional<InformationValue> stored = snapshot.informationValue();
        return !(stored.orElse(null) instanceof InformationValue.RealValue real) ||
                BridgeScreenValuePolicy.isRenderableRealWidth(real.values().size());
    }

    /**
     * Value shown by the presentation: the parsed draft for editable kinds, or the stored snapshot
     * value otherwise; unparseable text shows as no value rather than throwing during rendering.
     */
    private Optional<InformationValue> draftValue() {
        if (!editableKind(snapshot.valueKind()))
            return snapshot.informationValue();
        try {
            return UnifiedChannelValueInput.parse(textDraft).optional();
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    private UnifiedChannelPresentation.View presentation() {
        return UnifiedChannelPresentation.resolve(draftValue(), snapshot.appearance());
    }

    private boolean pairedRealChart() {
        return realChart() && BridgeChartLayout.paired(realDrafts.size());
    }

    /**
     * Rejects NaN or infinite ends, reversed or equal ends, and ranges whose width overflows:
     * minimum -1e308 and maximum 1e308 are each finite, but their difference is infinite.
     */
    private boolean validRange() {
        return Double.isFinite(snapshot.minimum()) && Double.isFinite(snapshot.maximum()) &&
                snapshot.minimum() < snapshot.maximum() && Double.isFinite(snapshot.maximum() - snapshot.minimum());
    }

    /**
     * Sends the current draft as a save and returns true only when a packet was handed to the
     * network layer. The lock is taken before sending so no second request can start, and is
     * undone if sending throws.
     */
    private boolean submit() {
        if (!canSubmit())
            return false;
        ActionDraft draft = editableDraft();
        if (draft == null)
            return false;
        awaitingResponse = true;
        awaitingResponseTicks = 0;
        pendingAction = PendingAction.SAVE;
        autoSubmitTicks = -1;
        localStatus = Component.empty();
        if (valueBox != null)
            valueBox.setEditable(false);
        try {
            // 需要确认时，数值和地图草稿在同一个包内提交。
            if (confirmationRequired() && mapMode())
                PacketDistributor.sendToServer(BridgeDirectEditActionPayload.commitMapDraft(snapshot,
                        draft.kind(), draft.text(), draft.real(), draft.bool(), mapZoomDraft,
                        mapRotationDraft, mapWorldSpanDraft, mapFavoriteDrafts));
            else
                PacketDistributor.sendToServer(BridgeDirectEditActionPayload.save(snapshot,
                        draft.kind(), draft.text(), draft.real(), draft.bool()));
            return true;
        } catch (RuntimeException | LinkageError exception) {
            awaitingResponse = false;
            awaitingResponseTicks = 0;
            pendingAction = PendingAction.NONE;
            queuedCycleDirection = 0;
            localStatus = Component.translatable("message.create_afn.bridge.submit_failed");
            if (valueBox != null)
                valueBox.setEditable(canEdit());
            return false;
        }
    }

    /**
     * Builds the payload fields from the live text, the text box when present and textDraft
     * otherwise. Returns null for non-editable kinds, unsupported value types or text that does
     * not parse, marking the input invalid in the last case.
     */
    private ActionDraft editableDraft() {
        if (!editableKind(snapshot.valueKind()))
            return null;
        try {
            String source = valueBox == null ? textDraft : valueBox.getValue();
            UnifiedChannelValueInput.Parsed parsed = UnifiedChannelValueInput.parse(source);
            realInputValid = true;
            if (!parsed.present())
                return new ActionDraft(BridgeDirectEditActionPayload.ValueKind.NONE, "", 0.0D, false);
            InformationValue value = parsed.value();
            if (value instanceof InformationValue.TextValue text)
                return new ActionDraft(BridgeDirectEditActionPayload.ValueKind.TEXT,
                        text.value(), 0.0D, false);
            // A parsed real also normalises the local drafts: realDrafts takes the parsed
            // components and textDraft is rewritten in display form, so the sent text and the
            // shown value agree.
            if (value instanceof InformationValue.RealValue real) {
                realDrafts = new ArrayList<>(real.values());
                realTextDraft = real.asDisplayText();
                textDraft = realTextDraft;
                selectedRealIndex = Mth.clamp(selectedRealIndex, 0, realDrafts.size() - 1);
                return new ActionDraft(BridgeDirectEditActionPayload.ValueKind.REAL,
                        realTextDraft, real.value(), false);
            }
            if (!(value instanceof InformationValue.BooleanValue bool))
                return null;
            booleanDraft = bool.value();
            return new ActionDraft(BridgeDirectEditActionPayload.ValueKind.BOOLEAN, "", 0.0D, bool.value());
        } catch (IllegalArgumentException ignored) {
            realInputValid = false;
            showInvalidRealInput();
            return null;
        }
    }

    /**
     * Value sent with power-off: the edited draft when one builds, otherwise the snapshot's stored
     * fields, so power-off carries a value even for read-only kinds or invalid text.
     */
    private ActionDraft powerDraft() {
        ActionDraft editable = editableDraft();
        return editable != null ? editable :
                new ActionDraft(payloadKind(snapshot.valueKind()), snapshot.textValue(),
                        snapshot.realValue(), snapshot.booleanValue());
    }

    /**
     * One-to-one mapping between the snapshot and action enums; as an exhaustive switch expression
     * over an enum without a default, adding a snapshot kind fails to compile until a case is
     * added here.
     */
    private static BridgeDirectEditActionPayload.ValueKind payloadKind(
            BridgeDirectEditSnapshotPayload.ValueKind kind) {
        return switch (kind) {
            case NONE -> BridgeDirectEditActionPayload.ValueKind.NONE;
            case FREQUENCY -> BridgeDirectEditActionPayload.ValueKind.FREQUENCY;
            case TEXT -> BridgeDirectEditActionPayload.ValueKind.TEXT;
            case REAL -> BridgeDirectEditActionPayload.ValueKind.REAL;
            case BOOLEAN -> BridgeDirectEditActionPayload.ValueKind.BOOLEAN;
            case COORDINATE -> BridgeDirectEditActionPayload.ValueKind.COORDINATE;
            case PLAYER -> BridgeDirectEditActionPayload.ValueKind.PLAYER;
        };
    }

    /**
     * Runs once per client tick and does one of two things: expires a pending request after
     * RESPONSE_TIMEOUT_TICKS, or counts auto-submit down.
     */
    @Override public void tick() {
        super.tick();
        // On timeout the queued cycle is dropped and auto-submit is rescheduled, so an edit that
        // was never acknowledged is sent again after the delay.
        if (awaitingResponse && ++awaitingResponseTicks >= RESPONSE_TIMEOUT_TICKS) {
            awaitingResponse = false;
            awaitingResponseTicks = 0;
            pendingAction = PendingAction.NONE;
            queuedCycleDirection = 0;
            localStatus = Component.translatable("message.create_afn.bridge.submit_timeout");
            if (valueBox != null)
                valueBox.setEditable(canEdit());
            scheduleAutoSubmit();
        } else if (!awaitingResponse && dirty && autoSubmitTicks >= 0 && autoSubmitTicks-- == 0)
            submit();
    }

    /**
     * Left empty because render paints its own dimmed backdrop first and calls super.render after
     * the panel, so a background from the base screen would cover the panel.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * The game keeps running behind this screen.
     */
    @Override public boolean isPauseScreen() {
        return false;
    }

    /**
     * Draws back to front: backdrop, panel, step arrows, title and value, the text box through
     * super.render, buttons, status, then tooltips last so they sit on top.
     */
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Stored for mapViewport, which reads it while renderValue draws the map.
        mapRenderPartialTick = partialTick;
        renderTransparentBackground(graphics);
        int x = left();
        int y = top();
        graphics.blit(TEXTURE, x, y, PANEL_U, PANEL_V, PANEL_WIDTH, PANEL_HEIGHT, TEXTURE_SIZE, TEXTURE_SIZE);
        renderCycleGlyphs(graphics, x, y);
        if (snapshot.hasTarget()) {
            drawCentered(graphics, Component.literal(snapshot.channelName()),
                    x + PANEL_WIDTH / 2, y + TITLE_Y, PANEL_WIDTH - 62, TEXT);
            renderValue(graphics, x, y);
        } else {
            drawCentered(graphics, Component.translatable("gui.create_afn.bridge.direct.none"),
                    x + PANEL_WIDTH / 2, y + 94, PANEL_WIDTH - 62, MUTED);
        }
        super.render(graphics, mouseX, mouseY, partialTick);
        renderPowerButton(graphics, mouseX, mouseY, x, y);
        renderConfirmationButtons(graphics, mouseX, mouseY, x, y);
        renderStatus(graphics, x, y);
        renderValueTooltip(graphics, mouseX, mouseY);
        // Power takes precedence, then Cancel and Confirm, which exist only while a confirmed
        // change is pending.
        if (inside(mouseX, mouseY, x + POWER_X, y + POWER_Y, POWER_WIDTH, POWER_HEIGHT)) {
            graphics.renderTooltip(font, Component.translatable("gui.create_afn.bridge.display.power.on"),
                    mouseX, mouseY);
        } else if (confirmationRequired() && dirty && inside(mouseX, mouseY, x + CANCEL_BUTTON_X, y + CONFIRM_BUTTON_Y,
                CONFIRM_BUTTON_WIDTH, CONFIRM_BUTTON_HEIGHT)) {
            graphics.renderTooltip(font, Component.translatable("gui.create_afn.bridge.direct.cancel_changes"),
                    mouseX, mouseY);
        } else if (confirmationRequired() && dirty && inside(mouseX, mouseY, x + CONFIRM_BUTTON_X, y + CONFIRM_BUTTON_Y,
                CONFIRM_BUTTON_WIDTH, CONFIRM_BUTTON_HEIGHT)) {
            graphics.renderTooltip(font, Component.translatable("gui.create_afn.bridge.direct.confirm_changes"),
                    mouseX, mouseY);
        }
    }

    /**
     * Chooses a mode in fixed priority: map, chart, switch, then text. The tests run every frame,
     * so a snapshot with a new appearance changes mode on the next frame.
     */
    private void renderValue(GuiGraphics graphics, int x, int y) {
        UnifiedChannelPresentation.View presentation = presentation();
        if (mapMode()) {
            renderMap(graphics, x, y);
            return;
        }
        if (realChart()) {
            // Chart drafts are re-derived from the parsed text each frame, keeping the bars in
            // step with textDraft; the single zero fallback and the clamp keep the selected index
            // valid.
            realDrafts = new ArrayList<>(presentation.numericValues());
            if (realDrafts.isEmpty())
                realDrafts = new ArrayList<>(List.of(0.0D));
            selectedRealIndex = Mth.clamp(selectedRealIndex, 0, realDrafts.size() - 1);
            // Paired layouts draw a label under each cell, so the combined selection label is
            // drawn only otherwise.
            if (!pairedRealChart())
                drawAdaptiveChartValue(graphics, realSelectionLabel(),
                        x + PANEL_WIDTH / 2, y + VALUE_Y, 145, 31, 1.7F);
            if ("bar".equals(snapshot.appearance()))
                renderBar(graphics, x, y);
            else if ("bar_horizontal".equals(snapshot.appearance()))
                renderHorizontalBar(graphics, x, y);
            else
                renderGauge(graphics, x, y);
            return;
        }
        if (switchMode()) {
            // The switch reflects the parsed draft, so a toggle awaiting confirmation already
            // shows its new state; the atlas row of the sprite changes with it.
            booleanDraft = presentation.switchOn();
            drawCentered(graphics, Component.translatable(booleanDraft ?
                            "gui.create_afn.bridge.direct.true" : "gui.create_afn.bridge.direct.false"),
                    x + PANEL_WIDTH / 2, y + VALUE_Y, PANEL_WIDTH - 62,
                    booleanDraft ? ACTIVE : MUTED);
            graphics.blit(TEXTURE, x + SWITCH_X, y + SWITCH_Y, 566,
                    booleanDraft ? 483 : 513, SWITCH_WIDTH, SWITCH_HEIGHT,
                    TEXTURE_SIZE, TEXTURE_SIZE);
            return;
        }
        // Editable text mode draws a dark field behind the box and a hint below it; read-only mode
        // shows the presentation's text, or nothing when it is empty.
        if (valueBox != null) {
            graphics.fill(x + 34, y + 67, x + 173, y + 87, DEEP);
            drawCentered(graphics, Component.translatable("gui.create_afn.bridge.direct.value_hint"),
                    x + PANEL_WIDTH / 2, y + 92, PANEL_WIDTH - 62, MUTED);
        } else if (!presentation.visibleText().isEmpty()) {
            drawCentered(graphics, Component.literal(presentation.visibleText()),
                    x + PANEL_WIDTH / 2, y + 78, PANEL_WIDTH - 62, MUTED);
        }
    }

    /**
     * Draws the map mode in layers: background, terrain or grid, legend, coordinate box,
     * device-to-target line, entity markers, favourite squares, device and target glyphs,
     * favourite labels, buttons and the favourite strip.
     */
    private void renderMap(GuiGraphics graphics, int x, int y) {
        // Called first because a change of source drops the old terrain texture and tile frame
        // before anything is drawn.
        BridgeMapTerrainSource.Source source = selectedMapSource();
        BridgeMapPoint device = mapDevicePoint();
        java.util.Optional<BridgeMapPoint> target = currentMapTarget();
        // Without a target, the viewport is fitted on the device alone.
        BridgeMapPoint focus = target.orElse(device);
        BridgeMapGeometry.Viewport viewport = mapViewport(device, focus);
        graphics.fill(x + MAP_X - 1, y + MAP_Y - 1, x + MAP_X + MAP_WIDTH + 1,
                y + MAP_Y + MAP_HEIGHT + 1, EDGE);
        graphics.fill(x + MAP_X, y + MAP_Y, x + MAP_X + MAP_WIDTH,
                y + MAP_Y + MAP_HEIGHT, DEEP);
        // Terrain is sampled only when a level exists; the GRID source has no terrain and gets
        // grid lines instead.
        if (!snapshot.mapBackgroundHidden() &&
                source != BridgeMapTerrainSource.Source.GRID &&
                minecraft != null && minecraft.level != null) {
            renderMapTerrain(graphics, minecraft.level, viewport, x + MAP_X, y + MAP_Y, source);
        }
        if (source == BridgeMapTerrainSource.Source.GRID)
            renderMapGrid(graphics, x + MAP_X, y + MAP_Y, viewport);
        BridgeMapGeometry.ScreenPoint deviceScreen = viewport.worldToScreen(device);
        BridgeMapGeometry.ScreenPoint targetScreen =
                target.map(viewport::worldToScreen).orElse(null);
        // Legend band in the top-left corner; its right edge follows the text widths but never
        // passes the map's right inset.
        if (!snapshot.mapBackgroundHidden()) {
            Component deviceLabel = Component.translatable("gui.create_afn.bridge.map.device");
            Component targetLabel = Component.translatable("gui.create_afn.bridge.map.target");
            int deviceTextX = x + MAP_X + 10;
            int targetIconX = deviceTextX + font.width(deviceLabel) + 6;
            int targetTextX = targetIconX + 7;
            int legendRight = Math.min(x + MAP_X + MAP_WIDTH - MAP_LABEL_HORIZONTAL_INSET,
                    targetTextX + font.width(targetLabel) + MAP_LABEL_PADDING);
            graphics.fill(x + MAP_X + MAP_LABEL_HORIZONTAL_INSET,
                    y + MAP_Y + MAP_LABEL_HORIZONTAL_INSET, legendRight,
                    y + MAP_Y + 13, 0xA018251D);
            graphics.fill(x + MAP_X + 5, y + MAP_Y + 6,
                    x + MAP_X + 8, y + MAP_Y + 9, MAP_DEVICE);
            graphics.drawString(font, deviceLabel, deviceTextX, y + MAP_Y + 3,
                    TEXT, false);
            graphics.fill(targetIconX, y + MAP_Y + 7, targetIconX + 5,
                    y + MAP_Y + 8, MAP_TARGET);
            graphics.fill(targetIconX + 2, y + MAP_Y + 5, targetIconX + 3,
                    y + MAP_Y + 10, MAP_TARGET);
            graphics.drawString(font, targetLabel, targetTextX, y + MAP_Y + 3,
                    TEXT, false);
        }
        // Coordinate box in the bottom-right corner, 11 pixels high and between 30 and 140 pixels
        // wide. Example: text 60 pixels wide gives a 66-pixel box ending 2 pixels before the right
        // edge; longer text is cut to fit and right-aligned inside the padding.
        if (snapshot.mapShowCoordinates()) {
            String coordinate = formatCoordinate(target.orElse(device));
            int mapLeft = x + MAP_X;
            int mapTop = y + MAP_Y;
            int mapRight = mapLeft + MAP_WIDTH;
            int mapBottom = mapTop + MAP_HEIGHT;
            int coordinateWidth = Math.min(MAP_WIDTH - 4, Math.max(30,
                    font.width(coordinate) + MAP_LABEL_PADDING * 2));
            int coordinateRight = Math.min(mapRight - MAP_LABEL_HORIZONTAL_INSET, mapRight);
            int coordinateLeft = Math.max(mapLeft + MAP_LABEL_HORIZONTAL_INSET,
                    coordinateRight - coordinateWidth);
            int coordinateBottom = Math.min(mapBottom - MAP_LABEL_HORIZONTAL_INSET, mapBottom);
            int coordinateTop = Math.max(mapTop + MAP_LABEL_HORIZONTAL_INSET,
                    coordinateBottom - 11);
            graphics.enableScissor(mapLeft, mapTop, mapRight, mapBottom);
            graphics.fill(coordinateLeft, coordinateTop, coordinateRight,
                    coordinateBottom, 0xB018251D);
            String visibleCoordinate = font.plainSubstrByWidth(coordinate,
                    Math.max(1, coordinateRight - coordinateLeft - MAP_LABEL_PADDING * 2));
            int textX = Mth.clamp(coordinateRight - MAP_LABEL_PADDING - font.width(visibleCoordinate),
                    coordinateLeft + MAP_LABEL_PADDING,
                    Math.max(coordinateLeft + MAP_LABEL_PADDING,
                            coordinateRight - font.width(visibleCoordinate)));
            graphics.drawString(font, visibleCoordinate, textX,
                    coordinateTop + MAP_LABEL_HORIZONTAL_INSET, TEXT, false);
            graphics.disableScissor();
        }
        // The line runs from the device to the target only when a target exists.
        if (targetScreen != null)
            drawMapConnection(graphics, deviceScreen, targetScreen);
        // 实体标记画在地形之上、收藏点和设备/目标标记之下。
        renderMapEntities(graphics, viewport, x, y);
        // Favourites are drawn as 3 by 3 squares; drawMapSquare skips points outside the viewport.
        for (BridgeSnapshotPayload.MapPointView favorite : currentMapFavorites())
            drawMapSquare(graphics, viewport.worldToScreen(favorite.toModel()), MAP_SAVED, 1);
        graphics.enableScissor(x + MAP_X, y + MAP_Y, x + MAP_X + MAP_WIDTH,
                y + MAP_Y + MAP_HEIGHT);
        // Glyphs are clipped to the map, so a marker near the edge is cut rather than spilling
        // onto the panel.
        if (deviceScreen.inside())
            MapMarkerGlyphs.drawGui(graphics, Mth.floor(deviceScreen.x()), Mth.floor(deviceScreen.y()),
                    MapMarkerGlyphs.Kind.SELF, MAP_DEVICE, 11);
        if (targetScreen != null && targetScreen.inside())
            MapMarkerGlyphs.drawGui(graphics, Mth.floor(targetScreen.x()), Mth.floor(targetScreen.y()),
                    MapMarkerGlyphs.Kind.TARGET, MAP_TARGET, 11);
        graphics.disableScissor();
        // 收藏标签在自己的安全区域内绘制。
        renderMapFavoriteLabels(graphics, viewport, x, y);
        // The favourite button shows filled when the current target is already a favourite; the
        // entity and hostile toggles appear only when their bit in the source mask is set, the
        // same test handleMapClick uses.
        drawMapFavoriteButton(graphics, x + MAP_FAVORITE_X, y + MAP_BUTTON_Y,
                target.filter(this::isFavorite).isPresent(), pressed == Pressed.MAP_FAVORITE);
        drawMapButton(graphics, x + MAP_REDIRECT_X, y + MAP_BUTTON_Y,
                MapGlyph.REDIRECT, pressed == Pressed.MAP_REDIRECT);
        if (mapAllowsEntities()) {
            drawMapToggleButton(graphics, x + MAP_ENTITIES_X, y + MAP_BUTTON_Y, MapGlyph.ENTITY,
                    mapShowEntities(), pressed == Pressed.MAP_ENTITIES);
        }
        if (mapAllowsHostiles()) {
            drawMapToggleButton(graphics, x + MAP_HOSTILES_X, y + MAP_BUTTON_Y, MapGlyph.HOSTILE,
                    mapShowHostiles(), pressed == Pressed.MAP_HOSTILES);
        }
        renderFavoriteStrip(graphics, x, y, target.orElse(null));
    }

    /**
     * Draws sampled entity markers, keeping each one only when its group, hostile or not, is shown
     * and its point falls inside the viewport.
     */
    private void renderMapEntities(GuiGraphics graphics, BridgeMapGeometry.Viewport viewport,
                                   int x, int y) {
        boolean showEntities = mapShowEntities();
        boolean showHostiles = mapShowHostiles();
        if ((!showEntities && !showHostiles) || minecraft == null || minecraft.level == null)
            return;
        int left = x + MAP_X;
        int top = y + MAP_Y;
        graphics.enableScissor(left, top, left + MAP_WIDTH, top + MAP_HEIGHT);
        for (MapEntityMarkers.Marker marker : BridgeMapEntityOverlay.sample(minecraft.level,
                snapshot.pos(), snapshot.channelId())) {
            boolean hostile = marker.hostile();
            if (hostile ? !showHostiles : !showEntities)
                continue;
            BridgeMapGeometry.ScreenPoint point = viewport.worldToScreen(marker.x(), marker.z());
            if (!point.inside())
                continue;
            int color = hostile ? MAP_HOSTILE_MARKER : MAP_ENTITY_MARKER;
            MapMarkerGlyphs.drawGui(graphics, Mth.floor(point.x()), Mth.floor(point.y()), hostile ?
                    MapMarkerGlyphs.Kind.HOSTILE : MapMarkerGlyphs.Kind.ENTITY, color, 11);
        }
        graphics.disableScissor();
    }

    private boolean mapShowEntities() {
        return BridgeChannel.mapEntitiesVisible(snapshot.mapSourceMask());
    }

    private boolean mapShowHostiles() {
        return BridgeChannel.mapHostilesVisible(snapshot.mapSourceMask());
    }

    /**
     * Mask bit that shows the entity toggle button; whether entities are currently drawn is a
     * separate state read by mapShowEntities.
     */
    private boolean mapAllowsEntities() {
        return (snapshot.mapSourceMask() & 0x20000) != 0;
    }

    /**
     * Mask bit that shows the hostile toggle button; mapShowHostiles reads the current visibility
     * separately.
     */
    private boolean mapAllowsHostiles() {
        return (snapshot.mapSourceMask() & 0x40000) != 0;
    }

    /**
     * Draws terrain clipped to the map rectangle. The XAERO source prefers GPU tiles; when they
     * are unavailable nothing is drawn and the dark background stays, while any other unsuitable
     * status falls back to the sampled raster used by other sources.
     */
    private void renderMapTerrain(GuiGraphics graphics, ClientLevel level,
                                  BridgeMapGeometry.Viewport viewport,
                                  int x, int y, BridgeMapTerrainSource.Source source) {
        graphics.enableScissor(x, y, x + MAP_WIDTH, y + MAP_HEIGHT);
        if (source == BridgeMapTerrainSource.Source.XAERO) {
            BridgeMapTerrainSource.GpuTileFrame frame = xaeroTileFrame(level, viewport, source);
            if (frame.suitable()) {
                renderXaeroTiles(graphics, viewport, frame);
                graphics.disableScissor();
                return;
            }
            if (frame.status() == BridgeMapTerrainSource.GpuTileStatus.UNAVAILABLE) {
                graphics.disableScissor();
                return;
            }
        }
        // For dynamic rotation a square covering the map diagonal is sampled: hypot(144, 108) is
        // 180, so squareSide is 184 and the raster is (184 + 1) / 2 = 92 pixels per side, kept
        // between 8 and 640.
        int squareSide = (int) Math.ceil(Math.hypot(MAP_WIDTH, MAP_HEIGHT)) + 4;
        int rasterSide = Math.min(
                640, Math.max(8, (squareSide + 1) / 2));
        // 动态旋转时按未旋转的正方形视口采样，再投影到旋转后的地图上。
        BridgeMapGeometry.Viewport sampledViewport = viewport.dynamicRotation() ?
                new BridgeMapGeometry.Viewport(new BridgeMapGeometry.ScreenRect(
                        0, 0, squareSide, squareSide), viewport.centerX(), viewport.centerZ(),
                        viewport.worldUnitsPerScreenUnit(), viewport.zoom(), 0) : viewport;
        // Other viewports use the fixed 72 by 54 raster, which the blit below stretches to 144 by
        // 108.
        BridgeMapTerrainCache.Raster raster = BridgeMapTerrainCache.request(level, sampledViewport,
                viewport.dynamicRotation() ? rasterSide : MAP_RASTER_WIDTH,
                viewport.dynamicRotation() ? rasterSide : MAP_RASTER_HEIGHT, source);
        // Nothing is drawn while no usable texture exists; the dark background shows until the
        // raster is ready.
        if (ensureMapTerrainTexture(raster)) {
            if (viewport.dynamicRotation())
                renderProjectedMapRaster(graphics, viewport, uploadedMapTerrainRaster);
            else
                graphics.blit(mapTerrainTextureLocation, x, y, MAP_WIDTH, MAP_HEIGHT,
                        0, 0, uploadedMapTerrainRaster.width(), uploadedMapTerrainRaster.height(),
                        uploadedMapTerrainRaster.width(), uploadedMapTerrainRaster.height());
        }
        graphics.disableScissor();
    }

    /**
     * Draws the uploaded raster so its corners land where the viewport projects their world
     * positions: the projected direction of the raster's x axis gives the rotation, and the
     * projected edge lengths give the scale. Degenerate or non-finite sizes skip drawing.
     */
    private void renderProjectedMapRaster(GuiGraphics graphics, BridgeMapGeometry.Viewport viewport,
                                          BridgeMapTerrainCache.Raster raster) {
        if (raster == null)
            return;
        // Three corners suffice: the origin, the top-right and the bottom-left define both axes of
        // the drawn parallelogram.
        BridgeMapGeometry.WorldXZ worldOrigin = raster.pixelToWorld(0.0, 0.0);
        BridgeMapGeometry.WorldXZ worldRight = raster.pixelToWorld(raster.width(), 0.0);
        BridgeMapGeometry.WorldXZ worldBottom = raster.pixelToWorld(0.0, raster.height());
        BridgeMapGeometry.ScreenPoint origin = viewport.worldToScreen(worldOrigin.x(), worldOrigin.z());
        BridgeMapGeometry.ScreenPoint right = viewport.worldToScreen(worldRight.x(), worldRight.z());
        BridgeMapGeometry.ScreenPoint bottom = viewport.worldToScreen(worldBottom.x(), worldBottom.z());
        double dx = right.x() - origin.x();
        double dy = right.y() - origin.y();
        double width = Math.hypot(dx, dy);
        double height = Math.hypot(bottom.x() - origin.x(), bottom.y() - origin.y());
        if (!Double.isFinite(width) || !Double.isFinite(height) ||
                width <= 0.0D || height <= 0.0D)
            return;
        graphics.pose().pushPose();
        graphics.pose().translate((float) origin.x(), (float) origin.y(), 0.0F);
        graphics.pose().mulPose(Axis.ZP.rotation((float) Math.atan2(dy, dx)));
        graphics.pose().scale((float) (width / raster.width()), (float) (height / raster.height()), 1.0F);
        graphics.blit(mapTerrainTextureLocation, 0, 0, raster.width(), raster.height(),
                0, 0, raster.width(), raster.height(), raster.width(), raster.height());
        graphics.pose().popPose();
    }

    /**
     * Returns the tile frame for this level and game tick, querying BridgeMapTerrainSource only
     * when the level or tick differs from the cached frame's.
     */
    private BridgeMapTerrainSource.GpuTileFrame xaeroTileFrame(
            ClientLevel level, BridgeMapGeometry.Viewport viewport,
            BridgeMapTerrainSource.Source source) {
        long tick = level.getGameTime();
        if (xaeroTileFrame == null || xaeroTileFrameLevel != level ||
                xaeroTileFrameTick != tick) {
            xaeroTileFrame = BridgeMapTerrainSource.visibleGpuTiles(level, viewport, source);
            xaeroTileFrameLevel = level;
            xaeroTileFrameTick = tick;
        }
        return xaeroTileFrame;
    }

    /**
     * Reads the source selected by the snapshot's mask; when it differs from last frame, the
     * texture and tile cache of the old source are dropped so they are not drawn for the new one.
     */
    private BridgeMapTerrainSource.Source selectedMapSource() {
        BridgeMapTerrainSource.Source selected =
                BridgeMapTerrainSource.selectedSource(snapshot.mapSourceMask());
        if (mapTerrainSource != selected) {
            releaseMapTerrainTexture();
            clearXaeroTileFrame();
            mapTerrainSource = selected;
        }
        return selected;
    }

    private void clearXaeroTileFrame() {
        xaeroTileFrame = null;
        xaeroTileFrameLevel = null;
        xaeroTileFrameTick = Long.MIN_VALUE;
    }

    /**
     * Draws each GPU tile with the same corner projection as the raster: the projected min-X,
     * min-Z corner is the origin, the X edge sets rotation and width, and the Z edge sets height.
     */
    private static void renderXaeroTiles(GuiGraphics graphics, BridgeMapGeometry.Viewport viewport,
                                         BridgeMapTerrainSource.GpuTileFrame frame) {
        for (BridgeMapTerrainSource.GpuTile tile : frame.tiles()) {
            BridgeMapGeometry.ScreenPoint origin = viewport.worldToScreen(
                    tile.worldMinX(), tile.worldMinZ());
            BridgeMapGeometry.ScreenPoint xEnd = viewport.worldToScreen(
                    tile.worldMaxX(), tile.worldMinZ());
            BridgeMapGeometry.ScreenPoint zEnd = viewport.worldToScreen(
                    tile.worldMinX(), tile.worldMaxZ());
            double xVectorX = xEnd.x() - origin.x();
            double xVectorY = xEnd.y() - origin.y();
            double zVectorX = zEnd.x() - origin.x();
            double zVectorY = zEnd.y() - origin.y();
            double drawWidth = Math.hypot(xVectorX, xVectorY);
            double drawHeight = Math.hypot(zVectorX, zVectorY);
            if (!Double.isFinite(drawWidth) || !Double.isFinite(drawHeight) ||
                    drawWidth <= 0.0D || drawHeight <= 0.0D)
                continue;
            graphics.pose().pushPose();
            graphics.pose().translate((float) origin.x(), (float) origin.y(), 0.0F);
            graphics.pose().mulPose(Axis.ZP.rotation((float) Math.atan2(xVectorY, xVectorX)));
            graphics.pose().scale((float) (drawWidth / tile.pixelSide()),
                    (float) (drawHeight / tile.pixelSide()), 1.0F);
            graphics.blit(tile.texture(), 0, 0, tile.pixelSide(), tile.pixelSide(),
                    0, 0, tile.pixelSide(), tile.pixelSide(), tile.pixelSide(), tile.pixelSide());
            graphics.pose().popPose();
        }
    }

    /**
     * Makes sure the texture holds a drawable raster and reports whether mapTerrainTextureLocation
     * can be blitted. Complete rasters are uploaded when their grid or version counters differ
     * from the last upload; incomplete ones can only reuse the previous upload.
     */
    private boolean ensureMapTerrainTexture(BridgeMapTerrainCache.Raster raster) {
        if (raster == null)
            return false;
        if (!raster.complete()) {
            // 栅格尚未完成时，动态旋转或同一栅格下沿用已上传的纹理。
            return uploadedMapTerrainRaster != null &&
                    ((snapshot.mapSourceMask() & 0x2000) != 0 ||
                    sameRasterGrid(uploadedMapTerrainRaster, raster)) &&
                    mapTerrainTextureLocation != null;
        }
        // The texture is recreated when missing or of another size, and registered with the
        // texture manager, which returns the location used by blit.
        if (mapTerrainTexture == null || mapTerrainTexture.getPixels() == null ||
                mapTerrainTexture.getPixels().getWidth() != raster.width() ||
                mapTerrainTexture.getPixels().getHeight() != raster.height()) {
            releaseMapTerrainTexture();
            mapTerrainTexture = new DynamicTexture(
                    raster.width(), raster.height(), false);
            mapTerrainTexture.setFilter(false, false);
            mapTerrainTextureLocation = Minecraft.getInstance().getTextureManager()
                    .register("create_afn_bridge_map", mapTerrainTexture);
        }
        // A raster with the same grid and version counters was already uploaded, so the copy below
        // is skipped.
        if (sameUploadedRaster(uploadedMapTerrainRaster, raster))
            return mapTerrainTextureLocation != null;
        NativeImage pixels = mapTerrainTexture.getPixels();
        if (pixels == null)
            return false;
        // Copies every pixel through the LCD tint and the channel swap, then uploads once for the
        // whole raster.
        for (int row = 0; row < raster.height(); row++) {
            for (int column = 0; column < raster.width(); column++)
                pixels.setPixelRGBA(column, row,
                        argbToAbgr(lcdMapColor(raster.argbAt(column, row))));
        }
        mapTerrainTexture.upload();
        uploadedMapTerrainRaster = raster;
        return mapTerrainTextureLocation != null;
    }

    /**
     * Same grid plus matching content counters: both the raster version and the source version
     * must be equal.
     */
    private static boolean sameUploadedRaster(BridgeMapTerrainCache.Raster first,
                                              BridgeMapTerrainCache.Raster second) {
        return first != null && second != null && sameRasterGrid(first, second) &&
                first.version() == second.version() &&
                first.sourceVersion() == second.sourceVersion();
    }

    /**
     * Exact equality of size, rotation, centre and scale; Double.compare treats two NaNs as equal
     * and 0.0 and -0.0 as different.
     */
    private static boolean sameRasterGrid(BridgeMapTerrainCache.Raster first,
                                          BridgeMapTerrainCache.Raster second) {
        return first != null && second != null && first.width() == second.width() &&
                first.height() == second.height() && first.rotation() == second.rotation() &&
                Double.compare(first.centerX(), second.centerX()) == 0 &&
                Double.compare(first.centerZ(), second.centerZ()) == 0 &&
                Double.compare(first.worldPerPixelX(), second.worldPerPixelX()) == 0 &&
                Double.compare(first.worldPerPixelZ(), second.worldPerPixelZ()) == 0;
    }

    /**
     * Swaps the red and blue bytes while keeping alpha and green, because NativeImage stores
     * pixels in ABGR order. Example: 0xFF112233 becomes 0xFF332211.
     */
    private static int argbToAbgr(int argb) {
        return (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }

    /**
     * A registered texture is released through the texture manager; an unregistered one is closed
     * directly. The uploaded-raster marker is cleared too, so the next frame uploads again.
     */
    private void releaseMapTerrainTexture() {
        if (mapTerrainTextureLocation != null)
            Minecraft.getInstance().getTextureManager().release(mapTerrainTextureLocation);
        else if (mapTerrainTexture != null)
            mapTerrainTexture.close();
        mapTerrainTexture = null;
        mapTerrainTextureLocation = null;
        uploadedMapTerrainRaster = null;
    }

    /**
     * Draws the grid used by the GRID source: rotating maps get world-aligned lines that scroll
     * and rotate with the viewport, static maps get fixed lines at each quarter.
     */
    private void renderMapGrid(GuiGraphics graphics, int x, int y,
                               BridgeMapGeometry.Viewport viewport) {
        if (viewport.dynamicRotation()) {
            int halfSide = (int) Math.ceil(Math.hypot(MAP_WIDTH, MAP_HEIGHT) * 0.5D) + 2;
            // Lines are min(144, 108) / 5 = 21.6 screen pixels apart; the offsets place the centre
            // on that lattice, IEEEremainder keeping them within half a spacing either way, so the
            // lines move with the world as the centre moves.
            double spacing = Math.min(MAP_WIDTH, MAP_HEIGHT) / 5.0D;
            double offsetX = -Math.IEEEremainder(
                    viewport.centerX() / viewport.worldUnitsPerScreenUnit(), spacing);
            double offsetZ = -Math.IEEEremainder(
                    viewport.centerZ() / viewport.worldUnitsPerScreenUnit(), spacing);
            // halfSide is ceil(90) + 2 = 92, enough to reach the corners at any rotation, so
            // lineRadius is ceil(92 / 21.6) + 1 = 6 and 13 lines are drawn in each direction.
            int lineRadius = (int) Math.ceil(halfSide / spacing) + 1;
            graphics.enableScissor(x, y, x + MAP_WIDTH, y + MAP_HEIGHT);
            graphics.pose().pushPose();
            graphics.pose().translate(x + MAP_WIDTH * 0.5F, y + MAP_HEIGHT * 0.5F, 0.0F);
            graphics.pose().mulPose(Axis.ZP.rotation((float) viewport.rotationRadians()));
            for (int line = -lineRadius; line <= lineRadius; line++) {
                int vertical = Mth.floor(line * spacing + offsetX);
                int horizontal = Mth.floor(line * spacing + offsetZ);
                graphics.fill(vertical, -halfSide, vertical + 1, halfSide, MAP_GRID);
                graphics.fill(-halfSide, horizontal, halfSide, horizontal + 1, MAP_GRID);
            }
            graphics.pose().popPose();
            graphics.disableScissor();
            return;
        }
        for (int step = 1; step < 4; step++) {
            int vertical = x + step * MAP_WIDTH / 4;
            int horizontal = y + step * MAP_HEIGHT / 4;
            graphics.fill(vertical, y, vertical + 1, y + MAP_HEIGHT, MAP_GRID);
            graphics.fill(x, horizontal, x + MAP_WIDTH, horizontal + 1, MAP_GRID);
        }
    }

    /**
     * Draws a one-pixel line between two screen points with integer Bresenham stepping. Example
     * from (0,0) to (3,1): error starts at 2, and the pixels are (0,0), (1,0), (2,1), (3,1).
     */
    private void drawMapConnection(GuiGraphics graphics, BridgeMapGeometry.ScreenPoint from,
                                   BridgeMapGeometry.ScreenPoint to) {
        int x0 = Mth.floor(from.x());
        int y0 = Mth.floor(from.y());
        int x1 = Mth.floor(to.x());
        int y1 = Mth.floor(to.y());
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        int error = dx + dy;
        // The guard caps the walk at MAP_WIDTH + MAP_HEIGHT = 252 pixels, so a target projected
        // far off the map stops after that many steps from the device.
        for (int guard = 0; guard < MAP_WIDTH + MAP_HEIGHT; guard++) {
            graphics.fill(x0, y0, x0 + 1, y0 + 1, 0xA0C6D2B8);
            if (x0 == x1 && y0 == y1)
                break;
            int twice = error * 2;
            if (twice >= dy) {
                error += dy;
                x0 += sx;
            }
            if (twice <= dx) {
                error += dx;
                y0 += sy;
            }
        }
    }

    private void drawMapMarker(GuiGraphics graphics, BridgeMapGeometry.ScreenPoint point,
                               int color, int radius) {
        if (!point.inside())
            return;
        int centerX = Mth.floor(point.x());
        int centerY = Mth.floor(point.y());
        graphics.fill(centerX - radius, centerY, centerX + radius + 1, centerY + 1, color);
        graphics.fill(centerX, centerY - radius, centerX + 1, centerY + radius + 1, color);
    }

    /**
     * Fills a square of side 2 * radius + 1 centred on the point, so radius 1 gives 3 by 3; points
     * outside the viewport are skipped.
     */
    private void drawMapSquare(GuiGraphics graphics, BridgeMapGeometry.ScreenPoint point,
                               int color, int radius) {
        if (!point.inside())
            return;
        int centerX = Mth.floor(point.x());
        int centerY = Mth.floor(point.y());
        graphics.fill(centerX - radius, centerY - radius, centerX + radius + 1,
                centerY + radius + 1, color);
    }

    /**
     * 绘制收藏点名称标签；与已放置标签重叠的标签会被跳过。
     */
    private void renderMapFavoriteLabels(GuiGraphics graphics,
                                         BridgeMapGeometry.Viewport viewport,
                                         int panelX, int panelY) {
        // The label area leaves the legend band at the top and a strip at the bottom free; labels
        // are both placed inside it and clipped to it.
        BridgeMapLabelLayout.Rect safeArea = new BridgeMapLabelLayout.Rect(
                panelX + MAP_X + MAP_LABEL_HORIZONTAL_INSET,
                panelY + MAP_Y + MAP_LABEL_TOP_INSET,
                panelX + MAP_X + MAP_WIDTH - MAP_LABEL_HORIZONTAL_INSET,
                panelY + MAP_Y + MAP_HEIGHT - MAP_LABEL_BOTTOM_INSET);
        int maximumTextWidth = Math.max(1, safeArea.width() - MAP_LABEL_PADDING * 2);
        graphics.enableScissor(safeArea.left(), safeArea.top(), safeArea.right(), safeArea.bottom());
        // Bounds of labels already drawn this frame; a label that would overlap one is skipped, so
        // earlier favourites in the list keep their place.
        List<BridgeMapLabelLayout.Bounds> occupiedLabels =
                new ArrayList<>(currentMapFavorites().size());
        for (BridgeSnapshotPayload.MapPointView favorite : currentMapFavorites()) {
            if (!BridgeMapLabelLayout.shouldDraw(favorite.name(), favorite.customName()))
                continue;
            BridgeMapGeometry.ScreenPoint point = viewport.worldToScreen(favorite.toModel());
            if (!point.inside())
                continue;
            // Names wider than the label area minus padding are cut with an ellipsis; empty
            // results are skipped.
            String visible = ellipsize(favorite.name(), maximumTextWidth);
            if (visible.isEmpty())
                continue;
            int labelWidth = Math.min(safeArea.width(),
                    font.width(visible) + MAP_LABEL_PADDING * 2);
            BridgeMapLabelLayout.Rect label = BridgeMapLabelLayout.place(point.x(), point.y(),
                    labelWidth, font.lineHeight + 2,
                    safeArea, MAP_LABEL_GAP);
            if (!BridgeMapLabelLayout.reserve(label.bounds(1.0D), occupiedLabels))
                continue;
            graphics.fill(label.left(), label.top(),
                    label.right(), label.bottom(),
                    MAP_LABEL_BACKGROUND);
            graphics.drawString(font, visible,
                    label.left() + MAP_LABEL_PADDING, label.top() + 1,
                    TEXT, false);
        }
        graphics.disableScissor();
    }

    /**
     * Plain map button: a one-pixel dark border, a lighter face while pressed and the glyph in the
     * middle.
     */
    private void drawMapButton(GuiGraphics graphics, int x, int y, MapGlyph glyph,
                               boolean down) {
        graphics.fill(x, y, x + MAP_BUTTON_SIZE, y + MAP_BUTTON_SIZE, EDGE);
        graphics.fill(x + 1, y + 1, x + MAP_BUTTON_SIZE - 1, y + MAP_BUTTON_SIZE - 1, down ? BAR_DARK : DEEP);
        drawGuiGlyph(graphics, x + MAP_BUTTON_SIZE / 2, y + MAP_BUTTON_SIZE / 2, glyph, TEXT);
    }

    private void drawMapFavoriteButton(GuiGraphics graphics, int x, int y, boolean favorite,
                                       boolean down) {
        drawMapButton(graphics, x, y, favorite ? MapGlyph.FAVORITE_FILLED : MapGlyph.FAVORITE, down);
    }

    /**
     * Toggle variant: the glyph is ACTIVE when enabled and MUTED when not, and a disabled toggle
     * gets a 7-pixel diagonal stroke from lower left to upper right.
     */
    private void drawMapToggleButton(GuiGraphics graphics, int x, int y, MapGlyph glyph,
                                     boolean enabled, boolean down) {
        graphics.fill(x, y, x + MAP_BUTTON_SIZE, y + MAP_BUTTON_SIZE, EDGE);
        graphics.fill(x + 1, y + 1, x + MAP_BUTTON_SIZE - 1, y + MAP_BUTTON_SIZE - 1, down ? BAR_DARK : DEEP);
        int centerX = x + MAP_BUTTON_SIZE / 2;
        int centerY = y + MAP_BUTTON_SIZE / 2;
        drawGuiGlyph(graphics, centerX, centerY, glyph, enabled ? ACTIVE : MUTED);
        if (!enabled) {
            for (int offset = -3; offset <= 3; offset++) {
                graphics.fill(centerX + offset, centerY - offset, centerX + offset + 1,
                        centerY - offset + 1, WARNING);
            }
        }
    }

    /**
     * Step arrows that cycle the display are drawn on both sides in every mode, even without a
     * target; cycleDisplayAt hit-tests the same rectangles.
     */
    private void renderCycleGlyphs(GuiGraphics graphics, int x, int y) {
        graphics.fill(x + LEFT_STEP_X, y + STEP_Y, x + LEFT_STEP_X + STEP_WIDTH,
                y + STEP_Y + STEP_HEIGHT, DEEP);
        graphics.fill(x + RIGHT_STEP_X, y + STEP_Y, x + RIGHT_STEP_X + STEP_WIDTH,
                y + STEP_Y + STEP_HEIGHT, DEEP);
        drawGuiGlyph(graphics, x + LEFT_STEP_X + STEP_WIDTH / 2, y + STEP_Y + STEP_HEIGHT / 2,
                MapGlyph.LEFT, TEXT);
        drawGuiGlyph(graphics, x + RIGHT_STEP_X + STEP_WIDTH / 2, y + STEP_Y + STEP_HEIGHT / 2,
                MapGlyph.RIGHT, TEXT);
    }

    /**
     * Draws small pixel glyphs centred on a point using one-pixel fills; entity and hostile glyphs
     * reuse the map marker shapes at size 9.
     */
    private static void drawGuiGlyph(GuiGraphics graphics, int centerX, int centerY,
                                     MapGlyph glyph, int color) {
        switch (glyph) {
            // Five diagonal pixels forming a chevron that points left; RIGHT mirrors it.
            case LEFT -> {
                graphics.fill(centerX + 1, centerY - 2, centerX + 2, centerY - 1, color);
                graphics.fill(centerX, centerY - 1, centerX + 1, centerY, color);
                graphics.fill(centerX - 1, centerY, centerX, centerY + 1, color);
                graphics.fill(centerX, centerY + 1, centerX + 1, centerY + 2, color);
                graphics.fill(centerX + 1, centerY + 2, centerX + 2, centerY + 3, color);
            }
            case RIGHT -> {
                graphics.fill(centerX - 1, centerY - 2, centerX, centerY - 1, color);
                graphics.fill(centerX, centerY - 1, centerX + 1, centerY, color);
                graphics.fill(centerX + 1, centerY, centerX + 2, centerY + 1, color);
                graphics.fill(centerX, centerY + 1, centerX + 1, centerY + 2, color);
                graphics.fill(centerX - 1, centerY + 2, centerX, centerY + 3, color);
            }
            case MINUS -> graphics.fill(centerX - 2, centerY, centerX + 3, centerY + 1, color);
            case PLUS -> {
                graphics.fill(centerX - 2, centerY, centerX + 3, centerY + 1, color);
                graphics.fill(centerX, centerY - 2, centerX + 1, centerY + 3, color);
            }
            // Both favourite glyphs share the top and bottom pixel; the filled one adds solid
            // rows, the outline one only the outer pixels of each row.
            case FAVORITE, FAVORITE_FILLED -> {
                graphics.fill(centerX, centerY - 2, centerX + 1, centerY - 1, color);
                if (glyph == MapGlyph.FAVORITE_FILLED) {
                    graphics.fill(centerX - 1, centerY - 1, centerX + 2, centerY, color);
                    graphics.fill(centerX - 2, centerY, centerX + 3, centerY + 1, color);
                    graphics.fill(centerX - 1, centerY + 1, centerX + 2, centerY + 2, color);
                } else {
                    graphics.fill(centerX - 1, centerY - 1, centerX, centerY, color);
                    graphics.fill(centerX + 1, centerY - 1, centerX + 2, centerY, color);
                    graphics.fill(centerX - 2, centerY, centerX - 1, centerY + 1, color);
                    graphics.fill(centerX + 2, centerY, centerX + 3, centerY + 1, color);
                    graphics.fill(centerX - 1, centerY + 1, centerX, centerY + 2, color);
                    graphics.fill(centerX + 1, centerY + 1, centerX + 2, centerY + 2, color);
                }
                graphics.fill(centerX, centerY + 2, centerX + 1, centerY + 3, color);
            }
            case ROTATE -> {
                graphics.fill(centerX - 2, centerY - 2, centerX + 2, centerY - 1, color);
                graphics.fill(centerX - 2, centerY - 1, centerX - 1, centerY + 2, color);
                graphics.fill(centerX + 1, centerY - 3, centerX + 3, centerY - 2, color);
                graphics.fill(centerX + 2, centerY - 2, centerX + 3, centerY, color);
                graphics.fill(centerX - 1, centerY + 2, centerX + 2, centerY + 3, color);
            }
            case REFRESH -> {
                graphics.fill(centerX - 2, centerY - 2, centerX + 2, centerY - 1, color);
                graphics.fill(centerX - 2, centerY - 1, centerX - 1, centerY + 1, color);
                graphics.fill(centerX + 1, centerY + 1, centerX + 3, centerY + 2, color);
                graphics.fill(centerX + 2, centerY - 1, centerX + 3, centerY + 1, color);
                graphics.fill(centerX - 2, centerY + 2, centerX + 2, centerY + 3, color);
            }
            case REDIRECT -> {
                graphics.fill(centerX - 3, centerY - 3, centerX - 1, centerY - 2, color);
                graphics.fill(centerX - 3, centerY - 3, centerX - 2, centerY - 1, color);
                graphics.fill(centerX + 1, centerY + 2, centerX + 3, centerY + 3, color);
                graphics.fill(centerX + 2, centerY + 1, centerX + 3, centerY + 3, color);
                graphics.fill(centerX - 1, centerY, centerX + 2, centerY + 1, color);
                graphics.fill(centerX + 1, centerY - 1, centerX + 2, centerY + 2, color);
            }
            case ENTITY, HOSTILE -> MapMarkerGlyphs.drawGui(graphics, centerX, centerY,
                    glyph == MapGlyph.HOSTILE ? MapMarkerGlyphs.Kind.HOSTILE :
                            MapMarkerGlyphs.Kind.ENTITY, color, 9);
        }
    }

    /**
     * One 6 by 6 cell per favourite in list order, with a 2 by 2 dark hole; the cell whose point
     * equals the current target takes the target color.
     */
    private void renderFavoriteStrip(GuiGraphics graphics, int x, int y,
                                     BridgeMapPoint target) {
        List<BridgeSnapshotPayload.MapPointView> favorites = currentMapFavorites();
        for (int index = 0; index < favorites.size(); index++) {
            int cellX = x + MAP_FAVORITES_X + index * MAP_FAVORITE_CELL;
            int cellY = y + MAP_FAVORITES_Y;
            boolean current = target != null && favorites.get(index).toModel().equals(target);
            graphics.fill(cellX, cellY, cellX + 6, cellY + 6, current ? MAP_TARGET : MAP_SAVED);
            graphics.fill(cellX + 2, cellY + 2, cellX + 4, cellY + 4, DEEP);
        }
    }

    /**
     * Computes the viewport used by drawing, tooltips and clicks. It fits device and target for
     * the current zoom, rotation and span, then either keeps the anchored centre or stores the
     * fitted one as the new anchor, so every call can update the anchor.
     */
    private BridgeMapGeometry.Viewport mapViewport(BridgeMapPoint device, BridgeMapPoint target) {
        // 等待地图操作的响应期间沿用锚点的缩放和旋转。
        boolean awaitingNavigation = mapViewportAnchor && awaitingResponse &&
                pendingAction == PendingAction.MAP;
        int zoom = awaitingNavigation ? mapAnchorZoom : currentMapZoom();
        int rotation = awaitingNavigation ? mapAnchorRotation : currentMapRotation();
        BridgeMapGeometry.ScreenRect screen = new BridgeMapGeometry.ScreenRect(
                left() + MAP_X, top() + MAP_Y,
                left() + MAP_X + MAP_WIDTH, top() + MAP_Y + MAP_HEIGHT);
        // Same mask bit that ensureMapTerrainTexture tests; with it the fit also receives the
        // negated orientation from SimulatedNavigationCompat for the block position at this
        // partial tick.
        boolean dynamic = (snapshot.mapSourceMask() & 0x2000) != 0;
        BridgeMapGeometry.Viewport fitted = dynamic ?
                BridgeMapGeometry.fitStable(device, target, zoom, rotation,
                        currentMapWorldSpan(), screen,
                        -SimulatedNavigationCompat.mapOrientationRadians(minecraft == null ? null :
                                minecraft.level, snapshot.pos(), mapRenderPartialTick)) :
                BridgeMapGeometry.fitStable(device, target, zoom, rotation,
                        currentMapWorldSpan(), screen);
        // While the fit still matches the anchor, the anchored centre is kept instead of
        // recentring on each new fit.
        if (mapViewportAnchor && mapAnchorMatches(fitted))
            return BridgeMapGeometry.atCenter(fitted, mapViewportCenterX, mapViewportCenterZ);
        mapViewportCenterX = fitted.centerX();
        mapViewportCenterZ = fitted.centerZ();
        mapAnchorZoom = fitted.zoom();
        mapAnchorRotation = fitted.rotation();
        // A positive span is stored as it is; otherwise the span needed to fit device and target
        // is computed, and currentMapWorldSpan returns it while the configured span stays
        // non-positive.
        mapAnchorWorldSpan = currentMapWorldSpan() > 0.0D ? currentMapWorldSpan() :
                BridgeMapGeometry.requiredWorldSpan(device, target, fitted.rotationRadians(), fitted.screen());
        mapViewportAnchor = true;
        return fitted;
    }

    /** 缩放、旋转和世界跨度都与锚点一致时才沿用锚定的中心。 */
    private boolean mapAnchorMatches(BridgeMapGeometry.Viewport fitted) {
        // The tolerance is absolute for small spans and relative for large ones: a span of 1000
        // allows 1e-6, a span of 1e5 allows 1e-4.
        return fitted.zoom() == mapAnchorZoom && fitted.rotation() == mapAnchorRotation &&
                Math.abs(currentMapWorldSpan() - mapAnchorWorldSpan) <=
                Math.max(1.0E-6D, Math.abs(mapAnchorWorldSpan) * 1.0E-9D);
    }

    private void clearMapViewportAnchor() {
        mapViewportAnchor = false;
    }

    /**
     * A point counts as favourite only when it equals a favourite's model point exactly.
     */
    private boolean isFavorite(BridgeMapPoint point) {
        return currentMapFavorites().stream().map(BridgeSnapshotPayload.MapPointView::toModel)
                .anyMatch(point::equals);
    }

    /**
     * With confirmation, map settings come from the local drafts; otherwise straight from the
     * snapshot.
     */
    private int currentMapZoom() {
        return confirmationRequired() ? mapZoomDraft : snapshot.mapZoom();
    }

    private int currentMapRotation() {
        return confirmationRequired() ? mapRotationDraft : snapshot.mapRotation();
    }

    /**
     * A non-positive span while an anchor exists falls back to the anchor's span, keeping an
     * auto-fitted scale stable between frames.
     */
    private double currentMapWorldSpan() {
        double span = confirmationRequired() ? mapWorldSpanDraft : snapshot.mapWorldSpan();
        return span > 0.0D || !mapViewportAnchor ? span : mapAnchorWorldSpan;
    }

    private List<BridgeSnapshotPayload.MapPointView> currentMapFavorites() {
        return confirmationRequired() ? mapFavoriteDrafts : snapshot.mapFavorites();
    }

    /**
     * Moves each channel one third of the way toward a fixed value and forces full alpha. Example:
     * red 255 becomes (510 + 48) / 3 = 186, and red 0 becomes 16.
     */
    private static int lcdMapColor(int argb) {
        if (argb == MAP_UNKNOWN)
            return MAP_UNKNOWN;
        int red = (argb >>> 16) & 255;
        int green = (argb >>> 8) & 255;
        int blue = argb & 255;
        red = (red * 2 + 48) / 3;
        green = (green * 2 + 66) / 3;
        blue = (blue * 2 + 56) / 3;
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Coordinates as x, y, z in the shared real display format.
     */
    private static String formatCoordinate(BridgeMapPoint point) {
        return formatNumber(point.x()) + ", " + formatNumber(point.y()) + ", " + formatNumber(point.z());
    }

    /**
     * Vertical bars. In a paired layout each component gets a bordered cell filled from the bottom
     * and labelled below; otherwise one atlas bar is filled. Example: a cell 50 pixels high at
     * normalised 0.3 fills 15 pixels; the single bar at 0.5 fills 51 of 102.
     */
    private void renderBar(GuiGraphics graphics, int x, int y) {
        if (BridgeChartLayout.paired(realDrafts.size())) {
            for (int index = 0; index < realDrafts.size(); index++) {
                DirectChartCell cell = groupedChartCell(index);
                graphics.fill(x + cell.left() - 1, y + cell.top() - 1,
                        x + cell.left() + cell.width() + 1,
                        y + cell.top() + cell.height() + 1, EDGE);
                graphics.fill(x + cell.left(), y + cell.top(),
                        x + cell.left() + cell.width(),
                        y + cell.top() + cell.height(), BAR_DARK);
                int fill = Mth.clamp((int) Math.round(cell.height() * normalizedReal(index)),
                        0, cell.height());
                if (fill > 0)
                    graphics.fill(x + cell.left(), y + cell.top() + cell.height() - fill,
                            x + cell.left() + cell.width(), y + cell.top() + cell.height(), BAR_LIGHT);
                drawAdaptiveChartValue(graphics, chartValueLabel(index),
                        x + cell.left() + cell.width() / 2, y + cell.valueY(),
                        cell.width() + 4, 18, 1.0F);
            }
            return;
        }
        graphics.blit(TEXTURE, x + BAR_X, y + BAR_Y, 253, 461, BAR_WIDTH, BAR_HEIGHT, TEXTURE_SIZE, TEXTURE_SIZE);
        int fill = Mth.clamp((int) Math.round(BAR_HEIGHT * normalizedReal(0)), 0, BAR_HEIGHT);
        if (fill > 0)
            graphics.fill(x + BAR_X, y + BAR_Y + BAR_HEIGHT - fill,
                    x + BAR_X + BAR_WIDTH, y + BAR_Y + BAR_HEIGHT, BAR_LIGHT);
    }

    /**
     * Horizontal bars fill from the left edge. The single track sits 105 pixels down, 137 wide and
     * 20 high, the same rectangle graphComponentAt hit-tests.
     */
    private void renderHorizontalBar(GuiGraphics graphics, int x, int y) {
        if (BridgeChartLayout.paired(realDrafts.size())) {
            for (int index = 0; index < realDrafts.size(); index++) {
                DirectChartCell cell = groupedChartCell(index);
                graphics.fill(x + cell.left() - 1, y + cell.top() - 1,
                        x + cell.left() + cell.width() + 1,
                        y + cell.top() + cell.height() + 1, EDGE);
                graphics.fill(x + cell.left(), y + cell.top(),
                        x + cell.left() + cell.width(),
                        y + cell.top() + cell.height(), BAR_DARK);
                int fill = Mth.clamp((int) Math.round(cell.width() * normalizedReal(index)),
                        0, cell.width());
                if (fill > 0)
                    graphics.fill(x + cell.left(), y + cell.top(),
                            x + cell.left() + fill, y + cell.top() + cell.height(), BAR_LIGHT);
                drawAdaptiveChartValue(graphics, chartValueLabel(index),
                        x + cell.left() + cell.width() / 2, y + cell.valueY(),
                        cell.width() + 4, 18, 1.0F);
            }
            return;
        }
        int trackX = x + GAUGE_X;
        int trackY = y + 105;
        int trackWidth = GAUGE_WIDTH;
        int trackHeight = 20;
        graphics.fill(trackX - 1, trackY - 1, trackX + trackWidth + 1, trackY + trackHeight + 1, EDGE);
        graphics.fill(trackX, trackY, trackX + trackWidth, trackY + trackHeight, BAR_DARK);
        int fill = Mth.clamp((int) Math.round(trackWidth * normalizedReal(0)), 0, trackWidth);
        if (fill > 0)
            graphics.fill(trackX, trackY, trackX + fill, trackY + trackHeight, BAR_LIGHT);
    }

    /**
     * More than one component draws a labelled mini gauge per grouped cell, even when the layout
     * is not paired; a single component uses the atlas dial and a rotated needle sprite.
     */
    private void renderGauge(GuiGraphics graphics, int x, int y) {
        if (realDrafts.size() > 1) {
            for (int index = 0; index < realDrafts.size(); index++) {
                GaugeCell cell = gaugeCell(index);
                DirectChartCell chartCell = groupedChartCell(index);
                drawAdaptiveChartValue(graphics, chartValueLabel(index),
                        x + chartCell.left() + chartCell.width() / 2, y + chartCell.valueY(),
                        chartCell.width() + 4, 18, 1.0F);
                renderMiniGauge(graphics, x, y, cell, index);
            }
            return;
        }
        graphics.blit(TEXTURE, x + GAUGE_X, y + GAUGE_Y, 394, 418, GAUGE_WIDTH, 56, TEXTURE_SIZE, TEXTURE_SIZE);
        // The needle sprite is offset so the pivot sits 67 pixels below its top before the
        // rotation is applied.
        float angle = Mth.lerp((float) normalizedReal(0), GAUGE_MIN_ANGLE, GAUGE_MAX_ANGLE);
        graphics.pose().pushPose();
        graphics.pose().translate(x + GAUGE_PIVOT_X, y + GAUGE_PIVOT_Y, 0.0F);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(angle));
        graphics.blit(TEXTURE, -6, -67, 457, 489, 13, 74, TEXTURE_SIZE, TEXTURE_SIZE);
        graphics.pose().popPose();
    }

    /**
     * Draws the dial sprite scaled into the cell, then a 2-pixel-wide needle of length max(5,
     * round(60 * scale)) rotated about the cell's pivot; scale 0.25 gives a 15-pixel needle.
     */
    private void renderMiniGauge(GuiGraphics graphics, int x, int y, GaugeCell cell, int index) {
        graphics.pose().pushPose();
        graphics.pose().translate(x + cell.baseX(), y + cell.baseY(), 0.0);
        graphics.pose().scale(cell.scale(), cell.scale(), 1.0F);
        graphics.blit(TEXTURE, 0, 0, 394, 418, GAUGE_WIDTH, 56, TEXTURE_SIZE, TEXTURE_SIZE);
        graphics.pose().popPose();

        float angle = Mth.lerp((float) normalizedReal(index), GAUGE_MIN_ANGLE, GAUGE_MAX_ANGLE);
        graphics.pose().pushPose();
        graphics.pose().translate(x + cell.pivotX(), y + cell.pivotY(), 0.0);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(angle));
        int needle = Math.max(5, Math.round(60.0F * cell.scale()));
        graphics.fill(-1, -needle, 1, 1, BAR_LIGHT);
        graphics.pose().popPose();
    }

    /**
     * Places one component in 0 to 1 over its own chart range; the normalising rule itself belongs
     * to BridgeChartLayout.
     */
    private double normalizedReal(int index) {
        return BridgeChartLayout.normalize(realDraft(index),
                snapshot.chartMinimum(index), snapshot.chartMaximum(index));
    }

    /**
     * Power button built from fills; it is dimmed while the channel is read-only or a reply is
     * awaited, and shows the pressed color only while the held mouse is still over it.
     */
    private void renderPowerButton(GuiGraphics graphics, int mouseX, int mouseY, int x, int y) {
        int buttonX = x + POWER_X;
        int buttonY = y + POWER_Y;
        boolean enabled = snapshot.canWrite() && !awaitingResponse;
        boolean hovered = enabled && inside(mouseX, mouseY, buttonX, buttonY, POWER_WIDTH, POWER_HEIGHT);
        int color = !enabled ? 0xFF71332F : pressed == Pressed.POWER && hovered ? POWER_RED_PRESSED :
                hovered ? POWER_RED_HOVER : POWER_RED;
        graphics.fill(buttonX + 3, buttonY + 3, buttonX + 5, buttonY + 5, color);
        graphics.fill(buttonX + 9, buttonY + 3, buttonX + 11, buttonY + 5, color);
        graphics.fill(buttonX + 2, buttonY + 5, buttonX + 4, buttonY + 9, color);
        graphics.fill(buttonX + 10, buttonY + 5, buttonX + 12, buttonY + 9, color);
        graphics.fill(buttonX + 4, buttonY + 9, buttonX + 10, buttonY + 11, color);
        graphics.fill(buttonX + 6, buttonY + 1, buttonX + 8, buttonY + 7, color);
    }

    /**
     * Cancel and Confirm exist only while confirmation is required, the draft is dirty and the
     * channel is writable.
     */
    private void renderConfirmationButtons(GuiGraphics graphics, int mouseX, int mouseY, int x, int y) {
        if (!confirmationRequired() || !dirty || !snapshot.canWrite())
            return;
        drawConfirmationButton(graphics, mouseX, mouseY, x + CANCEL_BUTTON_X, y + CONFIRM_BUTTON_Y,
                Component.translatable("gui.create_afn.cancel"), false);
        drawConfirmationButton(graphics, mouseX, mouseY, x + CONFIRM_BUTTON_X, y + CONFIRM_BUTTON_Y,
                Component.translatable("gui.create_afn.confirm"), true);
    }

    private void drawConfirmationButton(GuiGraphics graphics, int mouseX, int mouseY,
                                        int x, int y, Component label, boolean confirm) {
        // Cancel needs only canEdit; Confirm also needs canSubmit, so it greys out while the text
        // does not parse.
        boolean enabled = canEdit() && (!confirm || canSubmit());
        boolean hovered = enabled && inside(mouseX, mouseY, x, y, CONFIRM_BUTTON_WIDTH, CONFIRM_BUTTON_HEIGHT);
        int fill = !enabled ? 0xFF34453A : hovered ? 0xFF6B8974 : BAR_DARK;
        graphics.fill(x, y, x + CONFIRM_BUTTON_WIDTH, y + CONFIRM_BUTTON_HEIGHT, EDGE);
        graphics.fill(x + 1, y + 1, x + CONFIRM_BUTTON_WIDTH - 1,
                y + CONFIRM_BUTTON_HEIGHT - 1, fill);
        drawCentered(graphics, label, x + CONFIRM_BUTTON_WIDTH / 2, y + 3,
                CONFIRM_BUTTON_WIDTH - 4, enabled ? TEXT : MUTED);
    }

    /**
     * Picks one status line: a local message first, then the snapshot's status key, then a
     * read-only hint when a target exists but cannot be written. The line moves up to clear the
     * confirmation buttons, and down in map mode below the favourite strip.
     */
    private void renderStatus(GuiGraphics graphics, int x, int y) {
        Component status = !localStatus.getString().isEmpty() ? localStatus :
                !snapshot.statusKey().isEmpty() ? Component.translatable(snapshot.statusKey()) :
                        snapshot.hasTarget() && (!snapshot.canWrite() || !editableKind(snapshot.valueKind())) ?
                                Component.translatable("gui.create_afn.bridge.direct.read_only") : Component.empty();
        if (!status.getString().isEmpty())
            drawCentered(graphics, status, x + PANEL_WIDTH / 2,
                    y + (confirmationRequired() && dirty ? 158 : mapMode() ? 181 : 171),
                    PANEL_WIDTH - 62, snapshot.canWrite() ? WARNING : MUTED);
    }

    /**
     * Map mode has its own tooltips; chart modes show the hovered component's name, or its 1-based
     * index when unnamed, with its draft value.
     */
    private void renderValueTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (mapMode()) {
            renderMapTooltip(graphics, mouseX, mouseY);
            return;
        }
        if (!realChart())
            return;
        if (valueBox != null && inside(mouseX, mouseY, left() + 34, top() + 67, 139, 20)) {
            graphics.renderTooltip(font, font.split(
                            Component.translatable("gui.create_afn.bridge.direct.real_array_tooltip"), 150),
                    mouseX, mouseY);
            return;
        }
        int hovered = graphComponentAt(mouseX, mouseY);
        if (hovered >= 0) {
            String name = snapshot.chartComponentName(hovered);
            String prefix = name.isEmpty() ? Integer.toString(hovered + 1) : name;
            graphics.renderTooltip(font, Component.literal(prefix + ": " + formatNumber(realDraft(hovered))),
                    mouseX, mouseY);
        }
    }

    /**
     * Tooltip for the map, checked in the same order handleMapClick uses: buttons, favourite
     * strip, then the device and target markers within 4 pixels.
     */
    private void renderMapTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = left();
        int y = top();
        Component tooltip = null;
        if (inside(mouseX, mouseY, x + MAP_FAVORITE_X, y + MAP_BUTTON_Y, MAP_BUTTON_SIZE, MAP_BUTTON_SIZE)) {
            java.util.Optional<BridgeMapPoint> target = currentMapTarget();
            tooltip = target.isEmpty() ? Component.translatable("gui.create_afn.bridge.map.no_target") :
                    Component.translatable(isFavorite(target.orElseThrow()) ?
                            "gui.create_afn.bridge.map.unfavorite" :
                            "gui.create_afn.bridge.map.favorite");
        } else if (inside(mouseX, mouseY, x + MAP_REDIRECT_X, y + MAP_BUTTON_Y,
                MAP_BUTTON_SIZE, MAP_BUTTON_SIZE)) {
            tooltip = Component.translatable("gui.create_afn.bridge.map.redirect");

        } else if (mapAllowsEntities() &&
                inside(mouseX, mouseY, x + MAP_ENTITIES_X, y + MAP_BUTTON_Y,
                        MAP_BUTTON_SIZE, MAP_BUTTON_SIZE)) {
            tooltip = Component.translatable("gui.create_afn.bridge.display.map_show_entities");
        } else if (mapAllowsHostiles() &&
                inside(mouseX, mouseY, x + MAP_HOSTILES_X, y + MAP_BUTTON_Y,
                        MAP_BUTTON_SIZE, MAP_BUTTON_SIZE)) {
            tooltip = Component.translatable("gui.create_afn.bridge.display.map_show_hostiles");
        } else {
            int favorite = favoriteAt(mouseX, mouseY);
            if (favorite >= 0) {
                BridgeMapPoint point = currentMapFavorites().get(favorite).toModel();
                tooltip = Component.translatable("gui.create_afn.bridge.map.favorite_slot",
                        favorite + 1, formatCoordinate(point));
            } else if (inside(mouseX, mouseY, x + MAP_X, y + MAP_Y, MAP_WIDTH, MAP_HEIGHT)) {
                BridgeMapPoint device = mapDevicePoint();
                java.util.Optional<BridgeMapPoint> target = currentMapTarget();
                BridgeMapGeometry.Viewport viewport = mapViewport(device, target.orElse(device));
                BridgeMapGeometry.ScreenPoint deviceScreen = viewport.worldToScreen(device);
                BridgeMapGeometry.ScreenPoint targetScreen =
                        target.map(viewport::worldToScreen).orElse(null);
                if (near(mouseX, mouseY, deviceScreen, 4.0D))
                    tooltip = Component.translatable("gui.create_afn.bridge.map.device")
                            .append(": ").append(formatCoordinate(device));
                else if (targetScreen != null && near(mouseX, mouseY, targetScreen, 4.0D))
                    tooltip = Component.translatable("gui.create_afn.bridge.map.target")
                            .append(": ").append(formatCoordinate(target.orElseThrow()));
            }
        }
        if (tooltip != null)
            graphics.renderTooltip(font, tooltip, mouseX, mouseY);
    }

    /**
     * Square proximity test on both axis distances, so radius 4 gives a hot spot about 9 pixels
     * across; points outside the viewport never match.
     */
    private static boolean near(double mouseX, double mouseY,
                                BridgeMapGeometry.ScreenPoint point, double radius) {
        return point.inside() && Math.abs(mouseX - point.x()) <= radius && Math.abs(mouseY - point.y()) <= radius;
    }

    /**
     * Left clicks pass through an ordered chain where the first match consumes the click: outside
     * the panel closes, then Cancel, Confirm, map controls, power, step arrows, the switch and
     * finally chart components.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Closing goes through onClose, which may save an unsent draft first.
        if (button == 0 && !inside(mouseX, mouseY, left(), top(), PANEL_WIDTH, PANEL_HEIGHT)) {
            onClose();
            return true;
        }
        if (button == 0 && confirmationRequired() && dirty && canEdit() && inside(mouseX, mouseY,
                left() + CANCEL_BUTTON_X, top() + CONFIRM_BUTTON_Y,
                CONFIRM_BUTTON_WIDTH, CONFIRM_BUTTON_HEIGHT)) {
            // Cancel drops every draft back to the snapshot and rebuilds the text box with the
            // stored value.
            resetDraft();
            localStatus = Component.empty();
            rebuildWidgets();
            return true;
        }
        if (button == 0 && confirmationRequired() && dirty && inside(mouseX, mouseY,
                left() + CONFIRM_BUTTON_X, top() + CONFIRM_BUTTON_Y,
                CONFIRM_BUTTON_WIDTH, CONFIRM_BUTTON_HEIGHT)) {
            submit();
            return true;
        }
        if (button == 0 && mapMode() && handleMapClick(mouseX, mouseY))
            return true;
        // Power only records the press; powerOff runs on release over the button.
        if (button == 0 && snapshot.canWrite() && !awaitingResponse && inside(mouseX, mouseY,
                left() + POWER_X, top() + POWER_Y, POWER_WIDTH, POWER_HEIGHT)) {
            pressed = Pressed.POWER;
            return true;
        }
        if (button == 0 && cycleDisplayAt(mouseX, mouseY, -1))
            return true;
        if (button == 0 && cycleDisplayAt(mouseX, mouseY, 1))
            return true;
        if (button == 0 && switchMode() && canEdit() && inside(mouseX, mouseY,
                left() + SWITCH_X, top() + SWITCH_Y, SWITCH_WIDTH, SWITCH_HEIGHT)) {
            // The switch toggles its draft and, without confirmation, saves at once instead of
            // waiting for the auto-submit delay.
            InformationValue.BooleanValue toggled = presentation().toggledValue();
            booleanDraft = toggled.value();
            textDraft = UnifiedChannelValueInput.format(toggled);
            refreshDirty();
            autoSubmitTicks = -1;
            if (!confirmationRequired())
                submit();
            return true;
        }
        // A press on a component selects it, starts a drag and sets the value under the pointer
        // immediately, so a click without movement also changes the value.
        if (button == 0 && realChart() && canEdit()) {
            int component = graphComponentAt(mouseX, mouseY);
            if (component >= 0) {
                selectedRealIndex = component;
                draggingRealIndex = component;
                draggingGraph = true;
                updateGraph(mouseX, mouseY, component);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Handles left clicks on map controls and returns true to consume them, even for read-only
     * channels, so clicks on the map never fall through. Buttons record a press for mouseReleased;
     * the strip and the map area set the target.
     */
    private boolean handleMapClick(double mouseX, double mouseY) {
        int x = left();
        int y = top();
        if (inside(mouseX, mouseY, x + MAP_FAVORITE_X, y + MAP_BUTTON_Y,
                MAP_BUTTON_SIZE, MAP_BUTTON_SIZE)) {
            if (canEdit())
                pressed = Pressed.MAP_FAVORITE;
            return true;
        }
        if (inside(mouseX, mouseY, x + MAP_REDIRECT_X, y + MAP_BUTTON_Y,
                MAP_BUTTON_SIZE, MAP_BUTTON_SIZE)) {
            if (canEdit())
                pressed = Pressed.MAP_REDIRECT;
            return true;
        }
        if (mapAllowsEntities() &&
                inside(mouseX, mouseY, x + MAP_ENTITIES_X, y + MAP_BUTTON_Y,
                        MAP_BUTTON_SIZE, MAP_BUTTON_SIZE)) {
            if (canEdit())
                pressed = Pressed.MAP_ENTITIES;
            return true;
        }
        if (mapAllowsHostiles() &&
                inside(mouseX, mouseY, x + MAP_HOSTILES_X, y + MAP_BUTTON_Y,
                        MAP_BUTTON_SIZE, MAP_BUTTON_SIZE)) {
            if (canEdit())
                pressed = Pressed.MAP_HOSTILES;
            return true;
        }
        int favorite = favoriteAt(mouseX, mouseY);
        if (favorite >= 0) {
            if (canEdit())
                sendMapTarget(currentMapFavorites().get(favorite).toModel());
            return true;
        }
        if (!inside(mouseX, mouseY, x + MAP_X, y + MAP_Y, MAP_WIDTH, MAP_HEIGHT))
            return false;
        if (canEdit()) {
            BridgeMapPoint device = mapDevicePoint();
            BridgeMapPoint target = currentMapTarget().orElse(device);
            BridgeMapGeometry.Viewport viewport = mapViewport(device, target);
            // Snap candidates: every favourite, the device and the current target, or the device
            // twice when there is no target.
            List<BridgeMapPoint> snapPoints = new ArrayList<>();
            for (BridgeSnapshotPayload.MapPointView favoritePoint : currentMapFavorites())
                snapPoints.add(favoritePoint.toModel());
            snapPoints.add(device);
            snapPoints.add(target);
            // Snaps to a candidate or a shown entity marker within 9 pixels; the flags are 1 for
            // entities shown and 2 for hostiles shown, so 3 when both are visible.
            Optional<BridgeMapPoint> snapped = MapEntityMarkers.snap(viewport, mouseX, mouseY,
                    9.0D, snapPoints,
                    minecraft == null || minecraft.level == null ? List.of() :
                            BridgeMapEntityOverlay.sample(minecraft.level, snapshot.pos(), snapshot.channelId()),
                    (mapShowEntities() ? 1 : 0) | (mapShowHostiles() ? 2 : 0));
            if (snapped.isPresent()) {
                sendMapTarget(snapped.orElseThrow());
                return true;
            }
            // Without a snap, the pointer's world position is floored to a block and clamped to
            // plus or minus 30,000,000 on each axis; the height comes from
            // BridgeMapHeightResolver, which also receives the current target's y.
            BridgeMapGeometry.WorldXZ selected = viewport.screenToWorld(mouseX, mouseY);

            double selectedX = Mth.clamp(Math.floor(selected.x()), -3.0E7D, 3.0E7D);
            double selectedZ = Mth.clamp(Math.floor(selected.z()), -3.0E7D, 3.0E7D);
            sendMapTarget(BridgeMapHeightResolver.resolve(
                    minecraft == null ? null : minecraft.level,
                    selectedX, selectedZ, target.y()));
        }
        return true;
    }

    /**
     * Index of the favourite strip cell under the pointer, or -1. Example: 17 pixels right of the
     * strip start is cell 2, one pixel into it; 14 pixels lands in the gap after cell 1 because 14
     * % 8 is 6.
     */
    private int favoriteAt(double mouseX, double mouseY) {
        int relativeX = Mth.floor(mouseX) - (left() + MAP_FAVORITES_X);
        int relativeY = Mth.floor(mouseY) - (top() + MAP_FAVORITES_Y);
        if (relativeX < 0 || relativeY < 0 || relativeY >= 6)
            return -1;
        int index = relativeX / MAP_FAVORITE_CELL;
        if (index < 0 || index >= currentMapFavorites().size() ||
                relativeX % MAP_FAVORITE_CELL >= 6)
            return -1;
        return index;
    }
    private void sendMapTarget(BridgeMapPoint point) {
        // 需要确认时只修改本地草稿，否则立即发送。
        if (confirmationRequired()) {
            setLocalMapTarget(point);
        }
        else
            sendMapAction(BridgeDirectEditActionPayload.setMapTarget(snapshot, point));
    }
    /**
     * Writes a target into the local drafts without sending: the presentation turns the point into
     * a real value, with the snapshot's integerAdjustment flag passed on, and textDraft follows so
     * the draft turns dirty and Confirm appears.
     */
    private void setLocalMapTarget(BridgeMapPoint point) {
        if (point == null || !mapMode())
            return;
        InformationValue.RealValue mapped = presentation()
                .mapValue(point, snapshot.integerAdjustment());
        realDrafts = new ArrayList<>(mapped.values());
        realTextDraft = mapped.asDisplayText();
        textDraft = realTextDraft;
        realInputValid = true;
        refreshDirty();
        autoSubmitTicks = -1;
    }
    /**
     * Device position comes from the snapshot, given the client level when one is loaded.
     */
    private BridgeMapPoint mapDevicePoint() {
        return snapshot.mapDevicePoint(minecraft == null ? null : minecraft.level).toModel();
    }

    private java.util.Optional<BridgeMapPoint> currentMapTarget() {
        // 目标取自当前草稿值。
        return presentation().mapTarget();
    }
    /**
     * Zooms one step around the pointer; scrolling up lowers the zoom number by one. The value
     * stays within -4 to 10, so scrolling past a limit sends nothing.
     */
    private void changeMapZoom(boolean zoomIn) {
        if (!canEdit() || !mapMode())
            return;
        int current = currentMapZoom();
        int requested = current + (zoomIn ? -1 : 1);
        int bounded = Mth.clamp(requested, -4, 10);
        if (bounded == current)
            return;
        // 以指针位置为基准缩放，并锚定新视口直到服务器响应。
        BridgeMapPoint device = mapDevicePoint();
        BridgeMapPoint target = currentMapTarget().orElse(device);
        double mouseX = pendingMapMouseX;
        double mouseY = pendingMapMouseY;
        BridgeMapGeometry.Viewport before = mapViewport(device, target);
        double nextSpan = currentMapWorldSpan();
        BridgeMapGeometry.Viewport next = BridgeMapGeometry.zoomAt(
                before, bounded, mouseX, mouseY);
        // The anchor is set before sending, so frames drawn while the reply is pending already
        // show the viewport zoomed around the pointer.
        mapViewportCenterX = next.centerX();
        mapViewportCenterZ = next.centerZ();
        mapAnchorZoom = bounded;
        mapAnchorRotation = next.rotation();
        mapAnchorWorldSpan = nextSpan;
        mapViewportAnchor = true;
        sendMapAction(BridgeDirectEditActionPayload.setMapZoom(snapshot, bounded));
    }
    /**
     * Clears the anchor so the view is refitted once the server has redirected the map.
     */
    private void redirectMap() {
        if (!canEdit() || !mapMode())
            return;
        clearMapViewportAnchor();
        sendMapAction(BridgeDirectEditActionPayload.redirectMap(snapshot));
    }

    private void rotateMap() {
        if (!canEdit() || !mapMode())
            return;
        int replacement = BridgeChannel.clampMapRotation(currentMapRotation() + 1);
        // 清除锚点，按新角度重新拟合视口。
        clearMapViewportAnchor();
        sendMapAction(BridgeDirectEditActionPayload.setMapRotation(snapshot, replacement));
    }

    private void refreshMap() {
        if (minecraft == null)
            return;
        BridgeMapTerrainSource.requestOneShotRefresh(minecraft, selectedMapSource());
        localStatus = Component.translatable("gui.create_afn.bridge.map.refresh_queued");
    }
    /**
     * Sends a favourite toggle for the current target; does nothing without one.
     */
    private void toggleMapFavorite() {
        if (!canEdit() || !mapMode())
            return;
        java.util.Optional<BridgeMapPoint> targetValue = currentMapTarget();
        if (targetValue.isEmpty())
            return;
        BridgeMapPoint target = targetValue.orElseThrow();
        sendMapAction(BridgeDirectEditActionPayload.toggleMapFavorite(snapshot, target));
    }
    private void toggleMapDisplayOption(boolean hostiles) {
        if (!canEdit() || !mapMode())
            return;
        sendMapAction(BridgeDirectEditActionPayload.toggleMapDisplayOption(snapshot, hostiles));
    }

    /**
     * Common path for map requests. It refuses with the confirm-pending status while the value
     * draft is dirty, and otherwise locks the screen like submit, rolling back if sending throws.
     */
    private void sendMapAction(BridgeDirectEditActionPayload payload) {
        if (!canEdit() || !mapMode())
            return;
        if (dirty) {
            localStatus = Component.translatable("gui.create_afn.bridge.direct.confirm_pending");
            return;
        }
        awaitingResponse = true; awaitingResponseTicks = 0; pendingAction = PendingAction.MAP;
        autoSubmitTicks = -1; localStatus = Component.empty();
        try { PacketDistributor.sendToServer(payload); }
        catch (RuntimeException | LinkageError exception) {
            awaitingResponse = false; awaitingResponseTicks = 0; pendingAction = PendingAction.NONE;
            localStatus = Component.translatable("message.create_afn.bridge.submit_failed");
        }
    }

    /**
     * Handles a step-arrow click for one side and returns false only when the pointer is not on
     * that arrow. The click is otherwise consumed, and the cycle is sent now, queued behind a
     * save, or refused.
     */
    private boolean cycleDisplayAt(double mouseX, double mouseY, int direction) {
        int x = direction < 0 ? LEFT_STEP_X : RIGHT_STEP_X;
        if (!inside(mouseX, mouseY, left() + x, top() + STEP_Y, STEP_WIDTH, STEP_HEIGHT))
            return false;
        if (!snapshot.hasTarget()) return true;
        // During a pending save the latest direction is queued for acceptSnapshot; during a cycle
        // or map request the click is dropped.
        if (awaitingResponse) {
            if (pendingAction == PendingAction.SAVE)
                queuedCycleDirection = direction;
            return true;
        }
        if (dirty) {
            if (confirmationRequired()) {
                localStatus = Component.translatable("gui.create_afn.bridge.direct.confirm_pending");
                return true;
            }
            // Without confirmation, an unsent edit is saved first and the cycle follows once the
            // save succeeds; if submit sends nothing, the queue is cleared.
            queuedCycleDirection = direction;
            autoSubmitTicks = -1;
            if (!submit()) {
                queuedCycleDirection = 0;
            }
            return true;
        }
        sendCycle(direction);
        return true;
    }

    /**
     * Sends a display cycle and locks the screen until the reply; ignored without a target, during
     * another request or with direction 0.
     */
    private void sendCycle(int direction) {
        if (!snapshot.hasTarget() || awaitingResponse || direction == 0) return;
        awaitingResponse = true;
        awaitingResponseTicks = 0;
        pendingAction = PendingAction.CYCLE;
        localStatus = Component.empty();
        if (valueBox != null) valueBox.setEditable(false);
        try {
            PacketDistributor.sendToServer(BridgeDirectEditActionPayload.cycleDisplay(snapshot, direction));
        } catch (RuntimeException | LinkageError exception) {
            awaitingResponse = false;
            awaitingResponseTicks = 0;
            pendingAction = PendingAction.NONE;
            localStatus = Component.translatable("message.create_afn.bridge.submit_failed");
            if (valueBox != null) valueBox.setEditable(canEdit());
        }
    }

    /**
     * Dragging keeps updating the component captured on mouse down, even when the pointer moves
     * over another cell.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && draggingGraph && canEdit()) {
            updateGraph(mouseX, mouseY, draggingRealIndex);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // 在地图区域内用滚轮缩放，向上滚动为放大。
        if (mapMode() && canEdit() && Math.abs(scrollY) > 0.01D &&
                inside(mouseX, mouseY, left() + MAP_X, top() + MAP_Y, MAP_WIDTH, MAP_HEIGHT)) {
            pendingMapMouseX = mouseX;
            pendingMapMouseY = mouseY;
            changeMapZoom(scrollY > 0.0D);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Turns a pointer position into a value for one component according to the appearance and
     * stores it with setRealDraft. Returns false for bad indices or non-chart appearances.
     */
    private boolean updateGraph(double mouseX, double mouseY, int index) {
        if (index < 0 || index >= realDrafts.size())
            return false;
        if ("bar".equals(snapshot.appearance())) {
            int barTop;
            int barBottom;
            if (BridgeChartLayout.paired(realDrafts.size())) {
                DirectChartCell cell = groupedChartCell(index);
                barTop = cell.top();
                barBottom = cell.top() + cell.height();
            } else {
                barTop = BAR_Y;
                barBottom = BAR_Y + BAR_HEIGHT;
            }
            // The bottom of the bar is ratio 0 and the top is 1. Example: the single bar spans 66
            // to 168 in the panel, so a pointer 117 pixels below the panel top gives (168 - 117) /
            // 102 = 0.5.
            double ratio = Mth.clamp(
                    (top() + barBottom - mouseY) / (barBottom - barTop), 0.0D, 1.0D);
            setRealDraft(index, valueAtRatio(index, ratio));
            return true;
        }
        if ("bar_horizontal".equals(snapshot.appearance())) {
            int barLeft;
            int barRight;
            if (BridgeChartLayout.paired(realDrafts.size())) {
                DirectChartCell cell = groupedChartCell(index);
                barLeft = cell.left();
                barRight = cell.left() + cell.width();
                int cellTop = cell.top();
                int barBottom = cell.top() + cell.height();
            } else {
                barLeft = GAUGE_X;
                barRight = GAUGE_X + GAUGE_WIDTH;
                int barTop = GAUGE_Y + 17;
                int barBottom = barTop + 20;
            }
            // The left edge is ratio 0 and the right edge 1; the divisor is at least 1, so a
            // zero-width cell cannot divide by zero.
            double ratio = Mth.clamp((mouseX - (left() + barLeft)) / Math.max(1.0D, barRight - barLeft), 0.0D, 1.0D);
            setRealDraft(index, valueAtRatio(index, ratio));
            return true;
        }
        if ("gauge".equals(snapshot.appearance())) {
            double pivotX = GAUGE_PIVOT_X;
            double pivotY = GAUGE_PIVOT_Y;
            if (realDrafts.size() > 1) {
                GaugeCell cell = gaugeCell(index);
                pivotX = cell.pivotX();
                pivotY = cell.pivotY();
            }
            // Angle from the pivot with straight up as 0 degrees, clamped to the sweep and mapped
            // to a ratio: a pointer 30 degrees right of up gives (30 + 60) / 120 = 0.75.
            double dx = mouseX - (left() + pivotX);
            double dy = mouseY - (top() + pivotY);
            double angle = Math.toDegrees(Math.atan2(dy, dx)) + 90.0D;
            double clamped = Mth.clamp(angle, GAUGE_MIN_ANGLE, GAUGE_MAX_ANGLE);
            setRealDraft(index, valueAtRatio(index,
                    (clamped - GAUGE_MIN_ANGLE) / (GAUGE_MAX_ANGLE - GAUGE_MIN_ANGLE)));
            return true;
        }
        return false;
    }

    /**
     * Returns the component under the pointer, or -1. Single components use the fixed bar, track
     * or gauge rectangles; several gauges use their gauge cells; several bars need a paired layout
     * and count each cell's 1-pixel border.
     */
    private int graphComponentAt(double mouseX, double mouseY) {
        if (!realChart() || realDrafts.isEmpty())
            return -1;
        if (realDrafts.size() == 1) {
            if ("bar".equals(snapshot.appearance()))
                return inside(mouseX, mouseY, left() + BAR_X, top() + BAR_Y, BAR_WIDTH, BAR_HEIGHT) ? 0 : -1;
            if ("bar_horizontal".equals(snapshot.appearance()))
                return inside(mouseX, mouseY, left() + GAUGE_X, top() + 105, GAUGE_WIDTH, 20) ? 0 : -1;
            return inside(mouseX, mouseY, left() + GAUGE_X, top() + GAUGE_Y, GAUGE_WIDTH, GAUGE_HEIGHT) ? 0 : -1;
        }
        if (!"bar".equals(snapshot.appearance()) && !"bar_horizontal".equals(snapshot.appearance())) {
            for (int index = 0; index < realDrafts.size(); index++) {
                GaugeCell cell = gaugeCell(index);
                if (inside(mouseX, mouseY, left() + cell.left(), top() + cell.top(), cell.width(), cell.height()))
                    return index;
            }
            return -1;
        }
        if (!BridgeChartLayout.paired(realDrafts.size()))
            return -1;
        for (int index = 0; index < realDrafts.size(); index++) {
            DirectChartCell cell = groupedChartCell(index);
            if (inside(mouseX, mouseY, left() + cell.left() - 1, top() + cell.top() - 1,
                    cell.width() + 2, cell.height() + 2))
                return index;
        }
        return -1;
    }

    /**
     * Gauge geometry for one component, fitted into its grouped chart cell.
     */
    private GaugeCell gaugeCell(int index) {
        DirectChartCell cell = groupedChartCell(index);
        return gaugeCell(cell.left(), cell.top(), cell.width(), cell.height());
    }

    /**
     * Scales the dial to fit the cell with 8 pixels of width and 10 of height spare, never below
     * 0.12, centres it horizontally and sets it 3 pixels down plus half the leftover height; the
     * pivot is 68.5 and 67 scaled pixels from the dial corner. Example: a 33-pixel-wide cell gives
     * a width scale of (33 - 8) / 137, about 0.18.
     */
    private GaugeCell gaugeCell(int left, int top, int width, int height) {
        float scale = Math.min((width - 8.0F) / GAUGE_WIDTH, (height - 10.0F) / GAUGE_HEIGHT);
        scale = Math.max(0.12F, scale);
        double baseX = left + (width - GAUGE_WIDTH * (double) scale) / 2.0D;
        double baseY = top + 3.0D + Math.max(0.0D, (height - 4.0D - GAUGE_HEIGHT * (double) scale) / 2.0D);
        return new GaugeCell(left, top, width, height, scale, baseX, baseY,
                baseX + 68.5D * scale, baseY + 67.0D * scale);
    }

    /**
     * Lays components out in rows of up to four 37-pixel slots across the 151-pixel region,
     * centring short rows. Example: a row of 3 is 111 wide and starts at 28 + 20 = 48, so its
     * second slot starts at 85 and its cell spans 87 to 120. Height is split evenly between rows.
     */
    private DirectChartCell groupedChartCell(int index) {
        int count = BridgeChartLayout.boundedCount(realDrafts.size());
        BridgeChartLayout.Cell position = BridgeChartLayout.cell(count, 4, index, false);
        int regionWidth = GROUPED_GRAPH_RIGHT - GROUPED_GRAPH_LEFT;
        int slotWidth = regionWidth / 4;
        int rowWidth = position.itemsInRow() * slotWidth;
        int rowLeft = GROUPED_GRAPH_LEFT + (regionWidth - rowWidth) / 2;
        int slotLeft = rowLeft + position.column() * slotWidth;
        int groupHeight = (GROUPED_BOTTOM - GROUPED_TOP)
                / BridgeChartLayout.rowCount(count);
        int groupTop = GROUPED_TOP + position.row() * groupHeight;
        int groupBottom = groupTop + groupHeight;
        // 每组底部留出一行显示数值。
        int valueTop = groupBottom - GROUPED_VALUE_HEIGHT;
        // The cell is the slot minus the inset on each side, above the value strip; valueY is 10
        // pixels below the strip's top, where its label is centred.
        return new DirectChartCell(slotLeft + GROUPED_CELL_INSET,
                groupTop + GROUPED_CELL_INSET,
                slotWidth - GROUPED_CELL_INSET * 2,
                valueTop - groupTop - GROUPED_CELL_INSET * 2,
                valueTop + 10);
    }

    /**
     * Linear interpolation across the component's chart range, then snapped: ratio 0.25 over 0 to
     * 200 gives 50.
     */
    private double valueAtRatio(int index, double ratio) {
        double minimum = snapshot.chartMinimum(index);
        double maximum = snapshot.chartMaximum(index);
        double value = (1.0D - ratio) * minimum + ratio * maximum;
        return snapReal(index, value);
    }

    /**
     * Truncates toward zero to whole numbers when integerAdjustment is set, otherwise to three
     * decimals, then clamps into a valid chart range. Example: 12.3456 becomes 12.345; non-finite
     * values pass through unchanged.
     */
    private double snapReal(int index, double value) {
        if (!Double.isFinite(value))
            return value;
        double adjusted = BigDecimal.valueOf(value)
                .setScale(snapshot.integerAdjustment() ? 0 : 3, RoundingMode.DOWN)
                .doubleValue();
        if (adjusted == 0.0D)
            adjusted = 0.0D; // 将截断后出现的 -0.0 吸附到规范零表示
        double minimum = snapshot.chartMinimum(index);
        double maximum = snapshot.chartMaximum(index);
        // An invalid chart range skips the clamp and returns the truncated value.
        if (!BridgeChannel.validChartRange(minimum, maximum))
            return adjusted;
        return Mth.clamp(adjusted, minimum, maximum);
    }

    /**
     * Reads with the index clamped, so an out-of-range index returns the nearest end component,
     * and an empty list reads as 0.
     */
    private double realDraft(int index) {
        return realDrafts.isEmpty() ? 0.0D :
                realDrafts.get(Mth.clamp(index, 0, realDrafts.size() - 1));
    }

    private double firstRealDraft() {
        return realDraft(0);
    }

    /**
     * Stores one component and rewrites textDraft in canonical form, so dirty tracking and the
     * payload see the change. Auto-submit is cancelled because chart edits are sent on mouse
     * release; non-finite values and bad indices are ignored.
     */
    private void setRealDraft(int index, double value) {
        if (index < 0 || index >= realDrafts.size() || !Double.isFinite(value))
            return;
        realDrafts.set(index,
                InformationValue.RealValue.truncate(
                        value, snapshot.integerAdjustment() ? 0 : 3));
        realTextDraft = canonicalRealDraft();
        textDraft = realTextDraft;
        realInputValid = true;
        refreshDirty();
        autoSubmitTicks = -1;
        if (localValidationError) {
            localStatus = Component.empty();
            localValidationError = false;
        }
        // The text box is synced only when its text differs.
        if (valueBox != null && !valueBox.getValue().equals(realTextDraft))
            valueBox.setValue(realTextDraft);
    }

    private String canonicalRealDraft() {
        return new InformationValue.RealValue(realDrafts).asText();
    }

    /**
     * Adds a position prefix for multi-component values: the second of three components reads as
     * [2/3] followed by its value.
     */
    private String realSelectionLabel() {
        int index = Mth.clamp(selectedRealIndex, 0, realDrafts.size() - 1);
        String value = chartValueLabel(index);
        return realDrafts.size() == 1 ? value :
                "[" + (index + 1) + "/" + realDrafts.size() + "] " + value;
    }

    /**
     * Value, then the component name on a second line when it has one; drawAdaptiveChartValue
     * splits on that newline.
     */
    private String chartValueLabel(int index) {
        String value = formatNumber(realDraft(index));
        String name = snapshot.chartComponentName(index);
        return name.isEmpty() ? value : value + "\n" + name;
    }

    /**
     * Any left release ends a chart drag. A pending button press fires only if the release lands
     * on the same button; otherwise it is cancelled without effect.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean finishedGraphDrag = button == 0 && draggingGraph;
        if (button == 0) {
            draggingGraph = false;
            draggingRealIndex = -1;
        }
        if (button == 0 && pressed != Pressed.NONE) {
            Pressed released = pressed;
            pressed = Pressed.NONE;
            switch (released) {
                case POWER -> {
                    if (inside(mouseX, mouseY, left() + POWER_X, top() + POWER_Y, POWER_WIDTH, POWER_HEIGHT))
                        powerOff();
                }
                case MAP_FAVORITE -> {
                    if (inside(mouseX, mouseY, left() + MAP_FAVORITE_X, top() + MAP_BUTTON_Y,
                            MAP_BUTTON_SIZE, MAP_BUTTON_SIZE)) {
                        toggleMapFavorite();
                    }
                }
                case MAP_REDIRECT -> {
                    if (inside(mouseX, mouseY, left() + MAP_REDIRECT_X, top() + MAP_BUTTON_Y,
                            MAP_BUTTON_SIZE, MAP_BUTTON_SIZE)) {
                        redirectMap();
                    }
                }
                case MAP_ENTITIES -> {
                    if (inside(mouseX, mouseY, left() + MAP_ENTITIES_X, top() + MAP_BUTTON_Y,
                            MAP_BUTTON_SIZE, MAP_BUTTON_SIZE)) {
                        toggleMapDisplayOption(false);
                    }
                }
                case MAP_HOSTILES -> {
                    if (inside(mouseX, mouseY, left() + MAP_HOSTILES_X, top() + MAP_BUTTON_Y,
                            MAP_BUTTON_SIZE, MAP_BUTTON_SIZE)) {
                        toggleMapDisplayOption(true);
                    }
                }
                default -> {
                }
            }
            return true;
        }
        // Ending a drag saves at once without confirmation; with it, the change waits for Confirm.
        if (finishedGraphDrag) {
            if (!confirmationRequired()) submit();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Sends power-off with a value and closes. With confirmation and unconfirmed edits the
     * snapshot's own values are sent, so power-off never commits an unconfirmed draft; it closes
     * through the base onClose, bypassing this class's onClose and its save.
     */
    private void powerOff() {
        if (!snapshot.canWrite() || awaitingResponse || closing) return;
        ActionDraft draft = confirmationRequired() && dirty ? authoritativeDraft() : powerDraft();
        try {
            PacketDistributor.sendToServer(BridgeDirectEditActionPayload.powerOff(
                    snapshot, draft.kind(), draft.text(), draft.real(), draft.bool()));
            dirty = false;
            autoSubmitTicks = -1;
            closing = true;
            super.onClose();
        } catch (RuntimeException | LinkageError exception) {
            localStatus = Component.translatable("message.create_afn.bridge.submit_failed");
        }
    }

    private ActionDraft authoritativeDraft() {
        // 使用快照中服务器已知的值，忽略未确认的本地草稿。
        return new ActionDraft(payloadKind(snapshot.valueKind()), snapshot.textValue(),
                snapshot.realValue(), snapshot.booleanValue());
    }

    /**
     * Escape closes through onClose, so an unsent draft may be saved; Enter submits in every mode,
     * acting as Confirm when confirmation is required.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 /* GLFW_KEY_ESCAPE */) {
            onClose();
            return true;
        }
        if (keyCode == 257 || keyCode == 335 /* GLFW_KEY_ENTER / KP_ENTER */) {
            submit();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Runs once: without confirmation an unsent edit is saved before the screen closes, while with
     * confirmation unconfirmed drafts are discarded.
     */
    @Override
    public void onClose() {
        if (closing)
            return;
        closing = true;
        if (!confirmationRequired()) submitBeforeClose();
        super.onClose();
    }

    @Override
    public void removed() {
        // 释放地图纹理和 Xaero 帧缓存。
        releaseMapTerrainTexture();
        clearXaeroTileFrame();
        mapTerrainSource = null;
        super.removed();
    }

    /**
     * Sends a last save without waiting for a reply, because the screen is closing; skipped when
     * nothing changed, a request is already pending or the channel is not editable.
     */
    private void submitBeforeClose() {
        if (!dirty || awaitingResponse || !snapshot.canWrite() || !editableKind(snapshot.valueKind()))
            return;
        ActionDraft draft = editableDraft();
        if (draft == null) return;
        try {
            PacketDistributor.sendToServer(BridgeDirectEditActionPayload.save(
                    snapshot, draft.kind(), draft.text(), draft.real(), draft.bool()));
            dirty = false;
            autoSubmitTicks = -1;
        } catch (RuntimeException | LinkageError ignored) {
            // 关闭时忽略发送失败，不阻止屏幕关闭。
        }
    }

    /**
     * Cuts the text to the width without an ellipsis and centres the part that remains.
     */
    private void drawCentered(GuiGraphics graphics, Component text, int centerX, int y,
                              int maximumWidth, int color) {
        String visible = font.plainSubstrByWidth(text.getString(), maximumWidth);
        graphics.drawString(font, visible,
                centerX - font.width(visible) / 2, y, color, false);
    }

    /** 将文本截断到指定像素宽度，超出时追加省略号。 */
    private String ellipsize(String value, int maximumWidth) {
        // A null value counts as empty; the prefix width leaves room for the ellipsis, so the
        // result fits maximumWidth whenever that is at least the ellipsis width.
        String text = value == null ? "" : value;
        if (font.width(text) <= maximumWidth)
            return text;
        String ellipsis = "\u2026";
        int prefixWidth = Math.max(0, maximumWidth - font.width(ellipsis));
        return font.plainSubstrByWidth(text, prefixWidth) + ellipsis;
    }

    private void drawAdaptiveRealValue(GuiGraphics graphics, String value, int centerX, int centerY,
                                       int maximumWidth) {
        String visible = value == null ? "" : value;
        int sourceWidth = Math.max(1, font.width(visible));
        float scale = Math.min(1.7F, maximumWidth / (float) sourceWidth);
        if (scale < 0.72F) {
            visible = font.plainSubstrByWidth(visible,
                    Math.max(1, Math.round(maximumWidth / 0.72F)));
            sourceWidth = Math.max(1, font.width(visible));
            scale = Math.min(0.72F, maximumWidth / (float) sourceWidth);
        }
        graphics.pose().pushPose();
        graphics.pose().translate(centerX - sourceWidth * scale * 0.5F,
                centerY - font.lineHeight * scale * 0.5F, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, visible, 0, 0, ACTIVE, false);
        graphics.pose().popPose();
    }

    private void drawAdaptiveChartValue(GuiGraphics graphics, String value, int centerX, int centerY,
                                        int maximumWidth, int maximumHeight, float maximumScale) {
        // Only the first newline splits, so any later newline stays in the second line.
        String[] split = (value == null ? "" : value).split("\\n", 2);
        String first = split.length == 0 ? "" : split[0];
        String second = split.length < 2 ? null : split[1];
        int sourceWidth = Math.max(1, Math.max(font.width(first), second == null ? 0 : font.width(second)));
        int lines = second == null ? 1 : 2;
        int sourceHeight = lines * font.lineHeight;
        float scale = Math.min(maximumScale, Math.min(
                maximumWidth / (float) sourceWidth, maximumHeight / (float) Math.max(1, sourceHeight)));
        graphics.pose().pushPose();
        // The block is centred vertically on centerY, and each line is centred on centerX in
        // scaled space.
        graphics.pose().translate(centerX, centerY - sourceHeight * scale * 0.5F, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, first, -font.width(first) / 2, 0, ACTIVE, false);
        if (second != null)
            graphics.drawString(font, second, -font.width(second) / 2, font.lineHeight, ACTIVE, false);
        graphics.pose().popPose();
    }

    /**
     * Half-open test: the left and top edges are inside, the right and bottom edges are not.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static String formatNumber(double value) {
        return InformationValue.RealValue.formatDisplay(value);
    }

    /**
     * The panel is centred on screen; integer division puts any odd leftover pixel on the right or
     * bottom side.
     */
    private int left() {
        return (width - PANEL_WIDTH) / 2;
    }

    private int top() {
        return (height - PANEL_HEIGHT) / 2;
    }

    /**
     * Payload fields for one value; fields the kind does not use stay empty, zero or false.
     */
    private record ActionDraft(BridgeDirectEditActionPayload.ValueKind kind, String text, double real, boolean bool) {
    }

    /**
     * Request awaiting a reply: SAVE lets a queued cycle follow it, MAP holds the anchored
     * viewport.
     */
    private enum PendingAction { NONE, SAVE, CYCLE, MAP }
    /**
     * Button holding a left press until release.
     */
    private enum Pressed { NONE, POWER, MAP_FAVORITE, MAP_REDIRECT, MAP_ENTITIES, MAP_HOSTILES }
    private enum MapGlyph {
        LEFT, RIGHT, MINUS, PLUS, FAVORITE, FAVORITE_FILLED, ROTATE,
        REFRESH, REDIRECT, ENTITY, HOSTILE
    }

    /**
     * Mini gauge geometry in panel coordinates: the cell bounds for hit tests, the dial's scale
     * and top-left corner, and the needle pivot.
     */
    private record GaugeCell(int left, int top, int width, int height, float scale,
                             double baseX, double baseY, double pivotX, double pivotY) {
    }

    /**
     * Chart cell in panel coordinates; valueY is where its value label is centred.
     */
    private record DirectChartCell(int left, int top, int width, int height, int valueY) {
    }
}
