/*
 * Draws map previews and detail views for PagerMapPayload maps. Each draw fills a background grid,
 * then a terrain texture or GPU map tiles, then the map geometry (fills, strokes, markers and
 * labels), all clipped by a scissor to the viewport. Per-map state lives in an access-ordered
 * cache of at most four Entry objects. Each entry holds a texture, the raster request bookkeeping
 * and cached screen-space geometry. Callers run beginFrame each frame before calling
 * renderPreview, which is capped per frame, or renderDetail with their own viewport, and close
 * releases every texture. Texture uploads are throttled through static fields to one per game tick
 * per level across all instances.
 */
package com.daltedex.client.screen;

import com.daltedex.bridge.BridgeMapGeometry;
import com.daltedex.bridge.model.BridgeMapData;
import com.daltedex.client.map.BridgeMapTerrainSource;
import com.daltedex.client.map.PagerMapView;
import com.daltedex.client.render.BridgeMapShapeGeometry;
import com.daltedex.client.render.BridgeMapTerrainCache;
import com.daltedex.pager.PagerMapPayload;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

public final class PagerMapRenderer implements AutoCloseable {
    /**
     * Previews counted since the last beginFrame are capped at this number; later calls in the
     * same frame return without drawing.
     */
    public static final int MAX_VISIBLE_PREVIEWS = 4;
    /**
     * Cap on cached entries, each of which may own one texture; entry() closes and drops the least
     * recently used entry once the map holds more than this.
     */
    private static final int MAX_TEXTURES = 4;
    private static final int MAP_COLOR = 0xffffbc57;
    private static final int GRID_BACKGROUND = 0xff18232b;
    // Raster colour marking terrain that the source has not sampled yet
    private static final int UNKNOWN_TERRAIN = 0xff18251d;
    /**
     * Caps for the detail raster: one limits the longer side, the next limits the total pixel
     * count, and updateDetailRaster uses whichever scale is smaller.
     */
    private static final int DETAIL_MAX_RASTER_SIDE = 1024;
    private static final int DETAIL_MAX_RASTER_PIXELS = 512 * 1024;
    /**
     * The sampling viewport is this multiple of the visible screen rect around the same centre,
     * leaving a quarter of the visible width and height as margin on each side, so small pans can
     * reuse the raster.
     */
    private static final double DETAIL_OVERSCAN = 1.5D;
    /**
     * Minimum ticks between detail requests, and also how long source versions must stay unchanged
     * before a refresh driven only by a revision.
     */
    private static final int DETAIL_REFRESH_SETTLE_TICKS = 3;
    /**
     * Upper bound, counted from the first pending version change, on how long a revision-only
     * refresh waits for the versions to settle.
     */
    private static final int DETAIL_REFRESH_MAX_WAIT_TICKS = 20;
    /**
     * After this many incomplete samples in a row, no more requests are made until a source
     * version or the sampling viewport changes.
     */
    private static final int DETAIL_MAX_INCOMPLETE_ATTEMPTS = 3;
    private static final int CIRCLE_SEGMENTS = 12;
    /**
     * Unit-circle points; index CIRCLE_SEGMENTS repeats the angle 2π, so circle() can read segment
     * + 1 without wrapping.
     */
    private static final double[] CIRCLE_X = new double[CIRCLE_SEGMENTS + 1];
    private static final double[] CIRCLE_Y = new double[CIRCLE_SEGMENTS + 1];

    static {
        for (int segment = 0; segment <= CIRCLE_SEGMENTS; segment++) {
            double angle = Math.PI * 2.0D * segment / CIRCLE_SEGMENTS;
            CIRCLE_X[segment] = Math.cos(angle);
            CIRCLE_Y[segment] = Math.sin(angle);
        }
    }

    /**
     * Shared by all renderers: the level and game tick of the last admitted upload. The weak
     * reference keeps an unloaded level from being held here.
     */
    private static WeakReference<ClientLevel> uploadLevel = new WeakReference<>(null);
    private static long uploadTick = Long.MIN_VALUE;
    /**
     * Access order is true, so computeIfAbsent on an existing key moves it to the end and
     * iteration starts at the least recently used map.
     */
    private final LinkedHashMap<PagerMapPayload, Entry> entries = new LinkedHashMap<>(4, 0.75F, true);
    /**
     * Reset by beginFrame and raised by each renderPreview that passes the size check.
     */
    private int renderedThisFrame;

    /**
     * Must run once per frame before any previews; without it the counter keeps growing and
     * previews stop after MAX_VISIBLE_PREVIEWS.
     */
    public void beginFrame() {
        this.renderedThisFrame = 0;
    }

