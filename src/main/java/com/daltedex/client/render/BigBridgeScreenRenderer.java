package com.daltedex.client.render;

import com.daltedex.bridge.BigBridgeScreenLayout;
import com.daltedex.bridge.BridgeBlockEntity;
import com.daltedex.bridge.BridgeMapGeometry;
import com.daltedex.bridge.MapEntityMarkers;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeLogisticsPresets;
import com.daltedex.bridge.model.BridgeMapData;
import com.daltedex.bridge.model.BridgeMapFavorite;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.BridgeScreenPalette;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.StockDisplayPayload;
import com.daltedex.client.BridgeWorldMapInput;
import com.daltedex.client.map.BridgeMapEntityOverlay;
import com.daltedex.client.map.BridgeMapTerrainSource;
import com.daltedex.client.map.MapMarkerGlyphs;
import com.daltedex.client.screen.PagerAvatarRenderer;
import com.daltedex.logistics.DisplayItemResolver;
import com.daltedex.pager.PagerMessage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only renderer; nothing here holds per-instance state, and all mutable state is in the
 * static fields and caches below.
 */
public final class BigBridgeScreenRenderer {
    /**
     * Packed full-bright light value (block and sky light both at maximum), so the screen face
     * draws at the same brightness regardless of world lighting.
     */
    private static final int LIGHT = 0x00F000F0;
    /**
     * Depth of the full-face background used by the adaptive layout; other layers use their own
     * nearby z values so they do not fight with it.
     */
    static final float FACE_Z = 0.0578F;
    /**
     * Plain white texture, so solid rectangles can go through RenderType.text and take their
     * colour from vertex colour only.
     */
    private static final ResourceLocation WHITE_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    /**
     * Palette for the view currently being drawn; renderScreenLayers overwrites it before anything
     * else, and every helper reads it instead of taking a palette argument.
     */
    private static BridgeScreenPalette.Palette activePalette = BridgeScreenPalette.Palette.DEFAULT;

