/*
 * Draws and drives the portable terminal's map panel: it projects the player, the channel's signal
 * point, favorites, entities and channel geometry onto a pannable, zoomable, rotatable viewport
 * over terrain, and lets an authorized user draw, move, rename, recolor and broadcast that
 * geometry. Server state arrives through acceptSnapshot and the terminal data passed with it.
 * Edits go back through the client bridge and hooks and are shown at once, until the synchronized
 * value confirms them or a pending timer expires. Each render recomputes the drawn viewport and
 * the hover target, and click handlers reuse that cached viewport so hit tests match what was
 * drawn. tick advances the timers for pending edits, channel switches, terrain refresh, periodic
 * refresh requests and a debounced viewport save, and all input is mapped from scaled screen
 * coordinates to logical panel coordinates before any hit test.
 */
package com.daltedex.client.screen;

import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.bridge.BridgeMapGeometry;
import com.daltedex.bridge.BridgeMapHeightResolver;
import com.daltedex.bridge.MapEntityMarkers;
import com.daltedex.bridge.model.BridgeMapData;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.client.PortableMapTerminalClientBridge;
import com.daltedex.client.gui.GuiTexture;
import com.daltedex.client.map.BridgeMapEntityOverlay;
import com.daltedex.client.map.BridgeMapTerrainSource;
import com.daltedex.client.map.MapGpuTileRenderer;
import com.daltedex.client.map.MapMarkerGlyphs;
import com.daltedex.client.map.PortableMapChannelDisplay;
import com.daltedex.client.map.PortableMapChunkGrid;
import com.daltedex.client.map.PortableMapGeometryEditor;
import com.daltedex.client.render.BridgeMapEntityAvatars;
import com.daltedex.client.render.BridgeMapLabelLayout;
import com.daltedex.client.render.BridgeMapShapeGeometry;
import com.daltedex.client.render.BridgeMapTerrainCache;
import com.daltedex.item.PortableMapTerminalClientHooks;
import com.daltedex.item.PortableMapTerminalData;
import com.daltedex.item.PortableMapTerminalMode;
import com.daltedex.item.PortableMapTerminalRules;
import com.daltedex.network.AFNWirelessValue;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * A Screen that is either shown alone or embedded in a host screen. Embedded mode skips the dimmed
 * background and the session close in removed, and closes the player's container rather than the
 * screen.
 */
public final class PortableMapTerminalMapScreen extends Screen {
    private static final GuiTexture MAP_TEXTURE = GuiTexture.BRIDGE_EDITOR;

    private static final int PANEL_WIDTH = 476;
    private static final int PANEL_HEIGHT = 272;
    /**
     * Panel and map sizes are in logical units, before uiScale is applied; the map is a 444 by 240
     * area inset 16 from the panel's top-left corner.
     */
    private static final int MAP_DRAW_X = 16;
    private static final int MAP_DRAW_Y = 16;
    private static final int MAP_DRAW_WIDTH = 444;
    private static final int MAP_DRAW_HEIGHT = 240;
    private static final int MAP_EDGE_PADDING = 2;
    private static final int FAVORITE_LABEL_INSET = 4;
    private static final int FAVORITE_LABEL_PADDING = 3;
    private static final int FAVORITE_LABEL_GAP = 3;
    private static final int FAVORITE_LABEL_MAX_TEXT_WIDTH = 144;
    private static final int FAVORITE_LABEL_BACKGROUND = 0xd018251d;
    /**
     * Evaluates to 666, one and a half times the map width, which matches the MAP_OVERSCAN factor
     * used for the terrain sampling viewport.
     */
    private static final int MAP_RASTER_WIDTH = MAP_DRAW_WIDTH * 3 / 2;
    private static final int MAP_RASTER_HEIGHT = 338;
    /**
     * Factor by which the terrain sampling rectangle exceeds the visible map on each axis, so a
     * small pan can still be covered by the raster already on screen.
     */
    private static final double MAP_OVERSCAN = 1.5D;
    /**
     * A raster is refused once its coarsest world-per-pixel step exceeds the view's scale by more
     * than this ratio; at 2 world units per screen unit the limit is about 2.67.
     */
    private static final double DETAIL_REFRESH_RATIO = 4.0D / 3.0D;
    /**
     * Caps repeated requests for the same incomplete raster grid at the same source version, so a
     * region that keeps coming back incomplete is not re-requested every few ticks.
     */
    private static final int MAX_INCOMPLETE_TERRAIN_ATTEMPTS = 3;
    private static final int REFRESH_PERIOD_TICKS = 10;
    /**
     * Ticks after opening before an automatic fit is accepted even without a visible signal; both
     * tick and acceptSnapshot compare openTicks against it.
     */
    private static final int INITIAL_FIT_WAIT_TICKS = 10;
    /**
     * Hit and snap radius in logical pixels; distances are compared squared, so the effective
     * threshold is 81.
     */
    private static final int SNAP_RADIUS = 9;
    private static final int ENTITY_BUTTON_SIZE = 16;
    private static final int ENTITY_BUTTON_GAP = 4;
    /**
     * Bit values that entityToggleAt returns for the third and fourth toolbar buttons; the values
     * 1 and 2 are the entity-mask bits themselves.
     */
    private static final int ROTATE_BUTTON = 4;
    private static final int CHUNK_GRID_BUTTON = 8;
    /**
     * 300 ms window shared by the vertex double-click that starts a move and the double-click that
     * finishes a line or area draft.
     */
    private static final long DOUBLE_CLICK_NANOS = 300_000_000L;
    private static final int CHANNEL_DRAWER_WIDTH = 120;
    private static final int CHANNEL_ROW_HEIGHT = 22;
    private static final int DRAW_BUTTON_SIZE = 18;
    private static final int DRAW_BUTTON_GAP = 4;
    private static final int CONTEXT_PADDING = 3;
    private static final int CONTEXT_ROW_HEIGHT = 14;
    private static final int RENAME_WIDTH = 120;
    private static final int RENAME_HEIGHT = 14;
    private static final int MAP_EMPTY = 0xff27332d;
    private static final int MAP_GRID = 0x405e7569;
    private static final int MARKER_OUTLINE = 0xe8101513;
    private static final int SELF_COLOR = 0xffffffff;
    private static final int SELF_INNER = 0xffffffff;
    private static final int CHANNEL_COLOR = 0xff55e57a;
    private static final int PENDING_COLOR = 0xffb0b0b0;
    /**
     * One static instance is shared by every screen; visibility is looked up by terminal id and
     * channel id.
     */
    private static final PortableMapChannelDisplay CHANNEL_DISPLAY = new PortableMapChannelDisplay();
    private static final int FAVORITE_COLOR = 0xffffd34d;
    private static final int SIGNAL_COLOR = 0xff55e57a;
    private static final int HOVER_COLOR = 0xfffff1a8;
    private static final int MENU_EDGE = 0xff120e0d;
    private static final int MENU_FACE = 0xed332520;
    private static final int MENU_HOVER = 0xf07b5145;
    private static final int MENU_TEXT = 0xfff0ddc5;
    private static final int MENU_DISABLED = 0xff9a8d83;
    /**
     * A copy of the opening stack; only its item type and its initial data are read from it.
     */
    private final ItemStack stack;
    private final int inventorySlot;
    /**
     * Session identity. bindSession can replace both once a matching pair arrives, and removed
     * sends them when closing the session.
     */
    private UUID terminalId;
    private long sessionToken;
    private final boolean placardSession;
    private boolean embedded;
    /**
     * Guards removed so the close-session message goes out at most once.
     */
    private boolean closeSent;
    private PortableMapTerminalClientHooks.MapSnapshot snapshot = PortableMapTerminalClientHooks.MapSnapshot.empty();
    private PortableMapTerminalData terminalData;
    /**
     * editableGeometry is the local working copy parsed from the selected channel's value;
     * displayedGeometry is what gets drawn, and switches to the received value while the snapshot
     * is receiving.
     */
    private BridgeMapData editableGeometry = BridgeMapData.parseText("");
    private BridgeMapData displayedGeometry = BridgeMapData.parseText("");
    /**
     * Serialized value of the last optimistic edit. While it is set, synchronized data for the
     * same channel does not overwrite editableGeometry until the data echoes this value or
     * pendingGeometryTicks runs out.
     */
    private String pendingGeometryValue;
    private UUID pendingGeometryChannel;
    private int pendingGeometryTicks;
    /**
     * Non-empty geometry of every channel other than the selected one, rebuilt in
     * updateChannelData.
     */
    private List<GeometryLayer> otherChannelGeometry = List.of();
    private PortableMapGeometryEditor.Selection renameGeometry;
    private BridgeColorPickerOverlay colorPicker;
    /**
     * Kind being drawn, with its placed vertices below; a null kind means no draft is in progress.
     */
    private PortableMapGeometryEditor.Kind draftKind;
    private final List<BridgeMapPoint> draftVertices = new ArrayList<>();
    /**
     * Vertex move state: movingVertex is the selection being moved, moveBase the geometry it came
     * from, and movePreview the result cached for movePreviewPoint so it is only recomputed when
     * the cursor vertex changes.
     */
    private PortableMapGeometryEditor.Selection movingVertex;
    private BridgeMapData moveBase;
    private BridgeMapData movePreview;
    private BridgeMapPoint movePreviewPoint;
    /**
     * First click of a possible vertex double-click, read and replaced by beginVertexMove.
     */
    private VertexClick lastVertexClick;
    private boolean showChunkGrid;
    private long lastDraftClickNanos;
    private double lastDraftClickX;
    private double lastDraftClickY;
    private boolean channelDrawerOpen;
    private int channelScroll;
    /**
     * Channel id requested from the drawer. While it is non-null, clicks, drags and scrolls are
     * swallowed until matching data arrives or channelSwitchTicks reaches zero.
     */
    private UUID pendingSelectedChannel;
    private int channelSwitchTicks;
    private PortableMapTerminalMode mode = PortableMapTerminalMode.TRANSCEIVE;
    /**
     * Point the user just set or tracked, shown as the signal in place of the server's edit point;
     * channel changes and geometry commits clear it.
     */
    private PortableMapTerminalClientHooks.Point pendingPoint = PortableMapTerminalClientHooks.Point.EMPTY;
    private EditBox renameBox;
    private PortableMapTerminalClientHooks.Point renamePoint = PortableMapTerminalClientHooks.Point.EMPTY;
    /**
     * Index of the favorite being renamed, or -1; geometry renames use renameGeometry instead.
     */
    private int renameFavoriteIndex = -1;
    private ContextMenu contextMenu;
    /**
     * Hover computed during the last drawMap; drawingCursor and the tooltip code read it later in
     * the same frame.
     */
    private HoverTarget renderedHover;
    /**
     * Label rectangles already placed this frame; favorites are placed before geometry labels, so
     * a geometry label that would overlap a favorite label is dropped.
     */
    private final List<BridgeMapLabelLayout.Bounds> occupiedFavoriteLabels = new ArrayList<>(16);
    private int refreshTicks;
    private int openTicks;
    private int rotation;
    /**
     * Entity filter bits; bits 1 and 2 are toggled by the first two toolbar buttons and sent to
     * the server.
     */
    private int mapEntityMask;
    /**
     * Target view: the world span across the shorter map side (240 logical pixels) and its center.
     * The drawn stableViewport eases toward these values.
     */
    private double worldSpan;
    private double viewCenterX;
    private double viewCenterZ;
    /**
     * Viewport last stored on the item. It is restored only when the anchor's dimension matches it
     * and its span is at least 32.
     */
    private String persistedViewportDimension = "";
    private double persistedViewportCenterX;
    private double persistedViewportCenterZ;
    private double persistedViewportWorldSpan;
    private boolean persistedViewportAvailable;
    /**
     * Set by every manual pan, zoom or rotation; tick saves the viewport once ten ticks pass
     * without a further change.
     */
    private boolean viewportDirty;
    private int viewportSaveTicks;
    private boolean dragging;
    /**
     * True once the user has panned, zoomed or rotated, or a stored viewport was restored;
     * automatic fitting never replaces it.
     */
    private boolean manualViewport;
    private boolean initialFitComplete;
    /**
     * receivedSnapshot marks any snapshot and authoritativeSnapshotReceived one that came with
     * terminal data; initialFitIncludedChannel records whether the last automatic fit already saw
     * channel points.
     */
    private boolean receivedSnapshot;
    private boolean authoritativeSnapshotReceived;
    private boolean initialFitIncludedChannel;
    /**
     * Viewport actually drawn this frame. During manual navigation it is interpolated toward the
     * target, and click handlers reuse it through displayedViewport.
     */
    private BridgeMapGeometry.Viewport stableViewport;
    private String stableViewportDimension = "";
    private long lastViewportFrameNanos;
    /**
     * False while the drawn viewport is still easing toward the target; renderTerrain does not
     * request new rasters until it is true again.
     */
    private boolean renderedViewportSettled = true;
    /**
     * Raster currently reprojected onto the map, with the dimension it belongs to.
     */
    private BridgeMapTerrainCache.Raster displayedTerrainRaster;
    private String displayedTerrainDimension = "";
    /**
     * Terrain source version seen last; Long.MIN_VALUE makes the first comparison register a
     * change.
     */
    private long observedTerrainSourceVersion = Long.MIN_VALUE;
    /**
     * Countdown in ticks before another terrain request is allowed.
     */
    private int terrainRefreshDelayTicks;
    /**
     * Grid of the last incomplete raster request, the source version it was made for, and how many
     * times in a row it came back incomplete.
     */
    private BridgeMapTerrainCache.Raster lastIncompleteTerrainRequest;
    private long incompleteTerrainSourceVersion = Long.MIN_VALUE;
    private int incompleteTerrainAttempts;
    /**
     * GPU texture holding the uploaded raster, followed by its registered location and the raster
     * last copied into it.
     */
    private DynamicTexture terrainTexture;
    private ResourceLocation terrainTextureLocation;
    private BridgeMapTerrainCache.Raster uploadedTerrainRaster;
    /**
     * Screen size at the last init; a later init with a different size releases the terrain
     * texture.
     */
    private int initializedScreenWidth = -1;
    private int initializedScreenHeight = -1;
    /**
     * The raw coordinate under the pointer is resolved only after the pointer has stayed on the
     * same sample for 100 ms.
     */
    private static final long RAW_HOVER_SETTLE_NANOS = 100_000_000L;
    /**
     * NaN never equals any sample, so the first rawHover call after a reset always counts as a
     * change.
     */
    private double rawHoverMouseX = Double.NaN;
    private double rawHoverMouseY = Double.NaN;
    private BridgeMapGeometry.Viewport rawHoverViewport;
    private String rawHoverDimension = "";
    private long rawHoverStillSince;
    private HoverTarget cachedRawHover;
    private boolean rawHoverResolved;
    /**
     * Tile frame cached per level and game tick, so repeated lookups within one tick share one
     * result.
     */
    private ClientLevel xaeroTileFrameLevel;
    private long xaeroTileFrameTick = Long.MIN_VALUE;
    private BridgeMapTerrainSource.GpuTileFrame xaeroTileFrame;
    /**
     * Scale below 1 applied when the window is too small for the panel; logical coordinates are
     * panel coordinates before this scale.
     */
    private float uiScale = 1F;
    /**
     * Built in init from the panel origin and uiScale; enableScissor receives rectangles measured
     * from the panel origin.
     */
    private ScaledGuiTransform screenTransform = new ScaledGuiTransform(0, 0, 1F);

    /**
     * Opens a standalone session with only the stack's stored id; a zero token lets matchesSession
     * accept whichever token the server sends first.
     */
    public PortableMapTerminalMapScreen(ItemStack stack, int inventorySlot) {
        this(stack, inventorySlot, dataId(stack), 0L, false);
    }

    public PortableMapTerminalMapScreen(ItemStack stack, int inventorySlot, UUID terminalId,
                                        long sessionToken, boolean placardSession) {
        super(Component.translatable("screen.create_afn.portable_terminal.map"));
        // Copied so later changes to the inventory stack do not alter what this screen reads.
        this.stack = stack == null ? ItemStack.EMPTY : stack.copy();
        this.inventorySlot = inventorySlot;
        this.terminalId = terminalId;
        this.sessionToken = sessionToken;
        this.placardSession = placardSession;
        PortableMapTerminalData initial = PortableMapTerminalData.from(this.stack);
        // Seeds editableGeometry and the other-channel layers before any snapshot arrives.
        updateChannelData(initial);
        this.mode = initial.mode();
        this.rotation = initial.mapRotation();
        this.mapEntityMask = initial.mapEntityMask();
        this.persistedViewportDimension = initial.mapViewportDimension();
        this.persistedViewportCenterX = initial.mapCenterX();
        this.persistedViewportCenterZ = initial.mapCenterZ();
        this.persistedViewportWorldSpan = initial.mapWorldSpan();
        // 32 matches the smallest span setManualViewport allows, so a missing or smaller stored
        // span is treated as no stored viewport.
        this.persistedViewportAvailable = !persistedViewportDimension.isEmpty()
                && persistedViewportWorldSpan >= 32.0D;
    }

    /**
     * Matches by slot and item type only; the stack's data is not compared.
     */
    public boolean isFor(ItemStack candidate, int slot) {
        return inventorySlot == slot && candidate != null && candidate.getItem() == stack.getItem();
    }

    public void setEmbedded(boolean value) { embedded = value; }

    /**
     * Saves pending viewport state and clears transient input state. Unlike {@link #removed()},
     * this does not close the map session.
     */
    public void suspendEmbedded() {
        persistViewport();
        dragging = false;
        contextMenu = null;
        renderedHover = null;
        channelDrawerOpen = false;
        resetRawHover();
    }

    /**
     * Only the color picker counts as a modal overlay.
     */
    public boolean hasModalOverlay() { return colorPicker != null; }

    /** Returns whether the given terminal id and session token match this screen's session. */
    public boolean matchesSession(UUID candidateId, long candidateToken) {
        // Example: when this screen's token is 0 any nonzero candidate token passes; when it is 42
        // only 42 passes. A valid stored id must equal the candidate id, while a missing or
        // invalid stored id accepts any.
        if (candidateId == null || candidateToken == 0L) return false;
        if (terminalId != null && PortableMapTerminalData.valid(terminalId)
                && !terminalId.equals(candidateId)) return false;
        return sessionToken == 0L || sessionToken == candidateToken;
    }

    /** Adopts the given terminal id and session token when they match this session. */
    public void bindSession(UUID candidateId, long candidateToken) {
        if (!matchesSession(candidateId, candidateToken)) return;
        terminalId = candidateId;
        sessionToken = candidateToken;
    }