    /**
     * Draws a framed card: a 14-pixel header with the title and a "+" glyph, then the map in a
     * rect inset 3 pixels at the sides and starting at y 16. Cards narrower than 12 or shorter
     * than 24 return before the counter is raised, so they don't use up the per-frame cap. The fit
     * viewport is cached on the entry and recomputed only when the rect changes, for example when
     * the card is resized.
     */
    public void renderPreview(final GuiGraphics graphics, final PagerMapPayload map,
        final int x, final int y, final int width, final int height) {
        if (width < 12 || height < 24 || this.renderedThisFrame++ >= MAX_VISIBLE_PREVIEWS) {
            return;
        }
        final Entry entry = this.entry(map);
        graphics.fill(x, y, x + width, y + height, 0xff364953);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 14, 0xff25343d);
        final Font font = Minecraft.getInstance().font;
        // A blank payload title falls back to a translated generic title.
        final String title = map.title().isBlank()
            ? Component.translatable("gui.create_afn.pager.map_title").getString()
            : map.title();
        graphics.drawString(
            font,
            font.plainSubstrByWidth(title, Math.max(1, width - 22)),
            x + 4,
            y + 4,
            0xffead8b8,
            false);
        graphics.drawString(font, "+", x + width - 10, y + 4, 0xffabd1e1, false);
        final BridgeMapGeometry.ScreenRect rect = new BridgeMapGeometry.ScreenRect(
            3.0D,
            16.0D,
            width - 3,
            Math.max(17, height - 3));
        BridgeMapGeometry.Viewport fit = entry.fit;
        if (fit == null || !fit.screen().equals(rect)) {
            fit = PagerMapView.fit(map.geometry(), rect);
            entry.fit = fit;
        }
        this.render(graphics, map, entry, fit, x, y, false, true);
    }

    /**
     * Draws at the viewport's own screen coordinates with no offset. With sampleTerrain false, the
     * existing texture or tiles are drawn but no new detail raster is requested.
     */
    public void renderDetail(final GuiGraphics graphics, final PagerMapPayload map,
        final BridgeMapGeometry.Viewport viewport, final boolean sampleTerrain) {
        this.render(graphics, map, this.entry(map), viewport, 0, 0, true, sampleTerrain);
    }

    /**
     * Eviction runs after insertion, so the entry just fetched is the most recent and is never the
     * one closed.
     */
    private Entry entry(final PagerMapPayload map) {
        final Entry entry = this.entries.computeIfAbsent(map,
            ignored -> new Entry(map.geometry()));
        if (this.entries.size() > MAX_TEXTURES) {
            final Iterator<Map.Entry<PagerMapPayload, Entry>> iterator = this.entries.entrySet().iterator();
            final Map.Entry<PagerMapPayload, Entry> eldest = iterator.next();
            eldest.getValue().close();
            iterator.remove();
        }
        return entry;
    }

    /**
     * Per draw, this resets the entry on a level or source change, optionally refreshes the
     * preview raster, then clips to the viewport and draws grid, terrain and geometry in that
     * order.
     */
    private void render(final GuiGraphics graphics, final PagerMapPayload map, final Entry entry,
        final BridgeMapGeometry.Viewport viewport, final int x, final int y,
        final boolean detail, final boolean sampleTerrain) {
        final Minecraft client = Minecraft.getInstance();
        final ClientLevel level = client.level;
        // Terrain is only sampled when the map has no dimension or matches the current level's;
        // otherwise the GRID source is used, so another dimension's terrain is never drawn.
        final boolean sameLevel = level != null
            && (map.dimension() == null
                || map.dimension().equals(level.dimension().location()));
        // A level change, including to null, drops the texture and all detail state, since rasters
        // sampled in the old level no longer apply.
        if (entry.level.get() != level) {
            entry.close();
            entry.level = new WeakReference<>(level);
        }
        final BridgeMapTerrainSource.Source source = sameLevel
            ? BridgeMapTerrainSource.selectedSource()
            : BridgeMapTerrainSource.Source.GRID;
        // A source switch also discards everything, so a texture built from one source is never
        // shown under another.
        if (entry.source != source) {
            entry.close();
            entry.source = source;
        }
        // The preview raster is 96 pixels wide, and its height follows the rect's aspect ratio
        // clamped to 8..64. A rect twice as wide as tall gives 48 rows; any rect taller than about
        // two-thirds of its width hits the 64 cap.
        if (!detail && sampleTerrain && sameLevel
            && source != BridgeMapTerrainSource.Source.GRID) {
            final int width = 96;
            final int height = Mth.clamp((int) Math.round(
                width * viewport.screen().height() / viewport.screen().width()), 8, 64);
            final BridgeMapTerrainCache.Raster primary = BridgeMapTerrainCache.request(
                level,
                viewport,
                width,
                height,
                source);
            BridgeMapTerrainCache.Raster fallback = null;
            final BridgeMapTerrainSource.Source fallbackSource =
                BridgeMapTerrainSource.fallbackAfter(source);
            // The fallback source is asked only once the primary is complete and still has unknown
            // pixels. An incomplete fallback is dropped, so partial fallback data is never mixed
            // in.
            if (primary.complete()
                && fallbackSource != BridgeMapTerrainSource.Source.GRID
                && entry.hasUnknown(primary)) {
                fallback = BridgeMapTerrainCache.request(
                    level,
                    viewport,
                    width,
                    height,
                    fallbackSource);
                if (!fallback.complete()) {
                    fallback = null;
                }
            }
            // An upload needs a complete primary, a raster that differs from the one last
            // uploaded, and this tick's upload slot; otherwise the previous texture keeps being
            // drawn.
            if (primary.complete() && entry.needsUpload(primary, fallback)
                && admitUpload(level)) {
                entry.upload(primary, fallback, viewport);
            }
        }

        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        final BridgeMapGeometry.ScreenRect rect = viewport.screen();
        // enableScissor works in screen coordinates, so the rect corners are pushed through the
        // current pose, including the translate to x, y.
        final Vector3f minimum = graphics.pose().last().pose()
            .transformPosition((float) rect.left(), (float) rect.top(), 0.0F, new Vector3f());
        final Vector3f maximum = graphics.pose().last().pose()
            .transformPosition((float) rect.right(), (float) rect.bottom(), 0.0F, new Vector3f());
        // Flushing first keeps draws queued before this call from being clipped by the new
        // scissor.
        graphics.flush();
        graphics.enableScissor(
            Mth.floor(minimum.x()),
            Mth.floor(minimum.y()),
            Mth.ceil(maximum.x()),
            Mth.ceil(maximum.y()));
        // The finally block pops the scissor and pose even if a draw throws, so later GUI drawing
        // is not left clipped.
        try {
            grid(graphics, viewport);
            // The grid is flushed before terrain so it sits beneath the texture, whose transparent
            // pixels let it show through.
            graphics.flush();
            // Only detail views with a real terrain source go through tiles and the detail raster;
            // every other case draws whatever texture the entry holds, which may be none.
            if (detail && sameLevel && source != BridgeMapTerrainSource.Source.GRID) {
                renderDetailTerrain(graphics, entry, level, viewport, source, sampleTerrain);
            } else {
                entry.drawTexture(graphics, viewport);
            }
            // prepareGeometry returns early unless the viewport or the detail flag changed, so a
            // still view reuses its triangles and labels.
            entry.prepareGeometry(map.geometry(), viewport, detail);
            drawGeometry(graphics, entry, detail);
        } finally {
            graphics.flush();
            graphics.disableScissor();
            graphics.pose().popPose();
        }
    }

    /**
     * For XAERO, GPU tiles are fetched at most once per game tick, and a fully ready frame is
     * drawn alone. Otherwise a raster texture is drawn, and any suitable tiles are drawn over it.
     * Other sources use the raster path only.
     */
    private static void renderDetailTerrain(
        final GuiGraphics graphics, final Entry entry, final ClientLevel level,
        final BridgeMapGeometry.Viewport viewport,
        final BridgeMapTerrainSource.Source source, final boolean sampleTerrain) {
        BridgeMapTerrainSource.GpuTileFrame tiles = null;
        if (source == BridgeMapTerrainSource.Source.XAERO) {
            final long tick = level.getGameTime();
            if (entry.tileFrame == null || entry.tileFrameTick != tick) {
                entry.tileFrame = BridgeMapTerrainSource.visibleGpuTiles(
                    level,
                    viewport,
                    source);
                entry.tileFrameTick = tick;
            }
            tiles = entry.tileFrame;
            if (tiles.ready()) {
                drawXaeroTiles(graphics, viewport, tiles);
                return;
            }
        }
        var rasterSource = source;
        // When tiles exist but are not UNSUITABLE, the raster comes from the next source in the
        // fallback chain; if that is GRID, no raster is drawn at all.
        if (tiles != null
            && tiles.status() != BridgeMapTerrainSource.GpuTileStatus.UNSUITABLE) {
            rasterSource = BridgeMapTerrainSource.fallbackAfter(source);
        }
        if (rasterSource != BridgeMapTerrainSource.Source.GRID) {
            if (sampleTerrain) {
                updateDetailRaster(entry, level, viewport, rasterSource);
            }
            // The detail raster is uploaded with the viewport it was sampled for, so drawTexture
            // can place it correctly while the visible viewport moves.
            if (entry.detailRaster != null && entry.needsUpload(entry.detailRaster, entry.detailFallback)
                && admitUpload(level)) {
                entry.upload(entry.detailRaster, entry.detailFallback,
                    entry.detailRasterViewport);
            }
            entry.drawTexture(graphics, viewport);
        }
        if (tiles != null && tiles.suitable()) {
            drawXaeroTiles(graphics, viewport, tiles);
        }
    }

    /**
     * Each tile's world bounds are mapped to screen corners, and its square pixelSide texture is
     * scaled to that size. Tiles whose drawn size is non-finite, zero or negative are skipped.
     */
    private static void drawXaeroTiles(
        final GuiGraphics graphics, final BridgeMapGeometry.Viewport viewport,
        final BridgeMapTerrainSource.GpuTileFrame tiles) {
        for (final var tile : tiles.tiles()) {
            final var topLeft = viewport.worldToScreen(tile.worldMinX(), tile.worldMinZ());
            final var bottomRight = viewport.worldToScreen(tile.worldMaxX(), tile.worldMaxZ());
            final double drawnWidth = bottomRight.x() - topLeft.x();
            final double drawnHeight = bottomRight.y() - topLeft.y();
            if (!Double.isFinite(drawnWidth) || !Double.isFinite(drawnHeight)
                || drawnWidth <= 0.0D || drawnHeight <= 0.0D) {
                continue;
            }
            graphics.pose().pushPose();
            graphics.pose().translate((float) topLeft.x(), (float) topLeft.y(), 0.0F);
            graphics.pose().scale(
                (float) (drawnWidth / tile.pixelSide()),
                (float) (drawnHeight / tile.pixelSide()),
                1.0F);
            graphics.blit(
                tile.texture(),
                0,
                0,
                tile.pixelSide(),
                tile.pixelSide(),
                0.0F,
                0.0F,
                tile.pixelSide(),
                tile.pixelSide(),
                tile.pixelSide(),
                tile.pixelSide());
            graphics.pose().popPose();
        }
    }

    /**
     * Runs at most once per game tick. It tracks source versions, settles bursts of changes,
     * limits retries and picks a raster size before requesting fixed tiles for an overscanned
     * viewport.
     */
    private static void updateDetailRaster(
        final Entry entry, final ClientLevel level,
        final BridgeMapGeometry.Viewport visibleViewport,
        final BridgeMapTerrainSource.Source source) {
        final long tick = level.getGameTime();
        if (entry.detailRequestTick == tick) {
            return;
        }
        final var fallbackSource = BridgeMapTerrainSource.fallbackAfter(source);
        final boolean fallback = fallbackSource != BridgeMapTerrainSource.Source.GRID;
        final long primaryVersion = BridgeMapTerrainSource.version(level, source);
        // Long.MIN_VALUE marks that there is no fallback source, so the version comparisons below
        // still line up.
        final long fallbackVersion = fallback
            ? BridgeMapTerrainSource.version(level, fallbackSource)
            : Long.MIN_VALUE;
        final boolean sourceChanged = entry.detailRasterSource != source;
        // Any source or version change restarts the stable clock, starts the pending clock if none
        // is running, and clears the incomplete-attempt count.
        if (sourceChanged
            || primaryVersion != entry.detailObservedVersion
            || fallbackVersion != entry.detailObservedFallbackVersion) {
            entry.detailObservedVersion = primaryVersion;
            entry.detailObservedFallbackVersion = fallbackVersion;
            entry.detailStableSinceTick = tick;
            if (entry.detailPendingSinceTick == Long.MIN_VALUE) {
                entry.detailPendingSinceTick = tick;
            }
            entry.detailIncompleteAttempts = 0;
        }
        final BridgeMapGeometry.Viewport viewport = detailSamplingViewport(visibleViewport);
        // A new sampling viewport also clears the attempt count, so a pan or zoom gets fresh
        // retries.
        final boolean viewportChanged = !viewport.equals(entry.detailAttemptViewport);
        if (viewportChanged) {
            entry.detailIncompleteAttempts = 0;
        }
        // The view counts as changed when the source changed or the held raster no longer covers
        // the visible view at an acceptable scale.
        final boolean viewChanged = sourceChanged
            || !detailSupportsViewport(entry.detailRasterViewport, visibleViewport);
        // The revision counts as changed when there is no raster, the primary version moved, or
        // the raster has unknown pixels and its fallback is missing or stale.
        final boolean revisionChanged = entry.detailRaster == null
            || entry.detailRaster.sourceVersion() != primaryVersion
            || fallback && entry.hasUnknown(entry.detailRaster)
            && (entry.detailFallback == null
                || entry.detailFallback.sourceVersion() != fallbackVersion);
        final boolean rasterIncomplete = entry.detailRaster != null
            && !entry.detailRaster.complete();
        if (!viewChanged && !revisionChanged && !rasterIncomplete) {
            return;
        }
        // Requests are spaced at least DETAIL_REFRESH_SETTLE_TICKS apart and stop after
        // DETAIL_MAX_INCOMPLETE_ATTEMPTS incomplete results.
        if (entry.detailIncompleteAttempts >= DETAIL_MAX_INCOMPLETE_ATTEMPTS
            || (entry.detailRequestTick != Long.MIN_VALUE
                && tick - entry.detailRequestTick < DETAIL_REFRESH_SETTLE_TICKS)) {
            return;
        }
        // Changes driven only by a revision wait until the versions have been unchanged for 3
        // ticks or pending for 20. With changes at ticks 100 and 101, the request may go at 104;
        // if versions change every tick from 100, it goes at 120.
        if (!viewChanged && !rasterIncomplete
            && tick - entry.detailStableSinceTick < DETAIL_REFRESH_SETTLE_TICKS
            && tick - entry.detailPendingSinceTick < DETAIL_REFRESH_MAX_WAIT_TICKS) {
            return;
        }
        // The raster is requested at twice the sampling size and then scaled down to fit both
        // caps. A 400×300 visible view becomes 600×450 sampling and 1200×900 requested; side scale
        // 1024/1200 ≈ 0.853, pixel scale √(524288/1080000) ≈ 0.697, so the result is 837×628.
        final double requestedWidth = viewport.screen().width() * 2.0D;
        final double requestedHeight = viewport.screen().height() * 2.0D;
        final double sideScale = Math.min(1.0D,
            DETAIL_MAX_RASTER_SIDE / Math.max(requestedWidth, requestedHeight));
        final double pixelScale = Math.sqrt(DETAIL_MAX_RASTER_PIXELS
            / (requestedWidth * requestedHeight));
        final double scale = Math.min(sideScale, pixelScale);
        final int width = Mth.clamp(
            (int) Math.ceil(requestedWidth * scale),
            8,
            DETAIL_MAX_RASTER_SIDE);
        final int height = Mth.clamp(
            (int) Math.ceil(requestedHeight * scale),
            8,
            DETAIL_MAX_RASTER_SIDE);
        final BridgeMapTerrainCache.Raster primary = BridgeMapTerrainCache.requestFixedTiles(
            level,
            viewport,
            width,
            height,
            source);
        // The fallback is requested only when the primary still has unknown pixels.
        final BridgeMapTerrainCache.Raster secondary = fallback && entry.hasUnknown(primary)
            ? BridgeMapTerrainCache.requestFixedTiles(
                level, viewport, width, height, fallbackSource)
            : null;
        entry.detailRequestTick = tick;
        entry.detailAttemptViewport = viewport;
        entry.detailRasterSource = source;
        // An incomplete result replaces the held raster only when there is none or the source
        // changed, so a partial sample never replaces a complete older one.
        if (primary.complete() || entry.detailRaster == null || sourceChanged) {
            entry.detailRaster = primary;
            entry.detailFallback = secondary != null && secondary.complete()
                ? secondary : null;
            entry.detailRasterViewport = viewport;
        }
        // A complete result clears the retry count and pending clock. An incomplete one counts
        // toward the limit, after which requests wait for a version or viewport change.
        if (primary.complete()) {
            entry.detailIncompleteAttempts = 0;
            entry.detailPendingSinceTick = Long.MIN_VALUE;
        } else {
            entry.detailIncompleteAttempts++;
        }
    }

    /**
     * Keeps the centre and scale and grows the screen rect by DETAIL_OVERSCAN. A visible width of
     * 400 gives a half-width of 300, spanning centreX ± 300.
     */
    private static BridgeMapGeometry.Viewport detailSamplingViewport(
        final BridgeMapGeometry.Viewport viewport) {
        final var screen = viewport.screen();
        final double halfWidth = screen.width() * DETAIL_OVERSCAN / 2.0D;
        final double halfHeight = screen.height() * DETAIL_OVERSCAN / 2.0D;
        return new BridgeMapGeometry.Viewport(
            new BridgeMapGeometry.ScreenRect(
                screen.centerX() - halfWidth,
                screen.centerY() - halfHeight,
                screen.centerX() + halfWidth,
                screen.centerY() + halfHeight),
            viewport.centerX(),
            viewport.centerZ(),
            viewport.worldUnitsPerScreenUnit(),
            0);
    }

    /**
     * False when there is no raster or the visible scale is below 0.75 of the raster's, meaning
     * the view has zoomed in past what the raster resolves. With a raster at 4 world units per
     * screen unit, 2.9 forces a resample and 3.5 does not. Otherwise true only when both visible
     * corners map inside the raster's screen rect.
     */
    private static boolean detailSupportsViewport(
        final BridgeMapGeometry.Viewport raster,
        final BridgeMapGeometry.Viewport visible) {
        if (raster == null
            || visible.worldUnitsPerScreenUnit() < raster.worldUnitsPerScreenUnit() * 0.75D) {
            return false;
        }
        final var first = visible.screenToWorld(
            visible.screen().left(), visible.screen().top());
        final var second = visible.screenToWorld(
            visible.screen().right(), visible.screen().bottom());
        final var firstScreen = raster.worldToScreen(first.x(), first.z());
        final var secondScreen = raster.worldToScreen(second.x(), second.z());
        return firstScreen.inside() && secondScreen.inside();
    }

    /**
     * The first call per tick for a level returns true and records the tick; later calls in that
     * tick return false. A different level is admitted at once.
     */
    private static boolean admitUpload(final ClientLevel level) {
        final long tick = level.getGameTime();
        if (uploadLevel.get() == level && uploadTick == tick) {
            return false;
        }
        uploadLevel = new WeakReference<>(level);
        uploadTick = tick;
        return true;
    }

    /**
     * Gridline spacing in world units is 24 screen units' worth, rounded up to a power of two and
     * at least 1. At 3 units per screen unit, 72 rounds up to 128. Lines start at the first
     * multiple at or after the view's left and top edges, and each axis stops at 32 lines or the
     * rect edge.
     */
    private static void grid(final GuiGraphics graphics,
        final BridgeMapGeometry.Viewport viewport) {
        final var rect = viewport.screen();
        graphics.fill(Mth.floor(rect.left()), Mth.floor(rect.top()),
            Mth.ceil(rect.right()), Mth.ceil(rect.bottom()), GRID_BACKGROUND);
        final double worldSpacing = viewport.worldUnitsPerScreenUnit() * 24.0D;
        final double spacing = Math.pow(2.0D,
            Math.ceil(Math.log(Math.max(1.0D, worldSpacing)) / Math.log(2.0D)));
        final double left = viewport.centerX() - viewport.worldWidth() / 2.0D;
        final double top = viewport.centerZ() - viewport.worldHeight() / 2.0D;
        final double startX = Math.ceil(left / spacing) * spacing;
        final double startZ = Math.ceil(top / spacing) * spacing;
        for (int line = 0; line < 32; line++) {
            final var point = viewport.worldToScreen(startX + line * spacing,
                viewport.centerZ());
            if (point.x() > rect.right()) {
                break;
            }
            graphics.vLine(Mth.floor(point.x()), Mth.floor(rect.top()),
                Mth.ceil(rect.bottom()), 0xff30424b);
        }
        for (int line = 0; line < 32; line++) {
            final var point = viewport.worldToScreen(viewport.centerX(),
                startZ + line * spacing);
            if (point.y() > rect.bottom()) {
                break;
            }
            graphics.hLine(Mth.floor(rect.left()), Mth.ceil(rect.right()),
                Mth.floor(point.y()), 0xff30424b);
        }
    }

    /**
     * Draws in a fixed order: translucent fills, opaque strokes, two-circle markers, then labels
     * on dark boxes. All triangles go into the one gui buffer.
     */
    private static void drawGeometry(final GuiGraphics graphics, final Entry entry,
        final boolean detail) {
        final VertexConsumer vertices = graphics.bufferSource()
            .getBuffer(RenderType.gui());
        for (final var triangle : entry.fills) {
            triangle(graphics, vertices, triangle,
                (triangle.colorOr(MAP_COLOR) & 0x00ff_ffff) | 0x4800_0000);
        }
        for (final var stroke : entry.strokes) {
            triangle(graphics, vertices, stroke, stroke.colorOr(MAP_COLOR));
        }
        for (final var marker : entry.markers) {
            final double radius = marker.standalone()
                ? (detail ? 3.0D : 2.5D)
                : (detail ? 2.0D : 1.7D);
            circle(graphics, vertices, marker.x(), marker.y(), radius,
                borderColor(marker.color()));
            // The inner circle is 0.65 pixels smaller for standalone markers and 0.5 for the
            // others, leaving a ring in the border colour.
            circle(graphics, vertices, marker.x(), marker.y(),
                radius - (marker.standalone() ? 0.65D : 0.5D), marker.color());
        }
        final Font font = Minecraft.getInstance().font;
        for (final var label : entry.labels) {
            final var box = label.box();
            graphics.fill((int) box.left(), (int) box.top(), (int) box.right(),
                (int) box.bottom(), 0xb010171c);
            graphics.drawString(font, label.text(), label.x(), label.y(), label.color(),
                false);
        }
    }

    /**
     * Adds a per-channel offset and then quarters each channel, ignoring the input alpha and
     * always returning opaque. For white: (255+42)/4 = 74, (255+72)/4 = 81, (255+96)/4 = 87.
     */
    private static int borderColor(final int color) {
        final int red = (((color >> 16) & 0xff) + 42) / 4;
        final int green = (((color >> 8) & 0xff) + 72) / 4;
        final int blue = ((color & 0xff) + 96) / 4;
        return 0xff00_0000 | red << 16 | green << 8 | blue;
    }

    /**
     * Emits CIRCLE_SEGMENTS wedges as centre, next point, current point, repeating the current
     * point so each wedge uses four vertices, as triangle() does.
     */
    private static void circle(final GuiGraphics graphics, final VertexConsumer vertices,
        final int centerX, final int centerY, final double radius, final int color) {
        final PoseStack.Pose pose = graphics.pose().last();
        for (int segment = 0; segment < CIRCLE_SEGMENTS; segment++) {
            final float firstX = (float) (centerX + CIRCLE_X[segment] * radius);
            final float firstY = (float) (centerY + CIRCLE_Y[segment] * radius);
            final float secondX = (float) (centerX + CIRCLE_X[segment + 1] * radius);
            final float secondY = (float) (centerY + CIRCLE_Y[segment + 1] * radius);
            vertices.addVertex(pose, centerX, centerY, 0.0F).setColor(color);
            vertices.addVertex(pose, secondX, secondY, 0.0F).setColor(color);
            vertices.addVertex(pose, firstX, firstY, 0.0F).setColor(color);
            vertices.addVertex(pose, firstX, firstY, 0.0F).setColor(color);
        }
    }

    /**
     * The doubled signed area sets the winding; a positive value swaps b and c, so every triangle
     * is emitted with non-positive area. The third vertex is sent twice so each triangle takes
     * four vertices.
     */
    private static void triangle(final GuiGraphics graphics,
        final VertexConsumer vertices, final BridgeMapShapeGeometry.Triangle triangle,
        final int color) {
        var first = triangle.a();
        var second = triangle.b();
        var third = triangle.c();
        final double doubledArea = (second.x() - first.x()) * (third.y() - first.y())
            - (second.y() - first.y()) * (third.x() - first.x());
        if (doubledArea > 0.0D) {
            final var swap = second;
            second = third;
            third = swap;
        }
        final PoseStack.Pose pose = graphics.pose().last();
        vertices.addVertex(pose, (float) first.x(), (float) first.y(), 0.0F)
            .setColor(color);
        vertices.addVertex(pose, (float) second.x(), (float) second.y(), 0.0F)
            .setColor(color);
        vertices.addVertex(pose, (float) third.x(), (float) third.y(), 0.0F)
            .setColor(color);
        vertices.addVertex(pose, (float) third.x(), (float) third.y(), 0.0F)
            .setColor(color);
    }

    /**
     * Considers at most 64 candidates, each cut to 140 pixels of text and placed 7 pixels right
     * and 11 up from its point, then clamped 2 pixels inside the screen rect. Placement is greedy:
     * a label whose box overlaps an earlier accepted box is dropped.
     */
    private static List<DrawLabel> layoutLabels(final BridgeMapData geometry,
        final List<BridgeMapData.NamedPoint> points,
        final BridgeMapGeometry.Viewport viewport) {
        final Font font = Minecraft.getInstance().font;
        final List<DrawLabel> labels = new ArrayList<>();
        int candidates = 0;
        for (final var candidate : BridgeMapShapeGeometry.labels(
            geometry, points, viewport)) {
            if (++candidates > 64) {
                break;
            }
            final String text = font.plainSubstrByWidth(candidate.name(), 140);
            final int width = font.width(text);
            final int minimumX = Mth.ceil(viewport.screen().left()) + 2;
            // Math.max keeps the range valid when the text is wider than the rect, pinning it to
            // the left margin.
            final int maximumX = Math.max(minimumX,
                Mth.floor(viewport.screen().right()) - width - 2);
            final int x = Mth.clamp(Mth.floor(candidate.point().x()) + 7,
                minimumX, maximumX);
            final int y = Mth.clamp(Mth.floor(candidate.point().y()) - 11,
                Mth.ceil(viewport.screen().top()) + 2,
                Mth.floor(viewport.screen().bottom()) - font.lineHeight - 2);
            final var box = new BridgeMapGeometry.ScreenRect(x - 1, y - 1,
                x + width + 2, y + font.lineHeight + 1);
            boolean overlaps = false;
            for (final var label : labels) {
                final var other = label.box();
                if (box.left() < other.right() && box.right() > other.left()
                    && box.top() < other.bottom() && box.bottom() > other.top()) {
                    overlaps = true;
                    break;
                }
            }
            if (!overlaps) {
                labels.add(new DrawLabel(text, x, y,
                    candidate.textColorOr(0xfff2e5cd), box));
            }
        }
        return List.copyOf(labels);
    }

    /**
     * Screen pixel position of a visible point; standalone selects the larger marker radius.
     */
    private record DrawMarker(int x, int y, int color, boolean standalone) {
    }

    /**
     * The box is both the background fill and the rectangle used for overlap tests, padded one
     * pixel beyond the text.
     */
    private record DrawLabel(String text, int x, int y, int color,
        BridgeMapGeometry.ScreenRect box) {
    }

    @Override
    public void close() {
        for (final Entry entry : this.entries.values()) {
            entry.close();
        }
        this.entries.clear();
    }

    /**
     * Per-map cache: the uploaded terrain texture, preview fit, GPU tile frame, detail raster
     * bookkeeping and the geometry built for the last viewport.
     */
    private static final class Entry implements AutoCloseable {
        /**
         * Taken once from allPoints() at construction; markers are built from this list, not from
         * the geometry passed later.
         */
        final List<BridgeMapData.NamedPoint> points;
        WeakReference<ClientLevel> level = new WeakReference<>(null);
        BridgeMapGeometry.Viewport fit;
        BridgeMapGeometry.Viewport uploadedViewport;
        BridgeMapTerrainSource.Source source;
        DynamicTexture texture;
        ResourceLocation textureLocation;
        BridgeMapTerrainCache.Raster uploadedPrimary;
        BridgeMapTerrainCache.Raster uploadedFallback;
        /**
         * The last raster scanned by hasUnknown, and the result of that scan.
         */
        BridgeMapTerrainCache.Raster unknownProbe;
        boolean unknown;
        BridgeMapTerrainSource.GpuTileFrame tileFrame;
        long tileFrameTick = Long.MIN_VALUE;
        BridgeMapTerrainSource.Source detailRasterSource;
        BridgeMapTerrainCache.Raster detailRaster;
        BridgeMapTerrainCache.Raster detailFallback;
        /**
         * The viewport the held detail raster was sampled for, which may lag behind the viewport
         * last attempted.
         */
        BridgeMapGeometry.Viewport detailRasterViewport;
        BridgeMapGeometry.Viewport detailAttemptViewport;
        long detailRequestTick = Long.MIN_VALUE;
        long detailObservedVersion = Long.MIN_VALUE;
        long detailObservedFallbackVersion = Long.MIN_VALUE;
        long detailStableSinceTick = Long.MIN_VALUE;
        /**
         * Tick of the first version change not yet answered by a complete raster; Long.MIN_VALUE
         * means nothing is pending.
         */
        long detailPendingSinceTick = Long.MIN_VALUE;
        int detailIncompleteAttempts;
        BridgeMapGeometry.Viewport geometryViewport;
        boolean geometryDetail;
        List<BridgeMapShapeGeometry.Triangle> fills = List.of();
        List<BridgeMapShapeGeometry.Triangle> strokes = List.of();
        List<DrawMarker> markers = List.of();
        List<DrawLabel> labels = List.of();

        Entry(final BridgeMapData geometry) {
            this.points = geometry.allPoints();
        }

        /**
         * Rebuilds fills, strokes, markers and labels only when the viewport or detail flag
         * changes. Strokes are thicker in detail views, and labels are only laid out there. Points
         * outside the screen get no marker, and the first geometry.points().size() entries of the
         * list count as standalone.
         */
        void prepareGeometry(final BridgeMapData geometry,
            final BridgeMapGeometry.Viewport viewport, final boolean detail) {
            if (viewport.equals(this.geometryViewport) && detail == this.geometryDetail) {
                return;
            }
            this.geometryViewport = viewport;
            this.geometryDetail = detail;
            this.fills = BridgeMapShapeGeometry.fills(geometry, viewport);
            this.strokes = BridgeMapShapeGeometry.strokes(
                geometry, viewport, detail ? 1.8D : 1.2D);
            final List<DrawMarker> markers = new ArrayList<>(this.points.size());
            for (int index = 0; index < this.points.size(); index++) {
                final var point = this.points.get(index);
                final var screen = viewport.worldToScreen(point.point());
                if (screen.inside()) {
                    markers.add(new DrawMarker(
                        Mth.floor(screen.x()), Mth.floor(screen.y()),
                        point.colorOr(MAP_COLOR), index < geometry.points().size()));
                }
            }
            this.markers = List.copyOf(markers);
            this.labels = detail
                ? PagerMapRenderer.layoutLabels(geometry, this.points, viewport)
                : List.of();
        }

        /**
         * A raster matching the last probe by sameRaster reuses the cached answer without
         * rescanning; otherwise the scan stops at the first unknown pixel.
         */
        boolean hasUnknown(final BridgeMapTerrainCache.Raster raster) {
            if (sameRaster(this.unknownProbe, raster)) {
                return this.unknown;
            }
            this.unknownProbe = raster;
            this.unknown = false;
            for (int y = 0; y < raster.height(); y++) {
                for (int x = 0; x < raster.width(); x++) {
                    if (raster.argbAt(x, y) == UNKNOWN_TERRAIN) {
                        this.unknown = true;
                        return true;
                    }
                }
            }
            return false;
        }

        boolean needsUpload(final BridgeMapTerrainCache.Raster primary,
            final BridgeMapTerrainCache.Raster fallback) {
            // True when either raster differs from what was last uploaded, a null fallback
            // matching only a null.
            return !sameRaster(this.uploadedPrimary, primary)
                || !sameRaster(this.uploadedFallback, fallback);
        }

        /**
         * Matches by identity or by equal metadata (versions, completeness, sample count, size,
         * centre and pixel scale); pixel data is not compared. Double.compare treats NaN as equal
         * to itself.
         */
        private static boolean sameRaster(final BridgeMapTerrainCache.Raster a,
            final BridgeMapTerrainCache.Raster b) {
            return a == b
                || a != null && b != null
                    && a.version() == b.version()
                    && a.sourceVersion() == b.sourceVersion()
                    && a.complete() == b.complete()
                    && a.sampledPixels() == b.sampledPixels()
                    && a.width() == b.width()
                    && a.height() == b.height()
                    && Double.compare(a.centerX(), b.centerX()) == 0
                    && Double.compare(a.centerZ(), b.centerZ()) == 0
                    && Double.compare(a.worldPerPixelX(), b.worldPerPixelX()) == 0
                    && Double.compare(a.worldPerPixelZ(), b.worldPerPixelZ()) == 0;
        }

        /**
         * Recreates and registers the texture when there is none or its size differs from the
         * primary. Unknown pixels take the fallback's colour if one is given; any still unknown
         * become fully transparent.
         */
        void upload(final BridgeMapTerrainCache.Raster primary,
            final BridgeMapTerrainCache.Raster fallback,
            final BridgeMapGeometry.Viewport viewport) {
            if (this.texture == null
                || this.texture.getPixels() == null
                || this.texture.getPixels().getWidth() != primary.width()
                || this.texture.getPixels().getHeight() != primary.height()) {
                this.releaseTexture();
                this.texture = new DynamicTexture(
                    primary.width(), primary.height(), false);
                this.texture.setFilter(false, false);
                this.textureLocation = Minecraft.getInstance().getTextureManager()
                    .register("create_afn_pager_map", this.texture);
            }
            final NativeImage image = this.texture.getPixels();
            if (image == null) {
                return;
            }
            for (int y = 0; y < primary.height(); y++) {
                for (int x = 0; x < primary.width(); x++) {
                    int color = primary.argbAt(x, y);
                    if (color == UNKNOWN_TERRAIN && fallback != null) {
                        color = fallback.argbAt(x, y);
                    }
                    if (color == UNKNOWN_TERRAIN) {
                        color = 0;
                    }
                    // Swaps the red and blue bytes while keeping alpha and green: 0xff112233
                    // becomes 0xff332211.
                    final int nativeColor = (color & 0xff00_ff00)
                        | ((color >>> 16) & 0x0000_00ff)
                        | ((color & 0x0000_00ff) << 16);
                    image.setPixelRGBA(x, y, nativeColor);
                }
            }
            this.texture.upload();
            this.uploadedPrimary = primary;
            this.uploadedFallback = fallback;
            this.uploadedViewport = viewport;
        }

        /**
         * Places the texture by the world rect it was uploaded for, mapped into the current
         * viewport, so it stays aligned while the view pans or zooms until it is replaced. An
         * upload covering 800 world units, drawn at 2 units per screen unit, spans 400 screen
         * units.
         */
        void drawTexture(final GuiGraphics graphics,
            final BridgeMapGeometry.Viewport viewport) {
            if (this.textureLocation == null || this.uploadedViewport == null
                || this.uploadedPrimary == null) {
                return;
            }
            final double left = this.uploadedViewport.centerX()
                - this.uploadedViewport.worldWidth() / 2.0D;
            final double top = this.uploadedViewport.centerZ()
                - this.uploadedViewport.worldHeight() / 2.0D;
            final var origin = viewport.worldToScreen(left, top);
            final double width = this.uploadedViewport.worldWidth()
                / viewport.worldUnitsPerScreenUnit();
            final double height = this.uploadedViewport.worldHeight()
                / viewport.worldUnitsPerScreenUnit();
            graphics.pose().pushPose();
            graphics.pose().translate((float) origin.x(), (float) origin.y(), 0.0F);
            graphics.pose().scale(
                (float) (width / this.uploadedPrimary.width()),
                (float) (height / this.uploadedPrimary.height()),
                1.0F);
            // Blending is needed so transparent unknown pixels let the grid show through.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            graphics.blit(this.textureLocation, 0, 0,
                this.uploadedPrimary.width(), this.uploadedPrimary.height(),
                0.0F, 0.0F, this.uploadedPrimary.width(), this.uploadedPrimary.height(),
                this.uploadedPrimary.width(), this.uploadedPrimary.height());
            RenderSystem.disableBlend();
            graphics.pose().popPose();
        }

        /**
         * A registered texture is released through the texture manager, and an unregistered one is
         * closed directly. Clearing the upload records makes the next needsUpload return true.
         */
        void releaseTexture() {
            if (this.textureLocation != null) {
                Minecraft.getInstance().getTextureManager().release(this.textureLocation);
            } else if (this.texture != null) {
                this.texture.close();
            }
            this.texture = null;
            this.textureLocation = null;
            this.unknownProbe = null;
            this.uploadedPrimary = null;
            this.uploadedFallback = null;
            this.uploadedViewport = null;
        }

        @Override
        public void close() {
            this.releaseTexture();
            this.tileFrame = null;
            this.tileFrameTick = Long.MIN_VALUE;
            this.detailRaster = null;
            this.detailFallback = null;
            this.detailRasterViewport = null;
            this.detailAttemptViewport = null;
            this.detailRasterSource = null;
            this.detailRequestTick = Long.MIN_VALUE;
            this.detailObservedVersion = Long.MIN_VALUE;
            this.detailObservedFallbackVersion = Long.MIN_VALUE;
            this.detailStableSinceTick = Long.MIN_VALUE;
            this.detailPendingSinceTick = Long.MIN_VALUE;
            this.detailIncompleteAttempts = 0;
        }
    }
}