    /**
     * Precomputed unit-circle points for the gauge track: with 12 segments this is 13 points from
     * 150 degrees down to 30 degrees in 10-degree steps.
     */
    private static final float[][] GAUGE_ARC = createGaugeArc(12);
    /**
     * Depth for button frames drawn by drawPixelButton.
     */
    private static final float CONTROL_Z = 0.0565F;
    /**
     * Depth for map marker glyphs and favourite squares.
     */
    private static final float MARKER_Z = 0.0561F;
    /**
     * Entry limit shared by both LRU caches below.
     */
    private static final int MAX_WORLD_NAMES = 128;
    /**
     * Access-ordered LinkedHashMap (third constructor argument true) used as an LRU cache from a
     * logistics statement to its joined address text; removeEldestEntry evicts the least recently
     * used entry once a put makes the size 129.
     */
    private static final Map<String, String> LOGISTICS_ADDRESSES =
            new LinkedHashMap<>(MAX_WORLD_NAMES, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > MAX_WORLD_NAMES;
                }
            };
    /**
     * Same LRU scheme for parsed dialogue content. Because access order makes get() reorder the
     * map, dialogueContent guards reads as well as writes with this map's monitor.
     */
    private static final Map<String, PagerMessage.ParsedContent> DIALOGUE_CONTENT =
            new LinkedHashMap<>(MAX_WORLD_NAMES, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, PagerMessage.ParsedContent> eldest) {
                    return size() > MAX_WORLD_NAMES;
                }
            };
    /**
     * One piece of a laid-out dialogue row. left and width are in u units measured from the row's
     * start, so renderDialogueContent can shift a whole row when centring it.
     */
    private sealed interface DialoguePart permits DialogueText, DialogueStock {
        double left();
        double width();
    }

    /**
     * A run of text placed at a fixed offset within its row.
     */
    private record DialogueText(String text, double left, double width) implements DialoguePart {
    }

    /**
     * An inline stock item: icon plus amount badge, occupying width u units.
     */
    private record DialogueStock(StockDisplayPayload.Entry entry, double left, double width) implements DialoguePart {
    }

    /**
     * Precomputed layout for one dialogue message. Horizontal fields are u offsets from the
     * message area's left edge; vertical fields are v offsets from the card's own top, so
     * renderDialogueCard only adds the scroll position. height is the vertical space the card
     * takes in the list and, in history mode, includes a gap below the bubble.
     */
    record DialogueCard(
            PagerMessage message,
            List<List<DialoguePart>> lines,
            double height,
            double bubbleLeft,
            double bubbleWidth,
            double bubbleHeight,
            double textLeft,
            double textWidth,
            double avatarLeft,
            double avatarSide,
            double nameHeight,
            double nameTop,
            double avatarTop,
            double bodyTop,
            double rowHeight,
            boolean centeredStack
    ) {
    }

    /**
     * Scroll and layout state per block entity, then per channel. Weak keys let an entry be
     * collected once nothing else holds the block entity, so the map does not keep removed bridges
     * alive.
     */
    private static final Map<BridgeBlockEntity, Map<UUID, DialogueViewport>> DIALOGUE_VIEWPORTS =
            new WeakHashMap<>();
    /**
     * Key used when no channel id is supplied, and the channel id given to messages synthesized
     * from a plain text value.
     */
    private static final UUID LEGACY_DIALOGUE_CHANNEL = new UUID(0L, 0L);

    /**
     * Cached card layout plus scroll position for one bridge channel. The layout inputs (messages,
     * size, aspect, row height, flags) are stored so renderDialogue can tell whether a re-layout
     * is needed; distanceFromBottom is 0 when the newest message is at the bottom and grows up to
     * maxScroll while reading older messages.
     */
    private static final class DialogueViewport {
        private List<PagerMessage> messages = List.of();
        private List<DialogueCard> cards = List.of();
        private double width;
        private double height;
        private double aspect;
        private double rowHeight;
        private double contentHeight;
        private double maxScroll;
        private double distanceFromBottom;
        private boolean showAvatar;
        private boolean showSender;
        private boolean latestOnly;
    }

    /**
     * Rectangles used by one screen layout. In adaptive mode mapWidth and mapHeight are the
     * physical screen size (floored at 0.01); in fixed mode they are the fixed map coordinate
     * size.
     */
    private record ScreenGeometry(
            BigBridgeScreenLayout.Rect title,
            BigBridgeScreenLayout.Rect state,
            BigBridgeScreenLayout.Rect content,
            BigBridgeScreenLayout.Rect mapArea,
            BigBridgeScreenLayout.Rect booleanSwitch,
            BigBridgeScreenLayout.Rect[] mapButtons,
            boolean adaptive,
            double mapWidth,
            double mapHeight
    ) {
        /**
         * Fixed panel: every rectangle is a layout constant, except the map buttons, which depend
         * on which map capabilities the mask enables.
         */
        static ScreenGeometry fixed(int mapCapabilities) {
            return new ScreenGeometry(BigBridgeScreenLayout.TITLE, BigBridgeScreenLayout.HEADER_STATE,
                    BigBridgeScreenLayout.CONTENT, BigBridgeScreenLayout.MAP_AREA,
                    BigBridgeScreenLayout.BOOLEAN_SWITCH,
                    BigBridgeScreenLayout.mapButtons(mapCapabilities), false,
                    BigBridgeScreenLayout.MAP_COORD_WIDTH, BigBridgeScreenLayout.MAP_COORD_HEIGHT);
        }

        /**
         * Adaptive screen: rectangles are derived from the physical width and height, with the
         * aspect ratio and the shorter side passed to the layout helpers so controls keep a
         * sensible physical size.
         */
        static ScreenGeometry adaptive(
                double width,
                double height,
                int mapCapabilities,
                boolean showName,
                boolean showIdle
        ) {
            BigBridgeScreenLayout.Rect map = BigBridgeScreenLayout.adaptiveMapArea();
            // Both sides are floored at 1.0E-4 so a zero or negative size cannot divide by zero.
            double aspect = Math.max(1.0E-4D, width) / Math.max(1.0E-4D, height);
            return new ScreenGeometry(BigBridgeScreenLayout.ADAPTIVE_TITLE,
                    BigBridgeScreenLayout.adaptiveStateArea(aspect, Math.min(width, height)),
                    BigBridgeScreenLayout.adaptiveContent(showName, showIdle), map,
                    BigBridgeScreenLayout.adaptiveBooleanSwitch(aspect),
                    BigBridgeScreenLayout.adaptiveMapButtons(map, aspect, Math.min(width, height), mapCapabilities),
                    true, Math.max(0.01D, width), Math.max(0.01D, height));
        }

        /**
         * Width-to-height ratio of the map canvas, with the same divide-by-zero guards.
         */
        double aspect() {
            return Math.max(1.0E-4D, mapWidth) / Math.max(1.0E-4D, mapHeight);
        }

        /**
         * Ratio used to turn a v-sized length into the matching u width; the fixed panel uses a
         * constant ratio instead of its coordinate size.
         */
        double physicalAspect() {
            return adaptive ? aspect() : 1.0433884297520661D;
        }

        /**
         * Shorter physical side, used to scale controls on large screens; the fixed panel counts
         * as 1.
         */
        double screenShortSide() {
            return adaptive ? Math.min(mapWidth, mapHeight) : 1.0D;
        }
    }

    /**
     * No instances; all entry points are static.
     */
    private BigBridgeScreenRenderer() {
    }

    static void renderPoweredOff(boolean interactionLocked, PoseStack poseStack, MultiBufferSource buffers) {
    }

    /**
     * Fixed-panel entry point: passes no channel id, so dialogue and terrain caches for this
     * screen are keyed with a null channel.
     */
    static void render(
            ClientLevel level,
            BlockPos controller,
            BridgeBlockEntity.DisplayedChannelView view,
            boolean interactionLocked,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        renderScreen(level, controller, null, view, interactionLocked, false,
                BigBridgeScreenLayout.MAP_COORD_WIDTH, BigBridgeScreenLayout.MAP_COORD_HEIGHT,
                poseStack, buffers);
    }

    /**
     * Adaptive entry point: the channel id keys per-channel dialogue scroll state and the map
     * texture cache, and mapWidth/mapHeight give the physical screen size.
     */
    static void renderAdaptive(
            ClientLevel level,
            BlockPos controller,
            UUID channelId,
            BridgeBlockEntity.DisplayedChannelView view,
            boolean interactionLocked,
            double mapWidth,
            double mapHeight,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        renderScreen(level, controller, channelId, view, interactionLocked, true,
                mapWidth, mapHeight, poseStack, buffers);
    }

    /**
     * Resolves the presentation once and decides which buffer source the layers draw into.
     */
    private static void renderScreen(
            ClientLevel level,
            BlockPos controller,
            UUID channelId,
            BridgeBlockEntity.DisplayedChannelView view,
            boolean interactionLocked,
            boolean adaptive,
            double mapWidth,
            double mapHeight,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        // A presentation is resolved only when the view's real values are not overwide, or for
        // logistics regardless; otherwise presentation stays null and renderScreenLayers falls
        // back to text option buttons only.
        UnifiedChannelPresentation.View presentation = view != null
                && (realContentRenderable(view) || "logistics".equals(view.appearance()))
                ? presentation(view)
                : null;
        // Caller already supplied decal buffers (for example a nested render), so draw into them
        // directly rather than opening a second set.
        if (buffers instanceof BridgeScreenDecalBuffers) {
            renderScreenLayers(level, controller, channelId, view, interactionLocked,
                    adaptive, mapWidth, mapHeight, poseStack, buffers, presentation);
        } else if (presentation != null && (presentation.mode() == UnifiedChannelPresentation.Mode.MAP
                || presentation.mode() == UnifiedChannelPresentation.Mode.DIALOGUE)) {
            // Map and dialogue modes need clipping and explicit flushes, so they get their own
            // decal buffers; try-with-resources closes them even if drawing throws.
            try (BridgeScreenDecalBuffers decals = BridgeScreenDecalBuffers.begin()) {
                renderScreenLayers(level, controller, channelId, view, interactionLocked,
                        adaptive, mapWidth, mapHeight, poseStack, decals, presentation);
            }
        } else {
            // All other modes draw straight into the caller's buffers.
            renderScreenLayers(level, controller, channelId, view, interactionLocked,
                    adaptive, mapWidth, mapHeight, poseStack, buffers, presentation);
        }
    }

    private static void renderScreenLayers(
            ClientLevel level,
            BlockPos controller,
            UUID channelId,
            BridgeBlockEntity.DisplayedChannelView view,
            boolean interactionLocked,
            boolean adaptive,
            double mapWidth,
            double mapHeight,
            PoseStack poseStack,
            MultiBufferSource buffers,
            UnifiedChannelPresentation.View presentation
    ) {
        // Must run first: every helper below reads activePalette.
        activePalette = BridgeScreenPalette.forView(view);
        // A view that disables interaction is drawn as locked even if the caller did not ask for
        // it.
        interactionLocked = interactionLocked || view != null && !view.interactionEnabled();
        // The lock icon needs more than a locked state: the client block entity at the controller
        // must also report that lock feedback is currently visible.
        boolean showLockFeedback = interactionLocked
                && level != null
                && level.getBlockEntity(controller) instanceof BridgeBlockEntity bridge
                && bridge.clientLockFeedbackVisible();
        // A null view still gets a geometry, with mask 0 and no name or idle rows, so the standby
        // screen can be laid out.
        ScreenGeometry geometry = adaptive
                ? ScreenGeometry.adaptive(
                        mapWidth,
                        mapHeight,
                        view == null ? 0 : view.mapSourceMask(),
                        view != null && view.showName(),
                        view != null && view.showIdle()
                )
                : ScreenGeometry.fixed(view == null ? 0 : view.mapSourceMask());
        boolean map = presentation != null
                && presentation.mode() == UnifiedChannelPresentation.Mode.MAP;
        // Solid fills share this consumer; it is fetched again later because drawing text or items
        // asks the buffer source for other render types in between, and a buffer source may end
        // the previous builder when that happens.
        VertexConsumer consumer = buffers.getBuffer(RenderType.text(WHITE_TEXTURE));

        // Fixed panel: three nested panels (edge, deep, screen) at stepped depths.
        if (!adaptive) {
            fillVisual(consumer, poseStack, BigBridgeScreenLayout.OUTER_PANEL,
                    0.058799997F,
                    activePalette.edge());
            fillVisual(consumer, poseStack, BigBridgeScreenLayout.DEEP_PANEL,
                    0.058599997F,
                    activePalette.deepPanel());
            fillVisual(consumer, poseStack, BigBridgeScreenLayout.LIGHT_PANEL,
                    0.058399998F,
                    activePalette.crtPanel());
        } else {
            // Adaptive screen: one fill over the whole face.
            fillVisual(consumer, poseStack, new BigBridgeScreenLayout.Rect(0, 0, 1, 1),
                    FACE_Z, activePalette.crtPanel());
        }

        // Turns off the terrain texture for this controller and channel whenever this frame will
        // not draw it: not in map mode, no view, background hidden, or the grid source is
        // selected.
        if (!map
                || view == null
                || view.mapBackgroundHidden()
                || BridgeMapTerrainSource.selectedSource(view.mapSourceMask())
                        == BridgeMapTerrainSource.Source.GRID) {
            BigBridgeMapTextureCache.deactivate(level, controller, channelId);
        }
        // Dialogue is counted as a text appearance so it takes the text-option branch when no
        // presentation is available.
        boolean dialogue = view != null && "dialogue".equals(view.appearance());
        boolean textOptions = view != null && ("default".equals(view.appearance())
                || "text".equals(view.appearance())
                || dialogue);
        // Carousel arrows: the fixed panel shows them for every non-text appearance; the adaptive
        // screen only for logistics with at least one item. Since && binds tighter than ||, a null
        // view on the fixed panel also gets arrows.
        boolean itemCarousel = !textOptions
                && (!adaptive || view != null && view.displayCount() > 0
                        && "logistics".equals(view.appearance()));

        // No channel: draw the standby label and the bare controls, then stop, because everything
        // after this reads the view.
        if (view == null) {
            drawText(Component.translatable("gui.create_afn.bridge.screen.standby").getString(),
                    new BigBridgeScreenLayout.Rect(0.245, 0.410, 0.755, 0.585),
                    1, activePalette.other(), geometry, poseStack, buffers);
            // Touch point 0.5, 0.5 is passed only as a placeholder position; confirmation buttons
            // are off here so it is not used.
            renderTouchControls(buffers.getBuffer(RenderType.text(WHITE_TEXTURE)), poseStack, buffers,
                    interactionLocked, false, false, 0, false, itemCarousel, geometry,
                    0.5, 0.5);
            if (showLockFeedback) {
                renderLock(buffers, poseStack, geometry);
            }
            return;
        }

        // Title is limited to 64 kept characters; strength is clamped to 0..15 for the state line.
        String title = clean(view.title(), 64);
        int strength = Mth.clamp(view.strength(), 0, 15);
        // State line is the translated active or standby word followed by the strength, for
        // example "Active 7".
        String state = Component.translatable(view.active()
                ? "gui.create_afn.bridge.screen.active"
                : "gui.create_afn.bridge.screen.standby").getString() + " " + strength;
        // displayIndex is zero-based; it is shifted to one-based and clamped, so index 4 with
        // count 3 shows "3/3", and a count of 0 gives an empty page string that is never drawn.
        int count = Math.max(0, view.displayCount());
        int index = count <= 0 ? 0 : Mth.clamp(view.displayIndex() + 1, 1, count);
        String page = count <= 0 ? "" : index + "/" + count;

        // No presentation: only text-type appearances show their preset buttons; the value itself
        // is not drawn.
        if (presentation == null) {
            if (textOptions) {
                renderTextOptions(view, geometry, interactionLocked, poseStack, buffers);
            }
        } else if (map) {
            // Map mode draws its own background, markers and labels.
            renderMap(level, controller, channelId, view, geometry, interactionLocked,
                    poseStack, buffers, consumer);
        } else if (presentation.mode() == UnifiedChannelPresentation.Mode.BAR
                || presentation.mode() == UnifiedChannelPresentation.Mode.BAR_HORIZONTAL
                || presentation.mode() == UnifiedChannelPresentation.Mode.GAUGE) {
            // Bar, horizontal bar and gauge modes all go through renderReal, which picks the chart
            // type from the appearance string.
            renderReal(view, geometry, poseStack, buffers, consumer);
        } else if (presentation.mode() == UnifiedChannelPresentation.Mode.SWITCH) {
            renderBoolean(view, geometry, poseStack, buffers, consumer);
        } else if (presentation.mode() == UnifiedChannelPresentation.Mode.LOGISTICS
                || presentation.mode() == UnifiedChannelPresentation.Mode.STOCK) {
            // Stock and logistics both draw the item grid; only logistics adds the send button and
            // footer.
            renderStockPayload(view, geometry, poseStack, buffers);
            if (presentation.mode() == UnifiedChannelPresentation.Mode.LOGISTICS) {
                renderLogisticsControls(view, geometry, interactionLocked, poseStack, buffers);
            }
        } else if (presentation.mode() == UnifiedChannelPresentation.Mode.DIALOGUE) {
            renderDialogue(level, controller, channelId, view, geometry, interactionLocked,
                    poseStack, buffers);
        } else {
            // Fallback text presentation: up to 8 lines in the value area, which shrinks to make
            // room for the preset buttons drawn next.
            drawText(cleanMultiline(presentation.visibleText(), 1024),
                    BigBridgeScreenLayout.textValueArea(geometry.content, view.displayPresets().size()),
                    8, activePalette.value(), geometry, poseStack, buffers);
            renderTextOptions(view, geometry, interactionLocked, poseStack, buffers);
        }

        // Header text is drawn after the content; the adaptive title may wrap to two lines, the
        // fixed one is kept to one.
        if (view.showName()) {
            drawText(title, geometry.title, geometry.adaptive ? 2 : 1,
                    activePalette.pale(), geometry, poseStack, buffers);
        }
        if (view.showIdle()) {
            drawText(state, geometry.state, 1, activePalette.pale(), geometry, poseStack, buffers);
        }
        // The fixed panel shows the page counter except for logistics, which draws its own counter
        // in the footer.
        if (!adaptive && !page.isEmpty() && !"logistics".equals(view.appearance())) {
            drawText(page, BigBridgeScreenLayout.PAGE, 1, activePalette.pale(), poseStack, buffers);
        }

        // Fetched again because the content and header drew text and items through other render
        // types.
        consumer = buffers.getBuffer(RenderType.text(WHITE_TEXTURE));
        // The favourite glyph is shown filled only in map mode when the current target point is
        // already among the saved favourites.
        renderTouchControls(consumer, poseStack, buffers, interactionLocked, map,
                map && presentation.mapTarget().isPresent()
                        && view.mapFavorites().contains(
                                presentation.mapTarget().orElseThrow()),
                view.mapSourceMask(), view.pendingConfirmation(), itemCarousel, geometry,
                view.pendingTouchU(), view.pendingTouchV());
        if (showLockFeedback) {
            renderLock(buffers, poseStack, geometry);
        }
    }

    /**
     * Mouse-wheel scrolling for a dialogue screen. Returns true only when the stored scroll
     * position actually changed. A positive direction raises distanceFromBottom and so moves
     * towards older messages.
     */
    public static boolean scrollDialogue(
            BridgeBlockEntity bridge,
            UUID channelId,
            double direction
    ) {
        // Nothing scrolls on a disabled or locked screen, or for a zero, NaN or infinite
        // direction.
        if (bridge == null
                || !bridge.screenEnabled()
                || bridge.screenInteractionLocked()
                || !Double.isFinite(direction)
                || direction == 0.0D) {
            return false;
        }
        // Adaptive bridges show one view per channel; fixed bridges have a single displayed view.
        BridgeBlockEntity.DisplayedChannelView view = bridge.isAdaptiveBridge()
                ? bridge.displayedChannelView(channelId)
                : bridge.displayedChannelView();
        // Scrolling only applies when the full history (mask bit 16) is shown.
        if (view == null
                || !view.interactionEnabled()
                || !"dialogue".equals(view.appearance())
                || (view.mapSourceMask() & 0x10000) == 0) {
            return false;
        }
        // Shares the state renderDialogue keeps for this bridge and channel; a viewport created
        // here has maxScroll 0 and so refuses to scroll until a frame has laid it out.
        DialogueViewport viewport = dialogueViewport(bridge, channelId);
        // Content fits in the area, so there is nothing to scroll.
        if (viewport.maxScroll <= 0.0D) {
            return false;
        }
        // One notch moves two rows, with at least 0.025 per row; a row height of 0.03 gives a step
        // of 0.06.
        double step = Math.max(0.025D, viewport.rowHeight) * 2.0D;
        // Only the sign of direction matters; the result is clamped to 0..maxScroll, so scrolling
        // past either end stops there.
        double next = Mth.clamp(viewport.distanceFromBottom + Math.signum(direction) * step,
                0.0D, viewport.maxScroll);
        // Already at the end in that direction: report no change.
        if (Math.abs(next - viewport.distanceFromBottom) < 1.0E-6D) {
            return false;
        }
        viewport.distanceFromBottom = next;
        return true;
    }

    /**
     * Creates the per-bridge map and the per-channel viewport on first use; a null channel id maps
     * to the shared legacy key so fixed bridges still get one viewport.
     */
    private static DialogueViewport dialogueViewport(BridgeBlockEntity bridge, UUID channelId) {
        return DIALOGUE_VIEWPORTS.computeIfAbsent(bridge, ignored -> new LinkedHashMap<>())
                .computeIfAbsent(channelId == null ? LEGACY_DIALOGUE_CHANNEL : channelId,
                        ignored -> new DialogueViewport());
    }

    /**
     * Draws the dialogue list, its scrollbar, reply buttons and clear button. Card layout is
     * cached in the viewport and redone only when an input changes; a re-layout keeps the reader's
     * place while scrolled back.
     */
    private static void renderDialogue(
            ClientLevel level,
            BlockPos controller,
            UUID channelId,
            BridgeBlockEntity.DisplayedChannelView view,
            ScreenGeometry geometry,
            boolean locked,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        // Message area is what remains of the content rectangle after the reply buttons, clear
        // button and header rows are taken out.
        BigBridgeScreenLayout.Rect area = BigBridgeScreenLayout.dialogueMessageArea(
                geometry.content, geometry.physicalAspect(), geometry.screenShortSide(),
                view.mapSourceMask(), view.displayPresets().size(), view.showName(), view.showIdle());
        // Physical width-to-height ratio, floored so it can be used as a divisor.
        double aspect = Math.max(1.0E-4D, geometry.physicalAspect());
        // Padding is at most 0.014, or 2.5% of the area height; the horizontal part is divided by
        // the aspect so the padding has the same physical size on both axes.
        double pad = Math.min(0.014D, area.height() * 0.025D);
        area = inset(area, pad / aspect, pad);
        // Mask bits: 0x4000 set hides avatars, 0x8000 set hides sender names, 0x10000 set switches
        // from latest-message mode to the scrollable history.
        boolean showAvatar = (view.mapSourceMask() & 0x4000) == 0;
        boolean showSender = (view.mapSourceMask() & 0x8000) == 0;
        boolean latestMessageOnly = (view.mapSourceMask() & 0x10000) == 0;
        List<PagerMessage> messages = view.dialogueMessages();
        // A channel with no message list but a non-blank value shows that value as one synthetic
        // message, parsed through the LRU cache.
        if (messages.isEmpty()
                && view.value() != null
                && !view.value().isBlank()) {
            PagerMessage.ParsedContent parsed = dialogueContent(view.value());
            messages = List.of(new PagerMessage(LEGACY_DIALOGUE_CHANNEL, parsed.avatar(),
                    parsed.name(), parsed.message(), 0L, false));
        }
        // Latest-message mode keeps only the last message, which then fills the area as a centred
        // card.
        if (latestMessageOnly && !messages.isEmpty()) {
            messages = List.of(messages.getLast());
        }
        // Without a resolvable block entity the viewport is a throwaway, so layout runs every
        // frame and scrolling cannot persist.
        DialogueViewport viewport = level != null
                && level.getBlockEntity(controller) instanceof BridgeBlockEntity bridge
                ? dialogueViewport(bridge, channelId) : new DialogueViewport();
        // Short side is floored at 1 so small screens do not enlarge the rows.
        double shortSide = Math.max(1.0D, geometry.screenShortSide());
        // Row height shrinks slowly on large screens and is capped so several rows fit. With short
        // side 4 in history mode, 0.064 / 4^0.16 is about 0.051, unless area height / 4.5 is
        // smaller.
        double rowHeight = latestMessageOnly
                ? Math.min(0.150D / Math.pow(shortSide, 0.12D), area.height() / 5.6D)
                : Math.min(0.064D / Math.pow(shortSide, 0.16D), area.height() / 4.5D);
        // Re-layout only when the messages or any layout input differ from what the viewport last
        // used; exact double comparison works because the inputs are recomputed the same way each
        // frame.
        if (!messages.equals(viewport.messages)
                || viewport.width != area.width()
                || viewport.height != area.height()
                || viewport.aspect != aspect
                || viewport.showAvatar != showAvatar
                || viewport.showSender != showSender
                || viewport.latestOnly != latestMessageOnly
                || viewport.rowHeight != rowHeight) {
            // When the reader has scrolled back, remember which card sits at the top edge and how
            // far into it, so the same text stays in place after the layout changes.
            boolean readingHistory = viewport.distanceFromBottom > 0.0001D;
            UUID anchor = null;
            double anchorOffset = 0.0D;
            if (readingHistory) {
                // offset is how far the content top is scrolled above the area top. Cards 0.1 high
                // in an area 0.15 high give maxScroll 0.15; with distanceFromBottom 0.1 the offset
                // is 0.05, inside the first card.
                double offset = Math.max(0.0D, viewport.maxScroll - viewport.distanceFromBottom);
                for (DialogueCard previous : viewport.cards) {
                    if (offset < previous.height()) {
                        anchor = previous.message().id();
                        anchorOffset = offset;
                        break;
                    }
                    offset -= previous.height();
                }
            }
            // A positive singleHeight selects the centred single-card layout that fills the whole
            // area height.
            List<DialogueCard> cards = layoutDialogueCards(messages, area.width(), aspect,
                    rowHeight, showAvatar, showSender,
                    latestMessageOnly ? area.height() : 0.0D,
                    Minecraft.getInstance().font);
            // Stored so next frame's equals check can detect a changed message list.
            viewport.messages = List.copyOf(messages);
            viewport.cards = cards;
            viewport.width = area.width();
            viewport.height = area.height();
            viewport.aspect = aspect;
            viewport.rowHeight = rowHeight;
            viewport.showAvatar = showAvatar;
            viewport.showSender = showSender;
            viewport.latestOnly = latestMessageOnly;
            viewport.contentHeight = cards.stream()
                    .mapToDouble(DialogueCard::height).sum();
            // Maximum scroll is how much the total card height exceeds the area; 0 when everything
            // fits.
            viewport.maxScroll = Math.max(0.0D, viewport.contentHeight - area.height());
            // Continuing the example: one new 0.1 card makes maxScroll 0.25, the anchor card is
            // still at offset 0, so distanceFromBottom becomes 0.25 - 0 - 0.05 = 0.2 and the view
            // does not jump.
            if (readingHistory && anchor != null) {
                double offset = 0.0D;
                boolean found = false;
                for (DialogueCard card : cards) {
                    if (card.message().id().equals(anchor)) {
                        found = true;
                        break;
                    }
                    offset += card.height();
                }
                // If the anchored message is gone, jump to the oldest message. When the reader was
                // at the bottom, distanceFromBottom stays 0, so the list keeps following new
                // messages.
                viewport.distanceFromBottom = found
                        ? viewport.maxScroll - offset - anchorOffset
                        : viewport.maxScroll;
            }
            // Latest-message mode never scrolls.
            if (latestMessageOnly) {
                viewport.distanceFromBottom = 0.0D;
            }
            // Clamp again because the content may have shrunk below the old scroll position.
            viewport.distanceFromBottom = Mth.clamp(
                    viewport.distanceFromBottom, 0.0D, viewport.maxScroll);
        }
        // Latest-message mode centres the card vertically; history mode moves the list up by how
        // far the reader is from the oldest end.
        double top = latestMessageOnly
                ? area.top() + Math.max(0.0D,
                        (area.height() - viewport.contentHeight) * 0.5D)
                : area.top() - Math.max(0.0D, viewport.maxScroll - viewport.distanceFromBottom);
        // Everything drawn through the clip is cut to the message area; closing the clip ends that
        // region.
        try (BridgeScreenClip clipped = new BridgeScreenClip(
                buffers, poseStack.last().pose(), area)) {
            for (DialogueCard card : viewport.cards) {
                // Only cards that overlap the area are drawn, but top still advances past every
                // card so later cards keep their positions.
                if (top + card.height() > area.top() && top < area.bottom()) {
                    renderDialogueCard(card, area, top, rowHeight, geometry, poseStack, clipped);
                }
                top += card.height();
            }
        }
        // Scrollbar only in history mode and only when there is something to scroll.
        if (!latestMessageOnly && viewport.maxScroll > 0.0D) {
            // Thin track: at most 0.6% of the width or 0.0025 physical units converted to u.
            double trackWidth = Math.min(area.width() * 0.006D, 0.0025D / aspect);
            // Thumb height is the visible fraction of the content, with a floor of 0.55 rows; a
            // 0.5 area over 1.0 of content gives a thumb 0.25 high.
            double thumbHeight = Math.max(rowHeight * 0.55D,
                    area.height() * area.height() / viewport.contentHeight);
            // fraction is 1 at the newest end (distanceFromBottom 0), which puts the thumb at the
            // bottom of the track.
            double fraction = (viewport.maxScroll - viewport.distanceFromBottom)
                    / viewport.maxScroll;
            double thumbTop = area.top() + (area.height() - thumbHeight) * fraction;
            fillVisual(buffers.getBuffer(RenderType.text(WHITE_TEXTURE)), poseStack,
                    new BigBridgeScreenLayout.Rect(area.right() - trackWidth, thumbTop,
                            area.right(), thumbTop + thumbHeight),
                    0.056599997F,
                    activePalette.inactive());
        }
        // Reply and clear buttons are drawn after the clip is closed, so they are not cut to the
        // message area.
        renderDialogueReplies(view, geometry, locked, poseStack, buffers);
        renderDialogueClear(view, geometry, locked, poseStack, buffers);
    }

    /**
     * Lays out each message as a DialogueCard. With singleHeight > 0 the card is a centred stack
     * of avatar, name and text that must fit that height; otherwise it is a chat bubble, incoming
     * on the left and outgoing on the right. Widths are in u and heights in v, and aspect converts
     * between them (a v-sized length divided by aspect is its u width).
     */
    static List<DialogueCard> layoutDialogueCards(
            List<PagerMessage> messages,
            double width,
            double aspect,
            double rowHeight,
            boolean showAvatar,
            boolean showSender,
            double singleHeight,
            Font font
    ) {
        List<DialogueCard> cards = new ArrayList<>(messages.size());
        for (PagerMessage message : messages) {
            boolean centeredStack = singleHeight > 0.0D;
            // Only the centred layout changes this, while it shrinks rows to fit.
            double cardRowHeight = rowHeight;
            // Gap between avatar and bubble, 0.28 rows converted to u; edge padding is 45% of it.
            double gap = rowHeight * 0.28D / aspect;
            double edgePad = gap * 0.45D;
            // Avatar side in v units. width * aspect converts the area width to v units, so a
            // history avatar is at most 2.1 rows or 19% of the width.
            double avatarSide = showAvatar
                    ? centeredStack
                    ? Math.min(width * aspect * 0.42D,
                            Math.min(singleHeight * 0.34D, rowHeight * 2.2D))
                    : Math.min(rowHeight * 2.1D, width * aspect * 0.19D)
                    : 0.0D;
            double avatarWidth = avatarSide / aspect;
            // Bubble takes the width left after edge padding and avatar, kept between 50% and 88%
            // of the area. With width 1, aspect 1 and row 0.05: gap 0.014, edge 0.0063, avatar
            // 0.105, leaving 0.868 for the bubble.
            double bubbleWidth = centeredStack
                    ? width * 0.92D
                    : Math.min(width * 0.88D,
                            Math.max(width * 0.50D,
                                    width - edgePad * 2.0D
                                            - (showAvatar ? avatarWidth + gap : 0.0D)));
            double bubbleLeft;
            double avatarLeft;
            if (centeredStack) {
                // Centred layout puts bubble and avatar in the middle of the area.
                bubbleLeft = (width - bubbleWidth) * 0.5D;
                avatarLeft = (width - avatarWidth) * 0.5D;
            } else {
                // Outgoing messages sit against the right edge with the avatar outermost; incoming
                // ones mirror this on the left.
                if (message.outgoing()) {
                    avatarLeft = width - edgePad - avatarWidth;
                    bubbleLeft = width - edgePad - (showAvatar ? avatarWidth + gap : 0.0D)
                            - bubbleWidth;
                } else {
                    avatarLeft = edgePad;
                    bubbleLeft = edgePad + (showAvatar ? avatarWidth + gap : 0.0D);
                }
            }
            // Keeps the bubble inside the area even when the width floors above make it too wide
            // for its side.
            bubbleLeft = Mth.clamp(bubbleLeft, 0.0D, Math.max(0.0D, width - bubbleWidth));
            // Horizontal text inset: 3.5% of the width when centred, otherwise 0.34 rows converted
            // to u.
            double insetU = centeredStack ? width * 0.035D : rowHeight * 0.34D / aspect;
            double textLeft = bubbleLeft + insetU;
            // Text column is never narrower than a quarter of the area.
            double textWidth = Math.max(width * 0.25D, bubbleWidth - insetU * 2.0D);
            double verticalPad = rowHeight * (centeredStack ? 0.15D : 0.24D);
            double nameHeight = showSender ? rowHeight * (centeredStack ? 0.88D : 0.76D) : 0.0D;
            double avatarTop = 0.0D;
            double nameTop;
            double bodyTop;
            // Centred stack: avatar at the top, then the name, then the body, each with a small
            // gap.
            if (centeredStack) {
                double cursor = verticalPad;
                if (showAvatar) {
                    cursor += avatarSide + rowHeight * 0.22D;
                }
                nameTop = cursor;
                if (showSender) {
                    cursor += nameHeight + rowHeight * 0.16D;
                }
                bodyTop = cursor;
                avatarTop = verticalPad;
            } else {
                // Bubble layout: the name sits just inside the top padding and the body follows
                // it.
                nameTop = rowHeight * 0.24D;
                bodyTop = verticalPad + nameHeight + (showSender ? rowHeight * 0.12D : 0.0D);
            }
            // Centred cards allow as many rows as fit below bodyTop; bubbles are limited only by
            // the message length cap.
            int maxRows = centeredStack
                    ? Math.max(1, (int) Math.floor((singleHeight - bodyTop - verticalPad)
                            / rowHeight))
                    : PagerMessage.maximumTextLength();
            List<PagerMessage.ContentSegment> segments = message.contentSegments();
            List<List<DialoguePart>> rows;
            if (centeredStack) {
                // Shrink the row height step by step until the message fits the single card.
                double minRowHeight = rowHeight * 0.25D;
                List<List<DialoguePart>> bestRows = List.of();
                // Each attempt scales rows by 1 - 0.068 * attempt, from 1.0 down to 0.252 on the
                // twelfth try, recomputing avatar, padding and name positions. It stops at the
                // first size whose text is not cut; if none fits, the smallest try is used and its
                // last row ends in an ellipsis.
                for (int attempt = 0; attempt < 12; attempt++) {
                    cardRowHeight = Math.max(minRowHeight, rowHeight * (1.0D - attempt * 0.068D));
                    avatarSide = showAvatar
                            ? Math.min(width * aspect * 0.42D,
                                    Math.min(singleHeight * 0.34D, cardRowHeight * 2.2D))
                            : 0.0D;
                    verticalPad = cardRowHeight * 0.15D;
                    nameHeight = showSender ? cardRowHeight * 0.88D : 0.0D;
                    double cursor = verticalPad;
                    if (showAvatar) {
                        cursor += avatarSide + cardRowHeight * 0.22D;
                    }
                    nameTop = cursor;
                    if (showSender) {
                        cursor += nameHeight + cardRowHeight * 0.16D;
                    }
                    bodyTop = cursor;
                    avatarTop = verticalPad;
                    maxRows = Math.max(1, (int) Math.floor(
                            (singleHeight - bodyTop - verticalPad) / cardRowHeight));
                    DialogueLineBuilder lines = dialogueLines(
                            segments, textWidth, cardRowHeight, aspect, maxRows, font);
                    List<List<DialoguePart>> attemptRows = lines.finish();
                    bestRows = attemptRows;
                    // The second condition stops the loop once the 0.25 floor is reached.
                    if (!lines.full() || cardRowHeight <= minRowHeight + 1.0E-6D) {
                        break;
                    }
                }
                // The avatar, padding and name values from the last attempt stay in the variables
                // and go into the card below.
                rows = bestRows;
            } else {
                DialogueLineBuilder lines = dialogueLines(
                        segments, textWidth, cardRowHeight, aspect, maxRows, font);
                rows = lines.finish();
            }
            // The bubble is tall enough for both its text and its avatar; a history bubble is at
            // least 1.12 times the avatar side.
            double bubbleHeight = Math.max(centeredStack ? avatarTop + avatarSide : avatarSide * 1.12D,
                    bodyTop + rows.size() * cardRowHeight + verticalPad);
            // History cards add 0.42 rows of space below the bubble; a centred card uses exactly
            // its bubble height.
            double height = centeredStack ? bubbleHeight : bubbleHeight + rowHeight * 0.42D;
            if (centeredStack) {
                // The avatar may have shrunk while fitting, so it is centred again using its final
                // size.
                avatarLeft = (width - avatarSide / aspect) * 0.5D;
            }
            cards.add(new DialogueCard(message, rows, height, bubbleLeft, bubbleWidth,
                    bubbleHeight, textLeft, textWidth, avatarLeft, avatarSide, nameHeight,
                    nameTop, avatarTop, bodyTop, cardRowHeight, centeredStack));
        }
        return List.copyOf(cards);
    }

    /**
     * Feeds message segments into a line builder in order; a map segment is shown as its summary
     * text, and input stops as soon as the row limit is reached.
     */
    private static DialogueLineBuilder dialogueLines(
            List<PagerMessage.ContentSegment> segments,
            double width,
            double rowHeight,
            double aspect,
            int maxRows,
            Font font
    ) {
        DialogueLineBuilder lines = new DialogueLineBuilder(
                width, rowHeight, aspect, maxRows, font);
        for (PagerMessage.ContentSegment segment : segments) {
            if (segment instanceof PagerMessage.TextSegment text) {
                lines.addText(text.text());
            } else if (segment instanceof PagerMessage.StockSegment stock) {
                lines.addStock(stock.entry());
            } else if (segment instanceof PagerMessage.MapSegment map) {
                lines.addText(map.map().summary());
            }
            if (lines.full()) {
                break;
            }
        }
        return lines;
    }

    /**
     * Draws one card at vertical position top. Positions are made absolute by adding clip.left();
     * each piece is skipped or cut when it falls outside clip.
     */
    private static void renderDialogueCard(
            DialogueCard card,
            BigBridgeScreenLayout.Rect clip,
            double top,
            double rowHeight,
            ScreenGeometry geometry,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        double aspect = Math.max(1.0E-4D, geometry.physicalAspect());
        // The bubble's right edge is cut to the clip so a wide bubble cannot draw past the message
        // area.
        BigBridgeScreenLayout.Rect bubble = new BigBridgeScreenLayout.Rect(
                clip.left() + card.bubbleLeft(), top,
                Math.min(clip.right(), clip.left() + card.bubbleLeft() + card.bubbleWidth()),
                top + card.bubbleHeight());
        // Only chat bubbles get a background and border; the centred card draws straight on the
        // screen.
        if (!card.centeredStack()) {
            fillDialogueClipped(buffers, poseStack, bubble, clip,
                    0.05725F,
                    card.message().outgoing()
                            ? activePalette.graphBack()
                            : activePalette.deepPanel());
            // Border thickness is the smaller of 5.5% of a row and 4% of the bubble height; the
            // vertical strips use it divided by aspect so all four sides look equally thick.
            double border = Math.min(rowHeight * 0.055D, bubble.height() * 0.04D);
            double borderU = border / aspect;
            fillDialogueClipped(buffers, poseStack, new BigBridgeScreenLayout.Rect(
                            bubble.left(), bubble.top(), bubble.right(), bubble.top() + border),
                    clip, 0.057049997F,
                    activePalette.inactive());
            fillDialogueClipped(buffers, poseStack, new BigBridgeScreenLayout.Rect(
                            bubble.left(), bubble.bottom() - border, bubble.right(), bubble.bottom()),
                    clip, 0.057049997F,
                    activePalette.inactive());
            fillDialogueClipped(buffers, poseStack, new BigBridgeScreenLayout.Rect(
                            bubble.left(), bubble.top(), bubble.left() + borderU, bubble.bottom()),
                    clip, 0.057049997F,
                    activePalette.inactive());
            fillDialogueClipped(buffers, poseStack, new BigBridgeScreenLayout.Rect(
                            bubble.right() - borderU, bubble.top(), bubble.right(), bubble.bottom()),
                    clip, 0.057049997F,
                    activePalette.inactive());
        }

        double textLeft = clip.left() + card.textLeft();
        BigBridgeScreenLayout.Rect textArea = new BigBridgeScreenLayout.Rect(
                textLeft, top, Math.min(clip.right(), textLeft + card.textWidth()),
                top + card.bubbleHeight());
        double nameTop = top + card.nameTop();
        // The name is drawn only when the card has a name row and that row overlaps the clip.
        if (card.nameHeight() > 0.0D
                && nameTop < clip.bottom()
                && nameTop + card.nameHeight() > clip.top()) {
            // A blank sender name shows the translated anonymous label.
            String sender = card.message().name().isBlank()
                    ? Component.translatable("gui.create_afn.pager.anonymous").getString()
                    : card.message().name();
            BigBridgeScreenLayout.Rect nameArea = new BigBridgeScreenLayout.Rect(
                    textArea.left(), nameTop, textArea.right(), nameTop + card.nameHeight());
            if (card.centeredStack()) {
                drawText(sender, nameArea, 1, activePalette.other(), geometry, poseStack, buffers);
            } else {
                // The name rectangle is moved so it is centred on v 0.5 while the pose is moved
                // back by the same distance in local units (1.5125, the v-to-local factor drawText
                // uses), so the name still lands where nameArea is.
                double shift = nameArea.centerV() - 0.5D;
                poseStack.pushPose();
                // Outgoing names are right-aligned to match the bubble's side.
                poseStack.translate(0.0D, -shift * 1.5125D, 0.0D);
                drawTextAligned(sender, new BigBridgeScreenLayout.Rect(nameArea.left(),
                                nameArea.top() - shift, nameArea.right(),
                                nameArea.bottom() - shift), activePalette.other(), geometry,
                        0.0568F,
                        false, card.message().outgoing(), poseStack, buffers);
                poseStack.popPose();
            }
        }
        // The body rectangle is exactly as tall as the card's rows.
        renderDialogueContent(card.lines(), new BigBridgeScreenLayout.Rect(
                        textLeft, top + card.bodyTop(), textArea.right(),
                        top + card.bodyTop() + card.lines().size() * card.rowHeight()),
                clip, card.rowHeight(), card.centeredStack(), geometry, poseStack, buffers);
        if (card.avatarSide() > 0.0D) {
            // Centred cards use the stored avatar top; bubbles centre the avatar vertically beside
            // the bubble.
            double avatarTop = top + (card.centeredStack()
                    ? card.avatarTop()
                    : Math.max(0.0D, (card.bubbleHeight() - card.avatarSide()) * 0.5D));
            BigBridgeScreenLayout.Rect avatar = new BigBridgeScreenLayout.Rect(
                    clip.left() + card.avatarLeft(), avatarTop,
                    clip.left() + card.avatarLeft() + card.avatarSide() / aspect,
                    avatarTop + card.avatarSide());
            // Skip the avatar when it lies completely outside the clip.
            if (avatar.top() < clip.bottom() && avatar.bottom() > clip.top()) {
                // Same centring shift as the name above, so the avatar is drawn around v 0.5 and
                // moved back by the pose.
                double shift = avatar.centerV() - 0.5D;
                BigBridgeScreenLayout.Rect authored = new BigBridgeScreenLayout.Rect(
                        avatar.left(), avatar.top() - shift, avatar.right(), avatar.bottom() - shift);
                poseStack.pushPose();
                poseStack.translate(0.0D, -shift * 1.5125D, 0.0D);
                renderDialogueAvatar(card.message().avatar(), authored, geometry, poseStack, buffers);
                poseStack.popPose();
            }
        }
    }

    /**
     * Fills the overlap of rect and clip; nothing is drawn when they do not overlap.
     */
    private static void fillDialogueClipped(
            MultiBufferSource buffers,
            PoseStack poseStack,
            BigBridgeScreenLayout.Rect rect,
            BigBridgeScreenLayout.Rect clip,
            float z,
            int color
    ) {
        double left = Math.max(rect.left(), clip.left());
        double top = Math.max(rect.top(), clip.top());
        double right = Math.min(rect.right(), clip.right());
        double bottom = Math.min(rect.bottom(), clip.bottom());
        if (right <= left || bottom <= top) {
            return;
        }
        fillVisual(buffers.getBuffer(RenderType.text(WHITE_TEXTURE)), poseStack,
                new BigBridgeScreenLayout.Rect(left, top, right, bottom), z, color);
    }

    /**
     * Parses a plain text value into avatar, name and message, caching the result by value. The
     * lock is not held while parsing, so two threads may parse the same value at once; the later
     * put replaces the earlier entry.
     */
    private static PagerMessage.ParsedContent dialogueContent(String value) {
        // A null value is cached and parsed as the empty string.
        String safe = value == null ? "" : value;
        synchronized (DIALOGUE_CONTENT) {
            PagerMessage.ParsedContent cached = DIALOGUE_CONTENT.get(safe);
            if (cached != null) {
                return cached;
            }
        }
        PagerMessage.ParsedContent parsed = PagerMessage.parseContent(safe);
        synchronized (DIALOGUE_CONTENT) {
            DIALOGUE_CONTENT.put(safe, parsed);
        }
        return parsed;
    }

    /**
     * Draws an avatar frame and fills it: a generic silhouette first, then an item icon or a
     * player face over it when the avatar string names one.
     */
    private static void renderDialogueAvatar(
            String avatar,
            BigBridgeScreenLayout.Rect rect,
            ScreenGeometry geometry,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        // Rectangles under 0.001 in either direction are skipped.
        if (rect.width() <= 0.001D || rect.height() <= 0.001D) {
            return;
        }
        VertexConsumer consumer = buffers.getBuffer(RenderType.text(WHITE_TEXTURE));
        fillVisual(consumer, poseStack, rect,
                0.057099998F, activePalette.edge());
        // Border is 5.5% of the frame's shorter physical side, in v units.
        double border = Math.min(rect.width() * geometry.physicalAspect(), rect.height()) * 0.055D;
        outlineVisual(buffers.getBuffer(RenderType.text(WHITE_TEXTURE)), poseStack, rect, border,
                0.0569F,
                activePalette.other());
        // Inner area is inset by the border, with the horizontal inset converted to u.
        BigBridgeScreenLayout.Rect inside = inset(rect, border / Math.max(1.0E-4D,
                geometry.physicalAspect()), border);
        float avatarZ = 0.0568F;
        // The silhouette is always drawn, so an unknown or unreadable avatar still shows
        // something.
        renderDialogueAnonymousAvatar(
                inside, poseStack, buffers, activePalette.inactive(), avatarZ);
        // An item avatar takes priority over a player avatar.
        ItemStack item = PagerAvatarRenderer.item(avatar);
        if (!item.isEmpty()) {
            renderStockIcon(item, inside, poseStack, buffers);
        } else if (avatar != null && avatar.startsWith("player:")) {
            try {
                drawDialoguePlayerFace(PagerAvatarRenderer.skin(
                        UUID.fromString(avatar.substring("player:".length()))),
                        inside, poseStack, buffers);
            } catch (IllegalArgumentException ignored) {
                // The fallback glyph has already been rendered.
            }
        }
    }

    /**
     * Generic person shape: a head block 38% wide and 37% tall starting 13% from the top, and a
     * body from 60% to 90% of the height, inset 19% on each side.
     */
    private static void renderDialogueAnonymousAvatar(
            BigBridgeScreenLayout.Rect inside,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int color,
            float z
    ) {
        double headWidth = inside.width() * 0.38D;
        double headHeight = inside.height() * 0.37D;
        double center = inside.centerU();
        fillVisual(buffers.getBuffer(RenderType.text(WHITE_TEXTURE)), poseStack,
                new BigBridgeScreenLayout.Rect(center - headWidth * 0.5D,
                        inside.top() + inside.height() * 0.13D,
                        center + headWidth * 0.5D,
                        inside.top() + inside.height() * 0.13D + headHeight), z, color);
        fillVisual(buffers.getBuffer(RenderType.text(WHITE_TEXTURE)), poseStack,
                new BigBridgeScreenLayout.Rect(inside.left() + inside.width() * 0.19D,
                        inside.bottom() - inside.height() * 0.40D,
                        inside.right() - inside.width() * 0.19D,
                        inside.bottom() - inside.height() * 0.10D), z, color);
    }

    /**
     * Draws the 8 by 8 face region of a standard 64 by 64 skin (u and v 0.125 to 0.25), then the
     * hat layer from 0.625 to 0.75 over it at a slightly different depth.
     */
    private static void drawDialoguePlayerFace(
            ResourceLocation skin,
            BigBridgeScreenLayout.Rect rect,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        // The skin texture gets its own text render type, so this consumer differs from the
        // white-texture one.
        VertexConsumer vertices = buffers.getBuffer(RenderType.text(skin));
        dialogueFace(vertices, poseStack, rect,
                0.0568F,
                0.125F, 0.125F, 0.25F, 0.25F);
        dialogueFace(vertices, poseStack, rect,
                0.0567F,
                0.625F, 0.125F, 0.75F, 0.25F);
    }

    /**
     * Textured quad over rect. The left corner uses localX(rect.right()) as fillVisual does, and
     * u1 is assigned there, so the texture's u0 edge falls on rect.left().
     */
    private static void dialogueFace(
            VertexConsumer vertices,
            PoseStack poseStack,
            BigBridgeScreenLayout.Rect rect,
            float z,
            float u0,
            float v0,
            float u1,
            float v1
    ) {
        PoseStack.Pose pose = poseStack.last();
        float left = BigBridgeScreenLayout.localX(rect.right());
        float right = BigBridgeScreenLayout.localX(rect.left());
        float top = BigBridgeScreenLayout.localY(rect.top());
        float bottom = BigBridgeScreenLayout.localY(rect.bottom());
        vertices.addVertex(pose, left, top, z)
                .setColor(0xFFFFFFFF).setUv(u1, v0).setLight(LIGHT);
        vertices.addVertex(pose, right, top, z)
                .setColor(0xFFFFFFFF).setUv(u0, v0).setLight(LIGHT);
        vertices.addVertex(pose, right, bottom, z)
                .setColor(0xFFFFFFFF).setUv(u0, v1).setLight(LIGHT);
        vertices.addVertex(pose, left, bottom, z)
                .setColor(0xFFFFFFFF).setUv(u1, v1).setLight(LIGHT);
    }

    /**
     * Draws laid-out rows. Rows outside the clip are skipped, centred rows are moved right by half
     * their unused width, text parts are drawn centred in their box, and stock parts get an icon
     * plus an amount badge.
     */
    private static void renderDialogueContent(
            List<List<DialoguePart>> lines,
            BigBridgeScreenLayout.Rect area,
            BigBridgeScreenLayout.Rect clip,
            double rowHeight,
            boolean centered,
            ScreenGeometry geometry,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        double aspect = Math.max(1.0E-4D, geometry.physicalAspect());
        // Rows under 0.001 high are not drawn at all.
        if (rowHeight <= 0.001D) {
            return;
        }
        for (int row = 0; row < lines.size(); row++) {
            double top = area.top() + row * rowHeight;
            if (top >= clip.bottom() || top + rowHeight <= clip.top()) {
                continue;
            }
            List<DialoguePart> parts = lines.get(row);
            // Used width is the right end of the last part, since parts are stored left to right.
            double usedWidth = parts.isEmpty()
                    ? 0.0D
                    : parts.getLast().left() + parts.getLast().width();
            double rowLeft = area.left()
                    + (centered ? Math.max(0.0D, (area.width() - usedWidth) * 0.5D) : 0.0D);
            // Moves the row so it is centred on v 0.5 and moves the pose back by the same local
            // distance, as renderDialogueCard does for names.
            double shift = top - (0.5D - rowHeight * 0.5D);
            top -= shift;
            poseStack.pushPose();
            poseStack.translate(0.0D, -shift * 1.5125D, 0.0D);
            for (DialoguePart part : parts) {
                if (part instanceof DialogueText text) {
                    BigBridgeScreenLayout.Rect label = new BigBridgeScreenLayout.Rect(
                            rowLeft + text.left(), top,
                            Math.min(area.right(), rowLeft + text.left() + text.width()),
                            top + rowHeight);
                    drawText(text.text(), label, 1, activePalette.value(), geometry,
                            poseStack, buffers);
                } else if (part instanceof DialogueStock stock) {
                    // Icons are looked up again when drawing; an entry whose icon no longer
                    // resolves is skipped.
                    ItemStack icon = stockIcon(stock.entry().iconKey());
                    if (icon.isEmpty()) {
                        continue;
                    }
                    // The icon is 0.92 rows tall, converted to u for its width.
                    double iconWidth = rowHeight / aspect * 0.92D;
                    double left = rowLeft + stock.left();
                    BigBridgeScreenLayout.Rect iconArea = new BigBridgeScreenLayout.Rect(
                            left, top + rowHeight * 0.035D,
                            Math.min(area.right(), left + iconWidth),
                            top + rowHeight * 0.965D);
                    renderStockIcon(icon, iconArea, poseStack, buffers);
                    // The amount badge sits in the lower 44% of the row at the right end of the
                    // part.
                    String amount = Long.toString(stock.entry().amount());
                    double width = stock.width();
                    double amountTextWidth = Minecraft.getInstance().font.width(amount);
                    // Badge width follows the amount text at row scale, is at least 52% of the
                    // icon width and at most the part width.
                    double badgeWidth = Math.min(width,
                            Math.max(iconWidth * 0.52D,
                                    amountTextWidth / Minecraft.getInstance().font.lineHeight
                                            * rowHeight / aspect));
                    BigBridgeScreenLayout.Rect badge = new BigBridgeScreenLayout.Rect(
                            Math.max(left, left + stock.width() - badgeWidth),
                            top + rowHeight * 0.56D,
                            Math.min(area.right(), left + stock.width()),
                            top + rowHeight);
                    // Drawn right-aligned with a shadow so the number reads over the icon.
                    drawTextRight(amount, badge, activePalette.value(), geometry,
                            0.0568F,
                            true, poseStack, buffers);
                }
            }
            poseStack.popPose();
        }
    }

    /**
     * One button per reply preset, laid out inside the dialogue content rectangle. Blank replies
     * show "∅", labels may use two lines, and locked screens use muted colours.
     */
    private static void renderDialogueReplies(
            BridgeBlockEntity.DisplayedChannelView view,
            ScreenGeometry geometry,
            boolean locked,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        List<String> replies = view.displayPresets();
        // The fixed panel uses the same constant ratio as physicalAspect.
        double aspect = geometry.adaptive
                ? geometry.aspect()
                : 1.0433884297520661D;
        BigBridgeScreenLayout.Rect content = BigBridgeScreenLayout.dialogueContent(
                geometry.content, aspect, geometry.screenShortSide(), view.mapSourceMask());
        BigBridgeScreenLayout.Rect[] options = BigBridgeScreenLayout.textOptionButtons(
                content, replies.size(), aspect, geometry.screenShortSide());
        // Button count comes from textOptionButtons, so it may differ from the number of presets.
        for (int index = 0; index < options.length; index++) {
            VertexConsumer consumer = buffers.getBuffer(RenderType.text(WHITE_TEXTURE));
            drawPixelButton(consumer, poseStack, options[index],
                    locked ? activePalette.muted() : activePalette.crtPanel(), geometry.physicalAspect());
            String reply = replies.get(index);
            drawText(reply.isBlank() ? "∅" : reply,
                    inset(options[index], options[index].width() * 0.045D,
                            options[index].height() * 0.12D),
                    2, locked ? activePalette.inactive() : activePalette.other(),
                    geometry, poseStack, buffers);
        }
    }

    /**
     * Draws the clear-history button when the mask enables it, with a "×" label inset 22%
     * horizontally and 15% vertically.
     */
    private static void renderDialogueClear(
            BridgeBlockEntity.DisplayedChannelView view,
            ScreenGeometry geometry,
            boolean locked,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        if (!BigBridgeScreenLayout.dialogueClearEnabled(view.mapSourceMask())) {
            return;
        }
        BigBridgeScreenLayout.Rect button = BigBridgeScreenLayout.dialogueClearButton(
                geometry.content, geometry.physicalAspect(), geometry.screenShortSide());
        VertexConsumer consumer = buffers.getBuffer(RenderType.text(WHITE_TEXTURE));
        drawPixelButton(consumer, poseStack, button,
                locked ? activePalette.muted() : activePalette.crtPanel(), geometry.physicalAspect());
        drawText("×", inset(button, button.width() * 0.22D, button.height() * 0.15D),
                1, locked ? activePalette.inactive() : activePalette.other(),
                geometry, poseStack, buffers);
    }

    /**
     * Greedy row builder that works one code point at a time. Widths come from font pixel widths
     * scaled to the row: advance = glyph width / line height × rowHeight / aspect, so a 6-pixel
     * glyph with a 9-pixel line, row height 0.05 and aspect 1 advances 0.033 u. Characters collect
     * in text until flushed as one DialogueText starting at textStart; x is the pen position
     * within the current row.
     */
    private static final class DialogueLineBuilder {
        private final double maxWidth;
        private final double rowHeight;
        private final double aspect;
        private final int maxRows;
        private final Font font;
        private final List<List<DialoguePart>> lines = new ArrayList<>();
        private final List<DialoguePart> current = new ArrayList<>();
        /**
         * Pending characters not yet turned into a DialogueText.
         */
        private final StringBuilder text = new StringBuilder();
        private double x;
        private double textStart;
        private double textWidth;
        /**
         * Set once the row limit is reached; afterwards all input is ignored and finish() adds an
         * ellipsis.
         */
        private boolean full;

        private DialogueLineBuilder(
                double maxWidth,
                double rowHeight,
                double aspect,
                int maxRows,
                Font font
        ) {
            // Width floor avoids zero-width rows making every character wrap.
            this.maxWidth = Math.max(0.001D, maxWidth);
            this.rowHeight = rowHeight;
            this.aspect = aspect;
            // Row limit is kept between 1 and the message length cap.
            this.maxRows = Math.max(1, Math.min(PagerMessage.maximumTextLength(), maxRows));
            this.font = font;
        }

        private boolean full() {
            return full;
        }

        /**
         * Appends text, wrapping before any character that would pass maxWidth.
         */
        private void addText(String value) {
            if (value == null || full) {
                return;
            }
            int offset = 0;
            while (offset < value.length()) {
                int point = value.codePointAt(offset);
                offset += Character.charCount(point);
                // '\n' ends the row; '\r' only flushes pending text, so "\r\n" gives one break.
                if (point == '\n' || point == '\r') {
                    flushText();
                    if (point == '\n') {
                        nextLine();
                    }
                    if (full) {
                        return;
                    }
                    continue;
                }
                String character = new String(Character.toChars(point));
                // Font pixels are turned into row units; the divisor is floored at 1 in case the
                // font reports a zero line height.
                double advance = (double) font.width(character)
                        / Math.max(1, font.lineHeight) * rowHeight / aspect;
                // Wrapping happens only when the row already has content, so a single character
                // wider than the row is still placed, with its advance capped at maxWidth.
                if (x > 0.0D && x + advance > maxWidth) {
                    flushText();
                    nextLine();
                    if (full) {
                        return;
                    }
                }
                // Records where the current text run starts within the row.
                if (text.isEmpty()) {
                    textStart = x;
                }
                text.appendCodePoint(point);
                textWidth += Math.min(maxWidth, advance);
                x += Math.min(maxWidth, advance);
            }
        }

        /**
         * Places an inline stock icon, wrapping it to a new row like a character. An entry whose
         * icon cannot be resolved is written as text instead, for example "item × 3".
         */
        private void addStock(StockDisplayPayload.Entry entry) {
            if (entry == null || full) {
                return;
            }
            ItemStack icon = stockIcon(entry.iconKey());
            if (icon.isEmpty()) {
                addText(entry.item() + " × " + entry.amount());
                return;
            }
            // The icon part is 1.18 rows wide, converted to u.
            double width = rowHeight / aspect * 1.18D;
            if (x > 0.0D && x + width > maxWidth) {
                flushText();
                nextLine();
                if (full) {
                    return;
                }
            }
            // Pending text must become its own part before the icon so parts stay in left-to-right
            // order.
            flushText();
            current.add(new DialogueStock(entry, x, Math.min(width, maxWidth)));
            x += Math.min(width, maxWidth);
            // A space follows the icon, cut to the room left in the row.
            double space = (double) font.width(" ") / Math.max(1, font.lineHeight) * rowHeight / aspect;
            x += Math.min(space, Math.max(0.0D, maxWidth - x));
        }

        /**
         * Turns pending characters into a DialogueText; its width is floored at 0.001.
         */
        private void flushText() {
            if (text.isEmpty()) {
                return;
            }
            current.add(new DialogueText(text.toString(), textStart, Math.max(0.001D, textWidth)));
            text.setLength(0);
            textWidth = 0.0D;
        }

        /**
         * Ends the current row. Empty rows are not kept, so blank lines between paragraphs do not
         * produce empty rows.
         */
        private void nextLine() {
            flushText();
            if (!current.isEmpty()) {
                lines.add(List.copyOf(current));
            }
            current.clear();
            x = 0.0D;
            textStart = 0.0D;
            // Reaching the row limit here marks the builder full.
            if (lines.size() >= maxRows) {
                full = true;
            }
        }

        /**
         * Returns the finished rows; with no content it returns one empty row so the card is still
         * one row tall.
         */
        private List<List<DialoguePart>> finish() {
            flushText();
            if (!current.isEmpty()) {
                lines.add(List.copyOf(current));
            }
            if (lines.isEmpty()) {
                return List.of(List.of());
            }
            if (full) {
                // Trim the last row until an ellipsis fits behind it.
                List<DialoguePart> last = new ArrayList<>(lines.getLast());
                // Used width is the furthest right edge of any part in the last row.
                double used = last.stream()
                        .mapToDouble(part -> part.left() + part.width())
                        .max().orElse(0.0D);
                double ellipsis = (double) font.width("…") / Math.max(1, font.lineHeight) * rowHeight / aspect;
                while (!last.isEmpty() && used + ellipsis > maxWidth) {
                    DialoguePart removed = last.removeLast();
                    used = last.stream()
                            .mapToDouble(part -> part.left() + part.width())
                            .max().orElse(0.0D);
                    // A removed text part with more than one character is put back one code point
                    // shorter and trimming stops; shorter parts and stock parts are just dropped.
                    if (removed instanceof DialogueText textPart && textPart.text().length() > 1) {
                        String shortened = textPart.text().substring(
                                0, textPart.text().offsetByCodePoints(
                                        0, textPart.text().codePointCount(
                                                0, textPart.text().length()) - 1));
                        double width = (double) font.width(shortened)
                                / Math.max(1, font.lineHeight) * rowHeight / aspect;
                        last.add(new DialogueText(shortened, textPart.left(), width));
                        used = textPart.left() + width;
                        break;
                    }
                }
                // The ellipsis is added only if it now fits.
                if (used + ellipsis <= maxWidth) {
                    last.add(new DialogueText("…", used, ellipsis));
                }
                lines.set(lines.size() - 1, List.copyOf(last));
            }
            return List.copyOf(lines);
        }
    }

    /**
     * Draws one button per display preset. The preset matching the current value (both stripped,
     * null counted as "") is highlighted; labels may wrap to two lines and are drawn at the
     * button-face depth.
     */
    private static void renderTextOptions(
            BridgeBlockEntity.DisplayedChannelView view,
            ScreenGeometry geometry,
            boolean locked,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        // The fixed panel uses the same constant ratio as physicalAspect.
        double aspect = geometry.adaptive
                ? geometry.aspect()
                : 1.0433884297520661D;
        List<String> presets = view.displayPresets();
        BigBridgeScreenLayout.Rect[] options = BigBridgeScreenLayout.textOptionButtons(
                geometry.content, presets.size(), aspect, geometry.screenShortSide());
        for (int index = 0; index < options.length; index++) {
            VertexConsumer consumer = buffers.getBuffer(RenderType.text(WHITE_TEXTURE));
            String option = presets.get(index);
            boolean selected = option.strip().equals((view.value() == null ? "" : view.value()).strip());
            drawPixelButton(consumer, poseStack, options[index],
                    locked ? activePalette.muted()
                            : selected ? activePalette.graphBack() : activePalette.crtPanel(),
                    geometry.physicalAspect());
            BigBridgeScreenLayout.Rect label = inset(options[index],
                    options[index].width() * 0.045D, options[index].height() * 0.12D);
            drawTextAtDepth(option.isEmpty() ? "∅" : option, label, 2,
                    locked ? activePalette.inactive() : activePalette.other(),
                    geometry, 0.056399997F,
                    poseStack, buffers);
        }
    }

    /**
     * Draws stock content as a grid of cells. Real-typed channels show one number per cell, text
     * that parses to no entries is shown as wrapped text, and each entry gets its icon with a
     * right-aligned amount or, without an icon, the amount alone.
     */
    private static void renderStockPayload(
            BridgeBlockEntity.DisplayedChannelView view,
            ScreenGeometry geometry,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        boolean logistics = "logistics".equals(view.appearance());
        // Logistics draws its configured statement; other appearances draw the channel value.
        String displayed = logistics ? view.logisticsStatement() : view.value();
        List<StockDisplayPayload.Entry> entries = StockDisplayPayload.parse(displayed);
        double physicalAspect = geometry.physicalAspect();
        // Logistics leaves room for the send button and footer, and also for carousel arrows on
        // adaptive screens that have items.
        BigBridgeScreenLayout.Rect area = logistics
                ? BigBridgeScreenLayout.logisticsContent(
                        geometry.content, physicalAspect,
                        geometry.adaptive && view.displayCount() > 0,
                        geometry.screenShortSide())
                : geometry.content;
        // Real values are drawn as numbers in the cells instead of as item entries.
        if (!logistics && "real".equals(view.typeLabel())) {
            List<Double> numbers = view.realValues();
            BigBridgeScreenLayout.StockCell[] cells = BigBridgeScreenLayout.stockCells(
                    area, numbers.size(), physicalAspect);
            for (int index = 0; index < cells.length; index++) {
                drawText(formatNumber(numbers.get(index)), cells[index].icon(), 1,
                        activePalette.value(), geometry, poseStack, buffers);
            }
            return;
        }
        // Nothing parsed: show the raw text, up to four lines.
        if (entries.isEmpty()) {
            drawText(cleanMultiline(displayed, 1024), area, 4, activePalette.value(), geometry,
                    poseStack, buffers);
            return;
        }
        // The loop runs over the cells stockCells returns for entries.size() and reads the entry
        // at the same index.
        BigBridgeScreenLayout.StockCell[] cells = BigBridgeScreenLayout.stockCells(
                area, entries.size(), physicalAspect);
        for (int index = 0; index < cells.length; index++) {
            StockDisplayPayload.Entry entry = entries.get(index);
            BigBridgeScreenLayout.StockCell cell = cells[index];
            String amount = Long.toString(entry.amount());
            // Prefers the item id and falls back to the item name when the id is blank.
            String iconId = entry.itemId().isBlank() ? entry.item() : entry.itemId();
            ItemStack icon = stockIcon(iconId);
            if (!icon.isEmpty()) {
                renderStockIcon(icon, cell.icon(), poseStack, buffers);
                drawTextRight(amount, cell.amount(), activePalette.value(), geometry,
                        0.0568F,
                        true, poseStack, buffers);
            } else {
                drawText(amount, cell.icon(), 1, activePalette.value(), geometry, poseStack, buffers);
            }
        }
    }

    /**
     * Turns an item id or name into a stack; callers treat an empty stack as "no icon".
     */
    private static ItemStack stockIcon(String itemId) {
        return DisplayItemResolver.resolve(itemId);
    }

    /**
     * Draws an item model flattened into the icon rectangle on the screen face.
     */
    private static void renderStockIcon(
            ItemStack stack,
            BigBridgeScreenLayout.Rect icon,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        // renderStatic is given the client level, so nothing is drawn without one.
        if (minecraft.level == null) {
            return;
        }
        // In decal mode the item is clipped to its icon rectangle through a BridgeScreenClip
        // around the buffers.
        BridgeScreenClip itemBuffers = buffers instanceof BridgeScreenDecalBuffers
                ? new BridgeScreenClip(buffers, poseStack.last().pose(), icon) : null;
        poseStack.pushPose();
        try {
            // Centres the model on the icon at item depth.
            poseStack.translate(BigBridgeScreenLayout.localX(icon.centerU()),
                    BigBridgeScreenLayout.localY(icon.centerV()),
                    0.0572F);
            // Turned 180 degrees about Y, matching the orientation the text path uses.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            // Scaled by the same u and v to local factors drawText uses, with a nearly zero depth
            // scale so the model lies flat.
            float scaleX = (float) (1.578125D * icon.width());
            float scaleY = (float) (1.5125D * icon.height());
            poseStack.scale(scaleX, scaleY, 0.0001F);
            ItemRenderer renderer = minecraft.getItemRenderer();
            // The item's hash code is passed as the seed argument.
            renderer.renderStatic(stack, ItemDisplayContext.GUI, LIGHT, OverlayTexture.NO_OVERLAY, poseStack,
                    itemBuffers == null ? buffers : itemBuffers, minecraft.level,
                    stack.getItem().hashCode());
        } finally {
            // Nested finally blocks close the clip and pop the pose even if rendering throws.
            try {
                if (itemBuffers != null) {
                    itemBuffers.close();
                }
            } finally {
                poseStack.popPose();
            }
        }
    }

    /**
     * Draws the logistics send button and, when there are items, a footer with the page counter
     * and the destination addresses.
     */
    private static void renderLogisticsControls(
            BridgeBlockEntity.DisplayedChannelView view,
            ScreenGeometry geometry,
            boolean locked,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        // The button looks enabled only when there is at least one item, a non-blank statement,
        // and the screen is not locked.
        boolean configured = view.displayCount() > 0 && !view.logisticsStatement().isBlank();
        BigBridgeScreenLayout.Rect button = geometry.adaptive
                ? BigBridgeScreenLayout.adaptiveLogisticsSendButton(
                geometry.aspect(), geometry.screenShortSide())
                : BigBridgeScreenLayout.LOGISTICS_SEND;
        VertexConsumer consumer = buffers.getBuffer(RenderType.text(WHITE_TEXTURE));
        drawPixelButton(consumer, poseStack, button,
                !locked && configured ? activePalette.crtPanel() : activePalette.muted(),
                geometry.physicalAspect());
        drawTextAtDepth(Component.translatable("gui.create_afn.bridge.logistics.send").getString(),
                button, 1, !locked && configured ? activePalette.other() : activePalette.inactive(),
                geometry, 0.056399997F,
                poseStack, buffers);
        // Footer: left cell "index/count" (one-based), right cell the cached address text.
        if (view.displayCount() > 0) {
            BigBridgeScreenLayout.Rect[] footer = BigBridgeScreenLayout.logisticsFooter(
                    geometry.physicalAspect(), geometry.screenShortSide());
            String page = (view.displayIndex() + 1) + "/" + view.displayCount();
            drawTextAligned(page, footer[0], activePalette.other(), geometry,
                    0.0568F,
                    false, false, poseStack, buffers);
            drawTextRight(logisticsAddress(view.logisticsStatement()), footer[1], 1,
                    activePalette.other(), geometry, poseStack, buffers);
        }
    }

    /**
     * Joins the distinct non-blank addresses of the decoded statement's items with " / ", so "A",
     * "", "A", "B" gives "A / B"; a statement that does not decode gives "". Results are cached by
     * statement.
     */
    private static String logisticsAddress(String statement) {
        String cached = LOGISTICS_ADDRESSES.get(statement);
        if (cached != null) {
            return cached;
        }
        String address = BridgeLogisticsPresets.decode(statement)
                .map(group -> group.items().stream()
                        .map(item -> item.address())
                        .filter(value -> !value.isBlank())
                        .distinct()
                        .collect(Collectors.joining(" / ")))
                .orElse("");
        LOGISTICS_ADDRESSES.put(statement, address);
        return address;
    }

    /**
     * Draws carousel arrows, map buttons and confirm/cancel buttons. Locked adaptive screens hide
     * all controls; the fixed panel shows them in muted colours. In map mode geometry.mapButtons
     * must have at least four entries, because the favourite and redirect glyphs read slots 2 and
     * 3 directly.
     */
    private static void renderTouchControls(
            VertexConsumer consumer,
            PoseStack poseStack,
            MultiBufferSource buffers,
            boolean locked,
            boolean map,
            boolean favorite,
            int mapSourceMask,
            boolean pendingConfirmation,
            boolean carousel,
            ScreenGeometry geometry,
            double pendingTouchU,
            double pendingTouchV
    ) {
        if (geometry.adaptive && locked) {
            return;
        }
        // Locked controls use muted faces and inactive glyphs.
        int face = locked ? activePalette.muted() : activePalette.crtPanel();
        int glyph = locked ? activePalette.inactive() : activePalette.other();
        if (carousel) {
            // Only the adaptive layout computes navigation buttons; the fixed panel uses its
            // constant rectangles.
            BigBridgeScreenLayout.Rect[] navigation = geometry.adaptive
                    ? BigBridgeScreenLayout.adaptiveNavigationButtons(
                            geometry.aspect(), geometry.screenShortSide())
                    : null;
            BigBridgeScreenLayout.Rect previous = geometry.adaptive
                    ? navigation[0] : BigBridgeScreenLayout.PREVIOUS;
            BigBridgeScreenLayout.Rect next = geometry.adaptive
                    ? navigation[1] : BigBridgeScreenLayout.NEXT;
            drawPixelButton(consumer, poseStack, previous, face, geometry.physicalAspect());
            drawPixelButton(consumer, poseStack, next, face, geometry.physicalAspect());
            drawArrowGlyph(consumer, poseStack, previous, false, glyph);
            drawArrowGlyph(consumer, poseStack, next, true, glyph);
        }
        // A map button face is drawn only when its slot is available for the mask.
        if (map) {
            BigBridgeScreenLayout.Rect[] buttons = geometry.mapButtons;
            for (int i = 0; i < buttons.length; i++) {
                if (mapButtonAvailable(mapSourceMask, i)) {
                    drawPixelButton(consumer, poseStack, buttons[i],
                            face, geometry.physicalAspect());
                }
            }
            // Slot 0 toggles entities and slot 1 hostiles; each glyph shows whether that layer is
            // on.
            if (mapButtonAvailable(mapSourceMask, 0)) {
                drawMapEntityGlyph(consumer, poseStack, buttons[0],
                        BridgeChannel.mapEntitiesVisible(mapSourceMask));
            }
            if (mapButtonAvailable(mapSourceMask, 1)) {
                drawMapHostileGlyph(consumer, poseStack, buttons[1],
                        BridgeChannel.mapHostilesVisible(mapSourceMask));
            }
            // Slots 2 and 3 (favourite and redirect) are always available, so their glyphs are
            // drawn unconditionally.
            drawFavoriteGlyph(consumer, poseStack, buttons[2], favorite, activePalette.button());
            drawRedirectGlyph(consumer, poseStack, buttons[3], activePalette.button());
        }
        // Confirm and cancel buttons; the adaptive layout places them relative to the pending
        // touch point.
        if (pendingConfirmation) {
            BigBridgeScreenLayout.Rect[] confirmation = geometry.adaptive
                    ? BigBridgeScreenLayout.adaptiveConfirmationButtons(pendingTouchU, pendingTouchV,
                    geometry.aspect(), geometry.screenShortSide())
                    : new BigBridgeScreenLayout.Rect[] {
                    BigBridgeScreenLayout.CANCEL_CHANGE, BigBridgeScreenLayout.CONFIRM_CHANGE};
            BigBridgeScreenLayout.Rect cancel = confirmation[0];
            BigBridgeScreenLayout.Rect confirm = confirmation[1];
            drawPixelButton(consumer, poseStack, cancel, face, geometry.physicalAspect());
            drawPixelButton(consumer, poseStack, confirm, face, geometry.physicalAspect());
            drawCrossGlyph(consumer, poseStack, cancel, activePalette.button());
            drawCheckGlyph(consumer, poseStack, confirm, activePalette.button());
        }
    }

    /**
     * Draws the map. The viewport comes from the block entity (or a fitted fallback) and is then
     * adjusted by local input prediction. Drawing goes: background, terrain texture or grid,
     * shapes and connection line, entity markers, then labels placed around space reserved for
     * controls and markers, then coordinate text, favourites, the device marker and target points.
     */
    private static void renderMap(
            ClientLevel level,
            BlockPos controller,
            UUID channelId,
            BridgeBlockEntity.DisplayedChannelView view,
            ScreenGeometry geometry,
            boolean interactionLocked,
            PoseStack poseStack,
            MultiBufferSource buffers,
            VertexConsumer consumer
    ) {
        BridgeMapPoint device = view.devicePoint();
        BridgeMapData data = view.mapData();
        List<BridgeMapData.NamedPoint> displayPoints = data.allPoints();
        // Target point from the presentation, if any; the map focuses on it, otherwise on the
        // device.
        Optional<BridgeMapPoint> target = presentation(view).mapTarget();
        BridgeMapPoint focus = target.orElse(device);
        BridgeMapGeometry.ScreenRect canvas = new BridgeMapGeometry.ScreenRect(
                0, 0, geometry.mapWidth, geometry.mapHeight);
        // The block entity's viewport is preferred; without one the viewport is fitted from the
        // view's zoom, rotation and span.
        BridgeMapGeometry.Viewport authoritativeViewport = level != null
                && controller != null
                && level.getBlockEntity(controller) instanceof BridgeBlockEntity bridge
                ? bridge.worldMapViewport(channelId, view, canvas)
                : BridgeMapGeometry.fitStable(
                        device, focus, view.mapZoom(), view.mapRotation(), view.mapWorldSpan(), canvas);
        // Local input may have moved the view ahead of the authoritative state.
        BridgeMapGeometry.Viewport viewport = BridgeWorldMapInput.predictedViewport(
                controller, channelId, authoritativeViewport);
        fillVisual(consumer, poseStack, geometry.mapArea,
                0.0576F,
                activePalette.crtPanel());
        BridgeMapTerrainSource.Source terrainSource =
                BridgeMapTerrainSource.selectedSource(view.mapSourceMask());
        // The terrain texture is used only when it is shown, a level and controller exist, and the
        // source is not the grid.
        if (!view.mapBackgroundHidden()
                && level != null
                && controller != null
                && terrainSource != BridgeMapTerrainSource.Source.GRID) {
            BigBridgeMapTextureCache.TextureFrame frame = BigBridgeMapTextureCache.observe(
                    level, controller, channelId, viewport, terrainSource);
            // frame or projection may be null (for example before a texture exists); then no
            // terrain is drawn for this frame.
            BigBridgeMapTextureCache.Projection projection = frame == null
                    ? null : frame.project(viewport);
            if (projection != null) {
                renderTerrainTexture(frame, projection, viewport, geometry.mapArea, poseStack, buffers);
                // Flushing after the terrain submits it before the solid overlays that follow; the
                // consumer is fetched again afterwards.
                if (buffers instanceof BridgeScreenDecalBuffers decals) {
                    decals.flush();
                }
                consumer = buffers.getBuffer(RenderType.text(WHITE_TEXTURE));
            }
        }
        if (terrainSource == BridgeMapTerrainSource.Source.GRID) {
            renderSimpleMapGrid(consumer, poseStack, viewport, geometry.mapArea);
        }
        // Flushed again so the grid or background is submitted before shapes and markers.
        if (buffers instanceof BridgeScreenDecalBuffers decals) {
            decals.flush();
            consumer = buffers.getBuffer(RenderType.text(WHITE_TEXTURE));
        }
        BridgeMapGeometry.ScreenPoint deviceScreen = mapPoint(viewport, device);
        BridgeMapGeometry.ScreenPoint targetScreen = target
                .map(targetPoint -> mapPoint(viewport, targetPoint)).orElse(null);
        // Shapes are drawn before markers so markers stay visible over them.
        renderMapShapes(data, viewport, geometry, poseStack, consumer);
        // The straight device-to-target line is drawn only when the map data has no shapes of its
        // own; it is clipped to the screen and is 0.4% of the shorter side thick.
        if (targetScreen != null
                && view.mapShowConnection()
                && !data.hasShapes()) {
            BridgeMapShapeGeometry.Segment connection =
                    BridgeMapShapeGeometry.clip(deviceScreen, targetScreen, viewport.screen());
            if (connection != null) {
                double thickness = Math.min(viewport.screen().width(), viewport.screen().height()) * 0.004D;
                for (BridgeMapShapeGeometry.Triangle triangle
                        : BridgeMapShapeGeometry.stroke(connection, thickness, viewport.screen())) {
                    mapShapeTriangle(consumer, poseStack, triangle, viewport, geometry.mapArea,
                            0.0572F,
                            activePalette.mapPath());
                }
            }
        }

        boolean showCoordinates = view.mapShowCoordinates();
        BigBridgeScreenLayout.Rect coordinateArea = geometry.adaptive
                ? BigBridgeScreenLayout.adaptiveMapCoordinateArea(
                        geometry.aspect(), geometry.screenShortSide(), geometry.mapButtons)
                : BigBridgeScreenLayout.mapCoordinateArea(geometry.mapArea, geometry.mapButtons);
        // Distance text goes in its own slot below the coordinates when both are shown, otherwise
        // in the coordinate slot; null when distance is off or there is no target.
        BigBridgeScreenLayout.Rect distanceArea = view.mapShowDistance() && target.isPresent()
                ? showCoordinates
                ? BigBridgeScreenLayout.mapDistanceArea(geometry.mapArea, coordinateArea)
                : coordinateArea
                : null;
        // Rectangles labels must avoid. Header, controls, text areas, the lock icon and markers
        // are added first; each placed label then adds its own bounds, so earlier labels win
        // space.
        List<BridgeMapLabelLayout.Bounds> occupiedLabels =
                new ArrayList<>(view.mapFavoriteEntries().size() * 2 + 12);
        if (view.showName()) {
            reserveMapArea(geometry.title, geometry, occupiedLabels);
        }
        if (view.showIdle()) {
            reserveMapArea(geometry.state, geometry, occupiedLabels);
        }
        // Mirrors renderTouchControls, which hides controls on locked adaptive screens.
        boolean controlsVisible = !geometry.adaptive || !interactionLocked;
        if (controlsVisible) {
            for (int i = 0; i < geometry.mapButtons.length; i++) {
                if (mapButtonAvailable(view.mapSourceMask(), i)) {
                    reserveMapArea(geometry.mapButtons[i], geometry, occupiedLabels);
                }
            }
            if (view.pendingConfirmation()) {
                BigBridgeScreenLayout.Rect[] confirmation = geometry.adaptive
                        ? BigBridgeScreenLayout.adaptiveConfirmationButtons(view.pendingTouchU(),
                        view.pendingTouchV(), geometry.aspect(), geometry.screenShortSide())
                        : new BigBridgeScreenLayout.Rect[] {
                        BigBridgeScreenLayout.CANCEL_CHANGE, BigBridgeScreenLayout.CONFIRM_CHANGE};
                for (BigBridgeScreenLayout.Rect button : confirmation) {
                    reserveMapArea(button, geometry, occupiedLabels);
                }
            }
        }
        if (showCoordinates) {
            reserveMapArea(coordinateArea, geometry, occupiedLabels);
        }
        if (distanceArea != null) {
            reserveMapArea(distanceArea, geometry, occupiedLabels);
        }
        boolean showEntities = BridgeChannel.mapEntitiesVisible(view.mapSourceMask());
        boolean showHostiles = BridgeChannel.mapHostilesVisible(view.mapSourceMask());
        // Entity overlay: radius follows the favourite marker size, clamped to 0.008..0.025.
        if ((showEntities || showHostiles) && level != null && controller != null) {
            double entityRadius = Math.max(0.008D, Math.min(0.025D,
                    mapFavoriteRadius(viewport, geometry) * 0.95D));
            for (MapEntityMarkers.Marker mark
                    : BridgeMapEntityOverlay.sample(level, controller, channelId)) {
                // Hostiles and other entities are filtered by their own toggles.
                if ((mark.hostile() ? !showHostiles : !showEntities)) {
                    continue;
                }
                BridgeMapGeometry.ScreenPoint entityScreen =
                        viewport.worldToScreen(mark.x(), mark.z());
                if (!entityScreen.inside()) {
                    continue;
                }
                // A head texture is used when the entity is loaded on the client and has one;
                // otherwise a glyph marker is drawn.
                Entity contact = level.getEntity(mark.entityId());
                BridgeMapEntityAvatars.Head head =
                        contact == null ? null : BridgeMapEntityAvatars.headFor(contact);
                // Heads use their own render type, so decal batches are flushed before and after
                // so the quads land in the right batch.
                if (head != null && head.renderType() != null
                        && buffers instanceof BridgeScreenDecalBuffers entityDecals) {
                    try {
                        entityDecals.flush();
                        drawMapHead(entityDecals.getBuffer(head.renderType()), poseStack,
                                entityScreen, viewport, geometry.mapArea, entityRadius, head);
                        entityDecals.flush();
                        consumer = buffers.getBuffer(RenderType.text(WHITE_TEXTURE));
                        continue;
                    } catch (RuntimeException ignored) {
                        // If head drawing throws, the batch is flushed and the entity falls
                        // through to the glyph marker below.
                        try {
                            entityDecals.flush();
                        } catch (RuntimeException ignoredFlush) {
                        }
                    }
                }
                // Non-hostile contacts recognised as sable get their own glyph kind.
                boolean sable = contact != null && BridgeMapEntityAvatars.isSable(contact);
                drawMapEntityMarker(consumer, poseStack, entityScreen, viewport, geometry.mapArea,
                        entityRadius, mark.hostile() ? activePalette.hostile() : activePalette.entity(),
                        mark.hostile() ? MapMarkerGlyphs.Kind.HOSTILE
                                : sable ? MapMarkerGlyphs.Kind.SABLE
                                : MapMarkerGlyphs.Kind.ENTITY);
            }
        }
        // The lock icon's area is reserved whenever the screen is locked, even if the icon itself
        // is hidden.
        if (interactionLocked) {
            reserveMapArea(BigBridgeScreenLayout.lockIndicator(
                            geometry.physicalAspect(), geometry.screenShortSide()),
                    geometry, occupiedLabels);
        }
        // Marker reservations use the same radii the markers are drawn with below.
        reserveMapPoint(deviceScreen, viewport, geometry, 0.013D, occupiedLabels);
        if (targetScreen != null) {
            reserveMapPoint(targetScreen, viewport, geometry, 0.014D, occupiedLabels);
        }
        for (BridgeMapData.NamedPoint point : displayPoints) {
            reserveMapPoint(mapPoint(viewport, point.point()), viewport, geometry, 0.014D, occupiedLabels);
        }
        // Favourite marker radius in v units, from the label metrics for this map size.
        double favoriteRadius = mapFavoriteRadius(viewport, geometry);
        for (BridgeMapFavorite saved : view.mapFavoriteEntries()) {
            reserveMapPoint(mapPoint(viewport, saved.point()), viewport, geometry,
                    favoriteRadius * 1.25D, occupiedLabels);
        }
        // Only favourites with a custom name get a label.
        for (BridgeMapFavorite saved : view.mapFavoriteEntries()) {
            if (saved.customName()) {
                drawMapFavoriteLabel(saved, mapPoint(viewport, saved.point()), viewport,
                        geometry, poseStack, buffers, occupiedLabels);
            }
        }
        // Labels from shapes and named points, each with its own text colour or the palette
        // default.
        for (BridgeMapShapeGeometry.Label label
                : BridgeMapShapeGeometry.labels(data, displayPoints, viewport)) {
            drawMapNamedLabel(label.name(), label.point(), viewport, geometry,
                    poseStack, buffers, occupiedLabels,
                    label.textColorOr(activePalette.other()));
        }
        // Coordinates show the focus point: the target if present, otherwise the device.
        if (showCoordinates) {
            drawTextRight(formatCoordinate(focus), coordinateArea, 1, activePalette.other(),
                    geometry, poseStack, buffers);
        }
        if (distanceArea != null && target.isPresent()) {
            drawTextRight(formatMapDistance(device, target.orElseThrow()), distanceArea,
                    1, activePalette.other(), geometry, poseStack, buffers);
        }
        // Fetched again because the labels drew text.
        consumer = buffers.getBuffer(RenderType.text(WHITE_TEXTURE));
        for (BridgeMapFavorite saved : view.mapFavoriteEntries()) {
            BridgeMapGeometry.ScreenPoint savedPoint = mapPoint(viewport, saved.point());
            // Each favourite is a dark square 1.25 times the radius with a smaller coloured square
            // on top.
            drawMapSquare(consumer, poseStack, savedPoint, viewport, geometry.mapArea,
                    favoriteRadius * 1.25D, activePalette.deepPanel());
            if (savedPoint.inside()) {
                fillVisual(consumer, poseStack, mapMarkerArea(
                                savedPoint, viewport, geometry.mapArea, favoriteRadius),
                        0.055999998F,
                        activePalette.mapSaved());
            }
        }
        // Device marker is at least 0.013 in radius.
        drawMapGlyph(consumer, poseStack, deviceScreen, viewport, geometry.mapArea,
                Math.max(0.013D, favoriteRadius * 1.15D), activePalette.mapSelf(),
                MapMarkerGlyphs.Kind.SELF);
        if (targetScreen != null) {
            // The target takes the first display point's colour when there is one.
            drawMapMarker(consumer, poseStack, targetScreen, viewport, geometry.mapArea, 0.014D,
                    displayPoints.isEmpty()
                            ? activePalette.mapTarget()
                            : displayPoints.getFirst().colorOr(activePalette.mapTarget()));
        }
        // The point equal to the target has already been drawn as the target marker.
        for (BridgeMapData.NamedPoint point : displayPoints) {
            if (target.filter(point.point()::equals).isPresent()) {
                continue;
            }
            drawMapMarker(consumer, poseStack, mapPoint(viewport, point.point()),
                    viewport, geometry.mapArea, 0.012D,
                    point.colorOr(activePalette.mapTarget()));
        }
    }

    /**
     * Fills shape interiors at alpha 48 of 255, then draws their outlines at full colour and 0.4%
     * of the shorter screen side thick.
     */
    private static void renderMapShapes(
            BridgeMapData data,
            BridgeMapGeometry.Viewport viewport,
            ScreenGeometry geometry,
            PoseStack poseStack,
            VertexConsumer consumer
    ) {
        for (BridgeMapShapeGeometry.Triangle triangle
                : BridgeMapShapeGeometry.fills(data, viewport)) {
            mapShapeTriangle(consumer, poseStack, triangle, viewport, geometry.mapArea,
                    0.057299998F,
                    withAlpha(triangle.colorOr(activePalette.mapPath()), 48));
        }
        double thickness = Math.min(viewport.screen().width(), viewport.screen().height()) * 0.004D;
        for (BridgeMapShapeGeometry.Triangle triangle
                : BridgeMapShapeGeometry.strokes(data, viewport, thickness)) {
            mapShapeTriangle(consumer, poseStack, triangle, viewport, geometry.mapArea,
                    0.0572F,
                    triangle.colorOr(activePalette.mapPath()));
        }
    }

    /**
     * Emits one map triangle as a quad, projecting screen points into the map area.
     */
    private static void mapShapeTriangle(
            VertexConsumer consumer,
            PoseStack poseStack,
            BridgeMapShapeGeometry.Triangle triangle,
            BridgeMapGeometry.Viewport viewport,
            BigBridgeScreenLayout.Rect area,
            float z,
            int color
    ) {
        BridgeMapGeometry.ScreenPoint a = triangle.a();
        BridgeMapGeometry.ScreenPoint b = triangle.b();
        BridgeMapGeometry.ScreenPoint c = triangle.c();
        // Keep a consistent winding order; the last vertex is repeated to fill a quad.
        if ((b.x() - a.x()) * (c.y() - a.y()) - (b.y() - a.y()) * (c.x() - a.x()) > 0.0D) {
            BridgeMapGeometry.ScreenPoint swap = b;
            b = c;
            c = swap;
        }
        // Repeating c makes the fourth vertex collapse onto the third, so a quad-based buffer
        // draws only the triangle.
        for (BridgeMapGeometry.ScreenPoint point : new BridgeMapGeometry.ScreenPoint[] {a, b, c, c}) {
            consumer.addVertex(poseStack.last(),
                            BigBridgeScreenLayout.localX(mapVisualU(point, viewport, area)),
                            BigBridgeScreenLayout.localY(mapVisualV(point, viewport, area)),
                            z)
                    .setColor(color)
                    .setUv(0.0f, 0.0f)
                    .setLight(LIGHT);
        }
    }

    /**
     * Draws grid lines at the grid's step, skipping index 0 so no line sits on the left or top
     * edge. Thickness is 0.35% of the shorter screen side, converted separately to u and v so
     * lines look equally thick both ways.
     */
    private static void renderSimpleMapGrid(
            VertexConsumer consumer,
            PoseStack poseStack,
            BridgeMapGeometry.Viewport viewport,
            BigBridgeScreenLayout.Rect area
    ) {
        BridgeMapGeometry.SquareGrid grid = BridgeMapGeometry.squareGrid(viewport.screen());
        double thickness = Math.min(viewport.screen().width(), viewport.screen().height()) * 0.0035D;
        // A rotating viewport needs lines at an angle, handled by the clipped path.
        if (viewport.dynamicRotation()) {
            renderRotatingMapGrid(consumer, poseStack, viewport, area, grid, thickness);
            return;
        }
        double halfU = thickness / viewport.screen().width() * area.width() * 0.5D;
        double halfV = thickness / viewport.screen().height() * area.height() * 0.5D;
        for (int index = 1; index <= grid.verticalLines(); index++) {
            double u = area.left() + index * grid.stepU() * area.width();
            fillVisual(consumer, poseStack, new BigBridgeScreenLayout.Rect(
                            Math.max(area.left(), u - halfU), area.top(),
                            Math.min(area.right(), u + halfU), area.bottom()),
                    0.0574F,
                    activePalette.muted());
        }
        for (int index = 1; index <= grid.horizontalLines(); index++) {
            double v = area.top() + index * grid.stepV() * area.height();
            fillVisual(consumer, poseStack, new BigBridgeScreenLayout.Rect(
                            area.left(), Math.max(area.top(), v - halfV),
                            area.right(), Math.min(area.bottom(), v + halfV)),
                    0.0574F,
                    activePalette.muted());
        }
    }

    /**
     * Draws a square grid turned by the viewport rotation. Lines run through the screen centre out
     * to half the diagonal on each side, so after rotation they still reach every corner.
     */
    private static void renderRotatingMapGrid(
            VertexConsumer consumer,
            PoseStack poseStack,
            BridgeMapGeometry.Viewport viewport,
            BigBridgeScreenLayout.Rect area,
            BridgeMapGeometry.SquareGrid grid,
            double thickness
    ) {
        BridgeMapGeometry.ScreenRect screen = viewport.screen();
        double extent = Math.hypot(screen.width(), screen.height()) * 0.5D;
        // Both directions use the horizontal step, keeping the cells square.
        double spacing = grid.stepU() * screen.width();
        // Example: a 200 by 100 screen has half-diagonal about 111.8; with spacing 20 that is 6
        // lines each side, so indices -6..6 give 13 lines per direction.
        int lines = (int) Math.ceil(extent / spacing);
        double angle = viewport.rotationRadians();
        double half = thickness * 0.5D;
        // Clip rectangle is inset by half the line thickness so lines do not spill past the screen
        // edges.
        BridgeMapGeometry.ScreenRect clip = new BridgeMapGeometry.ScreenRect(
                screen.left() + half, screen.top() + half,
                screen.right() - half, screen.bottom() - half);
        for (int index = -lines; index <= lines; index++) {
            double offset = index * spacing;
            drawRotatingGridLine(consumer, poseStack, viewport, area, clip,
                    offset, -extent, offset,  extent, angle, thickness);
            drawRotatingGridLine(consumer, poseStack, viewport, area, clip,
                    -extent, offset,  extent, offset, angle, thickness);
        }
    }

    /**
     * Rotates one grid line about the screen centre, clips it to clip with the Liang-Barsky
     * parametric method, and draws what remains in map-area coordinates.
     */
    private static void drawRotatingGridLine(
            VertexConsumer consumer,
            PoseStack poseStack,
            BridgeMapGeometry.Viewport viewport,
            BigBridgeScreenLayout.Rect area,
            BridgeMapGeometry.ScreenRect clip,
            double x0,
            double y0,
            double x1,
            double y1,
            double angle,
            double thickness
    ) {
        BridgeMapGeometry.ScreenRect screen = viewport.screen();
        double startX = screen.centerX()
                + BridgeMapGeometry.screenHorizontalDelta(x0, y0, angle);
        double startY = screen.centerY()
                + BridgeMapGeometry.screenVerticalDelta(x0, y0, angle);
        double deltaX = BridgeMapGeometry.screenHorizontalDelta(x1 - x0, y1 - y0, angle);
        double deltaY = BridgeMapGeometry.screenVerticalDelta(x1 - x0, y1 - y0, angle);
        // Clip the line parametrically against the four edges of the clip rectangle.
        double from = 0.0D;
        double to = 1.0D;
        for (int edge = 0; edge < 4; edge++) {
            double direction = switch (edge) {
                case 0 -> -deltaX;
                case 1 -> deltaX;
                case 2 -> -deltaY;
                default -> deltaY;
            };
            double distance = switch (edge) {
                case 0 -> startX - clip.left();
                case 1 -> clip.right() - startX;
                case 2 -> startY - clip.top();
                default -> clip.bottom() - startY;
            };
            // A line parallel to an edge is either fully inside or fully outside that edge;
            // distance < 0 means outside.
            if (Math.abs(direction) < 1.0E-12D) {
                if (distance < 0.0D) {
                    return;
                }
            } else if (direction < 0.0D) {
                from = Math.max(from, distance / direction);
            } else {
                to = Math.min(to, distance / direction);
            }
            // The visible interval is empty: the line misses the clip rectangle.
            if (from > to) {
                return;
            }
        }
        double u0 = area.left() + (startX + deltaX * from - screen.left()) / screen.width() * area.width();
        double v0 = area.top() + (startY + deltaY * from - screen.top()) / screen.height() * area.height();
        double u1 = area.left() + (startX + deltaX * to - screen.left()) / screen.width() * area.width();
        double v1 = area.top() + (startY + deltaY * to - screen.top()) / screen.height() * area.height();
        // Thickness is converted from screen units to v.
        lineVisual(consumer, poseStack, u0, v0, u1, v1,
                thickness / screen.height() * area.height(),
                0.0574F,
                activePalette.muted());
    }

    /**
     * Reserves area plus a small gap. The vertical gap is 0.004 scaled down on portrait screens;
     * the horizontal gap is it divided by the aspect so the physical gap matches. With aspect 2:
     * 0.004 vertical and 0.002 horizontal.
     */
    private static void reserveMapArea(
            BigBridgeScreenLayout.Rect area,
            ScreenGeometry geometry,
            List<BridgeMapLabelLayout.Bounds> occupied
    ) {
        double verticalGap = 0.004D * Math.min(1.0D, geometry.aspect());
        double horizontalGap = verticalGap / Math.max(1.0E-6D, geometry.aspect());
        occupied.add(new BridgeMapLabelLayout.Bounds(
                area.left() - horizontalGap, area.top() - verticalGap,
                area.right() + horizontalGap, area.bottom() + verticalGap));
    }

    /**
     * Reserves a marker's area only when its point is on screen.
     */
    private static void reserveMapPoint(
            BridgeMapGeometry.ScreenPoint point,
            BridgeMapGeometry.Viewport viewport,
            ScreenGeometry geometry,
            double radius,
            List<BridgeMapLabelLayout.Bounds> occupied
    ) {
        if (!point.inside()) {
            return;
        }
        reserveMapArea(mapMarkerArea(point, viewport, geometry.mapArea, radius), geometry, occupied);
    }

    /**
     * Projects a world point onto the map canvas, returning a ScreenPoint with the projected
     * coordinates and on-screen flag.
     */
    private static BridgeMapGeometry.ScreenPoint mapPoint(
            BridgeMapGeometry.Viewport viewport,
            BridgeMapPoint point
    ) {
        BridgeMapGeometry.ScreenPoint projected = viewport.worldToScreen(point);
        return new BridgeMapGeometry.ScreenPoint(projected.x(), projected.y(), projected.inside());
    }

    /**
     * Boolean-kind wrapper: picks the hostile or entity glyph.
     */
    private static void drawMapEntityMarker(
            VertexConsumer consumer,
            PoseStack poseStack,
            BridgeMapGeometry.ScreenPoint point,
            BridgeMapGeometry.Viewport viewport,
            BigBridgeScreenLayout.Rect area,
            double radius,
            int color,
            boolean hostile
    ) {
        drawMapGlyph(consumer, poseStack, point, viewport, area, radius,
                color, hostile ? MapMarkerGlyphs.Kind.HOSTILE : MapMarkerGlyphs.Kind.ENTITY);
    }

    /**
     * Slot 0 needs mask bit 0x20000 and slot 1 needs 0x40000; every other slot is always
     * available.
     */
    private static boolean mapButtonAvailable(int mask, int index) {
        return index == 0
                ? (mask & 0x20000) != 0
                : index != 1 || (mask & 0x40000) != 0;
    }

    /**
     * Paints a marker glyph of the given kind. MapMarkerGlyphs supplies pieces as fractions of the
     * marker rectangle, and each piece is cut to the map area so markers near the edge are clipped
     * instead of drawn outside.
     */
    private static void drawMapGlyph(
            VertexConsumer consumer,
            PoseStack poseStack,
            BridgeMapGeometry.ScreenPoint point,
            BridgeMapGeometry.Viewport viewport,
            BigBridgeScreenLayout.Rect area,
            double radius,
            int color,
            MapMarkerGlyphs.Kind kind
    ) {
        if (!point.inside()) {
            return;
        }
        BigBridgeScreenLayout.Rect marker = mapMarkerArea(point, viewport, area, radius);
        MapMarkerGlyphs.paint(kind, color, (l, t, r, b, tint) -> {
            double left = Math.max(area.left(), marker.left() + l * marker.width());
            double top = Math.max(area.top(), marker.top() + t * marker.height());
            double right = Math.min(area.right(), marker.left() + r * marker.width());
            double bottom = Math.min(area.bottom(), marker.top() + b * marker.height());
            if (right > left && bottom > top) {
                fillVisual(consumer, poseStack,
                        new BigBridgeScreenLayout.Rect(left, top, right, bottom),
                        MARKER_Z, tint);
            }
        });
    }

    /**
     * Converts a screen x to u within area, using the viewport width as the full range.
     */
    private static double mapVisualU(
            BridgeMapGeometry.ScreenPoint point,
            BridgeMapGeometry.Viewport viewport,
            BigBridgeScreenLayout.Rect area
    ) {
        return area.left() + point.x() / viewport.screen().width() * area.width();
    }

    /**
     * Converts a screen y to v within area in the same way.
     */
    private static double mapVisualV(
            BridgeMapGeometry.ScreenPoint point,
            BridgeMapGeometry.Viewport viewport,
            BigBridgeScreenLayout.Rect area
    ) {
        return area.top() + point.y() / viewport.screen().height() * area.height();
    }

    /**
     * Marker radius in v units. mapMarkerArea multiplies the radius by the same min(1, aspect), so
     * the drawn half-height works out to physicalRadius / mapHeight × area height.
     */
    private static double mapFavoriteRadius(
            BridgeMapGeometry.Viewport viewport,
            ScreenGeometry geometry
    ) {
        BigBridgeScreenLayout.Rect area = geometry.mapArea;
        // Adaptive maps measure the map area in physical units; the fixed panel uses its constant
        // coordinate size.
        double mapWidth = geometry.adaptive
                ? geometry.mapWidth * area.width() : BigBridgeScreenLayout.MAP_COORD_WIDTH;
        double mapHeight = geometry.adaptive
                ? geometry.mapHeight * area.height() : BigBridgeScreenLayout.MAP_COORD_HEIGHT;
        double physicalRadius = BridgeMapLabelLayout.worldMetrics(
                mapWidth, mapHeight, Minecraft.getInstance().font.lineHeight)
                .markerRadius();
        double aspect = viewport.screen().width() / viewport.screen().height();
        return physicalRadius / mapHeight * area.height() / Math.min(1.0D, aspect);
    }
    /**
     * Labels a favourite with its name in the palette's default text colour.
     */
    private static void drawMapFavoriteLabel(
            BridgeMapFavorite favorite,
            BridgeMapGeometry.ScreenPoint point,
            BridgeMapGeometry.Viewport viewport,
            ScreenGeometry geometry,
            PoseStack poseStack,
            MultiBufferSource buffers,
            List<BridgeMapLabelLayout.Bounds> occupiedLabels
    ) {
        drawMapNamedLabel(favorite.name(), point, viewport, geometry, poseStack,
                buffers, occupiedLabels, activePalette.other());
    }

    /**
     * Places a wrapped label above its marker, or below when above is blocked or off the map, and
     * skips it when neither place is free. Metrics are in map units and are converted to u and v
     * by the map area size.
     */
    private static void drawMapNamedLabel(
            String name,
            BridgeMapGeometry.ScreenPoint point,
            BridgeMapGeometry.Viewport viewport,
            ScreenGeometry geometry,
            PoseStack poseStack,
            MultiBufferSource buffers,
            List<BridgeMapLabelLayout.Bounds> occupiedLabels,
            int textColor
    ) {
        if (!point.inside()) {
            return;
        }
        // Control and format characters are removed and the name is limited to 64 characters;
        // empty names get no label.
        String label = clean(name, 64);
        if (label.isEmpty()) {
            return;
        }
        BigBridgeScreenLayout.Rect area = geometry.mapArea;
        Font font = Minecraft.getInstance().font;
        double mapWidth = geometry.adaptive
                ? geometry.mapWidth * area.width() : BigBridgeScreenLayout.MAP_COORD_WIDTH;
        double mapHeight = geometry.adaptive
                ? geometry.mapHeight * area.height() : BigBridgeScreenLayout.MAP_COORD_HEIGHT;
        BridgeMapLabelLayout.WorldMetrics metrics = BridgeMapLabelLayout.worldMetrics(
                mapWidth, mapHeight, font.lineHeight);
        String visible = readableFavoriteLabel(label, font, metrics.wrapWidth(),
                metrics.maximumLines());
        if (visible.isEmpty()) {
            return;
        }
        // Counts lines and the widest line in font pixels; widestLine starts at 1 so the width
        // cannot be zero.
        int widestLine = 1;
        int lines = 1;
        int start = 0;
        for (int index = 0; index <= visible.length(); index++) {
            if (index == visible.length() || visible.charAt(index) == '\n') {
                widestLine = Math.max(widestLine,
                        font.width(visible.substring(start, index)));
                if (index != visible.length()) {
                    lines++;
                }
                start = index + 1;
            }
        }
        double horizontalPadding = metrics.padding() / mapWidth * area.width();
        double verticalPadding = metrics.padding() / mapHeight * area.height();
        double horizontalGap = metrics.clearance() / mapWidth * area.width();
        double verticalGap = metrics.clearance() / mapHeight * area.height();
        // Width in pixels is scaled to the label line height and then to u, plus padding on both
        // sides.
        double width = widestLine / (double) font.lineHeight * metrics.lineHeight()
                / mapWidth * area.width() + horizontalPadding * 2.0D;
        double height = metrics.lineHeight() * lines / mapHeight * area.height()
                + verticalPadding * 2.0D;
        double markerU = mapVisualU(point, viewport, area);
        double markerV = mapVisualV(point, viewport, area);
        // Centre is clamped so the label stays inside the map with its gap.
        double centerU = Mth.clamp(markerU, area.left() + width * 0.5D + horizontalGap,
                area.right() - width * 0.5D - horizontalGap);
        double markerRadius = metrics.markerRadius() * 1.25D / mapHeight * area.height();
        // The label centre sits one marker radius (1.25 times the metric) plus half the label
        // height plus two gaps away from the marker.
        double offset = markerRadius + height * 0.5D + verticalGap * 2.0D;
        // Try above the marker first, then below it.
        BigBridgeScreenLayout.Rect labelArea = null;
        // direction -1 tries above the marker first, then +1 tries below.
        for (int direction = -1; direction <= 1; direction += 2) {
            double centerV = markerV + direction * offset;
            BigBridgeScreenLayout.Rect candidate = new BigBridgeScreenLayout.Rect(
                    centerU - width * 0.5D, centerV - height * 0.5D,
                    centerU + width * 0.5D, centerV + height * 0.5D);
            if (candidate.top() < area.top() + verticalGap
                    || candidate.bottom() > area.bottom() - verticalGap) {
                continue;
            }
            BridgeMapLabelLayout.Bounds labelBounds = new BridgeMapLabelLayout.Bounds(
                    candidate.left() - horizontalGap, candidate.top() - verticalGap,
                    candidate.right() + horizontalGap, candidate.bottom() + verticalGap);
            // The first candidate that reserve accepts is used; reserve also records it for later
            // labels.
            if (BridgeMapLabelLayout.reserve(labelBounds, occupiedLabels)) {
                labelArea = candidate;
                break;
            }
        }
        if (labelArea == null) {
            return;
        }
        VertexConsumer consumer = buffers.getBuffer(RenderType.text(WHITE_TEXTURE));
        int textColour = textColor;
        // Perceived brightness with the Rec. 709 weights. Bright text (at least 128) gets a dark
        // backing, dark text a pale one, both at alpha 0xF0; white text scores 255 and gets the
        // deep panel colour.
        double luminance = ((textColour >>> 16) & 0xFF) * 0.2126D
                + ((textColour >>> 8) & 0xFF) * 0.7152D
                + (textColour & 0xFF) * 0.0722D;
        fillVisual(consumer, poseStack, labelArea,
                0.0569F,
                luminance >= 128.0D
                        ? (activePalette.deepPanel() & 0x00FFFFFF) | 0xF0000000
                        : (activePalette.pale() & 0x00FFFFFF) | 0xF0000000);
        drawText(visible, inset(labelArea, horizontalPadding, verticalPadding), lines,
                textColour, geometry, poseStack, buffers);
    }

    /**
     * Wraps a label greedily to wrapWidth pixels for at most maximumLines lines. If text remains
     * on the last line, that line is cut shorter and ends in "…". Leading spaces of each
     * continuation are dropped, and wrapping stops if not even one character fits.
     */
    private static String readableFavoriteLabel(
            String label,
            Font font,
            int wrapWidth,
            int maximumLines
    ) {
        StringBuilder visible = new StringBuilder(label.length() + maximumLines);
        String remaining = label;
        for (int line = 0; line < maximumLines && !remaining.isEmpty(); line++) {
            String part = font.plainSubstrByWidth(remaining, wrapWidth);
            if (part.isEmpty()) {
                break;
            }
            if (line > 0) {
                visible.append('\n');
            }
            if (line == maximumLines - 1 && part.length() < remaining.length()) {
                int ellipsisWidth = font.width("…");
                visible.append(font.plainSubstrByWidth(remaining,
                        Math.max(0, wrapWidth - ellipsisWidth))).append('…');
            } else {
                visible.append(part);
            }
            remaining = remaining.substring(part.length()).stripLeading();
        }
        return visible.toString();
    }

    /**
     * Draws the terrain texture projected into the map area. A four-vertex projection is drawn as
     * one quad; other polygons are split into triangles, and fewer than three vertices produce
     * nothing.
     */
    private static void renderTerrainTexture(
            BigBridgeMapTextureCache.TextureFrame frame,
            BigBridgeMapTextureCache.Projection projection,
            BridgeMapGeometry.Viewport viewport,
            BigBridgeScreenLayout.Rect area,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        // Decal buffers keep terrain in a separate buffer obtained for the frame's terrain render
        // type.
        VertexConsumer terrain = buffers instanceof BridgeScreenDecalBuffers decals
                ? decals.getTerrainBuffer(frame.terrainType())
                : buffers.getBuffer(frame.terrainType());
        PoseStack.Pose pose = poseStack.last();
        List<BigBridgeMapTextureCache.TextureVertex> vertices = projection.vertices();
        if (vertices.size() == 4) {
            for (BigBridgeMapTextureCache.TextureVertex vertex : vertices) {
                terrainVertex(terrain, pose, vertex, viewport, area);
            }
            return;
        }
        // Fan-triangulate the polygon, emitting each triangle as a degenerate quad.
        BigBridgeMapTextureCache.TextureVertex first = vertices.getFirst();
        for (int index = 1; index + 1 < vertices.size(); index++) {
            terrainVertex(terrain, pose, first, viewport, area);
            terrainVertex(terrain, pose, vertices.get(index), viewport, area);
            BigBridgeMapTextureCache.TextureVertex last = vertices.get(index + 1);
            terrainVertex(terrain, pose, last, viewport, area);
            terrainVertex(terrain, pose, last, viewport, area);
        }
    }

    /**
     * Emits one terrain vertex, converting screen coordinates (relative to the viewport's left and
     * top) to u and v in the map area, with the texture coordinates the projection computed.
     */
    private static void terrainVertex(
            VertexConsumer terrain,
            PoseStack.Pose pose,
            BigBridgeMapTextureCache.TextureVertex vertex,
            BridgeMapGeometry.Viewport viewport,
            BigBridgeScreenLayout.Rect area
    ) {
        double u = area.left()
                + (vertex.x() - viewport.screen().left()) / viewport.screen().width() * area.width();
        double v = area.top()
                + (vertex.y() - viewport.screen().top()) / viewport.screen().height() * area.height();
        terrain.addVertex(pose, BigBridgeScreenLayout.localX(u), BigBridgeScreenLayout.localY(v),
                        0.057499997F)
                .setColor(0xFFFFFFFF)
                .setUv((float) vertex.u(), (float) vertex.v())
                .setLight(LIGHT);
    }

    /**
     * Kind-based wrapper around drawMapGlyph.
     */
    private static void drawMapEntityMarker(
            VertexConsumer consumer,
            PoseStack poseStack,
            BridgeMapGeometry.ScreenPoint point,
            BridgeMapGeometry.Viewport viewport,
            BigBridgeScreenLayout.Rect area,
            double radius,
            int color,
            MapMarkerGlyphs.Kind kind
    ) {
        drawMapGlyph(consumer, poseStack, point, viewport, area, radius, color, kind);
    }

    /**
     * Draws an entity head texture as one quad over the marker rectangle; does nothing without a
     * head render type.
     */
    private static void drawMapHead(
            VertexConsumer consumer,
            PoseStack poseStack,
            BridgeMapGeometry.ScreenPoint point,
            BridgeMapGeometry.Viewport viewport,
            BigBridgeScreenLayout.Rect area,
            double radius,
            BridgeMapEntityAvatars.Head head
    ) {
        if (head == null || head.renderType() == null) {
            return;
        }
        BigBridgeScreenLayout.Rect icon = mapMarkerArea(point, viewport, area, radius);
        PoseStack.Pose pose = poseStack.last();
        // Left and right are swapped as in fillVisual, with u0 on the quad's left corner.
        float left = BigBridgeScreenLayout.localX(icon.right());
        float right = BigBridgeScreenLayout.localX(icon.left());
        float top = BigBridgeScreenLayout.localY(icon.top());
        float bottom = BigBridgeScreenLayout.localY(icon.bottom());
        float z = 0.0559F;
        consumer.addVertex(pose, left, top, z).setColor(0xFFFFFFFF)
                .setUv(head.u0(), head.v0()).setLight(LIGHT);
        consumer.addVertex(pose, right, top, z).setColor(0xFFFFFFFF)
                .setUv(head.u1(), head.v0()).setLight(LIGHT);
        consumer.addVertex(pose, right, bottom, z).setColor(0xFFFFFFFF)
                .setUv(head.u1(), head.v1()).setLight(LIGHT);
        consumer.addVertex(pose, left, bottom, z).setColor(0xFFFFFFFF)
                .setUv(head.u0(), head.v1()).setLight(LIGHT);
    }

    /**
     * Draws a target-kind glyph.
     */
    private static void drawMapMarker(
            VertexConsumer consumer,
            PoseStack poseStack,
            BridgeMapGeometry.ScreenPoint point,
            BridgeMapGeometry.Viewport viewport,
            BigBridgeScreenLayout.Rect area,
            double radius,
            int color
    ) {
        drawMapGlyph(consumer, poseStack, point, viewport, area, radius, color,
                MapMarkerGlyphs.Kind.TARGET);
    }
    /**
     * Solid square marker, drawn only for on-screen points.
     */
    private static void drawMapSquare(
            VertexConsumer consumer,
            PoseStack poseStack,
            BridgeMapGeometry.ScreenPoint point,
            BridgeMapGeometry.Viewport viewport,
            BigBridgeScreenLayout.Rect area,
            double radius,
            int color
    ) {
        if (!point.inside()) {
            return;
        }
        fillVisual(consumer, poseStack, mapMarkerArea(point, viewport, area, radius),
                MARKER_Z,
                color);
    }

    /**
     * Square marker rectangle around a point. radius is in v units and shrinks on portrait
     * screens; the horizontal half-size is it divided by the aspect. With radius 0.02: aspect 2
     * gives 0.02 high and 0.01 wide, aspect 0.5 gives 0.01 high and 0.02 wide.
     */
    private static BigBridgeScreenLayout.Rect mapMarkerArea(
            BridgeMapGeometry.ScreenPoint point,
            BridgeMapGeometry.Viewport viewport,
            BigBridgeScreenLayout.Rect area,
            double radius
    ) {
        double u = mapVisualU(point, viewport, area);
        double v = mapVisualV(point, viewport, area);
        double aspect = viewport.screen().width() / Math.max(1.0E-6D, viewport.screen().height());
        double radiusV = radius * Math.min(1.0D, aspect);
        double radiusU = radiusV / Math.max(1.0E-6D, aspect);
        return new BigBridgeScreenLayout.Rect(u - radiusU, v - radiusV, u + radiusU, v + radiusV);
    }

    /**
     * Button with a graphBack frame and an inner fill inset by 9% of its shorter physical side
     * (horizontal inset converted to u).
     */
    private static void drawPixelButton(
            VertexConsumer consumer,
            PoseStack poseStack,
            BigBridgeScreenLayout.Rect rect,
            int fill,
            double aspect
    ) {
        fillVisual(consumer, poseStack, rect,
                CONTROL_Z,
                activePalette.graphBack());
        double border = Math.min(rect.width() * aspect, rect.height()) * 0.09D;
        BigBridgeScreenLayout.Rect inset = inset(rect, border / aspect, border);
        fillVisual(consumer, poseStack, inset,
                0.056399997F, fill);
    }

    /**
     * Chevron from two strokes meeting at the pointing side: 68% across for right, 32% for left.
     */
    private static void drawArrowGlyph(
            VertexConsumer consumer,
            PoseStack poseStack,
            BigBridgeScreenLayout.Rect rect,
            boolean right,
            int color
    ) {
        double point = right ? 0.68D : 0.32D;
        double tail = right ? 0.32D : 0.68D;
        drawButtonStroke(consumer, poseStack, rect, tail, 0.28D, point, 0.50D, color);
        drawButtonStroke(consumer, poseStack, rect, point, 0.50D, tail, 0.72D, color);
    }

    /**
     * Horizontal stroke across the middle of the button.
     */
    private static void drawMinusGlyph(
            VertexConsumer consumer, PoseStack poseStack, BigBridgeScreenLayout.Rect rect, int color) {
        drawButtonStroke(consumer, poseStack, rect, 0.28D, 0.50D, 0.72D, 0.50D, color);
    }

    /**
     * Rotation arrow from lines around the centre: top edge, right side, then two arrowhead
     * strokes; thickness is 6.5% of the smaller side, at least 0.003.
     */
    private static void drawRotateGlyph(
            VertexConsumer consumer, PoseStack poseStack, BigBridgeScreenLayout.Rect rect, int color) {
        double thickness = Math.max(0.003D, Math.min(rect.width(), rect.height()) * 0.065D);
        double u = rect.centerU();
        double v = rect.centerV();
        double du = rect.width() * 0.20D;
        double dv = rect.height() * 0.20D;
        lineVisual(consumer, poseStack, u - du, v - dv, u + du, v - dv, thickness,
                0.0563F, color);
        lineVisual(consumer, poseStack, u + du, v - dv, u + du, v + dv * 0.15D, thickness,
                0.0563F, color);
        lineVisual(consumer, poseStack, u + du, v + dv * 0.15D, u + du * 0.25D, v + dv,
                thickness, 0.0563F, color);
        lineVisual(consumer, poseStack, u + du, v + dv * 0.15D, u + du * 1.65D, v + dv,
                thickness, 0.0563F, color);
    }

    /**
     * Two corner brackets (top-left and bottom-right) and a small centre plus.
     */
    private static void drawRedirectGlyph(
            VertexConsumer consumer, PoseStack poseStack, BigBridgeScreenLayout.Rect rect, int color) {
        drawButtonStroke(consumer, poseStack, rect, 0.28D, 0.28D, 0.28D, 0.47D, color);
        drawButtonStroke(consumer, poseStack, rect, 0.28D, 0.28D, 0.47D, 0.28D, color);
        drawButtonStroke(consumer, poseStack, rect, 0.72D, 0.72D, 0.72D, 0.53D, color);
        drawButtonStroke(consumer, poseStack, rect, 0.72D, 0.72D, 0.53D, 0.72D, color);
        drawButtonStroke(consumer, poseStack, rect, 0.40D, 0.50D, 0.60D, 0.50D, color);
        drawButtonStroke(consumer, poseStack, rect, 0.50D, 0.40D, 0.50D, 0.60D, color);
    }

    /**
     * X from two diagonals.
     */
    private static void drawCrossGlyph(
            VertexConsumer consumer, PoseStack poseStack, BigBridgeScreenLayout.Rect rect, int color) {
        drawButtonStroke(consumer, poseStack, rect, 0.28D, 0.28D, 0.72D, 0.72D, color);
        drawButtonStroke(consumer, poseStack, rect, 0.72D, 0.28D, 0.28D, 0.72D, color);
    }

    /**
     * Check mark from a short and a long stroke.
     */
    private static void drawCheckGlyph(
            VertexConsumer consumer, PoseStack poseStack, BigBridgeScreenLayout.Rect rect, int color) {
        drawButtonStroke(consumer, poseStack, rect, 0.26D, 0.50D, 0.44D, 0.70D, color);
        drawButtonStroke(consumer, poseStack, rect, 0.44D, 0.70D, 0.74D, 0.28D, color);
    }

    /**
     * Emits one stroke quad whose corners come from buttonGlyphStroke with width factor 0.075, in
     * button-relative coordinates.
     */
    private static void drawButtonStroke(
            VertexConsumer consumer,
            PoseStack poseStack,
            BigBridgeScreenLayout.Rect button,
            double fromU,
            double fromV,
            double toU,
            double toV,
            int color
    ) {
        BigBridgeScreenLayout.GlyphStroke stroke = BigBridgeScreenLayout.buttonGlyphStroke(
                button, fromU, fromV, toU, toV, 0.075D);
        float z = 0.0563F;
        PoseStack.Pose pose = poseStack.last();
        consumer.addVertex(pose, BigBridgeScreenLayout.localX(stroke.u0()),
                        BigBridgeScreenLayout.localY(stroke.v0()), z)
                .setColor(color).setUv(0.0F, 0.0F).setLight(LIGHT);
        consumer.addVertex(pose, BigBridgeScreenLayout.localX(stroke.u1()),
                        BigBridgeScreenLayout.localY(stroke.v1()), z)
                .setColor(color).setUv(1.0F, 0.0F).setLight(LIGHT);
        consumer.addVertex(pose, BigBridgeScreenLayout.localX(stroke.u2()),
                        BigBridgeScreenLayout.localY(stroke.v2()), z)
                .setColor(color).setUv(1.0F, 1.0F).setLight(LIGHT);
        consumer.addVertex(pose, BigBridgeScreenLayout.localX(stroke.u3()),
                        BigBridgeScreenLayout.localY(stroke.v3()), z)
                .setColor(color).setUv(0.0F, 1.0F).setLight(LIGHT);
    }

    /**
     * Diamond outline; a filled favourite adds a solid centre square.
     */
    private static void drawFavoriteGlyph(
            VertexConsumer consumer, PoseStack poseStack, BigBridgeScreenLayout.Rect rect, boolean filled, int color) {
        drawButtonStroke(consumer, poseStack, rect, 0.50D, 0.30D, 0.70D, 0.50D, color);
        drawButtonStroke(consumer, poseStack, rect, 0.70D, 0.50D, 0.50D, 0.70D, color);
        drawButtonStroke(consumer, poseStack, rect, 0.50D, 0.70D, 0.30D, 0.50D, color);
        drawButtonStroke(consumer, poseStack, rect, 0.30D, 0.50D, 0.50D, 0.30D, color);
        if (filled) {
            fillVisual(consumer, poseStack, relativeRect(rect, 0.41D, 0.41D, 0.59D, 0.59D),
                    0.056199998F, color);
        }
    }

    /**
     * Entity toggle glyph; when the layer is off, a diagonal in the hostile colour crosses it out.
     */
    private static void drawMapEntityGlyph(
            VertexConsumer consumer,
            PoseStack poseStack,
            BigBridgeScreenLayout.Rect rect,
            boolean enabled
    ) {
        int color = activePalette.button();
        drawMapButtonGlyph(consumer, poseStack, rect, color, MapMarkerGlyphs.Kind.ENTITY);
        if (!enabled) {
            drawButtonStroke(consumer, poseStack, rect, 0.25D, 0.75D, 0.75D, 0.25D, activePalette.hostile());
        }
    }

    /**
     * Hostile toggle glyph with the same crossed-out state when off.
     */
    private static void drawMapHostileGlyph(
            VertexConsumer consumer,
            PoseStack poseStack,
            BigBridgeScreenLayout.Rect rect,
            boolean enabled
    ) {
        int color = activePalette.button();
        drawMapButtonGlyph(consumer, poseStack, rect, color, MapMarkerGlyphs.Kind.HOSTILE);
        if (!enabled) {
            drawButtonStroke(consumer, poseStack, rect, 0.25D, 0.75D, 0.75D, 0.25D, activePalette.hostile());
        }
    }

    /**
     * Paints a marker glyph inside the central 76% of a button.
     */
    private static void drawMapButtonGlyph(
            VertexConsumer consumer,
            PoseStack poseStack,
            BigBridgeScreenLayout.Rect area,
            int color,
            MapMarkerGlyphs.Kind kind
    ) {
        BigBridgeScreenLayout.Rect icon = relativeRect(area, 0.12D, 0.12D, 0.88D, 0.88D);
        MapMarkerGlyphs.paint(kind, color, (l, t, r, b, tint) ->
                fillVisual(consumer, poseStack,
                        relativeRect(icon, l, t, r, b),
                        0.0563F, tint));
    }

    /**
     * Padlock icon from stacked rectangles: a background, a shackle block with a
     * background-coloured cut-out, and the lock body overlapping the shackle's lower part.
     */
    private static void renderLock(
            MultiBufferSource buffers, PoseStack poseStack, ScreenGeometry geometry) {
        VertexConsumer consumer = buffers.getBuffer(RenderType.text(WHITE_TEXTURE));
        BigBridgeScreenLayout.Rect area = BigBridgeScreenLayout.lockIndicator(
                geometry.physicalAspect(), geometry.screenShortSide());
        fillVisual(consumer, poseStack, area,
                0.0574F,
                activePalette.graphBack());
        fillVisual(consumer, poseStack, relativeRect(area, 0.21D, 0.125D, 0.79D, 0.625D),
                0.057099998F,
                activePalette.other());
        fillVisual(consumer, poseStack, relativeRect(area, 0.35D, 0.25D, 0.65D, 0.625D),
                0.057F,
                activePalette.graphBack());
        fillVisual(consumer, poseStack, relativeRect(area, 0.19D, 0.52D, 0.81D, 0.875D),
                0.0569F,
                activePalette.other());
    }

    /**
     * Rectangle given as fractions of area, so 0.5, 0.5, 1, 1 is its lower-right quarter.
     */
    private static BigBridgeScreenLayout.Rect relativeRect(
            BigBridgeScreenLayout.Rect area, double left, double top, double right, double bottom
    ) {
        return new BigBridgeScreenLayout.Rect(
                area.left() + area.width() * left,
                area.top() + area.height() * top,
                area.left() + area.width() * right,
                area.top() + area.height() * bottom);
    }

    /**
     * Draws one switch per component: the track colour shows on or off, an inner panel sits inside
     * it, and the knob is centred 19% of the track width from the end matching the state;
     * non-blank component names are drawn beside it.
     */
    private static void renderBoolean(
            BridgeBlockEntity.DisplayedChannelView view,
            ScreenGeometry geometry,
            PoseStack poseStack,
            MultiBufferSource buffers,
            VertexConsumer consumer
    ) {
        UnifiedChannelPresentation.View projection = presentation(view);
        int count = projection.switchComponentCount();
        double aspect = geometry.adaptive
                ? geometry.aspect()
                : 1.0433884297520661D;
        for (int index = 0; index < count; index++) {
            consumer = buffers.getBuffer(RenderType.text(WHITE_TEXTURE));
            boolean switchOn = projection.switchOn(index);
            BigBridgeScreenLayout.Rect track = BigBridgeScreenLayout.switchTrack(
                    count, index, aspect, geometry.adaptive, geometry.screenShortSide(), geometry.content);
            fillVisual(
                    consumer, poseStack, track,
                    0.0576F,
                    switchOn ? activePalette.switchOn() : activePalette.switchOff());
            BigBridgeScreenLayout.Rect inside = inset(track, track.width() * 0.04D, track.height() * 0.09D);
            fillVisual(consumer, poseStack, inside,
                    0.0574F,
                    activePalette.graphBack());
            double knobWidth = track.width() * 0.27D;
            double center = switchOn
                    ? track.right() - track.width() * 0.19D
                    : track.left() + track.width() * 0.19D;
            fillVisual(consumer, poseStack, new BigBridgeScreenLayout.Rect(
                            center - knobWidth * 0.5D, track.top() + track.height() * 0.16D,
                            center + knobWidth * 0.5D, track.bottom() - track.height() * 0.16D),
                    0.057099998F, activePalette.graphFill());
            String name = view.chartComponentName(index);
            if (!name.isBlank()) {
                drawText(name, BigBridgeScreenLayout.switchName(count, index, aspect,
                                geometry.adaptive, geometry.screenShortSide(), geometry.content),
                        2, activePalette.other(), geometry, poseStack, buffers);
            }
        }
    }

    /**
     * Draws each real component as a bar, horizontal bar or gauge with a value label, or for other
     * appearances as a plain number. The component count is bounded by BridgeChartLayout, and
     * missing or non-finite values fall back to the view's single real value.
     */
    private static void renderReal(
            BridgeBlockEntity.DisplayedChannelView view,
            ScreenGeometry geometry,
            PoseStack poseStack,
            MultiBufferSource buffers,
            VertexConsumer consumer
    ) {
        List<Double> values = presentation(view).numericValues();
        int count = BridgeChartLayout.boundedCount(values == null ? 0 : values.size());
        boolean chart = "bar".equals(view.appearance()) || "bar_horizontal".equals(view.appearance())
                || "gauge".equals(view.appearance());

        for (int component = 0; component < count; component++) {
            double value = realAt(view, values, component);
            if (chart) {
                consumer = buffers.getBuffer(RenderType.text(WHITE_TEXTURE));
                if ("bar".equals(view.appearance()) || "bar_horizontal".equals(view.appearance())) {
                    renderBar(view, geometry, value, count, component, poseStack, consumer);
                } else {
                    renderGauge(view, geometry, value, count, component, poseStack, consumer);
                }
                drawText(chartValueLabel(view, value, component),
                        chartValueArea(view, geometry, count, component),
                        chartValueLines(view, component), activePalette.value(),
                        geometry, poseStack, buffers);
                continue;
            }
            renderDefaultReal(view, geometry, values, component, count, poseStack, buffers);
        }
    }

    /**
     * Value label area for a component, picked by chart type and layout mode; a view marked
     * horizontal uses the horizontal-bar slot even when its appearance is "bar".
     */
    private static BigBridgeScreenLayout.Rect chartValueArea(
            BridgeBlockEntity.DisplayedChannelView view,
            ScreenGeometry geometry,
            int count,
            int component
    ) {
        if ("gauge".equals(view.appearance())) {
            return geometry.adaptive
                    ? BigBridgeScreenLayout.adaptiveGaugeValue(
                            count, component, geometry.aspect(), geometry.content)
                    : BigBridgeScreenLayout.gaugeValue(count, component);
        }
        if (view.barHorizontal() || "bar_horizontal".equals(view.appearance())) {
            return geometry.adaptive
                    ? BigBridgeScreenLayout.adaptiveHorizontalBarValue(
                            count, component, geometry.aspect(), geometry.content)
                    : BigBridgeScreenLayout.horizontalBarValue(count, component);
        }
        return geometry.adaptive
                ? BigBridgeScreenLayout.adaptiveComponentValue(
                        count, component, geometry.aspect(), geometry.content)
                : BigBridgeScreenLayout.componentValue(count, component);
    }

    /**
     * Plain number for one component. The fixed panel divides a band 0.600 tall starting at v
     * 0.232 into rows; with 2 rows each row is 0.3, and row 1's cell runs from 0.55 to 0.814 after
     * the 0.018 margins.
     */
    private static void renderDefaultReal(
            BridgeBlockEntity.DisplayedChannelView view,
            ScreenGeometry geometry,
            List<Double> values,
            int component,
            int count,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        if (geometry.adaptive) {
            drawText(formatNumber(realAt(view, values, component)),
                    BigBridgeScreenLayout.adaptiveComponentNumber(
                            count, component, geometry.aspect(), geometry.content),
                    1, activePalette.value(), geometry, poseStack, buffers);
            return;
        }
        int rows = BigBridgeScreenLayout.realRows(count);
        int row = BigBridgeScreenLayout.componentRow(count, component);
        double rowHeight = 0.600D / rows;
        double left = BigBridgeScreenLayout.componentLeft(count, component);
        double right = BigBridgeScreenLayout.componentRight(count, component);
        BigBridgeScreenLayout.Rect cell = new BigBridgeScreenLayout.Rect(
                left + 0.004D, 0.232D + row * rowHeight + 0.018D,
                right - 0.004D, 0.232D + (row + 1) * rowHeight - 0.018D);
        drawText(formatNumber(realAt(view, values, component)),
                cell, 1, activePalette.value(), poseStack, buffers);
    }

    /**
     * Bar chart: a track, then a fill proportional to the normalized value. Vertical bars fill
     * upwards from the bottom: 0.25 covers the lowest quarter of the inner track. A value
     * normalized to 0 or less leaves only the track.
     */
    private static void renderBar(BridgeBlockEntity.DisplayedChannelView view, ScreenGeometry geometry, double value,
                                  int componentCount, int componentIndex, PoseStack poseStack, VertexConsumer consumer) {
        boolean horizontal = view.barHorizontal() || "bar_horizontal".equals(view.appearance());
        BigBridgeScreenLayout.Rect track = geometry.adaptive
                ? horizontal
                ? BigBridgeScreenLayout.adaptiveHorizontalBarTrack(
                        componentCount, componentIndex, geometry.aspect(), geometry.content)
                : BigBridgeScreenLayout.adaptiveBarTrack(
                        componentCount, componentIndex, geometry.aspect(), geometry.content)
                : horizontal
                ? BigBridgeScreenLayout.horizontalBarTrack(componentCount, componentIndex)
                : BigBridgeScreenLayout.barTrack(componentCount, componentIndex);
        fillVisual(consumer, poseStack, track,
                0.057499997F,
                activePalette.graphBack());
        // Inner inset is at most 0.012 or 18% of the track width.
        double inset = Math.min(0.012D, track.width() * 0.18D);
        BigBridgeScreenLayout.Rect inner = inset(track, inset, inset);
        double normalized = BridgeChartLayout.normalize(
                value, view.chartMinimum(componentIndex), view.chartMaximum(componentIndex));
        if (normalized <= 0.0D) {
            return;
        }
        if (horizontal) {
            fillVisual(consumer, poseStack, new BigBridgeScreenLayout.Rect(
                            inner.left(), inner.top(), Mth.lerp(normalized, inner.left(), inner.right()), inner.bottom()),
                    0.0572F,
                    activePalette.graphFill());
        } else {
            fillVisual(consumer, poseStack, new BigBridgeScreenLayout.Rect(
                            inner.left(), Mth.lerp(normalized, inner.bottom(), inner.top()), inner.right(), inner.bottom()),
                    0.0572F,
                    activePalette.graphFill());
        }
    }

    /**
     * Gauge: a 120-degree arc track, a needle and a hub. The needle angle is 150 - normalized ×
     * 120 degrees, so 0 points up-left at 150, 0.5 straight up and 1 up-right at 30; v subtracts
     * the sine because v grows downward.
     */
    private static void renderGauge(BridgeBlockEntity.DisplayedChannelView view, ScreenGeometry geometry,
                                    double value, int componentCount, int componentIndex, PoseStack poseStack,
                                    VertexConsumer consumer) {
        BigBridgeScreenLayout.Gauge gauge = geometry.adaptive
                ? BigBridgeScreenLayout.adaptiveGauge(
                        componentCount, componentIndex, geometry.aspect(), geometry.content)
                : BigBridgeScreenLayout.gauge(componentCount, componentIndex);
        double centerU = gauge.centerU();
        double centerV = gauge.centerV();
        double radius = gauge.radius();
        // Adaptive gauges divide horizontal extents by the aspect so the arc looks round.
        double aspect = geometry.adaptive
                ? Math.max(1.0E-4D, geometry.mapWidth / geometry.mapHeight)
                : 1.0D;
        double radiusU = geometry.adaptive ? radius / aspect : radius;
        double previousU = centerU + GAUGE_ARC[0][0] * radiusU;
        double previousV = centerV - GAUGE_ARC[0][1] * radius;
        // Track thickness is 4.8% of the radius, at least 0.003; the needle is 7.0%, at least
        // 0.004.
        double thickness = Math.max(0.003D, radius * 0.048D);
        for (int index = 1; index < GAUGE_ARC.length; index++) {
            double nextU = centerU + GAUGE_ARC[index][0] * radiusU;
            double nextV = centerV - GAUGE_ARC[index][1] * radius;
            lineVisual(consumer, poseStack, previousU, previousV, nextU, nextV, thickness,
                    0.057499997F,
                    activePalette.graphBack());
            previousU = nextU;
            previousV = nextV;
        }
        double normalized = BridgeChartLayout.normalize(
                value, view.chartMinimum(componentIndex), view.chartMaximum(componentIndex));
        double angle = Math.toRadians(150.0D - normalized * 120.0D);
        double needleU = centerU + Math.cos(angle) * radiusU;
        double needleV = centerV - Math.sin(angle) * radius;
        lineVisual(consumer, poseStack, centerU, centerV, needleU, needleV,
                Math.max(0.004D, radius * 0.070D),
                0.057099998F,
                activePalette.other());
        fillVisual(consumer, poseStack,
                new BigBridgeScreenLayout.Rect(
                        centerU - radiusU * 0.075D, centerV - radius * 0.075D,
                        centerU + radiusU * 0.075D, centerV + radius * 0.075D),
                0.057F,
                activePalette.other());
    }

    /**
     * Overload without geometry: text is laid out with aspect 1, as on the fixed panel.
     */
    private static void drawText(
            String text,
            BigBridgeScreenLayout.Rect rect,
            int maxLines,
            int color,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        drawText(text, rect, maxLines, color, null, poseStack, buffers);
    }

    /**
     * drawText always uses depth 0.0568, so the pose is moved by the difference to reach depth.
     */
    private static void drawTextAtDepth(
            String text,
            BigBridgeScreenLayout.Rect rect,
            int maxLines,
            int color,
            ScreenGeometry geometry,
            float depth,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        poseStack.pushPose();
        poseStack.translate(0.0D, 0.0D, depth - 0.0568F);
        drawText(text, rect, maxLines, color, geometry, poseStack, buffers);
        poseStack.popPose();
    }

    /**
     * Draws text centred in rect with up to maxLines lines. On adaptive screens the aspect is
     * corrected by the ratio of the v and u local scales, the pose is squeezed horizontally by its
     * inverse around the rect centre, and the width limit is multiplied by it, so glyphs keep
     * their shape.
     */
    private static void drawText(
            String text,
            BigBridgeScreenLayout.Rect rect,
            int maxLines,
            int color,
            ScreenGeometry geometry,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        double aspect = geometry == null || !geometry.adaptive ? 1.0D
                : geometry.aspect()
                * 1.5125D
                / 1.578125D;
        // Translating to the centre first makes the horizontal scale act about the rect centre.
        float centerX = BigBridgeScreenLayout.localX(rect.centerU());
        poseStack.pushPose();
        poseStack.translate(centerX, 0.0F, 0.0F);
        poseStack.scale((float) (1.0D / aspect), 1.0F, 1.0F);
        ItemFaceText.drawCentered(text == null ? "" : text, 0.0F,
                BigBridgeScreenLayout.localY(rect.centerV()),
                0.0568F,
                (float) (1.578125D * rect.width() * aspect),
                (float) (1.5125D * rect.height()),
                maxLines, color, poseStack, buffers, LIGHT,
                Minecraft.getInstance().font);
        poseStack.popPose();
    }

    /**
     * Single-line right-aligned text at the standard depth without shadow; maxLines is not used by
     * this path.
     */
    private static void drawTextRight(
            String text,
            BigBridgeScreenLayout.Rect rect,
            int maxLines,
            int color,
            ScreenGeometry geometry,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        drawTextRight(text, rect, color, geometry,
                0.0568F,
                false, poseStack, buffers);
    }

    /**
     * Right-aligned single line with chosen depth and shadow.
     */
    private static void drawTextRight(
            String text,
            BigBridgeScreenLayout.Rect rect,
            int color,
            ScreenGeometry geometry,
            float depth,
            boolean shadow,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        drawTextAligned(text, rect, color, geometry, depth, shadow, true, poseStack, buffers);
    }

    /**
     * Single line scaled to fit rect, anchored at the bottom-left, or bottom-right when
     * right-aligned. Scale is the smaller of width fit and height fit: for a 40-pixel text in a
     * rect 0.2 wide and 0.05 high, 0.3156/40 ≈ 0.0079 against 0.0756/9 = 0.0084, so width decides.
     */
    private static void drawTextAligned(
            String text,
            BigBridgeScreenLayout.Rect rect,
            int color,
            ScreenGeometry geometry,
            float depth,
            boolean shadow,
            boolean rightAligned,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        if (rect == null) {
            return;
        }
        String visible = text == null ? "" : text;
        if (visible.isEmpty()) {
            return;
        }
        double aspect = geometry == null || !geometry.adaptive ? 1.0D
                : geometry.aspect()
                * 1.5125D
                / 1.578125D;
        float maxWidth = (float) (1.578125D * rect.width() * aspect);
        float maxHeight = (float) (1.5125D * rect.height());
        Font font = Minecraft.getInstance().font;
        FormattedCharSequence line = Component.literal(visible).getVisualOrderText();
        float layoutHeight = font.lineHeight;
        float scale = Math.min(maxWidth / Math.max(1, font.width(line)),
                maxHeight / Math.max(1.0F, layoutHeight));
        // A rect with no size or non-finite input gives no scale, and nothing is drawn.
        if (!Float.isFinite(scale) || scale <= 0.0F) {
            return;
        }
        double gaugeAspect = Math.max(1.0E-6D, aspect);
        poseStack.pushPose();
        poseStack.translate(BigBridgeScreenLayout.localX(rightAligned ? rect.right() : rect.left()),
                BigBridgeScreenLayout.localY(rect.bottom()), depth);
        // The 180-degree turn and negative y scale make the font's pixel space face the screen
        // with y pointing down; drawing at -layoutHeight puts the text bottom on the anchor, and
        // right alignment starts at minus the text width.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        poseStack.scale((float) (scale / gaugeAspect), -scale, scale);
        font.drawInBatch(line, rightAligned ? -font.width(line) : 0.0F, -layoutHeight, color, shadow,
                poseStack.last().pose(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, LIGHT);
        poseStack.popPose();
    }

    /**
     * Number first, with the component name on a second line when it has one; chartValueLines
     * reports the matching line count.
     */
    private static String chartValueLabel(BridgeBlockEntity.DisplayedChannelView view, double value, int componentIndex) {
        String formatted = formatNumber(value);
        String name = view.chartComponentName(componentIndex);
        return name.isEmpty() ? formatted : formatted + "\n" + name;
    }

    private static int chartValueLines(BridgeBlockEntity.DisplayedChannelView view, int componentIndex) {
        return view.chartComponentName(componentIndex).isEmpty() ? 1 : 2;
    }

    /**
     * Solid quad over rect at depth z.
     */
    private static void fillVisual(
            VertexConsumer consumer,
            PoseStack poseStack,
            BigBridgeScreenLayout.Rect rect,
            float z,
            int color
    ) {
        fillVisual(consumer, poseStack, rect.left(), rect.top(), rect.right(), rect.bottom(), z, color);
    }

    private static void fillVisual(
            VertexConsumer consumer,
            PoseStack poseStack,
            double left,
            double top,
            double right,
            double bottom,
            float z,
            int color
    ) {
        // localX(right) is used for the quad's left corner; every quad in this file follows this
        // convention so all are wound the same way.
        float localLeft = BigBridgeScreenLayout.localX(right);
        float localRight = BigBridgeScreenLayout.localX(left);
        float localTop = BigBridgeScreenLayout.localY(top);
        float localBottom = BigBridgeScreenLayout.localY(bottom);
        PoseStack.Pose pose = poseStack.last();
        consumer.addVertex(pose, localLeft, localTop, z).setColor(color).setUv(0.0f, 0.0f).setLight(LIGHT);
        consumer.addVertex(pose, localRight, localTop, z).setColor(color).setUv(1.0f, 0.0f).setLight(LIGHT);
        consumer.addVertex(pose, localRight, localBottom, z).setColor(color).setUv(1.0f, 1.0f).setLight(LIGHT);
        consumer.addVertex(pose, localLeft, localBottom, z).setColor(color).setUv(0.0f, 1.0f).setLight(LIGHT);
    }

    /**
     * Rectangular frame: top and bottom strips run full width, side strips fill only between them
     * so the corners are not drawn twice. The same thickness is used on both axes.
     */
    private static void outlineVisual(
            VertexConsumer consumer,
            PoseStack poseStack,
            BigBridgeScreenLayout.Rect rect,
            double thickness,
            float z,
            int color
    ) {
        fillVisual(consumer, poseStack, new BigBridgeScreenLayout.Rect(
                        rect.left(), rect.top(), rect.right(), rect.top() + thickness),
                z, color);
        fillVisual(consumer, poseStack, new BigBridgeScreenLayout.Rect(
                        rect.left(), rect.bottom() - thickness, rect.right(), rect.bottom()),
                z, color);
        fillVisual(consumer, poseStack, new BigBridgeScreenLayout.Rect(
                        rect.left(), rect.top() + thickness, rect.left() + thickness,
                        rect.bottom() - thickness),
                z, color);
        fillVisual(consumer, poseStack, new BigBridgeScreenLayout.Rect(
                        rect.right() - thickness, rect.top() + thickness, rect.right(),
                        rect.bottom() - thickness),
                z, color);
    }

    /**
     * Draws a thick line as a quad, pushing both ends sideways by half the thickness in local
     * space; lines shorter than 0.00001 are skipped to avoid dividing by zero.
     */
    private static void lineVisual(
            VertexConsumer consumer,
            PoseStack poseStack,
            double u1,
            double v1,
            double u2,
            double v2,
            double thickness,
            float z,
            int color
    ) {
        float x1 = BigBridgeScreenLayout.localX(u1);
        float y1 = BigBridgeScreenLayout.localY(v1);
        float x2 = BigBridgeScreenLayout.localX(u2);
        float y2 = BigBridgeScreenLayout.localY(v2);
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = Mth.sqrt(dx * dx + dy * dy);
        if (length <= 0.00001F) {
            return;
        }
        float ox = (-dy / length) * (float) thickness * 0.5F;
        float oy = (dx / length) * (float) thickness * 0.5F;
        PoseStack.Pose pose = poseStack.last();
        consumer.addVertex(pose, x1 + ox, y1 + oy, z).setColor(color).setUv(0.0f, 0.0f).setLight(LIGHT);
        consumer.addVertex(pose, x2 + ox, y2 + oy, z).setColor(color).setUv(1.0f, 0.0f).setLight(LIGHT);
        consumer.addVertex(pose, x2 - ox, y2 - oy, z).setColor(color).setUv(1.0f, 1.0f).setLight(LIGHT);
        consumer.addVertex(pose, x1 - ox, y1 - oy, z).setColor(color).setUv(0.0f, 1.0f).setLight(LIGHT);
    }

    /**
     * Shrinks rect on each side; negative amounts enlarge it.
     */
    private static BigBridgeScreenLayout.Rect inset(
            BigBridgeScreenLayout.Rect rect, double horizontal, double vertical) {
        return new BigBridgeScreenLayout.Rect(
                rect.left() + horizontal, rect.top() + vertical,
                rect.right() - horizontal, rect.bottom() - vertical);
    }

    /**
     * Replaces the alpha byte: 0xFF112233 with 48 gives 0x30112233.
     */
    private static int withAlpha(int color, int alpha) {
        return (color & 0xFFFFFF) | ((alpha & 0xFF) << 24);
    }

    /**
     * Resolves how the view's value is shown from its stored value and appearance.
     */
    private static UnifiedChannelPresentation.View presentation(
            BridgeBlockEntity.DisplayedChannelView view) {
        return UnifiedChannelPresentation.resolve(storedValue(view), view.appearance());
    }

    /**
     * A null view counts as renderable; otherwise real content is renderable unless flagged as too
     * wide.
     */
    private static boolean realContentRenderable(
            BridgeBlockEntity.DisplayedChannelView view
    ) {
        return view == null || !view.realValueOverwide();
    }

    /**
     * Builds the typed value for presentation from the view's type label. Empty and "frequency"
     * types give no value, unknown types with a non-empty value are treated as text, and an
     * IllegalArgumentException from building a value yields empty.
     */
    private static Optional<InformationValue> storedValue(BridgeBlockEntity.DisplayedChannelView view) {
        if (view == null) {
            return Optional.empty();
        }
        try {
            return switch (view.typeLabel()) {
                case "real" -> Optional.of(new InformationValue.RealValue(view.realValues()));
                case "text" -> Optional.of(new InformationValue.TextValue(view.value()));
                case "boolean" -> Optional.of(new InformationValue.BooleanValue(view.booleanValue()));
                case "coordinate", "player" -> Optional.of(new InformationValue.TextValue(view.value()));
                case "", "frequency" -> Optional.empty();
                default -> view.value() == null || view.value().isEmpty()
                        ? Optional.empty() : Optional.of(new InformationValue.TextValue(view.value()));
            };
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Value for one component, using the view's single real value when the index is out of range
     * or the entry is null or non-finite.
     */
    private static double realAt(
            BridgeBlockEntity.DisplayedChannelView view, List<Double> values, int index) {
        if (values == null || index < 0 || index >= values.size()) {
            return view.realValue();
        }
        Double value = values.get(index);
        return value == null || !Double.isFinite(value) ? view.realValue() : value;
    }

    /**
     * segments + 1 points spaced evenly from 150 to 30 degrees; 12 segments give 150, 140, ...,
     * 30.
     */
    private static float[][] createGaugeArc(int segments) {
        float[][] result = new float[segments + 1][2];
        for (int index = 0; index <= segments; index++) {
            double angle = Math.toRadians(150.0D - index * (120.0D / segments));
            result[index][0] = (float) Math.cos(angle);
            result[index][1] = (float) Math.sin(angle);
        }
        return result;
    }

    /**
     * Non-finite numbers are shown as "0"; others use the shared display format.
     */
    private static String formatNumber(double value) {
        if (!Double.isFinite(value)) {
            return "0";
        }
        return InformationValue.RealValue.formatDisplay(value);
    }

    /**
     * Formats a point as "x, y, z".
     */
    private static String formatCoordinate(BridgeMapPoint point) {
        return formatNumber(point.x()) + ", "
                + formatNumber(point.y()) + ", "
                + formatNumber(point.z());
    }

    private static String formatMapDistance(
            BridgeMapPoint device,
            BridgeMapPoint target
    ) {
        double dx = target.x() - device.x();
        double dy = target.y() - device.y();
        double dz = target.z() - device.z();
        return Component.translatable(
                "gui.create_afn.bridge.map.distance_value",
                formatNumber(Math.sqrt(dx * dx + dy * dy + dz * dz))
        ).getString();
    }

    /**
     * Single-line clean-up: drops control and format characters, stops once maximumLength
     * characters have been kept, then trims the ends.
     */
    private static String clean(String value, int maximumLength) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder(Math.min(value.length(), maximumLength));
        for (int index = 0; index < value.length() && result.length() < maximumLength; index++) {
            char character = value.charAt(index);
            if (!Character.isISOControl(character) && Character.getType(character) != Character.FORMAT) {
                result.append(character);
            }
        }
        return result.toString().trim();
    }

    /**
     * Multi-line clean-up: drops carriage returns, keeps newlines, turns tabs and other space
     * characters into plain spaces, drops remaining control and format characters, and trims the
     * ends, including leading and trailing newlines.
     */
    private static String cleanMultiline(String value, int maximumLength) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder(Math.min(value.length(), maximumLength));
        for (int index = 0; index < value.length() && result.length() < maximumLength; index++) {
            char character = value.charAt(index);
            if (character == '\r') {
                continue;
            }
            if (character == '\n' || character == '\t' || Character.isSpaceChar(character)) {
                result.append(character == '\n' ? '\n' : ' ');
                continue;
            }
            if (!Character.isISOControl(character) && Character.getType(character) != Character.FORMAT) {
                result.append(character);
            }
        }
        return result.toString().trim();
    }
}