    /**
     * Returns the id stored on the stack, or null when the stack is empty or the id is not valid.
     */
    private static UUID dataId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        UUID candidate = PortableMapTerminalData.from(stack).id();
        return PortableMapTerminalData.valid(candidate) ? candidate : null;
    }

    /**
     * Applies a snapshot without new terminal data; a null update is treated as an empty snapshot.
     */
    public void acceptSnapshot(PortableMapTerminalClientHooks.MapSnapshot update) {
        boolean wasReceiving = snapshot.receiving();
        snapshot = update == null ? PortableMapTerminalClientHooks.MapSnapshot.empty() : update;
        if (snapshot.receiving()) {
            // Entering receive mode ends every edit in progress, since canEditChannelValue is
            // false while receiving.
            if (!wasReceiving) {
                cancelDraft();
                if (renameGeometry != null) cancelRename();
                colorPicker = null;
                contextMenu = null;
            }
            // While receiving, an optimistic edit is dropped and the working copy returns to the
            // stored channel value.
            if (pendingGeometryValue != null) {
                pendingGeometryValue = null;
                if (terminalData != null) editableGeometry = geometryFromValue(terminalData.rawValue());
            }
        }
        // A blank stored value with a target set shows the target as a single unnamed point, but
        // only when it is in the player's current dimension; otherwise the working copy is empty.
        if (pendingGeometryValue == null && terminalData != null && terminalData.rawValue().isBlank()
                && terminalData.target().kind() != PortableMapTerminalData.Target.Kind.NONE) {
            PortableMapTerminalClientHooks.Point target = snapshot.editPoint();
            editableGeometry = !target.isEmpty() && sameDimension(liveSelf(), target)
                    ? new BridgeMapData(List.of(new BridgeMapData.NamedPoint(
                    new BridgeMapPoint(target.x(), target.y(), target.z()), "")), List.of(), List.of())
                    : BridgeMapData.parseText("");
        }
        // Recomputed after the working copy may have changed, so the next frame draws the new
        // state.
        updateDisplayedGeometry();
        receivedSnapshot = true;
        // pendingPoint follows every non-empty edit point from the server.
        if (!snapshot.editPoint().isEmpty()) pendingPoint = snapshot.editPoint();
        if (!manualViewport && authoritativeSnapshotReceived && hasChannelPoint(snapshot)
                && !initialFitIncludedChannel) {
            // The first snapshot may have been fitted without channel points; fit again once
            // the authoritative channel state arrives, but never replace a manual viewport.
            initialFitComplete = false;
            stableViewport = null;
            stableViewportDimension = "";
            initialFitIncludedChannel = true;
        }
        // Accepts the automatic fit once a signal is visible, the wait has elapsed, or the
        // configured mode cannot receive; clearing stableViewport makes the next mapViewport call
        // recompute it.
        if (!manualViewport && !initialFitComplete && (hasVisibleSignal(snapshot) || openTicks >= INITIAL_FIT_WAIT_TICKS
                || !configuredReceiveCapable())) {
            initialFitComplete = true;
            stableViewport = null;
            stableViewportDimension = "";
        }
        // Closes a context menu or rename that points at a favorite index no longer present, for
        // example index 3 after the list shrank to three entries.
        if (contextMenu != null && contextMenu.target().favoriteIndex() >= 0
                && contextMenu.target().favoriteIndex() >= snapshot.favorites().size()) {
            contextMenu = null;
        }
        if (renameFavoriteIndex >= snapshot.favorites().size()) cancelRename();
    }

    /**
     * Applies terminal data before the snapshot. authoritativeSnapshotReceived must be set before
     * delegating, because the refit check in the other overload reads it.
     */
    public void acceptSnapshot(PortableMapTerminalClientHooks.MapSnapshot update,
                               PortableMapTerminalData data) {
        if (data != null) {
            // The requested channel has arrived, which releases the input lock set by
            // clickChannelDrawer.
            if (data.selectedChannelId().equals(pendingSelectedChannel)) pendingSelectedChannel = null;
            boolean channelChanged = terminalData != null
                    && !terminalData.selectedChannelId().equals(data.selectedChannelId());
            // Switching channels discards every edit, menu and optimistic value tied to the old
            // channel.
            if (channelChanged) {
                pendingPoint = PortableMapTerminalClientHooks.Point.EMPTY;
                cancelDraft();
                cancelRename();
                contextMenu = null;
                colorPicker = null;
                pendingGeometryValue = null;
            }
            updateChannelData(data);
            mode = data.mode();
            rotation = data.mapRotation();
            mapEntityMask = data.mapEntityMask();
            persistedViewportDimension = data.mapViewportDimension();
            persistedViewportCenterX = data.mapCenterX();
            persistedViewportCenterZ = data.mapCenterZ();
            persistedViewportWorldSpan = data.mapWorldSpan();
            persistedViewportAvailable = !persistedViewportDimension.isEmpty()
                    && persistedViewportWorldSpan >= 32.0D;
        }
        authoritativeSnapshotReceived = true;
        acceptSnapshot(update);
    }

    @Override
    protected void init() {
        // Skipped on the first init, when the stored size is -1; a later init with a different
        // size drops the texture so it is rebuilt at the next draw.
        if (initializedScreenWidth >= 0
                && (initializedScreenWidth != width || initializedScreenHeight != height)) {
            releaseTerrainTexture();
        }
        initializedScreenWidth = width;
        initializedScreenHeight = height;
        // Shrinks the panel to fit with a 4-pixel margin on each side and never enlarges it.
        // Example: a 400 by 300 screen gives min(392 / 476, 292 / 272) = 0.8235, and left() then
        // returns round((400 - 392) / 2) = 4.
        uiScale = Math.min(1F, Math.min((width - 8F) / PANEL_WIDTH, (height - 8F) / PANEL_HEIGHT));
        // A screen narrower than 8 pixels yields a negative scale, which falls back to 1.
        if (!Float.isFinite(uiScale) || uiScale <= 0F) uiScale = 1F;
        screenTransform = new ScaledGuiTransform(left(), top(), uiScale);
        // Created hidden; beginRename and beginGeometryRename later set the length limit to 16 for
        // favorites and 128 for geometry names.
        renameBox = new SelectableEditBox(this.font, 0, 0, RENAME_WIDTH, RENAME_HEIGHT,
                Component.translatable("gui.create_afn.portable_terminal.favorite_name"));
        renameBox.setBordered(false);
        renameBox.setMaxLength(16);
        renameBox.setTextColor(MENU_TEXT);
        renameBox.setTextColorUneditable(MENU_DISABLED);
        renameBox.visible = false;
        addRenderableWidget(renameBox);
    }

    @Override
    public void removed() {
        // The texture is released for embedded screens too; only the session close is limited to
        // standalone ones.
        releaseTerrainTexture();
        if (!embedded && !closeSent && terminalId != null
                && PortableMapTerminalData.valid(terminalId) && sessionToken != 0L) {
            closeSent = true;
            PortableMapTerminalClientBridge.closeMapSession(terminalId, sessionToken);
        }
        super.removed();
    }

    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only a standalone screen dims what lies behind it; an embedded one draws over its host.
        if (!embedded) renderTransparentBackground(graphics);
        Window window = minecraft.getWindow();
        // Recomputes the pointer from the raw mouse position to keep fractional GUI coordinates,
        // then maps it into logical panel space. Example: with left 4 and scale 0.8235, a pointer
        // at x 200 gives 4 + 196 / 0.8235 ≈ 242.
        double logicalX = toLogicalX(minecraft.mouseHandler.xpos() * this.width / window.getScreenWidth());
        double logicalY = toLogicalY(minecraft.mouseHandler.ypos() * this.height / window.getScreenHeight());
        // Scales about the panel's top-left corner, so logical panel coordinates land on the
        // scaled panel.
        if (uiScale != 1F) {
            graphics.pose().pushPose();
            graphics.pose().translate(left(), top(), 0F);
            graphics.pose().scale(uiScale, uiScale, 1F);
            graphics.pose().translate(-left(), -top(), 0F);
        }
        graphics.drawManaged(() -> renderLogical(graphics, logicalX, logicalY, partialTick));
        if (uiScale != 1F) graphics.pose().popPose();
        // The color picker is drawn after the scale is popped, in real screen coordinates, and is
        // dropped once it reports itself closed.
        if (colorPicker != null) {
            colorPicker.render(graphics, font, width, height, mouseX, mouseY);
            if (colorPicker.closed()) colorPicker = null;
        }
    }

    private void renderLogical(GuiGraphics graphics, double logicalX, double logicalY, float partialTick) {
        int mouseX = Mth.floor(logicalX);
        int mouseY = Mth.floor(logicalY);
        int x = left();
        int y = top();
        MAP_TEXTURE.blit(graphics, x, y, 0F, 0F, PANEL_WIDTH, PANEL_HEIGHT);
        // Embedded screens always show the item name; standalone ones show the device name when it
        // is set.
        Component heading = embedded
                ? Component.translatable("item.create_afn.portable_map_terminal")
                : snapshot.deviceName().isBlank() ? title : Component.literal(snapshot.deviceName());
        // Truncated to 442 pixels so the centered heading fits across the panel.
        String headingText = this.font.plainSubstrByWidth(heading.getString(), 442);
        graphics.drawString(this.font, headingText, x + (PANEL_WIDTH - this.font.width(headingText)) / 2,
                y + 4, 0xff563b35, false);
        if (!embedded) graphics.drawString(this.font,
                Component.translatable("screen.create_afn.portable_terminal.tab.map"),
                x + MAP_DRAW_X + 4, y + 20, MENU_TEXT, false);
        drawMap(graphics, x + MAP_DRAW_X, y + MAP_DRAW_Y, logicalX, logicalY);
        drawEntityToggles(graphics, mouseX, mouseY);
        drawDraftHint(graphics);
        drawCreationButtons(graphics, mouseX, mouseY);
        drawChannelDrawer(graphics, mouseX, mouseY);
        if (contextMenu != null) drawContextMenu(graphics, contextMenu, mouseX, mouseY);
        if (renameBox != null && renameBox.visible) drawRenamePopup(graphics);
        // super.render draws the widgets, including the rename box, on top of the map.
        super.render(graphics, mouseX, mouseY, partialTick);
        // Tooltips show only while nothing modal is open, checked in priority order: channel eye,
        // drawer body, toolbar toggles, creation buttons, then the map hover.
        if (colorPicker == null && contextMenu == null && (renameBox == null || !renameBox.visible)) {
            int eye = channelEyeAt(mouseX, mouseY);
            if (eye >= 0) {
                boolean visible = channelVisible(terminalData.channels().get(eye).id());
                graphics.renderTooltip(font,
                        Component.translatable(visible
                                ? "gui.create_afn.portable_terminal.map.hide_channel"
                                : "gui.create_afn.portable_terminal.map.show_channel"),
                        mouseX, mouseY);
                return;
            }
            // The open drawer suppresses every map tooltip under it.
            if (channelDrawerContains(mouseX, mouseY)) return;
            int toggle = entityToggleAt(mouseX, mouseY);
            if (toggle != 0) {
                graphics.renderTooltip(font, Component.translatable(toggle == ROTATE_BUTTON
                                ? "gui.create_afn.portable_terminal.map.action.rotate"
                                : toggle == CHUNK_GRID_BUTTON
                                ? "gui.create_afn.portable_terminal.map.chunk_grid"
                                : toggle == 1
                                ? "gui.create_afn.bridge.display.map_show_entities"
                                : "gui.create_afn.bridge.display.map_show_hostiles"),
                        mouseX, mouseY);
            } else if (creationButtonAt(mouseX, mouseY) != null) {
                // While receiving, the creation buttons only explain why they are unavailable.
                if (snapshot.receiving()) {
                    graphics.renderTooltip(font, Component.translatable(
                                    "message.create_afn.portable_terminal.receiving_value"),
                            mouseX, mouseY);
                    return;
                }
                graphics.renderTooltip(font, Component.translatable(
                        switch (creationButtonAt(mouseX, mouseY)) {
                            case POINT -> "gui.create_afn.portable_terminal.map.action.add_point";
                            case LINE -> "gui.create_afn.portable_terminal.map.action.add_line";
                            case AREA -> "gui.create_afn.portable_terminal.map.action.add_area";
                        }), mouseX, mouseY);
            } else if (renderedHover != null && renderedHover.tooltip() != null) {
                graphics.renderTooltip(font, renderedHover.tooltip(), mouseX, mouseY);
            }
        }
    }

    /**
     * Draws one frame of the map, clipped to the map rectangle: terrain, grid, layered geometry,
     * draft preview, entities, labels and markers. It also recomputes renderedHover, which later
     * steps of the same frame depend on.
     */
    private void drawMap(GuiGraphics graphics, int mapLeft, int mapTop, double mouseX, double mouseY) {
        PortableMapTerminalClientHooks.Point live = liveSelf();
        // The player's position anchors the view and decides the dimension; without a player the
        // signal point is used.
        PortableMapTerminalClientHooks.Point anchor = live.isEmpty() ? effectiveSignalPoint() : live;
        BridgeMapGeometry.Viewport viewport = mapViewport(mapLeft, mapTop, anchor);
        // The scissor rectangle is passed relative to the panel origin so screenTransform can
        // scale it.
        screenTransform.enableScissor(graphics, mapLeft - left(), mapTop - top(),
                mapLeft - left() + MAP_DRAW_WIDTH, mapTop - top() + MAP_DRAW_HEIGHT);
        graphics.fill(mapLeft, mapTop, mapLeft + MAP_DRAW_WIDTH, mapTop + MAP_DRAW_HEIGHT, MAP_EMPTY);
        // Flushes the batched background fill before terrain is drawn, keeping the fill
        // underneath.
        graphics.flush();
        renderTerrain(graphics, viewport, anchor, mapLeft, mapTop);
        // The chunk grid replaces the fixed quarter grid when enabled; the quarter grid puts three
        // lines at 111, 222 and 333 across and at 60, 120 and 180 down.
        if (showChunkGrid && viewport != null) drawChunkGrid(graphics, viewport);
        else for (int step = 1; step < 4; step++) {
            int gx = mapLeft + step * MAP_DRAW_WIDTH / 4;
            int gy = mapTop + step * MAP_DRAW_HEIGHT / 4;
            graphics.fill(gx, mapTop, gx + 1, mapTop + MAP_DRAW_HEIGHT, MAP_GRID);
            graphics.fill(mapLeft, gy, mapLeft + MAP_DRAW_WIDTH, gy + 1, MAP_GRID);
        }
        // No hover target is computed while a context menu is open or the pointer is over a
        // toolbar or creation button.
        renderedHover = contextMenu == null && entityToggleAt(mouseX, mouseY) == 0
                && creationButtonAt(mouseX, mouseY) == null
                ? hoverTarget(viewport, anchor, mouseX, mouseY) : null;
        // The highlight ring follows, in order: the context menu's target, the favorite being
        // renamed, then the current hover.
        HoverTarget highlighted = contextMenu != null ? contextMenu.target()
                : renameFavoriteIndex >= 0 ? hoverForFavorite(renameFavoriteIndex) : renderedHover;
        if (viewport != null && !anchor.isEmpty()) {
            // Computed after renderedHover so the cursor snaps to whatever the hover found.
            BridgeMapPoint cursor = drawingCursor(viewport, anchor, mouseX, mouseY);
            BridgeMapData visibleGeometry = previewMove(cursor);
            // Other channels are drawn first and unselected, so the selected channel's geometry
            // lands on top of them.
            for (GeometryLayer geometry : otherChannelGeometry) {
                if (channelVisible(geometry.channelId()))
                    drawGeometry(graphics, geometry.data(), viewport, false, geometry.active());
            }
            if (currentChannelVisible()) drawGeometry(graphics, visibleGeometry, viewport, true, snapshot.active() || snapshot.receiving());
            drawDraft(graphics, viewport, cursor);
            drawEntities(graphics, viewport, anchor);
            drawFavoriteLabels(graphics, viewport, anchor, mapLeft, mapTop, visibleGeometry);
            // Channel entries are drawn only while nothing replaces them, and points already shown
            // as geometry vertices are skipped so they do not get a second marker.
            if (currentChannelVisible() && !snapshot.receiving() && pendingGeometryValue == null
                    && movingVertex == null) {
                for (PortableMapTerminalClientHooks.PointEntry entry : snapshot.entries()) {
                    if (!hasGeometryPoint(entry.point())) drawMarkerForPoint(graphics, viewport, anchor,
                            entry.point(), MarkerStyle.CHANNEL);
                }
            }
            for (PortableMapTerminalClientHooks.Favorite favorite : snapshot.favorites()) {
                drawMarkerForPoint(graphics, viewport, anchor, favorite.point(), MarkerStyle.FAVORITE);
            }
            PortableMapTerminalClientHooks.Point signal = effectiveSignalPoint();
            // The signal marker is hidden during a vertex move and when a geometry vertex already
            // sits on it.
            if (currentChannelVisible() && movingVertex == null && sameDimension(anchor, signal)
                    && !hasGeometryPoint(signal)) {
                drawMarkerForPoint(graphics, viewport, anchor, signal, MarkerStyle.SIGNAL);
            }
            // The player marker is drawn after the other markers, so it stays on top.
            if (sameDimension(anchor, live)) {
                drawMarkerForPoint(graphics, viewport, anchor, live, MarkerStyle.SELF);
            }
            // A non-map highlight gets a pulsing ring; a context menu opened on a raw map point
            // shows a signal marker at that point instead.
            if (highlighted != null && highlighted.kind() != HoverKind.MAP
                    && sameDimension(anchor, highlighted.point())) {
                BridgeMapGeometry.ScreenPoint point = viewport.worldToScreen(
                        highlighted.point().x(), highlighted.point().z());
                if (point.inside()) drawHoverRing(graphics, Mth.floor(point.x()), Mth.floor(point.y()));
            } else if (contextMenu != null && highlighted != null
                    && sameDimension(anchor, highlighted.point())) {
                drawMarkerForPoint(graphics, viewport, anchor, highlighted.point(), MarkerStyle.SIGNAL);
            }
        }
        graphics.disableScissor();
    }

    /**
     * Draws lines at multiples of the grid step across the visible world range, taken from two
     * opposite screen corners so every rotation is covered.
     */
    private void drawChunkGrid(GuiGraphics graphics, BridgeMapGeometry.Viewport viewport) {
        BridgeMapGeometry.ScreenRect bounds = viewport.screen();
        BridgeMapGeometry.WorldXZ a = viewport.screenToWorld(bounds.left(), bounds.top());
        BridgeMapGeometry.WorldXZ b = viewport.screenToWorld(bounds.right(), bounds.bottom());
        int step = PortableMapChunkGrid.step(viewport);
        // Example: step 16 with visible X from -40 to 50 draws lines at -32, -16, 0, 16, 32 and
        // 48.
        for (double x = Math.ceil(Math.min(a.x(), b.x()) / step) * step; x <= Math.max(a.x(), b.x()); x += step) {
            // A line of constant world X is vertical on screen for rotations 0 and 2 and
            // horizontal for 1 and 3; Z lines take the other orientation.
            drawChunkLine(graphics, bounds, viewport.worldToScreen(x, viewport.centerZ()), (viewport.rotation() & 1) == 0);
        }
        for (double z = Math.ceil(Math.min(a.z(), b.z()) / step) * step; z <= Math.max(a.z(), b.z()); z += step) {
            drawChunkLine(graphics, bounds, viewport.worldToScreen(viewport.centerX(), z), (viewport.rotation() & 1) != 0);
        }
    }

    private static void drawChunkLine(GuiGraphics graphics, BridgeMapGeometry.ScreenRect bounds,
                                      BridgeMapGeometry.ScreenPoint point, boolean vertical) {
        int color = 0x906fdae2;
        if (vertical) {
            int x = Mth.floor(point.x());
            graphics.fill(x, (int) bounds.top(), x + 1, (int) bounds.bottom(), color);
        } else {
            int y = Mth.floor(point.y());
            graphics.fill((int) bounds.left(), y, (int) bounds.right(), y + 1, color);
        }
    }

    /**
     * Compares all three coordinates exactly, so a marker with the same X and Z but a different
     * height is still drawn.
     */
    private boolean hasGeometryPoint(PortableMapTerminalClientHooks.Point point) {
        BridgeMapPoint position = new BridgeMapPoint(point.x(), point.y(), point.z());
        return displayedGeometry.allPoints().stream().anyMatch(vertex -> vertex.point().equals(position));
    }

    private boolean channelVisible(UUID channelId) {
        return CHANNEL_DISPLAY.visible(terminalId, channelId);
    }

    /**
     * With no terminal data yet the current channel counts as visible.
     */
    private boolean currentChannelVisible() {
        return terminalData == null || channelVisible(terminalData.selectedChannelId());
    }

    /**
     * Stores new terminal data and rebuilds the working copy and the other-channel layers from it.
     */
    private void updateChannelData(PortableMapTerminalData data) {
        terminalData = data;
        // An optimistic edit holds only for the channel it was made on, and ends once the server
        // echoes the same value. Example: after committing value V on channel A, data for A with
        // the old value keeps the local edit, data for A with V clears it, and data for channel B
        // replaces the working copy.
        boolean pending = pendingGeometryValue != null
                && data.selectedChannelId().equals(pendingGeometryChannel);
        if (pending && data.rawValue().equals(pendingGeometryValue)) {
            pendingGeometryValue = null;
            pending = false;
        }
        if (!pending) editableGeometry = geometryFromValue(data.rawValue());
        // A vertex move whose base geometry changed underneath it is abandoned instead of being
        // applied to different data.
        if (movingVertex != null && !moveBase.equals(editableGeometry)) cancelDraft();
        List<GeometryLayer> others = new ArrayList<>();
        for (int i = 0; i < data.channels().size(); i++) {
            PortableMapTerminalData.Channel channel = data.channels().get(i);
            // Skips the selected index, whose geometry is editableGeometry.
            if (i == data.selectedChannel()) continue;
            BridgeMapData geometry = geometryFromValue(channel.rawValue());
            if (!geometry.isEmpty()) others.add(new GeometryLayer(channel.id(), geometry, channel.active()));
        }
        otherChannelGeometry = List.copyOf(others);
        // Reclamps the drawer scroll, since the channel count may have shrunk.
        channelScroll = Mth.clamp(channelScroll, 0, maximumChannelScroll());
        updateDisplayedGeometry();
    }

    /**
     * While receiving, the received value is drawn instead of the local working copy.
     */
    private void updateDisplayedGeometry() {
        displayedGeometry = snapshot.receiving()
                ? BridgeMapData.parseText(snapshot.value())
                : editableGeometry;
    }

    /**
     * Accepts either plain geometry text or a quoted string literal. A value wrapped in double
     * quotes is first parsed as terminal input, and when that yields text its content is parsed. A
     * parse failure or a non-text result falls back to parsing the whole value as given.
     */
    private static BridgeMapData geometryFromValue(String value) {
        if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
            try {
                if (PortableMapTerminalRules.parseInput(value) instanceof AFNWirelessValue.Text text) {
                    return BridgeMapData.parseText(text.value());
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return BridgeMapData.parseText(value);
    }

    /**
     * Draws fills, then strokes, then vertex glyphs. The selected channel gets stronger fills,
     * wider opaque strokes and larger glyphs; other layers get fainter fills and strokes at alpha
     * 0xa0.
     */
    private void drawGeometry(GuiGraphics graphics, BridgeMapData data, BridgeMapGeometry.Viewport viewport,
                              boolean selected, boolean active) {
        if (data.isEmpty()) return;
        VertexConsumer consumer = graphics.bufferSource().getBuffer(RenderType.gui());
        for (BridgeMapShapeGeometry.Triangle triangle : BridgeMapShapeGeometry.fills(data, viewport)) {
            drawGeometryTriangle(graphics, consumer, triangle,
                    geometryColor(triangle.color()) & 0x00ffffff | (selected ? 0x38000000 : 0x20000000));
        }
        for (BridgeMapShapeGeometry.Triangle triangle : BridgeMapShapeGeometry.strokes(
                data, viewport, selected ? 1.75D : 1.1D)) {
            int color = geometryColor(triangle.color());
            drawGeometryTriangle(graphics, consumer, triangle,
                    selected ? color : color & 0x00ffffff | 0xa0000000);
        }
        for (BridgeMapData.NamedPoint named : data.allPoints()) {
            BridgeMapGeometry.ScreenPoint point = viewport.worldToScreen(named.point());
            if (!point.inside()) continue;
            int x = Mth.floor(point.x());
            int y = Mth.floor(point.y());
            MapMarkerGlyphs.drawGui(graphics, x, y, MapMarkerGlyphs.channelKind(selected, active),
                    geometryColor(named.color()), selected ? 11 : 10);
        }
    }

    /**
     * A negative configured color means none was set and yields the channel green; otherwise the
     * RGB gets full alpha, so 0x3366ff becomes 0xff3366ff.
     */
    private static int geometryColor(int configured) {
        return configured < 0 ? CHANNEL_COLOR : 0xff000000 | configured;
    }

    private void drawGeometryTriangle(GuiGraphics graphics, VertexConsumer consumer,
                                      BridgeMapShapeGeometry.Triangle triangle, int color) {
        BridgeMapGeometry.ScreenPoint a = triangle.a();
        BridgeMapGeometry.ScreenPoint b = triangle.b();
        BridgeMapGeometry.ScreenPoint c = triangle.c();
        // Swaps two vertices when the signed area is positive, so every triangle is emitted with
        // the same winding whatever order the shape code produced.
        if ((b.x() - a.x()) * (c.y() - a.y()) - (b.y() - a.y()) * (c.x() - a.x()) > 0.0D) {
            BridgeMapGeometry.ScreenPoint swap = b;
            b = c;
            c = swap;
        }
        // Emits four vertices per triangle with the last repeated, because the GUI render type
        // takes four-vertex primitives.
        for (BridgeMapGeometry.ScreenPoint point : new BridgeMapGeometry.ScreenPoint[] { a, b, c, c }) {
            consumer.addVertex(graphics.pose().last(), (float) point.x(), (float) point.y(), 0F).setColor(color);
        }
    }

    /**
     * Geometry labels are drawn only while the selected channel is visible.
     */
    private void drawGeometryLabels(GuiGraphics graphics, BridgeMapGeometry.Viewport viewport,
                                    BridgeMapLabelLayout.Rect safeArea, BridgeMapData geometry) {
        if (!currentChannelVisible()) return;
        drawGeometryLabels(graphics, geometry, viewport, safeArea);
    }

    /**
     * Area labels are centered on their point, other labels are placed beside it with a gap, and a
     * label that would overlap one already reserved this frame is skipped.
     */
    private void drawGeometryLabels(GuiGraphics graphics, BridgeMapData data,
                                    BridgeMapGeometry.Viewport viewport, BridgeMapLabelLayout.Rect safeArea) {
        for (BridgeMapShapeGeometry.Label label : BridgeMapShapeGeometry.labels(
                data, data.allPoints(), viewport)) {
            String visible = ellipsizeFavoriteName(label.name(), FAVORITE_LABEL_MAX_TEXT_WIDTH);
            if (visible.isBlank()) continue;
            // The width includes padding on both sides and is capped to the safe area.
            int width = Math.min(safeArea.width(), font.width(visible) + FAVORITE_LABEL_PADDING * 2);
            BridgeMapLabelLayout.Rect bounds = label.area()
                    ? BridgeMapLabelLayout.centered(label.point().x(), label.point().y(), width, font.lineHeight + 2, safeArea)
                    : BridgeMapLabelLayout.place(label.point().x(), label.point().y(), width,
                    font.lineHeight + 2, safeArea, FAVORITE_LABEL_GAP);
            if (!BridgeMapLabelLayout.reserve(bounds.bounds(1), occupiedFavoriteLabels)) continue;
            graphics.fill(bounds.left(), bounds.top(), bounds.right(), bounds.bottom(),
                    FAVORITE_LABEL_BACKGROUND);
            graphics.drawString(font, visible, bounds.left() + FAVORITE_LABEL_PADDING,
                    bounds.top() + 1, label.textColorOr(CHANNEL_COLOR), false);
        }
    }

    /**
     * Returns the vertex a click would place, or null when not drawing or when the pointer is over
     * the drawer, a toolbar or creation button, or outside the map.
     */
    private BridgeMapPoint drawingCursor(BridgeMapGeometry.Viewport viewport,
                                         PortableMapTerminalClientHooks.Point anchor, double mouseX, double mouseY) {
        if (!editingVertices() || contextMenu != null
                || channelDrawerContains(mouseX, mouseY)
                || creationButtonAt(mouseX, mouseY) != null
                || entityToggleAt(mouseX, mouseY) != 0 || !viewport.screen().contains(mouseX, mouseY)) {
            return null;
        }
        // Uses the snapped hover target when there is one.
        if (renderedHover != null) return draftVertex(renderedHover);
        BridgeMapGeometry.WorldXZ world = showChunkGrid
                ? PortableMapChunkGrid.snap(viewport, mouseX, mouseY) : null;
        if (world == null) world = viewport.screenToWorld(mouseX, mouseY);
        // Height fallback: a moving vertex keeps its own height, a draft continues at its last
        // vertex's height, and a new draft starts at the anchor's height.
        double fallbackY = movingVertex != null
                ? movingVertex.point().y()
                : draftVertices.isEmpty() ? anchor.y() : draftVertices.getLast().y();
        return PortableMapGeometryEditor.freeDrawingVertex(BridgeMapHeightResolver.selectedPoint(
                world.x(), world.z(), fallbackY, OptionalInt.empty()));
    }

    /**
     * Returns the geometry to draw while a vertex is moving; the moved copy is recomputed only
     * when the cursor vertex changes.
     */
    private BridgeMapData previewMove(BridgeMapPoint cursor) {
        if (movingVertex == null || cursor == null) return displayedGeometry;
        if (!cursor.equals(movePreviewPoint)) {
            movePreviewPoint = cursor;
            movePreview = PortableMapGeometryEditor.moveVertex(moveBase, movingVertex, cursor);
        }
        return movePreview;
    }

    private void drawDraft(GuiGraphics graphics, BridgeMapGeometry.Viewport viewport, BridgeMapPoint cursor) {
        if (!editingVertices()) return;
        if (draftKind != null) {
            List<BridgeMapPoint> vertices = new ArrayList<>(draftVertices);
            // Adds the cursor as a trailing preview vertex unless it repeats the last placed one.
            if (cursor != null && (vertices.isEmpty() || !vertices.getLast().equals(cursor))) vertices.add(cursor);
            // An area with fewer than three vertices is previewed as a line.
            BridgeMapData preview = PortableMapGeometryEditor.add(
                    BridgeMapData.parseText(""),
                    draftKind == PortableMapGeometryEditor.Kind.AREA && vertices.size() < 3
                            ? PortableMapGeometryEditor.Kind.LINE : draftKind,
                    vertices);
            drawGeometry(graphics, preview, viewport, true, false);
        }
        if (cursor != null) {
            BridgeMapGeometry.ScreenPoint point = viewport.worldToScreen(cursor);
            MapMarkerGlyphs.drawGui(graphics, Mth.floor(point.x()), Mth.floor(point.y()),
                    MapMarkerGlyphs.Kind.TARGET_PENDING, PENDING_COLOR, 11);
        }
        for (BridgeMapPoint vertex : draftVertices) {
            BridgeMapGeometry.ScreenPoint point = viewport.worldToScreen(vertex);
            if (point.inside()) MapMarkerGlyphs.drawGui(graphics, Mth.floor(point.x()),
                    Mth.floor(point.y()), MapMarkerGlyphs.Kind.TARGET_PENDING, PENDING_COLOR, 11);
        }
    }

    /**
     * Shows a hint banner centered along the top of the map while drawing or moving a vertex.
     */
    private void drawDraftHint(GuiGraphics graphics) {
        if (!editingVertices()) return;
        Component hint = Component.translatable(movingVertex != null
                ? "gui.create_afn.portable_terminal.map.move_vertex_hint"
                : draftKind == PortableMapGeometryEditor.Kind.POINT
                ? "gui.create_afn.portable_terminal.map.draw_point_hint"
                : "gui.create_afn.portable_terminal.map.draw_hint");
        int x = left() + MAP_DRAW_X + MAP_DRAW_WIDTH / 2;
        int y = top() + MAP_DRAW_Y + 5;
        int width = font.width(hint) + 10;
        graphics.fill(x - width / 2, y - 2, x + width / 2, y + 11, FAVORITE_LABEL_BACKGROUND);
        graphics.drawCenteredString(font, hint, x, y, MENU_TEXT);
    }

    /**
     * Three buttons sit right-aligned along the bottom edge, 6 pixels in, one per kind ordinal.
     * Example: ordinal 0 starts at left + 16 + 444 - 6 - 62 = left + 392, and ordinal 1 at left +
     * 414.
     */
    private int creationButtonX(PortableMapGeometryEditor.Kind kind) {
        return left() + MAP_DRAW_X + MAP_DRAW_WIDTH - 6
                - (DRAW_BUTTON_SIZE * 3 + DRAW_BUTTON_GAP * 2)
                + kind.ordinal() * (DRAW_BUTTON_SIZE + DRAW_BUTTON_GAP);
    }

    private int creationButtonY() {
        // Evaluates to top + 232, leaving 6 pixels below the buttons inside the map.
        return top() + MAP_DRAW_Y + MAP_DRAW_HEIGHT - DRAW_BUTTON_SIZE - 6;
    }

    private PortableMapGeometryEditor.Kind creationButtonAt(double mouseX, double mouseY) {
        for (PortableMapGeometryEditor.Kind kind : PortableMapGeometryEditor.Kind.values()) {
            if (inside(mouseX, mouseY, creationButtonX(kind), creationButtonY(),
                    DRAW_BUTTON_SIZE, DRAW_BUTTON_SIZE)) return kind;
        }
        return null;
    }

    private void drawCreationButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        // Buttons look disabled unless the user may edit, but the active draft kind keeps its
        // highlight either way.
        boolean enabled = canEditChannelValue();
        PortableMapGeometryEditor.Kind hovered = creationButtonAt(mouseX, mouseY);
        for (PortableMapGeometryEditor.Kind kind : PortableMapGeometryEditor.Kind.values()) {
            int x = creationButtonX(kind);
            int y = creationButtonY();
            graphics.fill(x, y, x + DRAW_BUTTON_SIZE, y + DRAW_BUTTON_SIZE, MENU_EDGE);
            graphics.fill(x + 1, y + 1, x + DRAW_BUTTON_SIZE - 1, y + DRAW_BUTTON_SIZE - 1,
                    draftKind == kind ? 0xf04b6954 : enabled && hovered == kind ? MENU_HOVER : MENU_FACE);
            int color = enabled ? (draftKind == kind ? PENDING_COLOR : MENU_TEXT) : MENU_DISABLED;
            if (kind == PortableMapGeometryEditor.Kind.POINT) {
                drawCircle(graphics, x + 9, y + 9, 3, color);
                graphics.fill(x + 8, y + 8, x + 11, y + 11, MENU_FACE);
            } else if (kind == PortableMapGeometryEditor.Kind.LINE) {
                for (int i = 0; i < 9; i++) {
                    graphics.fill(x + 5 + i, y + 12 - i, x + 6 + i, y + 14 - i, color);
                }
                graphics.fill(x + 4, y + 11, x + 7, y + 14, color);
                graphics.fill(x + 11, y + 4, x + 14, y + 7, color);
            } else {
                graphics.fill(x + 5, y + 5, x + 14, y + 6, color);
                graphics.fill(x + 4, y + 6, x + 5, y + 13, color);
                graphics.fill(x + 13, y + 6, x + 14, y + 13, color);
                graphics.fill(x + 5, y + 13, x + 14, y + 14, color);
                graphics.fill(x + 4, y + 4, x + 7, y + 7, color);
                graphics.fill(x + 11, y + 11, x + 14, y + 14, color);
            }
        }
    }

    private int channelDrawerLeft() { return left() + MAP_DRAW_X + MAP_EDGE_PADDING; }
    private int channelDrawerTop() { return top() + MAP_DRAW_Y + MAP_EDGE_PADDING; }
    private int channelDrawerHeight() {
        return MAP_DRAW_HEIGHT - MAP_EDGE_PADDING * 2;
    }
    /**
     * Total row height minus the list height below the 23-pixel header. Example: 12 channels give
     * 12 * 22 - (236 - 23) = 51 pixels of scroll.
     */
    private int maximumChannelScroll() {
        return terminalData == null ? 0 : Math.max(0, terminalData.channels().size() * CHANNEL_ROW_HEIGHT
                - (channelDrawerHeight() - 23));
    }

    private boolean channelDrawerContains(double x, double y) {
        return channelDrawerOpen && inside(x, y, channelDrawerLeft(), channelDrawerTop(),
                CHANNEL_DRAWER_WIDTH, channelDrawerHeight());
    }

    /**
     * The collapsed drawer is a 14 by 30 tab centered on the map's left edge; it has no hit area
     * while the drawer is open.
     */
    private boolean channelDrawerArrowContains(double x, double y) {
        if (channelDrawerOpen) return false;
        int arrowX = channelDrawerLeft();
        int middle = channelDrawerTop() + channelDrawerHeight() / 2;
        return inside(x, y, arrowX, middle - 15, 14, 30);
    }

    private void drawChannelDrawer(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = channelDrawerLeft();
        int y = channelDrawerTop();
        int middle = y + channelDrawerHeight() / 2;
        if (!channelDrawerOpen) {
            graphics.fill(x, middle - 15, x + 14, middle + 15,
                    channelDrawerArrowContains(mouseX, mouseY) ? 0xd04b6954 : 0xa018251d);
            graphics.drawCenteredString(font, "›", x + 7, middle - 4, MENU_TEXT);
            return;
        }
        // The map has already drawn this frame; clearing the hover here keeps a map tooltip from
        // showing while the drawer is open.
        renderedHover = null;
        graphics.fill(x, y, x + CHANNEL_DRAWER_WIDTH, y + channelDrawerHeight(), 0xdc18221f);
        graphics.drawString(font, Component.translatable("gui.create_afn.portable_terminal.channels"),
                x + 7, y + 7, MENU_TEXT, false);
        graphics.fill(x + 5, y + 19, x + CHANNEL_DRAWER_WIDTH - 5, y + 20,
                0x80597965);
        if (terminalData == null) return;
        // Clips the list below the 23-pixel header, so rows scrolled partway out are cut off.
        screenTransform.enableScissor(graphics, x - left(), y + 23 - top(),
                x + CHANNEL_DRAWER_WIDTH - left(), y + channelDrawerHeight() - top());
        int listY = y + 23;
        for (int i = 0; i < terminalData.channels().size(); i++) {
            int rowY = listY + i * CHANNEL_ROW_HEIGHT - channelScroll;
            // Rows entirely outside the list area are skipped.
            if (rowY + CHANNEL_ROW_HEIGHT <= listY || rowY >= y + channelDrawerHeight()) continue;
            PortableMapTerminalData.Channel channel = terminalData.channels().get(i);
            boolean selected = i == terminalData.selectedChannel();
            if (selected || inside(mouseX, mouseY, x + 2, rowY,
                    CHANNEL_DRAWER_WIDTH - 4, CHANNEL_ROW_HEIGHT - 1)) {
                graphics.fill(x + 2, rowY, x + CHANNEL_DRAWER_WIDTH - 2,
                        rowY + CHANNEL_ROW_HEIGHT - 1, selected ? 0xd24b6954 : 0x80405247);
            }
            if (selected) graphics.fill(x + 2, rowY + 3, x + 4,
                    rowY + CHANNEL_ROW_HEIGHT - 4, CHANNEL_COLOR);
            // An unnamed channel is labelled by its one-based position.
            String label = channel.name().isBlank()
                    ? Component.translatable("gui.create_afn.portable_terminal.channel_number", i + 1).getString()
                    : channel.name();
            graphics.drawString(font, font.plainSubstrByWidth(label, 73), x + 8, rowY + 7,
                    selected ? 0xffeaf6da : 0xffbdcbb9, false);
            if (channel.active()) drawCircle(graphics, x + CHANNEL_DRAWER_WIDTH - 31,
                    rowY + 11, 2, CHANNEL_COLOR);
            drawChannelEye(graphics, x + CHANNEL_DRAWER_WIDTH - 12, rowY + 10,
                    channelVisible(channel.id()), channelEyeAt(mouseX, mouseY) == i);
        }
        graphics.disableScissor();
    }

    /**
     * Returns the row whose eye icon is under the pointer, or -1. The row comes from the same
     * offset and scroll arithmetic used for drawing; the eye box is 18 by 20 pixels, starting 21
     * pixels in from the drawer's right edge.
     */
    private int channelEyeAt(double mouseX, double mouseY) {
        if (!channelDrawerContains(mouseX, mouseY) || terminalData == null
                || mouseY < channelDrawerTop() + 23) return -1;
        // Example: a pointer 60 pixels below the drawer top with scroll 10 gives floor((60 - 23 +
        // 10) / 22) = 2.
        int index = (int) Math.floor((mouseY - channelDrawerTop() - 23 + channelScroll) / (double) CHANNEL_ROW_HEIGHT);
        int rowY = channelDrawerTop() + 23 + index * CHANNEL_ROW_HEIGHT - channelScroll;
        return index >= 0 && index < terminalData.channels().size()
                && inside(mouseX, mouseY, channelDrawerLeft() + CHANNEL_DRAWER_WIDTH - 21,
                rowY + 1, 18, 20) ? index : -1;
    }

    /**
     * Draws an eye outline of two lids and side wedges; a visible channel adds a pupil, a hidden
     * one a diagonal strike.
     */
    private static void drawChannelEye(GuiGraphics graphics, int x, int y, boolean visible, boolean hovered) {
        if (hovered) graphics.fill(x - 8, y - 8, x + 9, y + 9, 0x80597965);
        int color = visible ? 0xffeaf6da : 0xff81918a;
        graphics.fill(x - 2, y - 3, x + 3, y - 2, color);
        graphics.fill(x - 2, y + 3, x + 3, y + 4, color);
        for (int step = 0; step < 3; step++) {
            graphics.fill(x - 5 + step, y - step, x - 4 + step, y + step + 1, color);
            graphics.fill(x + 4 - step, y - step, x + 5 - step, y + step + 1, color);
        }
        if (visible) graphics.fill(x - 1, y - 1, x + 2, y + 2, color);
        else for (int step = -4; step <= 4; step++) {
            graphics.fill(x + step, y - step, x + step + 1, y - step + 1, color);
        }
    }

    /**
     * Returns true whenever the tab or the open drawer takes the click, so the map beneath never
     * sees it.
     */
    private boolean clickChannelDrawer(double x, double y, int button) {
        if (channelDrawerArrowContains(x, y)) {
            if (button == 0) {
                channelDrawerOpen = true;
                dragging = false;
                contextMenu = null;
            }
            return true;
        }
        if (!channelDrawerContains(x, y)) return false;
        if (button == 0 && terminalData != null) {
            int eye = channelEyeAt(x, y);
            if (eye >= 0) {
                // After a visibility toggle, drafts, renames, the menu, the hover and any drag are
                // all cleared.
                CHANNEL_DISPLAY.toggle(terminalId, terminalData.channels().get(eye).id());
                cancelDraft();
                cancelRename();
                contextMenu = null;
                renderedHover = null;
                dragging = false;
                resetRawHover();
                return true;
            }
            int index = (int) Math.floor(
                    (y - channelDrawerTop() - 23 + channelScroll) / (double) CHANNEL_ROW_HEIGHT);
            if (y >= channelDrawerTop() + 23 && index >= 0 && index < terminalData.channels().size()
                    && index != terminalData.selectedChannel()) {
                // The viewport is saved before the switch, and edits are abandoned because they
                // belong to the old channel.
                persistViewport();
                cancelDraft();
                cancelRename();
                contextMenu = null;
                dragging = false;
                // The 60-tick input lock is set only when the bridge reports that the request went
                // out.
                if (PortableMapTerminalClientBridge.selectChannel(index)) {
                    pendingSelectedChannel = terminalData.channels().get(index).id();
                    channelSwitchTicks = 60;
                }
            }
        }
        return true;
    }

    /**
     * Pressing the button of the kind already being drawn cancels the draft; a different kind
     * starts a fresh one.
     */
    private void beginDraft(PortableMapGeometryEditor.Kind kind) {
        if (!canEditChannelValue() || kind == null) return;
        boolean sameKind = draftKind == kind;
        cancelDraft();
        if (!sameKind) {
            draftKind = kind;
            // Make sure the channel being drawn on is visible.
            if (terminalData != null) CHANNEL_DISPLAY.show(terminalId, terminalData.selectedChannelId());
        }
        dragging = false;
        contextMenu = null;
    }

    /**
     * Adds the draft as a shape once it has the kind's minimum vertex count; if the commit is
     * refused the draft stays in place.
     */
    private void finishDraft() {
        if (draftKind == null || draftVertices.size()
                < PortableMapGeometryEditor.minimumVertices(draftKind)) return;
        BridgeMapData changed = PortableMapGeometryEditor.add(editableGeometry, draftKind, draftVertices);
        if (commitGeometry(changed)) cancelDraft();
    }

    /**
     * Resets both drafting and vertex-move state, plus the raw hover cache, whose sampling depends
     * on whether editing is active.
     */
    private void cancelDraft() {
        draftKind = null;
        draftVertices.clear();
        lastDraftClickNanos = 0L;
        lastVertexClick = null;
        movingVertex = null;
        movePreview = null;
        moveBase = null;
        movePreviewPoint = null;
        resetRawHover();
    }

    private boolean editingVertices() {
        return draftKind != null || movingVertex != null;
    }

    /**
     * Starts a move on the second of two clicks on the same vertex within 300 ms and 4 pixels. Any
     * other click only records itself as a possible first click and returns false, so the caller
     * starts a pan.
     */
    private boolean beginVertexMove(BridgeMapGeometry.Viewport viewport,
                                    double mouseX, double mouseY, long now) {
        PortableMapGeometryEditor.Selection selected = canEditChannelValue() && currentChannelVisible()
                ? PortableMapGeometryEditor.hitVertex(
                editableGeometry, viewport, mouseX, mouseY, SNAP_RADIUS) : null;
        VertexClick previous = lastVertexClick;
        lastVertexClick = selected == null ? null : new VertexClick(selected, mouseX, mouseY, now);
        if (selected == null || previous == null || !selected.equals(previous.selection())
                || now - previous.time() > DOUBLE_CLICK_NANOS
                || Math.hypot(mouseX - previous.x(), mouseY - previous.y()) > 4D) {
            return false;
        }
        cancelDraft();
        movingVertex = selected;
        moveBase = editableGeometry;
        dragging = false;
        return true;
    }

    /**
     * A move that ends where it started, or whose base changed since it began, is cancelled
     * without a commit.
     */
    private void finishVertexMove(BridgeMapPoint position) {
        if (position.equals(movingVertex.point()) || !moveBase.equals(editableGeometry)) {
            cancelDraft();
            return;
        }
        if (commitGeometry(PortableMapGeometryEditor.moveVertex(moveBase, movingVertex, position))) {
            cancelDraft();
        }
    }

    private boolean commitGeometry(BridgeMapData changed) {
        return commitGeometry(changed, false);
    }

    /**
     * Sends the serialized geometry as the selected channel's value and shows it at once. The same
     * geometry object is not resent unless activate is set. An empty serialization or one over the
     * channel text limits is refused with an info message. Returns whether the value was sent.
     */
    private boolean commitGeometry(BridgeMapData changed, boolean activate) {
        if (!canEditChannelValue() || !activate && changed == editableGeometry) return false;
        String value = PortableMapGeometryEditor.serialize(changed);
        if (value.isEmpty() || !PortableMapGeometryEditor.fitsChannel(value)) {
            PortableMapTerminalClientHooks.info(Component.translatable(
                    "message.create_afn.portable_terminal.geometry_limit",
                    ChannelTextLimits.maximumCodePoints(),
                    ChannelTextLimits.maximumUtf8Bytes()));
            return false;
        }
        // Show the edit immediately; the synchronized channel data replaces it when it arrives
        // or when the pending value expires.
        displayedGeometry = changed;
        editableGeometry = changed;
        pendingGeometryValue = value;
        pendingGeometryChannel = terminalData == null ? null : terminalData.selectedChannelId();
        // The optimistic value holds for at most 40 ticks before tick restores the stored value.
        pendingGeometryTicks = 40;
        pendingPoint = PortableMapTerminalClientHooks.Point.EMPTY;
        PortableMapTerminalClientBridge.setChannelValue(value, activate);
        return true;
    }

    /**
     * Editing needs authorization and is blocked while the terminal is receiving.
     */
    private boolean canEditChannelValue() {
        return snapshot.authorized() && !snapshot.receiving();
    }

    /**
     * Draws entity markers sampled for this session, skipping filtered kinds, the local player and
     * off-screen positions; each uses the entity's head texture when available and a glyph
     * otherwise.
     */
    private void drawEntities(GuiGraphics graphics, BridgeMapGeometry.Viewport viewport,
                              PortableMapTerminalClientHooks.Point anchor) {
        ClientLevel level = minecraft == null ? null : minecraft.level;
        // Nothing is drawn with an empty mask, or when the view shows another dimension than the
        // loaded level.
        if (mapEntityMask == 0 || level == null
                || !anchor.dimension().equals(level.dimension().location().toString())) return;
        graphics.flush();
        for (MapEntityMarkers.Marker marker : BridgeMapEntityOverlay.sampleTerminal(
                level, terminalId, sessionToken)) {
            if (!visibleEntity(marker)) continue;
            BridgeMapGeometry.ScreenPoint point = viewport.worldToScreen(marker.x(), marker.z());
            if (!point.inside()) continue;
            int x = Mth.floor(point.x());
            int y = Mth.floor(point.y());
            if (drawEntityHead(graphics, level, marker.entityId(), x, y)) continue;
            int color = marker.hostile() ? 0xffff705c : 0xff7ce6fa;
            MapMarkerGlyphs.drawGui(graphics, x, y, marker.hostile()
                    ? MapMarkerGlyphs.Kind.HOSTILE : MapMarkerGlyphs.Kind.ENTITY, color, 11);
        }
    }

    private static final int ENTITY_HEAD_SIZE = 12;

    /**
     * Blits the entity's head scaled so its longer side is 12 pixels. Example: an 8 by 8 texel
     * head gets scale 1.5 and draws at 12 by 12, while an 8 by 16 region draws at 6 by 12. Returns
     * false when there is no entity or head, so the caller draws a glyph.
     */
    private boolean drawEntityHead(GuiGraphics graphics, ClientLevel level, int entityId, int x, int y) {
        try {
            Entity entity = level.getEntity(entityId);
            BridgeMapEntityAvatars.Head head = entity == null ? null
                    : BridgeMapEntityAvatars.headFor(entity);
            if (head == null) return false;
            int sourceWidth = Math.max(1, Math.round(head.texelWidth()));
            int sourceHeight = Math.max(1, Math.round(head.texelHeight()));
            float scale = ENTITY_HEAD_SIZE / (float) Math.max(sourceWidth, sourceHeight);
            int width = Math.max(1, Math.round(sourceWidth * scale));
            int height = Math.max(1, Math.round(sourceHeight * scale));
            graphics.blit(head.texture(), x - width / 2, y - height / 2, width, height,
                    head.texelU(), head.texelV(), sourceWidth, sourceHeight,
                    head.textureWidth(), head.textureHeight());
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Toolbar buttons start 6 pixels in from the map's left edge and are spaced 20 pixels apart.
     */
    private int entityButtonX(int index) {
        return left() + MAP_DRAW_X + 6 + index
                * (ENTITY_BUTTON_SIZE + ENTITY_BUTTON_GAP);
    }

    /**
     * Hides markers filtered out by the mask and the local player's own entity.
     */
    private boolean visibleEntity(MapEntityMarkers.Marker marker) {
        return marker.visible(mapEntityMask)
                && (minecraft.player == null || marker.entityId() != minecraft.player.getId());
    }

    private int entityButtonY() {
        return top() + MAP_DRAW_Y + MAP_DRAW_HEIGHT - ENTITY_BUTTON_SIZE - 6;
    }

    /**
     * Returns 1 << index for the button under the pointer, so indices 0 to 3 give 1, 2, 4 and 8,
     * or 0 when none is hit.
     */
    private int entityToggleAt(double mouseX, double mouseY) {
        for (int i = 0; i < 4; i++) {
            if (inside(mouseX, mouseY, entityButtonX(i), entityButtonY(), ENTITY_BUTTON_SIZE, ENTITY_BUTTON_SIZE)) {
                return 1 << i;
            }
        }
        return 0;
    }

    /**
     * Draws the two entity filter toggles, then the rotate button and the chunk grid button.
     */
    private void drawEntityToggles(GuiGraphics graphics, int mouseX, int mouseY) {
        for (int i = 0; i < 2; i++) {
            int bit = 1 << i;
            int x = entityButtonX(i);
            int y = entityButtonY();
            int cx = x + ENTITY_BUTTON_SIZE / 2;
            int cy = y + ENTITY_BUTTON_SIZE / 2;
            boolean enabled = (mapEntityMask & bit) != 0;
            int color = enabled ? (i == 0 ? 0xff7ce6fa : 0xffff705c) : MENU_DISABLED;
            graphics.fill(x, y, x + ENTITY_BUTTON_SIZE, y + ENTITY_BUTTON_SIZE, MENU_EDGE);
            graphics.fill(x + 1, y + 1, x + ENTITY_BUTTON_SIZE - 1, y + ENTITY_BUTTON_SIZE - 1,
                    entityToggleAt(mouseX, mouseY) == bit ? MENU_HOVER : MENU_FACE);
            MapMarkerGlyphs.drawGui(graphics, cx, cy, i == 0 ? MapMarkerGlyphs.Kind.ENTITY
                    : MapMarkerGlyphs.Kind.HOSTILE, color, 13);
            // A disabled filter is crossed by a diagonal stroke.
            if (!enabled) {
                for (int offset = -4; offset <= 4; offset++) {
                    graphics.fill(cx + offset, cy - offset, cx + offset + 1, cy - offset + 1, 0xffe79078);
                }
            }
        }
        int x = entityButtonX(2);
        int y = entityButtonY();
        graphics.fill(x, y, x + ENTITY_BUTTON_SIZE, y + ENTITY_BUTTON_SIZE, MENU_EDGE);
        graphics.fill(x + 1, y + 1, x + ENTITY_BUTTON_SIZE - 1, y + ENTITY_BUTTON_SIZE - 1,
                entityToggleAt(mouseX, mouseY) == ROTATE_BUTTON ? MENU_HOVER : MENU_FACE);
        // The rotate icon is dimmed for unauthorized users.
        int color = snapshot.authorized() ? MENU_TEXT : MENU_DISABLED;
        int cx = x + ENTITY_BUTTON_SIZE / 2;
        int cy = y + ENTITY_BUTTON_SIZE / 2;
        drawRing(graphics, cx, cy, 4, color);
        // Masks part of the ring with the face color and draws an arrow head over the gap.
        graphics.fill(cx, cy - 5, cx + 6, cy, MENU_FACE);
        graphics.fill(cx + 1, cy - 5, cx + 5, cy - 4, color);
        graphics.fill(cx + 4, cy - 7, cx + 5, cy - 2, color);
        graphics.fill(cx + 3, cy - 6, cx + 4, cy - 3, color);
        x = entityButtonX(3);
        graphics.fill(x, y, x + ENTITY_BUTTON_SIZE, y + ENTITY_BUTTON_SIZE, MENU_EDGE);
        graphics.fill(x + 1, y + 1, x + ENTITY_BUTTON_SIZE - 1, y + ENTITY_BUTTON_SIZE - 1,
                entityToggleAt(mouseX, mouseY) == CHUNK_GRID_BUTTON ? MENU_HOVER : MENU_FACE);
        int gridColor = showChunkGrid ? 0xff7ce6fa : MENU_DISABLED;
        // Three grid lines each way, at offsets 3, 7 and 11.
        for (int offset = 3; offset <= 11; offset += 4) {
            graphics.fill(x + offset, y + 3, x + offset + 1, y + 12, gridColor);
            graphics.fill(x + 3, y + offset, x + 12, y + offset + 1, gridColor);
        }
    }

    /**
     * Places favorite labels first and geometry labels after, sharing one overlap list that is
     * cleared each frame; every label stays inside a rectangle inset 4 pixels from the map edge.
     */
    private void drawFavoriteLabels(GuiGraphics graphics, BridgeMapGeometry.Viewport viewport,
                                    PortableMapTerminalClientHooks.Point anchor,
                                    int mapLeft, int mapTop, BridgeMapData geometry) {
        occupiedFavoriteLabels.clear();
        BridgeMapLabelLayout.Rect safeArea = new BridgeMapLabelLayout.Rect(
                mapLeft + FAVORITE_LABEL_INSET,
                mapTop + FAVORITE_LABEL_INSET,
                mapLeft + MAP_DRAW_WIDTH - FAVORITE_LABEL_INSET,
                mapTop + MAP_DRAW_HEIGHT - FAVORITE_LABEL_INSET);
        // At most 144 pixels of text, and never wider than the safe area minus padding.
        int maximumTextWidth = Math.min(FAVORITE_LABEL_MAX_TEXT_WIDTH,
                Math.max(1, safeArea.width() - FAVORITE_LABEL_PADDING * 2));
        for (PortableMapTerminalClientHooks.Favorite favorite : snapshot.favorites()) {
            if (favorite == null || !BridgeMapLabelLayout.shouldDraw(favorite.name(), true)) continue;
            BridgeMapGeometry.ScreenPoint point = screenPoint(viewport, anchor, favorite.point());
            if (point == null || !point.inside()) continue;
            String visible = ellipsizeFavoriteName(favorite.name(), maximumTextWidth);
            if (visible.isEmpty()) continue;
            int labelWidth = Math.min(safeArea.width(),
                    font.width(visible) + FAVORITE_LABEL_PADDING * 2);
            BridgeMapLabelLayout.Rect label = BridgeMapLabelLayout.place(
                    point.x(), point.y(), labelWidth, font.lineHeight + 2, safeArea, FAVORITE_LABEL_GAP);
            if (!BridgeMapLabelLayout.reserve(label.bounds(1), occupiedFavoriteLabels)) continue;
            graphics.fill(label.left(), label.top(), label.right(), label.bottom(),
                    FAVORITE_LABEL_BACKGROUND);
            graphics.drawString(font, visible, label.left() + FAVORITE_LABEL_PADDING,
                    label.top() + 1, FAVORITE_COLOR, false);
        }
        drawGeometryLabels(graphics, viewport, safeArea, geometry);
    }

    /**
     * Returns the stripped name, or the longest prefix that fits with an ellipsis appended; empty
     * when the name is blank or the width is not positive.
     */
    private String ellipsizeFavoriteName(String value, int maximumWidth) {
        String text = value == null ? "" : value.strip();
        if (text.isEmpty() || maximumWidth <= 0) return "";
        if (font.width(text) <= maximumWidth) return text;
        String ellipsis = "…";
        int prefixWidth = Math.max(0, maximumWidth - font.width(ellipsis));
        return font.plainSubstrByWidth(text, prefixWidth) + ellipsis;
    }

    /**
     * Chooses which terrain to show. GPU tiles are drawn when available and suitable; otherwise
     * the last raster is reprojected under the current view, and a new raster is requested only
     * when the view has settled, no drag is active, the refresh delay has run out and the retry
     * cap for incomplete results is not reached.
     */
    private void renderTerrain(GuiGraphics graphics, BridgeMapGeometry.Viewport viewport,
                               PortableMapTerminalClientHooks.Point anchor, int left, int top) {
        Minecraft client = Minecraft.getInstance();
        if (viewport == null || client.level == null || anchor.isEmpty()
                || !anchor.dimension().equals(client.level.dimension().location().toString())) return;
        String dimension = anchor.dimension();
        // Entering another dimension drops the raster and all retry and version bookkeeping.
        if (!dimension.equals(displayedTerrainDimension)) {
            displayedTerrainRaster = null;
            displayedTerrainDimension = dimension;
            observedTerrainSourceVersion = Long.MIN_VALUE;
            terrainRefreshDelayTicks = 0;
            clearIncompleteTerrainAttempts();
        }
        // When the external tile source is in use, its GPU tiles are drawn directly whenever the
        // frame is suitable.
        if (BridgeMapTerrainSource.usesXaeroWorldMap()) {
            BridgeMapTerrainSource.GpuTileFrame tileFrame = xaeroTileFrame(client.level, viewport);
            if (tileFrame.suitable()) {
                renderXaeroTiles(graphics, viewport, tileFrame);
                return;
            }
            // An unavailable tile status draws no terrain at all instead of falling back to
            // rasters.
            if (tileFrame.status() == BridgeMapTerrainSource.GpuTileStatus.UNAVAILABLE) return;
        }
        long sourceVersion = BridgeMapTerrainSource.version(client.level);
        // A new source version schedules a refresh of the displayed raster.
        if (observedTerrainSourceVersion != sourceVersion) {
            observedTerrainSourceVersion = sourceVersion;
            if (displayedTerrainRaster != null) {
                scheduleTerrainRefresh();
            }
        }
        BridgeMapGeometry.Viewport samplingViewport = terrainSamplingViewport(viewport);
        resetIncompleteTerrainAttemptsIfRequestChanged(samplingViewport, sourceVersion);
        // The first raster is shown even if incomplete, so something appears at once; an
        // incomplete one also schedules a retry.
        if (displayedTerrainRaster == null) {
            displayedTerrainRaster = BridgeMapTerrainCache.requestFixedTiles(client.level,
                    samplingViewport, MAP_RASTER_WIDTH, MAP_RASTER_HEIGHT);
            recordTerrainAttempt(displayedTerrainRaster, sourceVersion);
            if (!displayedTerrainRaster.complete() && canAttemptTerrainRefresh()) scheduleTerrainRefresh();
            renderReprojectedTerrain(graphics, displayedTerrainRaster, viewport, left, top);
            return;
        }
        // sameViewport means the raster covers the view at enough detail; sourceCurrent means it
        // is complete and matches the current source version.
        boolean sameViewport = rasterSupportsViewport(displayedTerrainRaster, viewport);
        boolean sourceCurrent = displayedTerrainRaster.complete()
                && displayedTerrainRaster.version() == sourceVersion;
        if (!sameViewport || !sourceCurrent) {
            if (terrainRefreshDelayTicks <= 0 && !dragging && renderedViewportSettled
                    && canAttemptTerrainRefresh()) {
                BridgeMapTerrainCache.Raster requested = BridgeMapTerrainCache.requestFixedTiles(client.level,
                        samplingViewport, MAP_RASTER_WIDTH, MAP_RASTER_HEIGHT);
                recordTerrainAttempt(requested, sourceVersion);
                // Only a complete result replaces the displayed raster; an incomplete one is
                // discarded and the older raster keeps being reprojected.
                if (requested.complete()) {
                    displayedTerrainRaster = requested;
                    sameViewport = rasterSupportsViewport(displayedTerrainRaster, viewport);
                } else {
                    if (canAttemptTerrainRefresh()) scheduleTerrainRefresh();
                    sameViewport = false;
                }
            }
            if (!sameViewport) {
                renderReprojectedTerrain(graphics, displayedTerrainRaster, viewport, left, top);
                return;
            }
        }
        renderReprojectedTerrain(graphics, displayedTerrainRaster, viewport, left, top);
    }

    /**
     * The lookup runs at most once per game tick per level; within a tick the cached frame is
     * reused even if the viewport has since changed.
     */
    private BridgeMapTerrainSource.GpuTileFrame xaeroTileFrame(
            ClientLevel level, BridgeMapGeometry.Viewport viewport) {
        long tick = level.getGameTime();
        if (xaeroTileFrame == null || xaeroTileFrameLevel != level || xaeroTileFrameTick != tick) {
            xaeroTileFrame = BridgeMapTerrainSource.visibleGpuTiles(level, viewport);
            xaeroTileFrameLevel = level;
            xaeroTileFrameTick = tick;
        }
        return xaeroTileFrame;
    }

    private void renderXaeroTiles(GuiGraphics graphics, BridgeMapGeometry.Viewport viewport,
                                  BridgeMapTerrainSource.GpuTileFrame frame) {
        MapGpuTileRenderer.render(graphics, viewport, frame);
    }

    /**
     * Taking the maximum keeps a longer pending delay from being shortened; tick counts it down
     * and renderTerrain waits for zero.
     */
    private void scheduleTerrainRefresh() {
        // A short delay coalesces several rapid changes into one terrain refresh.
        terrainRefreshDelayTicks = Math.max(terrainRefreshDelayTicks, 3);
    }

    /** Clears the retry counter when the source version or the requested map window changes. */
    private void resetIncompleteTerrainAttemptsIfRequestChanged(BridgeMapGeometry.Viewport viewport,
                                                                long sourceVersion) {
        if (lastIncompleteTerrainRequest != null
                && incompleteTerrainSourceVersion == sourceVersion
                && rasterMatchesViewport(lastIncompleteTerrainRequest, viewport)) return;
        clearIncompleteTerrainAttempts();
        incompleteTerrainSourceVersion = sourceVersion;
    }

    private boolean canAttemptTerrainRefresh() {
        return incompleteTerrainAttempts < MAX_INCOMPLETE_TERRAIN_ATTEMPTS;
    }

    /**
     * Counts consecutive incomplete results for the same grid and source version, capped at 3; a
     * complete or null result clears the count. Example: three incomplete returns for one grid
     * leave canAttemptTerrainRefresh false until the view or the version changes.
     */
    private void recordTerrainAttempt(BridgeMapTerrainCache.Raster requested, long sourceVersion) {
        if (requested == null || requested.complete()) {
            clearIncompleteTerrainAttempts();
            return;
        }
        if (lastIncompleteTerrainRequest != null
                && incompleteTerrainSourceVersion == sourceVersion
                && sameRasterGrid(lastIncompleteTerrainRequest, requested)) {
            incompleteTerrainAttempts = Math.min(MAX_INCOMPLETE_TERRAIN_ATTEMPTS, incompleteTerrainAttempts + 1);
        } else {
            incompleteTerrainAttempts = 1;
        }
        lastIncompleteTerrainRequest = requested;
        incompleteTerrainSourceVersion = sourceVersion;
    }

    private void clearIncompleteTerrainAttempts() {
        lastIncompleteTerrainRequest = null;
        incompleteTerrainSourceVersion = Long.MIN_VALUE;
        incompleteTerrainAttempts = 0;
    }

    /**
     * Compares a raster's grid with a sampling viewport, where the expected step per pixel is
     * screen size over raster size times the view scale. Example: a 666-pixel raster over a
     * 666-unit-wide sampling rectangle at 2 units per screen unit needs a step of exactly 2.
     */
    private static boolean rasterMatchesViewport(BridgeMapTerrainCache.Raster raster,
                                                 BridgeMapGeometry.Viewport viewport) {
        if (raster == null || viewport == null) return false;
        double horizontalStep = viewport.screen().width() / raster.width()
                * viewport.worldUnitsPerScreenUnit();
        double verticalStep = viewport.screen().height() / raster.height()
                * viewport.worldUnitsPerScreenUnit();
        return raster != null && viewport != null
                && raster.rotation() == BridgeMapGeometry.normalizeRotation(viewport.rotation())
                && Double.compare(raster.centerX(), viewport.centerX()) == 0
                && Double.compare(raster.centerZ(), viewport.centerZ()) == 0
                && Double.compare(raster.worldPerPixelX(), horizontalStep) == 0
                && Double.compare(raster.worldPerPixelZ(), verticalStep) == 0;
    }

    /**
     * Builds the viewport terrain is sampled for: the same center, scale and rotation, but a
     * screen rectangle 1.5 times larger about the same middle, so 444 by 240 becomes 666 by 360.
     */
    private static BridgeMapGeometry.Viewport terrainSamplingViewport(
            BridgeMapGeometry.Viewport visible) {
        BridgeMapGeometry.ScreenRect screen = visible.screen();
        double centerX = (screen.left() + screen.right()) * 0.5D;
        double centerY = (screen.top() + screen.bottom()) * 0.5D;
        double width = screen.width() * MAP_OVERSCAN;
        double height = screen.height() * MAP_OVERSCAN;
        return new BridgeMapGeometry.Viewport(
                new BridgeMapGeometry.ScreenRect(
                        centerX - width * 0.5D, centerY - height * 0.5D,
                        centerX + width * 0.5D, centerY + height * 0.5D),
                visible.centerX(), visible.centerZ(), visible.worldUnitsPerScreenUnit(), 0, visible.rotation());
    }

    /**
     * Returns whether the raster can stand in for the view: same rotation, detail no coarser than
     * 4/3 of the view's scale, and both opposite view corners inside the raster's pixel bounds
     * within 0.001.
     */
    private static boolean rasterSupportsViewport(BridgeMapTerrainCache.Raster raster,
                                                  BridgeMapGeometry.Viewport viewport) {
        if (raster == null || viewport == null
                || raster.rotation() != BridgeMapGeometry.normalizeRotation(viewport.rotation())) {
            return false;
        }
        // Scales finer than 1 world unit per pixel count as 1; for example at 0.5 units per screen
        // unit, rasters up to about 1.33 units per pixel are accepted.
        double desired = Math.max(1.0D, viewport.worldUnitsPerScreenUnit());
        if (Math.max(raster.worldPerPixelX(), raster.worldPerPixelZ())
                > desired * DETAIL_REFRESH_RATIO) return false;
        BridgeMapGeometry.ScreenRect screen = viewport.screen();
        BridgeMapGeometry.WorldXZ firstWorld = viewport.screenToWorld(screen.left(), screen.top());
        BridgeMapGeometry.WorldXZ lastWorld = viewport.screenToWorld(screen.right(), screen.bottom());
        BridgeMapGeometry.ScreenPoint first = raster.worldToPixel(firstWorld.x(), firstWorld.z());
        BridgeMapGeometry.ScreenPoint last = raster.worldToPixel(lastWorld.x(), lastWorld.z());
        double minimumX = Math.min(first.x(), last.x());
        double maximumX = Math.max(first.x(), last.x());
        double minimumY = Math.min(first.y(), last.y());
        double maximumY = Math.max(first.y(), last.y());
        double epsilon = 0.001D;
        return minimumX >= -epsilon && minimumY >= -epsilon
                && maximumX <= raster.width() + epsilon && maximumY <= raster.height() + epsilon;
    }

    /**
     * Draws the raster under the current view by mapping three raster corners through world space
     * to the screen and building a rotate-and-scale transform from them. Example: a 666-pixel
     * raster at 2 world units per pixel, viewed at 1 unit per screen unit, spans 1332 screen
     * units, a horizontal scale of 2.
     */
    private void renderReprojectedTerrain(GuiGraphics graphics, BridgeMapTerrainCache.Raster previous,
                                          BridgeMapGeometry.Viewport current, int left, int top) {
        if (!ensureTerrainTexture(previous)) return;
        BridgeMapGeometry.WorldXZ originWorld = previous.pixelToWorld(0.0D, 0.0D);
        BridgeMapGeometry.WorldXZ xWorld = previous.pixelToWorld(previous.width(), 0.0D);
        BridgeMapGeometry.WorldXZ yWorld = previous.pixelToWorld(0.0D, previous.height());
        BridgeMapGeometry.ScreenPoint origin = current.worldToScreen(originWorld.x(), originWorld.z());
        BridgeMapGeometry.ScreenPoint xEnd = current.worldToScreen(xWorld.x(), xWorld.z());
        BridgeMapGeometry.ScreenPoint yEnd = current.worldToScreen(yWorld.x(), yWorld.z());
        double xVectorX = xEnd.x() - origin.x();
        double xVectorY = xEnd.y() - origin.y();
        double yVectorX = yEnd.x() - origin.x();
        double yVectorY = yEnd.y() - origin.y();
        double drawWidth = Math.hypot(xVectorX, xVectorY);
        double drawHeight = Math.hypot(yVectorX, yVectorY);
        // Degenerate or non-finite projections are skipped instead of drawn.
        if (!Double.isFinite(drawWidth) || !Double.isFinite(drawHeight)
                || drawWidth <= 0.0D || drawHeight <= 0.0D) return;
        graphics.pose().pushPose();
        graphics.pose().translate((float) origin.x(), (float) origin.y(), 0F);
        // The rotation is the on-screen angle of the raster's X edge, and each edge is then scaled
        // by its own projected length.
        graphics.pose().mulPose(Axis.ZP.rotation((float) Math.atan2(xVectorY, xVectorX)));
        graphics.pose().scale((float) (drawWidth / previous.width()),
                (float) (drawHeight / previous.height()), 1F);
        graphics.blit(terrainTextureLocation, 0, 0, previous.width(), previous.height(),
                0F, 0F, previous.width(), previous.height(), previous.width(), previous.height());
        graphics.pose().popPose();
    }

    /**
     * Uploads a raster once and then reuses the dynamic texture while it is being reprojected,
     * so changing view parameters does not copy the pixels again.
     */
    private boolean ensureTerrainTexture(BridgeMapTerrainCache.Raster raster) {
        if (raster == null) return false;
        // A missing texture, or one of another size, is replaced by a new unfiltered texture
        // registered with the texture manager.
        if (terrainTexture == null || terrainTexture.getPixels() == null
                || terrainTexture.getPixels().getWidth() != raster.width()
                || terrainTexture.getPixels().getHeight() != raster.height()) {
            releaseTerrainTexture();
            terrainTexture = new DynamicTexture(raster.width(), raster.height(), false);
            terrainTexture.setFilter(false, false);
            terrainTextureLocation = Minecraft.getInstance().getTextureManager()
                    .register("create_afn_portable_map", terrainTexture);
        }
        if (uploadedTerrainRaster == raster) return terrainTextureLocation != null;
        NativeImage pixels = terrainTexture.getPixels();
        if (pixels == null) return false;
        for (int row = 0; row < raster.height(); row++) {
            for (int column = 0; column < raster.width(); column++) {
                pixels.setPixelRGBA(column, row, raster.nativeAbgrAt(column, row));
            }
        }
        terrainTexture.upload();
        uploadedTerrainRaster = raster;
        return terrainTextureLocation != null;
    }

    /**
     * A registered texture is released through the texture manager; one that never got registered
     * is closed directly.
     */
    private void releaseTerrainTexture() {
        if (terrainTextureLocation != null) {
            Minecraft.getInstance().getTextureManager().release(terrainTextureLocation);
        } else if (terrainTexture != null) {
            terrainTexture.close();
        }
        terrainTexture = null;
        terrainTextureLocation = null;
        uploadedTerrainRaster = null;
    }

    /** Identifies one fixed raster grid independently of its rolling cache contents. */
    private static boolean sameRasterGrid(BridgeMapTerrainCache.Raster first,
                                          BridgeMapTerrainCache.Raster second) {
        return first != null && second != null
                && first.width() == second.width() && first.height() == second.height()
                && first.rotation() == second.rotation()
                && Double.compare(first.centerX(), second.centerX()) == 0
                && Double.compare(first.centerZ(), second.centerZ()) == 0
                && Double.compare(first.worldPerPixelX(), second.worldPerPixelX()) == 0
                && Double.compare(first.worldPerPixelZ(), second.worldPerPixelZ()) == 0;
    }

    /**
     * Draws the marker only when the point shares the anchor's dimension and projects inside the
     * map.
     */
    private void drawMarkerForPoint(GuiGraphics graphics, BridgeMapGeometry.Viewport viewport,
                                    PortableMapTerminalClientHooks.Point anchor,
                                    PortableMapTerminalClientHooks.Point point, MarkerStyle style) {
        BridgeMapGeometry.ScreenPoint screen = screenPoint(viewport, anchor, point);
        if (screen == null || !screen.inside()) return;
        drawMarker(graphics, Mth.floor(screen.x()), Mth.floor(screen.y()), style);
    }

    private static void drawMarker(GuiGraphics graphics, int x, int y, MarkerStyle style) {
        switch (style) {
            case SELF:
                MapMarkerGlyphs.drawGui(graphics, x, y, MapMarkerGlyphs.Kind.SELF, SELF_COLOR, 11);
                break;
            case CHANNEL:
                MapMarkerGlyphs.drawGui(graphics, x, y, MapMarkerGlyphs.Kind.TARGET, CHANNEL_COLOR, 11);
                break;
            case FAVORITE:
                // A favorite is drawn as a pin: an outlined stem below an outlined round head with
                // a dark center dot.
                graphics.fill(x - 1, y + 2, x + 2, y + 7, MARKER_OUTLINE);
                graphics.fill(x, y + 2, x + 1, y + 6, FAVORITE_COLOR);
                drawCircle(graphics, x, y - 1, 5, MARKER_OUTLINE);
                drawCircle(graphics, x, y - 1, 3, FAVORITE_COLOR);
                graphics.fill(x, y - 1, x + 1, y, MARKER_OUTLINE);
                break;
            case SIGNAL:
                MapMarkerGlyphs.drawGui(graphics, x, y, MapMarkerGlyphs.Kind.TARGET, SIGNAL_COLOR, 11);
                break;
        }
    }

    /**
     * Fills a disc row by row with half-width floor(sqrt(r² - dy²)). Example: radius 3 gives
     * half-widths 0, 2, 2, 3, 2, 2, 0 from top to bottom.
     */
    private static void drawCircle(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        int squared = radius * radius;
        for (int dy = -radius; dy <= radius; dy++) {
            int half = Mth.floor(Math.sqrt(Math.max(0, squared - dy * dy)));
            graphics.fill(centerX - half, centerY + dy, centerX + half + 1, centerY + dy + 1, color);
        }
    }

    private static void drawDiamond(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            int half = radius - Math.abs(dy);
            graphics.fill(centerX - half, centerY + dy, centerX + half + 1, centerY + dy + 1, color);
        }
    }

    /**
     * Draws only the two ends of each row of the same disc, giving an outline; a row with
     * half-width 0 gets a single pixel.
     */
    private static void drawRing(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        int squared = radius * radius;
        for (int dy = -radius; dy <= radius; dy++) {
            int half = Mth.floor(Math.sqrt(Math.max(0, squared - dy * dy)));
            graphics.fill(centerX - half, centerY + dy, centerX - half + 1, centerY + dy + 1, color);
            if (half > 0) graphics.fill(centerX + half, centerY + dy, centerX + half + 1, centerY + dy + 1, color);
        }
    }

    private void drawHoverRing(GuiGraphics graphics, int x, int y) {
        // The radius alternates between 8 and 9 every 6 GUI ticks, with the dark ring one pixel
        // outside the light one.
        int pulse = 8 + (Minecraft.getInstance().gui.getGuiTicks() / 6 & 1);
        drawRing(graphics, x, y, pulse, MARKER_OUTLINE);
        drawRing(graphics, x, y, pulse - 1, HOVER_COLOR);
    }

    /**
     * Snaps the pointer to a vertex of any visible layer or of the draft itself within the snap
     * radius, skipping the moving vertex's own position.
     */
    private BridgeMapPoint snappedDraftVertex(BridgeMapGeometry.Viewport viewport,
                                              double mouseX, double mouseY) {
        List<BridgeMapData> layers = new ArrayList<>(otherChannelGeometry.size() + 2);
        if (currentChannelVisible()) layers.add(displayedGeometry);
        for (GeometryLayer layer : otherChannelGeometry) {
            if (channelVisible(layer.channelId())) layers.add(layer.data());
        }
        return PortableMapGeometryEditor.snapVertex(layers, draftVertices,
                viewport, mouseX, mouseY, SNAP_RADIUS,
                movingVertex == null ? null : movingVertex.point());
    }

    /**
     * Raw map points pass through freeDrawingVertex; snapped targets are used unchanged.
     */
    private static BridgeMapPoint draftVertex(HoverTarget hover) {
        PortableMapTerminalClientHooks.Point point = hover.point();
        BridgeMapPoint vertex = new BridgeMapPoint(point.x(), point.y(), point.z());
        return hover.kind() == HoverKind.MAP
                ? PortableMapGeometryEditor.freeDrawingVertex(vertex) : vertex;
    }

    /**
     * Builds the hover for a selection in the given geometry, labelled with its name and
     * coordinates, or the coordinates alone when unnamed.
     */
    private HoverTarget geometryTarget(PortableMapGeometryEditor.Selection selection,
                                       BridgeMapData data,
                                       PortableMapTerminalClientHooks.Point anchor) {
        BridgeMapPoint location = selection.point();
        String name = PortableMapGeometryEditor.name(data, selection);
        PortableMapTerminalClientHooks.Point point = new PortableMapTerminalClientHooks.Point(
                anchor.dimension(), location.x(), location.y(), location.z());
        Component label = name.isBlank() ? Component.literal(point.compact())
                : Component.literal(name + " · " + point.compact());
        return new HoverTarget(HoverKind.GEOMETRY, point, -1, label, -1, selection);
    }

    private HoverTarget hoverTarget(BridgeMapGeometry.Viewport viewport,
                                    PortableMapTerminalClientHooks.Point anchor, double mouseX, double mouseY) {
        return hoverTarget(viewport, anchor, mouseX, mouseY, false);
    }

    /**
     * Finds what lies under the pointer. While editing, a chunk grid snap or a vertex snap wins
     * outright. Otherwise the nearest marker within 9 pixels is taken from favorites, the player,
     * the signal, channel entries and entities; a geometry hit beats it unless the marker is
     * strictly closer; and with no hit the raw map coordinate is returned after the settle delay,
     * or at once when resolveRawImmediately is set.
     */
    private HoverTarget hoverTarget(BridgeMapGeometry.Viewport viewport,
                                    PortableMapTerminalClientHooks.Point anchor, double mouseX, double mouseY,
                                    boolean resolveRawImmediately) {
        if (viewport == null || anchor.isEmpty() || !inside(mouseX, mouseY, left() + MAP_DRAW_X,
                top() + MAP_DRAW_Y, MAP_DRAW_WIDTH, MAP_DRAW_HEIGHT)) {
            resetRawHover();
            return null;
        }
        if (editingVertices()) {
            BridgeMapGeometry.WorldXZ grid = showChunkGrid
                    ? PortableMapChunkGrid.snap(viewport, mouseX, mouseY) : null;
            if (grid != null) return rawHover(viewport, anchor, mouseX, mouseY,
                    resolveRawImmediately, grid);
            BridgeMapPoint vertex = snappedDraftVertex(viewport, mouseX, mouseY);
            if (vertex != null) {
                PortableMapTerminalClientHooks.Point point = new PortableMapTerminalClientHooks.Point(
                        anchor.dimension(), vertex.x(), vertex.y(), vertex.z());
                return new HoverTarget(HoverKind.GEOMETRY, point, -1, Component.literal(point.compact()));
            }
        }
        HoverTarget best = null;
        // Squared snap radius, 81. Favorites accept equality, so one exactly 9 pixels away still
        // counts, and a later favorite at the same distance replaces an earlier one.
        double bestDistance = SNAP_RADIUS * SNAP_RADIUS;

        for (int index = 0; index < snapshot.favorites().size(); index++) {
            PortableMapTerminalClientHooks.Favorite favorite = snapshot.favorites().get(index);
            double distance = screenDistanceSquared(viewport, anchor, favorite.point(), mouseX, mouseY);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = new HoverTarget(HoverKind.FAVORITE, favorite.point(), index, favoriteTooltip(favorite));
            }
        }

        PortableMapTerminalClientHooks.Point self = liveSelf();
        double selfDistance = screenDistanceSquared(viewport, anchor, self, mouseX, mouseY);
        // The remaining candidates must be strictly closer, so a tie keeps the earlier candidate.
        if (selfDistance < bestDistance) {
            bestDistance = selfDistance;
            best = new HoverTarget(HoverKind.SELF, self, -1,
                    Component.translatable("gui.create_afn.portable_terminal.map.hover.self", self.compact()));
        }

        if (currentChannelVisible()) {
            PortableMapTerminalClientHooks.Point signal = effectiveSignalPoint();
            double signalDistance = screenDistanceSquared(viewport, anchor, signal, mouseX, mouseY);
            if (signalDistance < bestDistance) {
                bestDistance = signalDistance;
                best = new HoverTarget(HoverKind.SIGNAL, signal, -1,
                        Component.translatable("gui.create_afn.portable_terminal.map.hover.signal", signal.compact()));
            }

            if (!snapshot.receiving()) for (PortableMapTerminalClientHooks.PointEntry entry : snapshot.entries()) {
                double distance = screenDistanceSquared(viewport, anchor, entry.point(), mouseX, mouseY);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new HoverTarget(HoverKind.CHANNEL, entry.point(), -1,
                            Component.translatable("gui.create_afn.portable_terminal.map.hover.channel",
                                    entry.label().isBlank() ? "-" : entry.label(), entry.point().compact()));
                }
            }
        }
        ClientLevel level = minecraft == null ? null : minecraft.level;
        if (level != null && mapEntityMask != 0
                && anchor.dimension().equals(level.dimension().location().toString())) {
            for (MapEntityMarkers.Marker marker : BridgeMapEntityOverlay.sampleTerminal(
                    level, terminalId, sessionToken)) {
                if (!visibleEntity(marker)) continue;
                PortableMapTerminalClientHooks.Point point = new PortableMapTerminalClientHooks.Point(
                        anchor.dimension(), marker.x(), marker.y(), marker.z());
                double distance = screenDistanceSquared(viewport, anchor, point, mouseX, mouseY);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new HoverTarget(HoverKind.ENTITY, point, -1,
                            Component.translatable(marker.hostile()
                                    ? "gui.create_afn.portable_terminal.map.hover.hostile"
                                    : "gui.create_afn.portable_terminal.map.hover.entity", point.compact()),
                            marker.entityId());
                }
            }
        }

        // Geometry is tested in the editable copy first and the displayed copy second; only a hit
        // in the editable copy carries a selection, so received geometry can be hovered but not
        // edited.
        PortableMapGeometryEditor.Selection local = editingVertices() || snapshot.receiving()
                || !currentChannelVisible() ? null
                : PortableMapGeometryEditor.hit(editableGeometry, viewport, mouseX, mouseY, SNAP_RADIUS, false);
        PortableMapGeometryEditor.Selection received = editingVertices()
                || !currentChannelVisible() || local != null ? local
                : PortableMapGeometryEditor.hit(displayedGeometry, viewport, mouseX, mouseY, SNAP_RADIUS, false);
        // When nothing else is under the pointer, the other hit overload runs as a second pass.
        if (!editingVertices() && currentChannelVisible() && received == null && best == null) {
            if (!snapshot.receiving()) local = PortableMapGeometryEditor.hit(
                    editableGeometry, viewport, mouseX, mouseY, SNAP_RADIUS);
            received = local != null ? local
                    : PortableMapGeometryEditor.hit(displayedGeometry, viewport, mouseX, mouseY, SNAP_RADIUS);
        }
        if (received != null) {
            BridgeMapPoint location = received.point();
            BridgeMapGeometry.ScreenPoint selectedScreen = viewport.worldToScreen(location);
            double dx = mouseX - selectedScreen.x();
            double dy = mouseY - selectedScreen.y();
            // A marker closer than the geometry hit wins.
            if (best != null && dx * dx + dy * dy > bestDistance) return best;
            // The name is read from whichever copy produced the hit.
            BridgeMapData source = local != null ? editableGeometry : displayedGeometry;
            String name = PortableMapGeometryEditor.name(source, received);
            PortableMapTerminalClientHooks.Point point = new PortableMapTerminalClientHooks.Point(
                    anchor.dimension(), location.x(), location.y(), location.z());
            Component label = name.isBlank() ? Component.literal(point.compact())
                    : Component.literal(name + " · " + point.compact());
            return new HoverTarget(HoverKind.GEOMETRY, point, -1, label, -1, local);
        }
        // The raw coordinate under the pointer is only resolved after the pointer has been still
        // for a short time, instead of sampling every frame of motion.
        return best != null ? best
                : rawHover(viewport, anchor, mouseX, mouseY, resolveRawImmediately, null);
    }

    /**
     * Returns the map coordinate under the pointer once it has stayed on one sample for 100 ms,
     * then caches it until the sample, viewport object or dimension changes. Outside editing the
     * pointer is floored to whole pixels, so sub-pixel motion does not restart the wait.
     */
    private HoverTarget rawHover(BridgeMapGeometry.Viewport viewport,
                                 PortableMapTerminalClientHooks.Point anchor,
                                 double mouseX, double mouseY, boolean resolveImmediately,
                                 BridgeMapGeometry.WorldXZ snapped) {
        double sampleX = editingVertices() ? mouseX : Mth.floor(mouseX);
        double sampleY = editingVertices() ? mouseY : Mth.floor(mouseY);
        boolean changed = sampleX != rawHoverMouseX || sampleY != rawHoverMouseY
                || rawHoverViewport != viewport
                || !anchor.dimension().equals(rawHoverDimension);
        if (changed) {
            rawHoverMouseX = sampleX;
            rawHoverMouseY = sampleY;
            rawHoverViewport = viewport;
            rawHoverDimension = anchor.dimension();
            rawHoverStillSince = System.nanoTime();
            cachedRawHover = null;
            rawHoverResolved = false;
        }
        if (!resolveImmediately && !rawHoverResolved
                && System.nanoTime() - rawHoverStillSince < RAW_HOVER_SETTLE_NANOS) return null;
        if (rawHoverResolved) return cachedRawHover;
        PortableMapTerminalClientHooks.Point raw = pointFromWorld(anchor,
                snapped == null ? viewport.screenToWorld(mouseX, mouseY) : snapped);
        // An empty resolved point yields no hover, and that null result is cached as well.
        cachedRawHover = raw.isEmpty() ? null : new HoverTarget(HoverKind.MAP, raw, -1,
                Component.translatable("gui.create_afn.portable_terminal.map.hover.coordinate", raw.compact()));
        rawHoverResolved = true;
        return cachedRawHover;
    }

    /**
     * Forgets the raw hover so the next call restarts the settle wait.
     */
    private void resetRawHover() {
        rawHoverMouseX = Double.NaN;
        rawHoverMouseY = Double.NaN;
        rawHoverViewport = null;
        rawHoverDimension = "";
        cachedRawHover = null;
        rawHoverResolved = false;
    }

    private Component favoriteTooltip(PortableMapTerminalClientHooks.Favorite favorite) {
        String name = favorite.name().isBlank()
                ? Component.translatable("gui.create_afn.portable_terminal.map.favorite").getString() : favorite.name();
        return Component.translatable("gui.create_afn.portable_terminal.map.hover.favorite",
                name, favorite.point().compact());
    }

    /**
     * Rebuilds the hover for a favorite by index, or returns null when the index is out of range.
     */
    private HoverTarget hoverForFavorite(int index) {
        if (index < 0 || index >= snapshot.favorites().size()) return null;
        PortableMapTerminalClientHooks.Favorite favorite = snapshot.favorites().get(index);
        return new HoverTarget(HoverKind.FAVORITE, favorite.point(), index, favoriteTooltip(favorite));
    }

    /**
     * Squared screen distance from the pointer to a point; infinite when the point is off-screen,
     * in another dimension, or at the X and Z of the vertex being moved, so that vertex never
     * snaps to itself.
     */
    private double screenDistanceSquared(BridgeMapGeometry.Viewport viewport,
                                         PortableMapTerminalClientHooks.Point anchor,
                                         PortableMapTerminalClientHooks.Point point,
                                         double mouseX, double mouseY) {
        if (movingVertex != null && point != null
                && point.x() == movingVertex.point().x()
                && point.z() == movingVertex.point().z()) {
            return Double.POSITIVE_INFINITY;
        }
        BridgeMapGeometry.ScreenPoint screen = screenPoint(viewport, anchor, point);
        if (screen == null || !screen.inside()) return Double.POSITIVE_INFINITY;
        double dx = mouseX - screen.x();
        double dy = mouseY - screen.y();
        return dx * dx + dy * dy;
    }

    /**
     * Builds the right-click menu for what is under the pointer. A geometry hit in the editable
     * copy takes precedence; otherwise the hover is resolved immediately. Actions depend on
     * authorization, send mode, drafting state and target kind, and the menu is sized to its
     * longest label and kept inside the map.
     */
    private void openContextMenu(int mouseX, int mouseY) {
        PortableMapTerminalClientHooks.Point anchor = liveSelf();
        if (anchor.isEmpty()) anchor = effectiveSignalPoint();
        BridgeMapGeometry.Viewport viewport = displayedViewport(
                left() + MAP_DRAW_X, top() + MAP_DRAW_Y, anchor);
        PortableMapGeometryEditor.Selection geometry = snapshot.receiving()
                || !currentChannelVisible() ? null
                : PortableMapGeometryEditor.hit(
                editableGeometry, viewport, mouseX, mouseY, SNAP_RADIUS, false);
        HoverTarget target = geometry == null
                ? hoverTarget(viewport, anchor, mouseX, mouseY, true)
                : geometryTarget(geometry, editableGeometry, anchor);
        // No menu opens when there is no target or the target has no point.
        if (target == null || target.point().isEmpty()) return;
        ArrayList<ContextAction> actions = new ArrayList<>(10);
        boolean canWrite = snapshot.authorized();
        // Broadcasting needs edit rights, a mode that can send, and no drawing or move in
        // progress.
        boolean canBroadcast = canEditChannelValue() && mode.canSend() && !editingVertices();
        if (canBroadcast && PortableMapGeometryEditor.contentCount(editableGeometry) > 0) {
            actions.add(ContextAction.BROADCAST_GEOMETRY);
        }
        if (canWrite && target.geometry() != null) {
            actions.add(ContextAction.COLOR_GEOMETRY);
            actions.add(ContextAction.RENAME_GEOMETRY);
            if (canBroadcast) actions.add(ContextAction.BROADCAST_SELECTED_GEOMETRY);
            if (PortableMapGeometryEditor.canDeleteVertex(editableGeometry, target.geometry())) {
                actions.add(ContextAction.DELETE_VERTEX);
            }
            actions.add(ContextAction.DELETE_GEOMETRY);
        } else {
            if (canBroadcast) actions.add(ContextAction.BROADCAST_POINT);
            if (canWrite && mode.canSend() && snapshot.active()) {
                actions.add(ContextAction.DEACTIVATE);
            }
            // At most 16 favorites can be created.
            if (canWrite && target.kind() != HoverKind.FAVORITE
                    && snapshot.favorites().size() < 16) {
                actions.add(ContextAction.CREATE_FAVORITE);
            }
            if (canEditChannelValue() && !editableGeometry.isEmpty()) actions.add(ContextAction.CLEAR_GEOMETRY);
        }
        if (canWrite && target.kind() == HoverKind.FAVORITE) {
            actions.add(ContextAction.RENAME_FAVORITE);
            actions.add(ContextAction.DELETE_FAVORITE);
        }
        // Tracking needs a non-geometry target: an entity can be tracked, and otherwise tracking
        // self is offered when the player marker is within the snap radius.
        if (canBroadcast && target.geometry() == null) {
            if (target.kind() == HoverKind.ENTITY) actions.add(ContextAction.TRACK_ENTITY);
            else if (screenDistanceSquared(viewport, anchor, liveSelf(), mouseX, mouseY)
                    <= SNAP_RADIUS * SNAP_RADIUS) actions.add(ContextAction.TRACK_SELF);
        }
        if (canWrite && draftKind != null) {
            if (draftVertices.size() >= PortableMapGeometryEditor.minimumVertices(draftKind)) {
                actions.add(ContextAction.FINISH_SHAPE);
            }
            actions.add(ContextAction.CANCEL_SHAPE);
        }
        // The width is the widest label plus 12 pixels and the height 6 plus 14 per row, so three
        // actions give 48 pixels.
        int menuWidth = 1;
        for (ContextAction action : actions) {
            menuWidth = Math.max(menuWidth, font.width(actionLabel(action)) + 12);
        }
        int menuHeight = CONTEXT_PADDING * 2 + actions.size() * CONTEXT_ROW_HEIGHT;
        int mapLeft = left() + MAP_DRAW_X;
        int mapTop = top() + MAP_DRAW_Y;
        int x = Mth.clamp(mouseX, mapLeft + MAP_EDGE_PADDING,
                mapLeft + MAP_DRAW_WIDTH - MAP_EDGE_PADDING - menuWidth);
        int y = Mth.clamp(mouseY, mapTop + MAP_EDGE_PADDING,
                mapTop + MAP_DRAW_HEIGHT - MAP_EDGE_PADDING - menuHeight);
        // The menu keeps the geometry it was opened on, so executeContextAction can detect later
        // changes.
        contextMenu = new ContextMenu(x, y, menuWidth, List.copyOf(actions), target, editableGeometry);
    }

    private void drawContextMenu(GuiGraphics graphics, ContextMenu menu, int mouseX, int mouseY) {
        int height = menu.height();
        graphics.fill(menu.x(), menu.y(), menu.x() + menu.width(), menu.y() + height, MENU_EDGE);
        graphics.fill(menu.x() + 1, menu.y() + 1, menu.x() + menu.width() - 1, menu.y() + height - 1, MENU_FACE);
        int hovered = menu.rowAt(mouseX, mouseY);
        for (int index = 0; index < menu.actions().size(); index++) {
            int rowY = menu.y() + CONTEXT_PADDING + index * CONTEXT_ROW_HEIGHT;
            if (index == hovered) {
                graphics.fill(menu.x() + 2, rowY, menu.x() + menu.width() - 2,
                        rowY + CONTEXT_ROW_HEIGHT, MENU_HOVER);
            }
            graphics.drawString(font, actionLabel(menu.actions().get(index)), menu.x() + 6,
                    rowY + 3, MENU_TEXT, false);
        }
    }

    private Component actionLabel(ContextAction action) {
        return Component.translatable("gui.create_afn.portable_terminal.map.action." + action.key);
    }

    /**
     * Runs a menu action. If the selected part of the geometry differs from what it was when the
     * menu opened, the menu closes without acting, so no edit lands on shifted data.
     */
    private void executeContextAction(ContextAction action, ContextMenu menu) {
        if (action == null || menu == null) return;
        HoverTarget target = menu.target();
        if (target.geometry() != null && !PortableMapGeometryEditor.selected(
                editableGeometry, target.geometry()).equals(PortableMapGeometryEditor.selected(
                menu.geometry(), target.geometry()))) {
            contextMenu = null;
            return;
        }
        switch (action) {
            case FINISH_SHAPE -> finishDraft();
            case CANCEL_SHAPE -> cancelDraft();
            case RENAME_GEOMETRY -> beginGeometryRename(target.geometry(), menu.x(), menu.y());
            case COLOR_GEOMETRY -> {
                PortableMapGeometryEditor.Selection selection = target.geometry();
                if (selection != null && snapshot.authorized()) {
                    int color = PortableMapGeometryEditor.color(
                            editableGeometry, selection, CHANNEL_COLOR & 0x00ffffff);
                    UUID selectedChannel = terminalData == null
                            ? null : terminalData.selectedChannelId();
                    // The picker callback commits only while the selected channel is still the one
                    // the picker was opened for.
                    colorPicker = new BridgeColorPickerOverlay(color, CHANNEL_COLOR & 0x00ffffff, value -> {
                        if (terminalData != null && terminalData.selectedChannelId().equals(selectedChannel)) {
                            commitGeometry(PortableMapGeometryEditor.change(
                                    editableGeometry, selection, null, value, false));
                        }
                    });
                }
            }
            case DELETE_VERTEX -> commitGeometry(PortableMapGeometryEditor.deleteVertex(
                    editableGeometry, target.geometry()));
            case DELETE_GEOMETRY -> commitGeometry(PortableMapGeometryEditor.change(
                    editableGeometry, target.geometry(), null, null, true));
            case CREATE_FAVORITE -> submitFavorite(PortableMapTerminalClientHooks.Action.SAVE_FAVORITE, target.point(), "");
            case RENAME_FAVORITE -> beginRename(target.favoriteIndex(), menu.x(), menu.y());
            case DELETE_FAVORITE -> {
                if (target.favoriteIndex() >= 0 && target.favoriteIndex() < snapshot.favorites().size()) {
                    PortableMapTerminalClientHooks.Favorite favorite = snapshot.favorites().get(target.favoriteIndex());
                    submitFavorite(PortableMapTerminalClientHooks.Action.DELETE_FAVORITE, favorite.point(), favorite.name());
                }
            }
            case CLEAR_GEOMETRY -> {
                cancelDraft();
                commitGeometry(new BridgeMapData(List.of(), List.of(), List.of()));
            }
            case BROADCAST_GEOMETRY -> PortableMapTerminalClientHooks.submitMap(new PortableMapTerminalClientHooks.MapAction(
                    inventorySlot, PortableMapTerminalClientHooks.Action.ACTIVATE,
                    PortableMapTerminalClientHooks.Point.EMPTY, "", false, true));
            case BROADCAST_SELECTED_GEOMETRY -> broadcastGeometry(target.geometry());
            case BROADCAST_POINT -> broadcastFixed(target.point());
            // Tracking self sends a follow action and then an activation at the player's position,
            // showing that position as the signal in the meantime.
            case TRACK_SELF -> {
                PortableMapTerminalClientHooks.Point self = liveSelf();
                if (!self.isEmpty()) {
                    pendingPoint = self;
                    PortableMapTerminalClientHooks.submitMap(new PortableMapTerminalClientHooks.MapAction(
                            inventorySlot, PortableMapTerminalClientHooks.Action.FOLLOW_SELF, self, "", true, snapshot.active()));
                    PortableMapTerminalClientHooks.submitMap(new PortableMapTerminalClientHooks.MapAction(
                            inventorySlot, PortableMapTerminalClientHooks.Action.ACTIVATE, self, "", true, true));
                }
            }
            case TRACK_ENTITY -> {
                // Clearing pendingPoint lets the server's edit point show next.
                pendingPoint = PortableMapTerminalClientHooks.Point.EMPTY;
                PortableMapTerminalClientBridge.trackMapEntity(target.entityId());
            }
            case DEACTIVATE -> PortableMapTerminalClientHooks.submitMap(new PortableMapTerminalClientHooks.MapAction(
                    inventorySlot, PortableMapTerminalClientHooks.Action.DEACTIVATE,
                    PortableMapTerminalClientHooks.Point.EMPTY, "", false, false));
        }
        // Rename actions leave the menu to beginRename and beginGeometryRename, which clear it
        // themselves when the box opens.
        if (action != ContextAction.RENAME_FAVORITE && action != ContextAction.RENAME_GEOMETRY) {
            contextMenu = null;
        }
    }

    /**
     * Favorite actions need authorization and a non-empty point.
     */
    private void submitFavorite(PortableMapTerminalClientHooks.Action action,
                                PortableMapTerminalClientHooks.Point point, String name) {
        if (!snapshot.authorized() || point == null || point.isEmpty()) return;
        PortableMapTerminalClientHooks.submitMap(new PortableMapTerminalClientHooks.MapAction(inventorySlot,
                action, point, name, false, snapshot.active()));
    }

    /**
     * Broadcasts only the selected part, which becomes the channel value with activation forced.
     */
    private void broadcastGeometry(PortableMapGeometryEditor.Selection selection) {
        if (!snapshot.authorized() || !mode.canSend()) return;
        BridgeMapData selected = PortableMapGeometryEditor.selected(editableGeometry, selection);
        if (selected.isEmpty()) return;
        cancelDraft();
        commitGeometry(selected, true);
    }

    /**
     * Sets the channel to a fixed point and then activates it, showing the point locally until the
     * server replies.
     */
    private void broadcastFixed(PortableMapTerminalClientHooks.Point point) {
        if (!canEditChannelValue() || point == null || point.isEmpty()) return;
        pendingPoint = point;
        PortableMapTerminalClientHooks.submitMap(new PortableMapTerminalClientHooks.MapAction(inventorySlot,
                PortableMapTerminalClientHooks.Action.SET_POINT, point, "", false, snapshot.active()));
        PortableMapTerminalClientHooks.submitMap(new PortableMapTerminalClientHooks.MapAction(inventorySlot,
                PortableMapTerminalClientHooks.Action.ACTIVATE, point, "", false, true));
    }

    /**
     * Opens the rename box over the map for a favorite, clamped so the box and its hint line fit
     * inside the map, and focuses it with the cursor at the end of the text.
     */
    private void beginRename(int favoriteIndex, int preferredX, int preferredY) {
        if (!snapshot.authorized() || renameBox == null || favoriteIndex < 0
                || favoriteIndex >= snapshot.favorites().size()) return;
        PortableMapTerminalClientHooks.Favorite favorite = snapshot.favorites().get(favoriteIndex);
        renameFavoriteIndex = favoriteIndex;
        renameGeometry = null;
        renameBox.setMaxLength(16);
        renamePoint = favorite.point();
        contextMenu = null;
        int mapLeft = left() + MAP_DRAW_X;
        int mapTop = top() + MAP_DRAW_Y;
        int x = Mth.clamp(preferredX, mapLeft + MAP_EDGE_PADDING,
                mapLeft + MAP_DRAW_WIDTH - MAP_EDGE_PADDING - RENAME_WIDTH);
        // The 12 extra pixels below the box hold the hint line drawn by drawRenamePopup.
        int y = Mth.clamp(preferredY, mapTop + MAP_EDGE_PADDING,
                mapTop + MAP_DRAW_HEIGHT - MAP_EDGE_PADDING - RENAME_HEIGHT - 12);
        renameBox.setX(x);
        renameBox.setY(y);
        renameBox.setWidth(RENAME_WIDTH);
        renameBox.setValue(favorite.name());
        renameBox.visible = true;
        renameBox.setEditable(true);
        setFocused(renameBox);
        renameBox.setCursorPosition(renameBox.getValue().length());
    }

    /**
     * Opens the rename box for a geometry element with a 128-character limit, cancelling any
     * earlier rename first.
     */
    private void beginGeometryRename(PortableMapGeometryEditor.Selection selection,
                                     int preferredX, int preferredY) {
        if (!snapshot.authorized() || selection == null || renameBox == null) return;
        cancelRename();
        renameGeometry = selection;
        renameBox.setMaxLength(128);
        renamePoint = new PortableMapTerminalClientHooks.Point(liveSelf().dimension(),
                selection.point().x(), selection.point().y(), selection.point().z());
        contextMenu = null;
        int x = Mth.clamp(preferredX, left() + MAP_DRAW_X + MAP_EDGE_PADDING,
                left() + MAP_DRAW_X + MAP_DRAW_WIDTH - RENAME_WIDTH - MAP_EDGE_PADDING);
        int y = Mth.clamp(preferredY, top() + MAP_DRAW_Y + MAP_EDGE_PADDING,
                top() + MAP_DRAW_Y + MAP_DRAW_HEIGHT - RENAME_HEIGHT - 12 - MAP_EDGE_PADDING);
        renameBox.setX(x);
        renameBox.setY(y);
        renameBox.setWidth(RENAME_WIDTH);
        renameBox.setValue(PortableMapGeometryEditor.name(editableGeometry, selection));
        renameBox.visible = true;
        renameBox.setEditable(true);
        setFocused(renameBox);
        renameBox.setCursorPosition(renameBox.getValue().length());
    }

    private void drawRenamePopup(GuiGraphics graphics) {
        int x = renameBox.getX();
        int y = renameBox.getY();
        graphics.fill(x - 2, y - 2, x + renameBox.getWidth() + 2, y + RENAME_HEIGHT + 12, MENU_EDGE);
        graphics.fill(x - 1, y - 1, x + renameBox.getWidth() + 1, y + RENAME_HEIGHT + 11, MENU_FACE);
        graphics.drawString(font, Component.translatable("gui.create_afn.portable_terminal.map.rename_hint"),
                x + 2, y + RENAME_HEIGHT + 1, MENU_TEXT, false);
    }

    /**
     * Applies the rename: a geometry rename that fails to commit leaves the box open, and a
     * favorite rename is sent by point.
     */
    private void finishRename() {
        if (renameBox == null || !renameBox.visible || renamePoint.isEmpty()) return;
        if (renameGeometry != null) {
            if (!commitGeometry(PortableMapGeometryEditor.change(editableGeometry, renameGeometry,
                    renameBox.getValue(), null, false))) return;
        } else {
            submitFavorite(PortableMapTerminalClientHooks.Action.RENAME_FAVORITE, renamePoint, renameBox.getValue());
        }
        cancelRename();
    }

    private void cancelRename() {
        renameGeometry = null;
        renameFavoriteIndex = -1;
        renamePoint = PortableMapTerminalClientHooks.Point.EMPTY;
        if (renameBox != null) {
            renameBox.visible = false;
            renameBox.setEditable(false);
            // Focus is cleared only if the box still holds it.
            if (getFocused() == renameBox) setFocused(null);
        }
    }

    /**
     * Handles a click in priority order: pending channel switch, color picker, channel drawer,
     * closing the drawer, rename box, toolbar toggles, right-click menu, menu rows, creation
     * buttons, draft or move clicks, then a vertex move or a pan.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // An outstanding channel switch swallows every click until it resolves.
        if (pendingSelectedChannel != null) return true;
        // The color picker receives unscaled screen coordinates, matching how it is drawn.
        if (colorPicker != null) return colorPicker.mouseClicked(mouseX, mouseY, button);
        mouseX = toLogicalX(mouseX);
        mouseY = toLogicalY(mouseY);
        int mapLeft = left() + MAP_DRAW_X;
        int mapTop = top() + MAP_DRAW_Y;
        if (clickChannelDrawer(mouseX, mouseY, button)) return true;
        // A click on the map while the drawer is open only closes the drawer.
        if (channelDrawerOpen && inside(mouseX, mouseY, mapLeft, mapTop, MAP_DRAW_WIDTH, MAP_DRAW_HEIGHT)) {
            channelDrawerOpen = false;
            dragging = false;
            contextMenu = null;
            return true;
        }
        if (renameBox != null && renameBox.visible) {
            if (inside(mouseX, mouseY, renameBox.getX(), renameBox.getY(), renameBox.getWidth(), renameBox.getHeight())) {
                return super.mouseClicked(mouseX, mouseY, button);
            }
            // A click outside the box commits with the left button or cancels with another, and
            // then continues to be handled below.
            if (button == 0) finishRename();
            else cancelRename();
        }
        int entityToggle = entityToggleAt(mouseX, mouseY);
        if (contextMenu == null && entityToggle != 0) {
            if (button == 0) {
                dragging = false;
                lastVertexClick = null;
                if (entityToggle == ROTATE_BUTTON) rotateMap();
                else if (entityToggle == CHUNK_GRID_BUTTON) {
                    showChunkGrid = !showChunkGrid;
                    resetRawHover();
                } else {
                    mapEntityMask ^= entityToggle;
                    PortableMapTerminalClientBridge.setMapEntities(mapEntityMask);
                }
            }
            return true;
        }
        if (button == 1 && inside(mouseX, mouseY, mapLeft, mapTop, MAP_DRAW_WIDTH, MAP_DRAW_HEIGHT)) {
            dragging = false;
            lastVertexClick = null;
            if (movingVertex != null) cancelDraft();
            else openContextMenu(Mth.floor(mouseX), Mth.floor(mouseY));
            return true;
        }
        if (button == 0 && contextMenu != null) {
            int row = contextMenu.rowAt(mouseX, mouseY);
            if (row >= 0) {
                ContextMenu menu;
                menu = contextMenu;
                executeContextAction(menu.actions().get(row), menu);
                return true;
            }
            contextMenu = null;
        }
        PortableMapGeometryEditor.Kind creation = creationButtonAt(mouseX, mouseY);
        if (creation != null) {
            if (button == 0) beginDraft(creation);
            return true;
        }
        if (button == 0 && editingVertices()
                && inside(mouseX, mouseY, mapLeft, mapTop, MAP_DRAW_WIDTH, MAP_DRAW_HEIGHT)) {
            long now = System.nanoTime();
            double clickX = mouseX - lastDraftClickX;
            double clickY = mouseY - lastDraftClickY;
            // A second click within 300 ms and 4 pixels (16 squared) of the last one finishes a
            // line or area that already has enough vertices.
            boolean doubleClick = lastDraftClickNanos != 0L
                    && now - lastDraftClickNanos <= DOUBLE_CLICK_NANOS
                    && clickX * clickX + clickY * clickY <= 16D;
            if (draftKind != null && draftKind != PortableMapGeometryEditor.Kind.POINT
                    && doubleClick && draftVertices.size()
                    >= PortableMapGeometryEditor.minimumVertices(draftKind)) {
                finishDraft();
                return true;
            }
            PortableMapTerminalClientHooks.Point anchor = liveSelf();
            if (anchor.isEmpty()) anchor = effectiveSignalPoint();
            BridgeMapGeometry.Viewport viewport = displayedViewport(mapLeft, mapTop, anchor);
            // Resolves the hover at once, so the click uses the exact point under the pointer
            // rather than waiting on the settle delay.
            HoverTarget hover = hoverTarget(viewport, anchor, mouseX, mouseY, true);
            // While moving, a click drops the vertex at the hovered point.
            if (movingVertex != null) {
                if (hover != null && !hover.point().isEmpty()) {
                    finishVertexMove(draftVertex(hover));
                }
            } else if (hover != null && !hover.point().isEmpty()
                    && editableGeometry.allPoints().size() + draftVertices.size()
                    < 256) {
                // A repeat click on the same spot adds no duplicate consecutive vertex, and
                // placement stops once stored and draft vertices together reach 256.
                BridgeMapPoint vertex = draftVertex(hover);
                if (draftVertices.isEmpty() || !draftVertices.getLast().equals(vertex)) {
                    draftVertices.add(vertex);
                }
                // A point finishes on its single click; other kinds remember the click for
                // double-click detection.
                if (draftKind == PortableMapGeometryEditor.Kind.POINT) finishDraft();
                else {
                    lastDraftClickNanos = now;
                    lastDraftClickX = mouseX;
                    lastDraftClickY = mouseY;
                }
            }
            return true;
        }
        if ((button == 0 || button == 2)
                && inside(mouseX, mouseY, mapLeft, mapTop, MAP_DRAW_WIDTH, MAP_DRAW_HEIGHT)) {
            // A left click on editable geometry may start a vertex move; otherwise the left or
            // middle button starts a pan.
            if (button == 0 && canEditChannelValue() && !editableGeometry.isEmpty()) {
                PortableMapTerminalClientHooks.Point anchor = liveSelf();
                if (anchor.isEmpty()) anchor = effectiveSignalPoint();
                if (beginVertexMove(displayedViewport(mapLeft, mapTop, anchor),
                        mouseX, mouseY, System.nanoTime())) return true;
            } else lastVertexClick = null;
            dragging = true;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (colorPicker != null) return colorPicker.mouseReleased(mouseX, mouseY, button);
        // Releases that do not end a pan go to the widgets in logical coordinates.
        if ((button != 0 && button != 2) || !dragging) {
            return super.mouseReleased(toLogicalX(mouseX), toLogicalY(mouseY), button);
        }
        dragging = false;
        // Terrain is refreshed only after the drag ends, not on every frame of the drag.
        scheduleTerrainRefresh();
        persistViewport();
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button,
                                double dragX, double dragY) {
        if (pendingSelectedChannel != null) return true;
        if (colorPicker != null) return colorPicker.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        // Drag deltas are divided by uiScale to convert them into logical units.
        if ((button != 0 && button != 2) || !dragging) {
            return super.mouseDragged(toLogicalX(mouseX), toLogicalY(mouseY), button,
                    dragX / uiScale, dragY / uiScale);
        }
        // Any movement cancels a pending vertex double-click.
        if (dragX != 0D || dragY != 0D) lastVertexClick = null;
        panMap(dragX / uiScale, dragY / uiScale);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (pendingSelectedChannel != null) return true;
        if (colorPicker != null) return true;
        mouseX = toLogicalX(mouseX);
        mouseY = toLogicalY(mouseY);
        if (channelDrawerContains(mouseX, mouseY)) {
            // One scroll notch moves the list by one 22-pixel row.
            channelScroll = Mth.clamp(channelScroll - (int) Math.round(scrollY * CHANNEL_ROW_HEIGHT), 0,
                    maximumChannelScroll());
            return true;
        }
        if (inside(mouseX, mouseY, left() + MAP_DRAW_X, top() + MAP_DRAW_Y, MAP_DRAW_WIDTH, MAP_DRAW_HEIGHT)
                && scrollY != 0D) {
            // Scrolling up zooms in by 0.8 and scrolling down zooms out by 1.25, both about the
            // pointer.
            zoomMap(mouseX, mouseY, scrollY > 0D ? 0.8D : 1.25D);
            contextMenu = null;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the color picker is open it receives every key.
        if (colorPicker != null) return colorPicker.keyPressed(keyCode, scanCode, modifiers);
        if (renameBox != null && renameBox.visible) {
            // In the rename box, 257 or 335 commit, 256 cancels, and any other key reaches the
            // box.
            if (keyCode == 257 || keyCode == 335) finishRename();
            else if (keyCode == 256) cancelRename();
            else return super.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        if (draftKind != null && (keyCode == 257 || keyCode == 335)) {
            finishDraft();
            return true;
        }
        // 256 closes the innermost thing first: the context menu, then a draft or move, then the
        // screen.
        if (keyCode == 256) {
            if (contextMenu != null) contextMenu = null;
            else if (editingVertices()) cancelDraft();
            else onClose();
            return true;
        }
        // When embedded, the inventory key closes the host container.
        if (embedded && minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return colorPicker != null
                ? colorPicker.charTyped(codePoint, modifiers)
                : super.charTyped(codePoint, modifiers);
    }

    /**
     * Advances the per-tick timers: channel switch lock, optimistic geometry expiry, terrain
     * refresh delay, the deferred initial fit, a refresh request every 10 ticks, and the debounced
     * viewport save.
     */
    @Override
    public void tick() {
        super.tick();
        openTicks++;
        if (pendingSelectedChannel != null && --channelSwitchTicks <= 0) pendingSelectedChannel = null;
        // After 40 ticks without confirmation the optimistic geometry gives way to the stored
        // channel value.
        if (pendingGeometryValue != null && --pendingGeometryTicks <= 0) {
            pendingGeometryValue = null;
            if (terminalData != null) {
                editableGeometry = geometryFromValue(terminalData.rawValue());
                updateDisplayedGeometry();
            }
        }
        if (terrainRefreshDelayTicks > 0) terrainRefreshDelayTicks--;
        // If no snapshot triggered the fit, it is accepted here once the wait has passed.
        if (!initialFitComplete && receivedSnapshot && openTicks >= INITIAL_FIT_WAIT_TICKS && !manualViewport) {
            initialFitComplete = true;
            stableViewport = null;
            stableViewportDimension = "";
        }
        // Requests fresh map data from the server every 10 ticks.
        if (++refreshTicks >= REFRESH_PERIOD_TICKS) {
            refreshTicks = 0;
            PortableMapTerminalClientHooks.submitMap(new PortableMapTerminalClientHooks.MapAction(inventorySlot,
                    PortableMapTerminalClientHooks.Action.REFRESH,
                    PortableMapTerminalClientHooks.Point.EMPTY, "", false, snapshot.active()));
        }
        // Saves only after 10 ticks without a new change, since each change resets
        // viewportSaveTicks.
        if (viewportDirty && ++viewportSaveTicks >= REFRESH_PERIOD_TICKS) {
            viewportSaveTicks = 0;
            persistViewport();
        }
    }

    /**
     * Saves the viewport, then closes the host container when embedded and this screen otherwise.
     */
    @Override
    public void onClose() {
        persistViewport();
        if (embedded && minecraft != null && minecraft.player != null) minecraft.player.closeContainer();
        else super.onClose();
    }

    /**
     * Pans the target view by a logical drag delta: the delta is negated so the map follows the
     * pointer, scaled by world units per screen unit, and turned into world X and Z for the
     * current rotation. Example: at 2 world units per pixel a 10-pixel drag shifts the center by
     * 20 world units.
     */
    private void panMap(double deltaX, double deltaY) {
        PortableMapTerminalClientHooks.Point anchor = liveSelf();
        if (anchor.isEmpty()) anchor = effectiveSignalPoint();
        BridgeMapGeometry.Viewport viewport = displayedViewport(left() + MAP_DRAW_X, top() + MAP_DRAW_Y, anchor);
        if (viewport == null) return;
        // Once navigation is manual, the target span rather than the eased one sets the scale.
        double units = manualViewport && worldSpan > 0D ? worldSpan / Math.min(MAP_DRAW_WIDTH, MAP_DRAW_HEIGHT)
                : viewport.worldUnitsPerScreenUnit();
        double horizontal = -deltaX * units;
        double vertical = -deltaY * units;
        double targetCenterX = manualViewport ? viewCenterX : viewport.centerX();
        double targetCenterZ = manualViewport ? viewCenterZ : viewport.centerZ();
        double centerX = targetCenterX + BridgeMapGeometry.worldDeltaX(horizontal, vertical, rotation);
        double centerZ = targetCenterZ + BridgeMapGeometry.worldDeltaZ(horizontal, vertical, rotation);
        setManualViewport(viewport.screen(), centerX, centerZ, units);
    }

    /**
     * Zooms about the pointer: the world point under it is found in the target view, the scale is
     * multiplied and clamped, and the center shifts by the difference so the same world point
     * stays under the pointer. The scale runs from 32 to 60,000,000 world units across the
     * 240-pixel side, about 0.133 to 250,000 units per pixel.
     */
    private void zoomMap(double mouseX, double mouseY, double factor) {
        PortableMapTerminalClientHooks.Point anchor = liveSelf();
        if (anchor.isEmpty()) anchor = effectiveSignalPoint();
        BridgeMapGeometry.Viewport rendered = displayedViewport(left() + MAP_DRAW_X, top() + MAP_DRAW_Y, anchor);
        if (rendered == null) return;
        double targetUnits = manualViewport && worldSpan > 0D
                ? worldSpan / Math.min(MAP_DRAW_WIDTH, MAP_DRAW_HEIGHT)
                : rendered.worldUnitsPerScreenUnit();
        double targetCenterX = manualViewport ? viewCenterX : rendered.centerX();
        double targetCenterZ = manualViewport ? viewCenterZ : rendered.centerZ();
        BridgeMapGeometry.Viewport viewport = new BridgeMapGeometry.Viewport(
                rendered.screen(), targetCenterX, targetCenterZ, targetUnits, 0, rotation);
        BridgeMapGeometry.WorldXZ before = viewport.screenToWorld(mouseX, mouseY);
        double minimum = 32.0D / Math.min(MAP_DRAW_WIDTH, MAP_DRAW_HEIGHT);
        double maximum = 6E07D / Math.min(MAP_DRAW_WIDTH, MAP_DRAW_HEIGHT);
        double units = Mth.clamp(viewport.worldUnitsPerScreenUnit() * factor, minimum, maximum);
        BridgeMapGeometry.Viewport probe = new BridgeMapGeometry.Viewport(
                viewport.screen(), viewport.centerX(), viewport.centerZ(), units, 0, rotation);
        BridgeMapGeometry.WorldXZ after = probe.screenToWorld(mouseX, mouseY);
        setManualViewport(viewport.screen(),
                viewport.centerX() + before.x() - after.x(),
                viewport.centerZ() + before.z() - after.z(), units);
    }

    /**
     * Steps the rotation through 0 to 3, jumps the drawn view straight to the target without
     * easing, and stores the rotation on the server.
     */
    private void rotateMap() {
        PortableMapTerminalClientHooks.Point anchor = liveSelf();
        if (anchor.isEmpty()) anchor = effectiveSignalPoint();
        BridgeMapGeometry.Viewport viewport = displayedViewport(left() + MAP_DRAW_X, top() + MAP_DRAW_Y, anchor);
        if (viewport == null) return;
        // + binds tighter than &, so this is (rotation + 1) & 3 and 3 wraps to 0.
        rotation = rotation + 1 & 3;
        double units = manualViewport && worldSpan > 0D ? worldSpan / Math.min(MAP_DRAW_WIDTH, MAP_DRAW_HEIGHT)
                : viewport.worldUnitsPerScreenUnit();
        double centerX = manualViewport ? viewCenterX : viewport.centerX();
        double centerZ = manualViewport ? viewCenterZ : viewport.centerZ();
        setManualViewport(viewport.screen(), centerX, centerZ, units);
        resetRenderedViewport(viewport.screen());
        PortableMapTerminalClientHooks.submitMap(new PortableMapTerminalClientHooks.MapAction(inventorySlot,
                PortableMapTerminalClientHooks.Action.SET_MAP_ROTATION,
                PortableMapTerminalClientHooks.Point.EMPTY, "", false, snapshot.active(), rotation));
    }

    /**
     * Sets the target view and marks it manual, clamping the center to ±30,000,000 and the span to
     * 32 .. 60,000,000. An existing drawn viewport starts easing toward the target, with its frame
     * clock restarted only if it had been settled.
     */
    private void setManualViewport(BridgeMapGeometry.ScreenRect screen, double centerX, double centerZ, double units) {
        double bound = 3E07D;
        viewCenterX = Mth.clamp(centerX, -bound, bound);
        viewCenterZ = Mth.clamp(centerZ, -bound, bound);
        worldSpan = Mth.clamp(units * Math.min(MAP_DRAW_WIDTH, MAP_DRAW_HEIGHT),
                32.0D, 6E07D);
        manualViewport = true;
        initialFitComplete = true;
        if (stableViewport == null) resetRenderedViewport(screen);
        else {
            if (renderedViewportSettled) {
                lastViewportFrameNanos = System.nanoTime();
            }
            renderedViewportSettled = false;
        }
        viewportDirty = true;
        viewportSaveTicks = 0;
        scheduleTerrainRefresh();
    }

    /**
     * Sends the viewport to the server after a manual change; the dimension comes from the drawn
     * viewport or, failing that, from the player or the snapshot.
     */
    private void persistViewport() {
        if (!viewportDirty || !manualViewport || stableViewport == null) return;
        String dimension = stableViewportDimension;
        if (dimension == null || dimension.isEmpty()) {
            PortableMapTerminalClientHooks.Point self = liveSelf();
            dimension = self.isEmpty() ? snapshot.self().dimension() : self.dimension();
        }
        if (dimension == null || dimension.isEmpty()
                || worldSpan < 32.0D) return;
        // Local terminal data is not changed here; the server stores the viewport.
        PortableMapTerminalClientHooks.submitMap(new PortableMapTerminalClientHooks.MapAction(inventorySlot,
                PortableMapTerminalClientHooks.Action.SET_MAP_VIEWPORT,
                PortableMapTerminalClientHooks.Point.EMPTY, "", false, snapshot.active(),
                rotation, dimension, viewCenterX, viewCenterZ, worldSpan));
        viewportDirty = false;
    }

    /**
     * Returns the viewport to draw this frame. A dimension change restores the stored viewport for
     * that dimension or falls back to automatic fitting. The viewport is rebuilt when missing,
     * when the map rectangle moved or when the rotation changed; otherwise a manual view eases one
     * step toward its target.
     */
    private BridgeMapGeometry.Viewport mapViewport(int mapLeft, int mapTop, PortableMapTerminalClientHooks.Point anchor) {
        if (anchor == null || anchor.isEmpty()) return null;
        BridgeMapGeometry.ScreenRect screen = new BridgeMapGeometry.ScreenRect(
                mapLeft, mapTop, mapLeft + MAP_DRAW_WIDTH, mapTop + MAP_DRAW_HEIGHT);
        boolean screenChanged = stableViewport == null || !stableViewport.screen().equals(screen);
        boolean dimensionChanged = !anchor.dimension().equals(stableViewportDimension);
        if (dimensionChanged) {
            displayedTerrainRaster = null;
            displayedTerrainDimension = anchor.dimension();
            boolean restore = persistedViewportAvailable
                    && anchor.dimension().equals(persistedViewportDimension);
            if (restore) {
                viewCenterX = persistedViewportCenterX;
                viewCenterZ = persistedViewportCenterZ;
                worldSpan = persistedViewportWorldSpan;
            }
            manualViewport = restore;
            // Without a restore, initialFitComplete stays false until a snapshot has arrived, so a
            // later snapshot or tick can still clear stableViewport and refit.
            initialFitComplete = restore || receivedSnapshot;
            initialFitIncludedChannel = false;
            stableViewport = null;
            lastViewportFrameNanos = 0L;
        }
        if (stableViewport == null || screenChanged || stableViewport.rotation() != rotation) {
            stableViewport = manualViewport && worldSpan > 0D
                    ? targetViewport(screen) : computeInitialViewport(screen, anchor);
            lastViewportFrameNanos = System.nanoTime();
            renderedViewportSettled = true;
        } else if (manualViewport) advanceRenderedViewport(screen);
        stableViewportDimension = anchor.dimension();
        return stableViewport;
    }

    /**
     * Returns the viewport used by the preceding render. A mouse click does not rerun
     * {@link #render}, so hit testing, hover and context-menu projection use the same cached
     * interpolated viewport as drawing.
     */
    private BridgeMapGeometry.Viewport displayedViewport(int mapLeft, int mapTop,
                                                         PortableMapTerminalClientHooks.Point anchor) {
        if (anchor == null || anchor.isEmpty()) return null;
        BridgeMapGeometry.ScreenRect screen = new BridgeMapGeometry.ScreenRect(
                mapLeft, mapTop, mapLeft + MAP_DRAW_WIDTH, mapTop + MAP_DRAW_HEIGHT);
        if (stableViewport != null && stableViewport.screen().equals(screen)
                && anchor.dimension().equals(stableViewportDimension)) return stableViewport;
        // No usable cached viewport yet; build it now.
        return mapViewport(mapLeft, mapTop, anchor);
    }

    private BridgeMapGeometry.Viewport targetViewport(BridgeMapGeometry.ScreenRect screen) {
        return new BridgeMapGeometry.Viewport(
                screen, viewCenterX, viewCenterZ,
                worldSpan / Math.min(MAP_DRAW_WIDTH, MAP_DRAW_HEIGHT), 0, rotation);
    }

    /**
     * Eases the drawn view toward the target with blend 1 - exp(-12 t), t being seconds since the
     * last frame capped at 0.1; at 60 frames per second blend is about 0.18, and a 0.1 s stall
     * gives about 0.70. It settles once the center is within 1% of a target pixel and the span
     * within a relative 1e-5.
     */
    private void advanceRenderedViewport(BridgeMapGeometry.ScreenRect screen) {
        if (stableViewport == null) return;
        if (renderedViewportSettled) return;
        long now = System.nanoTime();
        // A zero frame time means no previous frame and counts as one 60th of a second.
        double elapsed = lastViewportFrameNanos == 0L ? 1D / 60D
                : Math.min(0.1D, Math.max(0D, (now - lastViewportFrameNanos) / 1_000_000_000D));
        lastViewportFrameNanos = now;
        // Exponential approach towards the target viewport.
        double blend = 1D - Math.exp(-12D * elapsed);
        double currentSpan = stableViewport.worldUnitsPerScreenUnit()
                * Math.min(MAP_DRAW_WIDTH, MAP_DRAW_HEIGHT);
        double centerTolerance = Math.max(1e-5D, worldSpan / Math.min(MAP_DRAW_WIDTH, MAP_DRAW_HEIGHT) * 0.01D);
        double spanTolerance = Math.max(1e-5D, worldSpan * 1e-5D);
        boolean centered = Math.abs(stableViewport.centerX() - viewCenterX) <= centerTolerance
                && Math.abs(stableViewport.centerZ() - viewCenterZ) <= centerTolerance;
        boolean scaled = Math.abs(currentSpan - worldSpan) <= spanTolerance;
        if (centered && scaled) {
            resetRenderedViewport(screen);
            return;
        }
        double centerX = Mth.lerp(blend, stableViewport.centerX(), viewCenterX);
        double centerZ = Mth.lerp(blend, stableViewport.centerZ(), viewCenterZ);
        double span = Mth.lerp(blend, currentSpan, worldSpan);
        stableViewport = new BridgeMapGeometry.Viewport(
                screen, centerX, centerZ,
                span / Math.min(MAP_DRAW_WIDTH, MAP_DRAW_HEIGHT), 0, rotation);
    }

    private void resetRenderedViewport(BridgeMapGeometry.ScreenRect screen) {
        stableViewport = targetViewport(screen);
        lastViewportFrameNanos = System.nanoTime();
        renderedViewportSettled = true;
    }

    /**
     * Fits the view to the bounding box of the anchor, the signal, channel entries when not
     * receiving, and displayed geometry in the same dimension, filling 82% of the map and spanning
     * at least 32 units. Odd rotations swap which world axis runs across the screen. Example:
     * anchor (0, 0) and signal (364, 100) give 364 / 364.08 ≈ 1.0 units per pixel, a span of about
     * 240 and center (182, 50).
     */
    private BridgeMapGeometry.Viewport computeInitialViewport(BridgeMapGeometry.ScreenRect screen,
                                                              PortableMapTerminalClientHooks.Point anchor) {
        double[] bounds = { anchor.x(), anchor.x(), anchor.z(), anchor.z() };
        include(bounds, anchor, effectiveSignalPoint());
        if (!snapshot.receiving()) for (PortableMapTerminalClientHooks.PointEntry entry : snapshot.entries()) {
            include(bounds, anchor, entry.point());
        }
        for (BridgeMapData.NamedPoint point : displayedGeometry.allPoints()) {
            include(bounds, anchor, new PortableMapTerminalClientHooks.Point(
                    anchor.dimension(), point.point().x(), point.point().y(), point.point().z()));
        }
        double xRange = bounds[1] - bounds[0];
        double zRange = bounds[3] - bounds[2];
        double horizontalRange = (rotation & 1) == 0 ? xRange : zRange;
        double verticalRange = (rotation & 1) == 0 ? zRange : xRange;
        double units = Math.max(32.0D / Math.min(MAP_DRAW_WIDTH, MAP_DRAW_HEIGHT),
                Math.max(horizontalRange / (MAP_DRAW_WIDTH * 0.82D),
                        verticalRange / (MAP_DRAW_HEIGHT * 0.82D)));
        viewCenterX = bounds[0] + xRange * 0.5D;
        viewCenterZ = bounds[2] + zRange * 0.5D;
        worldSpan = Mth.clamp(units * Math.min(MAP_DRAW_WIDTH, MAP_DRAW_HEIGHT),
                32.0D, 6E07D);
        // Records whether this fit could see authoritative channel points, which acceptSnapshot
        // uses to decide on a single refit.
        initialFitIncludedChannel = authoritativeSnapshotReceived && hasChannelPoint(snapshot);
        return new BridgeMapGeometry.Viewport(
                screen, viewCenterX, viewCenterZ,
                worldSpan / Math.min(MAP_DRAW_WIDTH, MAP_DRAW_HEIGHT), 0, rotation);
    }

    /**
     * Grows the box [minX, maxX, minZ, maxZ] by a point only when it shares the anchor's
     * dimension.
     */
    private static void include(double[] bounds, PortableMapTerminalClientHooks.Point anchor,
                                PortableMapTerminalClientHooks.Point point) {
        if (!sameDimension(anchor, point)) return;
        bounds[0] = Math.min(bounds[0], point.x());
        bounds[1] = Math.max(bounds[1], point.x());
        bounds[2] = Math.min(bounds[2], point.z());
        bounds[3] = Math.max(bounds[3], point.z());
    }

    /**
     * The player's live position in the current level, or the snapshot's self point when there is
     * no player or level.
     */
    private PortableMapTerminalClientHooks.Point liveSelf() {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null && client.level != null) {
            return new PortableMapTerminalClientHooks.Point(client.level.dimension().location().toString(),
                    client.player.getX(), client.player.getY(), client.player.getZ());
        }
        return snapshot.self();
    }

    /**
     * Point shown as the channel signal: none while receiving or while a geometry edit is pending,
     * the player when tracking self, otherwise the locally set point or the server's edit point.
     */
    private PortableMapTerminalClientHooks.Point effectiveSignalPoint() {
        if (snapshot.receiving() || pendingGeometryValue != null) {
            return PortableMapTerminalClientHooks.Point.EMPTY;
        }
        return snapshot.trackingSelf() ? liveSelf()
                : !pendingPoint.isEmpty() ? pendingPoint : snapshot.editPoint();
    }

    private BridgeMapGeometry.ScreenPoint screenPoint(BridgeMapGeometry.Viewport viewport,
                                                      PortableMapTerminalClientHooks.Point anchor,
                                                      PortableMapTerminalClientHooks.Point point) {
        return viewport == null || !sameDimension(anchor, point) ? null
                : viewport.worldToScreen(point.x(), point.z());
    }

    /**
     * Turns a world X and Z into a full point, resolving the height with a fallback of the moving
     * vertex's height, then the current signal's height in the same dimension, then the anchor's.
     */
    private PortableMapTerminalClientHooks.Point pointFromWorld(
            PortableMapTerminalClientHooks.Point anchor, BridgeMapGeometry.WorldXZ selected) {
        PortableMapTerminalClientHooks.Point prior = effectiveSignalPoint();
        double fallbackY = movingVertex != null ? movingVertex.point().y()
                : sameDimension(anchor, prior) ? prior.y() : anchor.y();
        BridgeMapPoint resolved = BridgeMapHeightResolver.resolve(
                Minecraft.getInstance().level, selected.x(), selected.z(), fallbackY);
        return new PortableMapTerminalClientHooks.Point(anchor.dimension(),
                resolved.x(), resolved.y(), resolved.z());
    }

    /**
     * Falls back to the stack's stored mode until terminal data exists.
     */
    private boolean configuredReceiveCapable() {
        return terminalData != null ? terminalData.mode().canReceive()
                : PortableMapTerminalData.from(stack).mode().canReceive();
    }

    /**
     * True when any channel entry or the edit point is non-empty.
     */
    private static boolean hasVisibleSignal(PortableMapTerminalClientHooks.MapSnapshot snapshot) {
        if (snapshot == null) return false;
        for (PortableMapTerminalClientHooks.PointEntry entry : snapshot.entries()) {
            if (entry != null && entry.point() != null && !entry.point().isEmpty()) return true;
        }
        return !snapshot.editPoint().isEmpty();
    }

    /** Returns whether the channel data contains at least one usable coordinate. */
    private static boolean hasChannelPoint(PortableMapTerminalClientHooks.MapSnapshot snapshot) {
        if (snapshot == null || snapshot.entries() == null) return false;
        for (PortableMapTerminalClientHooks.PointEntry entry : snapshot.entries()) {
            if (entry == null || entry.point() == null || entry.point().isEmpty()) continue;
            PortableMapTerminalClientHooks.Point point = entry.point();
            if (Double.isFinite(point.x()) && Double.isFinite(point.z())) return true;
        }
        return false;
    }

    /**
     * Both points must be non-null, non-empty and name the same dimension.
     */
    private static boolean sameDimension(PortableMapTerminalClientHooks.Point first,
                                         PortableMapTerminalClientHooks.Point second) {
        return first != null && second != null && !first.isEmpty() && !second.isEmpty()
                && first.dimension().equals(second.dimension());
    }

    @Override public boolean isPauseScreen() { return false; }

    /**
     * Centers the scaled panel on the screen; init shows a worked example.
     */
    private int left() { return Math.round((width - PANEL_WIDTH * uiScale) / 2F); }
    private int top() { return Math.round((height - PANEL_HEIGHT * uiScale) / 2F); }

    /**
     * Inverse of the render scale about the panel's top-left corner, mapping screen coordinates to
     * logical ones.
     */
    private double toLogicalX(double mouseX) {
        return left() + (mouseX - left()) / uiScale;
    }

    private double toLogicalY(double mouseY) {
        return top() + (mouseY - top()) / uiScale;
    }

    /**
     * Half-open rectangle test: the right and bottom edges are excluded.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private enum MarkerStyle { SELF, CHANNEL, FAVORITE, SIGNAL }

    /**
     * MAP is a raw coordinate; the other kinds name the marker or geometry that was hit.
     */
    private enum HoverKind { MAP, SELF, CHANNEL, FAVORITE, SIGNAL, ENTITY, GEOMETRY }
    /**
     * Each key is appended to a shared translation prefix to label its menu row.
     */
    private enum ContextAction {
        FINISH_SHAPE("finish_shape"), CANCEL_SHAPE("cancel_shape"),
        RENAME_GEOMETRY("rename_geometry"), COLOR_GEOMETRY("color_geometry"),
        DELETE_VERTEX("delete_vertex"), DELETE_GEOMETRY("delete_geometry"),
        CREATE_FAVORITE("create_favorite"), RENAME_FAVORITE("rename_favorite"),
        DELETE_FAVORITE("delete_favorite"), CLEAR_GEOMETRY("clear"),
        BROADCAST_GEOMETRY("broadcast_geometry"),
        BROADCAST_SELECTED_GEOMETRY("broadcast_selected_geometry"),
        BROADCAST_POINT("broadcast"), TRACK_SELF("track_self"),
        TRACK_ENTITY("track_entity"), DEACTIVATE("deactivate");

        private final String key;

        ContextAction(String key) { this.key = key; }
    }

    /**
     * What the pointer is over: favoriteIndex is -1 unless a favorite, entityId is -1 unless an
     * entity, and geometry is set only for hits in the editable copy.
     */
    private record HoverTarget(HoverKind kind, PortableMapTerminalClientHooks.Point point,
                               int favoriteIndex, Component tooltip, int entityId,
                               PortableMapGeometryEditor.Selection geometry) {
        /**
         * The shorter forms default the entity id to -1 and the geometry selection to null.
         */
        HoverTarget(HoverKind kind, PortableMapTerminalClientHooks.Point point,
                    int favoriteIndex, Component tooltip) {
            this(kind, point, favoriteIndex, tooltip, -1, null);
        }
        HoverTarget(HoverKind kind, PortableMapTerminalClientHooks.Point point,
                    int favoriteIndex, Component tooltip, int entityId) {
            this(kind, point, favoriteIndex, tooltip, entityId, null);
        }
    }

    /**
     * An open context menu: its position, width, actions, target, and the geometry it was built
     * against.
     */
    private record ContextMenu(int x, int y, int width, List<ContextAction> actions,
                               HoverTarget target, BridgeMapData geometry) {
        int height() { return CONTEXT_PADDING * 2 + actions.size() * CONTEXT_ROW_HEIGHT; }
        /**
         * Returns the action row under the pointer, excluding the 1-pixel border and the padding,
         * or -1. Example: 20 pixels below the menu top gives (20 - 3) / 14 = row 1.
         */
        int rowAt(double mouseX, double mouseY) {
            if (!inside(mouseX, mouseY, x + 1, y + CONTEXT_PADDING,
                    width - 2, actions.size() * CONTEXT_ROW_HEIGHT)) return -1;
            int row = (int) ((mouseY - y - CONTEXT_PADDING) / CONTEXT_ROW_HEIGHT);
            return row >= 0 && row < actions.size() ? row : -1;
        }
    }

    /** Geometry of another channel, drawn as its own layer. */
    private record GeometryLayer(UUID channelId, BridgeMapData data, boolean active) {}

    /**
     * First click of a possible vertex double-click: which vertex, where, and when.
     */
    private record VertexClick(PortableMapGeometryEditor.Selection selection,
                               double x, double y, long time) {}
}
