/*
 * Keeps one GPU texture per controller position and channel for a large map panel, filled from
 * rasters that BridgeMapTerrainCache samples. Renderers call observe each frame with the panel's
 * viewport. observe records an overscanned sampling viewport and returns the last uploaded
 * TextureFrame. clientTick then runs once per game tick: it expires idle entries, samples up to
 * three entries in round-robin order and uploads at most one finished raster. TextureFrame.project
 * and projectRaster place the cached raster's world rectangle onto the current screen, clipped to
 * the panel, so an older texture stays aligned while the view moves. All state is static, guarded
 * by the class lock and used on the client thread; a change of level or dimension clears it.
 */
package com.daltedex.client.render;

import com.daltedex.bridge.BridgeMapGeometry;
import com.daltedex.client.map.BridgeMapTerrainSource;
import com.mojang.blaze3d.platform.NativeImage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Bounded dynamic-texture retention for every live controller's large map. */
public final class BigBridgeMapTextureCache {
    /**
     * Pixel budget per raster, 32768; rasterSizeFor trades width against height within it.
     */
    static final int RASTER_AREA_BUDGET = 128 * 256;
    static final int MIN_RASTER_SIDE = 24;
    static final int MAX_RASTER_SIDE = 640;
    static final double MAX_RASTER_ASPECT = 12.0;
    static final int MAX_ENTRIES = 16;
    /**
     * Entries not observed for more than this many ticks are removed by cleanup and their textures
     * released.
     */
    static final int ENTRY_TTL_TICKS = 240;
    static final int MAX_SAMPLE_REQUESTS_PER_TICK = 3;
    static final int MAX_UPLOADS_PER_TICK = 1;
    /**
     * An entry counts as active, and is sampled or uploaded, only while it was observed within the
     * last two ticks.
     */
    private static final int ACTIVE_GRACE_TICKS = 2;
    private static final int STATIC_PROBE_INTERVAL_TICKS = 4;
    private static final int CLEANUP_INTERVAL_TICKS = 20;
    /** Margin around the visible panel that is sampled into each raster. */
    private static final double OVERSCAN = 1.25;
    /**
     * Assumes every entry holds a full-budget raster at 4 bytes per pixel: 32768 × 4 × 16 =
     * 2,097,152 bytes.
     */
    static final int MAX_RAW_TEXTURE_BYTES = RASTER_AREA_BUDGET * 4 * MAX_ENTRIES;

    /**
     * Access order is true, so get and put move an entry to the end and iteration starts at the
     * least recently used entry; admit and cleanup evict from that front.
     */
    private static final LinkedHashMap<Owner, Entry> CACHE = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Compared by identity in prepareSession and deactivate; the weak reference does not keep a
     * closed level alive.
     */
    private static WeakReference<ClientLevel> cachedLevel = new WeakReference<>(null);
    private static ResourceKey<Level> cachedDimension;
    private static long lastCleanupTick = Long.MIN_VALUE;
    /**
     * Lets clientTick do its sampling and upload work at most once per game-time value, even if it
     * is called again in the same tick.
     */
    private static long lastProcessedTick = Long.MIN_VALUE;
    /**
     * Makes each registered texture name unique; clearNow does not reset it, so names stay
     * distinct across sessions.
     */
    private static long textureSerial;
    /**
     * Round-robin positions into the owner-sorted candidate and upload lists, kept between ticks
     * so no entry is starved.
     */
    private static int sampleCursor;
    private static int uploadCursor;

    private BigBridgeMapTextureCache() {
    }

    static synchronized TextureFrame observe(ClientLevel level, BlockPos controller,
                                             UUID channelId, BridgeMapGeometry.Viewport viewport) {
        // Uses the terrain source currently selected by BridgeMapTerrainSource.
        return observe(level, controller, channelId, viewport,
                BridgeMapTerrainSource.selectedSource());
    }

    /**
     * Registers the viewport to sample for this controller and channel and
     * returns the last uploaded full-frame texture, if any.
     */
    static synchronized TextureFrame observe(ClientLevel level, BlockPos controller,
                                             UUID channelId, BridgeMapGeometry.Viewport viewport,
                                             BridgeMapTerrainSource.Source source) {
        Minecraft minecraft = Minecraft.getInstance();
        // Returns no frame off the client thread or for a level that is not the one the client is
        // showing, so the cache never holds entries for another level.
        if (level == null || controller == null || viewport == null
                || minecraft == null || !minecraft.isSameThread()
                || minecraft.level != level) {
            return null;
        }
        // May clear the whole cache first if the level or dimension changed since the last call.
        prepareSession(level, minecraft);
        long now = level.getGameTime();
        Owner owner = new Owner(controller.asLong(), channelId);
        Entry entry = CACHE.get(owner);
        if (entry == null) {
            // Cleanup runs before admitting so expired entries can free a slot for this new owner.
            cleanup(minecraft, now);
            entry = admit(owner, now, minecraft.getTextureManager());
            // Null means all 16 slots are held by active entries; the caller then draws without a
            // cached texture.
            if (entry == null) {
                return null;
            }
        }
        // A texture sampled from another source must not be shown, so release drops the texture,
        // frame and viewports; the observe below then sets a fresh desired viewport.
        if (entry.source != source) {
            entry.release(minecraft.getTextureManager());
            entry.source = source;
        }
        // Only records what to sample; the returned frame may still show an older view until
        // clientTick uploads a new raster.
        entry.observe(viewport, now);
        return entry.frame;
    }

    static synchronized TextureFrame observe(ClientLevel level, BlockPos controller,
                                             BridgeMapGeometry.Viewport viewport) {
        return observe(level, controller, null, viewport);
    }

    /**
     * Deactivates every channel at this controller position. Entries keep their texture until the
     * TTL cleanup removes them.
     */
    static synchronized void deactivate(ClientLevel level, BlockPos controller) {
        if (level == null || controller == null || cachedLevel.get() != level) {
            return;
        }
        for (Entry entry : CACHE.values()) {
            if (entry.owner.position() == controller.asLong()) {
                entry.deactivate();
            }
        }
    }

    /** Stops sampling for one controller channel. */
    static synchronized void deactivate(ClientLevel level, BlockPos controller, UUID channelId) {
        if (level == null || controller == null || cachedLevel.get() != level) {
            return;
        }
        // A null channelId matches only the entry registered with a null channel, such as one from
        // the three-argument observe.
        Entry entry = CACHE.get(new Owner(controller.asLong(), channelId));
        if (entry != null) {
            entry.deactivate();
        }
    }

    /** Samples up to three rasters and uploads at most one texture per client tick. */
    public static void clientTick(Minecraft minecraft) {
        if (minecraft == null) {
            return;
        }
        if (!minecraft.isSameThread()) {
            // Re-posts itself to the client thread, since texture uploads and the cache state are
            // only touched there.
            minecraft.execute(() -> clientTick(minecraft));
            return;
        }
        synchronized (BigBridgeMapTextureCache.class) {
            ClientLevel level = minecraft.level;
            // Without a level there is nothing to draw, so any held textures are released at once.
            if (level == null) {
                if (!CACHE.isEmpty()) {
                    clearNow(minecraft);
                }
                return;
            }
            prepareSession(level, minecraft);
            long now = level.getGameTime();
            // Cleanup runs before the once-per-tick check, so it still runs on repeated calls
            // within one tick.
            cleanup(minecraft, now);
            if (lastProcessedTick == now) {
                return;
            }
            lastProcessedTick = now;

            // Only active entries are prepared, so inactive ones never start a new sample.
            List<Entry> candidates = new ArrayList<>();
            for (Entry entry : CACHE.values()) {
                if (!entry.active(now)) {
                    continue;
                }
                entry.prepare(now);
                if (entry.needsSample(now)) {
                    candidates.add(entry);
                }
            }
            if (!candidates.isEmpty()) {
                // The access-ordered map changes order on every observe, so candidates are sorted
                // by owner to give the cursor a stable order.
                candidates.sort((first, second) -> first.owner.compareTo(second.owner));
                // For example, with 5 candidates and cursor 4, entries 4, 0 and 1 are sampled and
                // the cursor becomes (4 + 3) % 5 = 2. The count is also passed to each request as
                // the number of competing requests.
                int start = Math.floorMod(sampleCursor, candidates.size());
                int count = Math.min(MAX_SAMPLE_REQUESTS_PER_TICK, candidates.size());
                for (int offset = 0; offset < count; offset++) {
                    candidates.get((start + offset) % candidates.size()).sample(level, now, count);
                }
                sampleCursor = (start + count) % candidates.size();
            }

            // Uploads use a separate round-robin, so only one texture is written per tick even
            // when several rasters are ready.
            List<Entry> uploads = new ArrayList<>();
            for (Entry entry : CACHE.values()) {
                if (entry.active(now) && entry.pendingRaster != null) {
                    uploads.add(entry);
                }
            }
            if (!uploads.isEmpty()) {
                uploads.sort((first, second) -> first.owner.compareTo(second.owner));
                int index = Math.floorMod(uploadCursor, uploads.size());
                uploads.get(index).upload(minecraft, now);
                uploadCursor = (index + 1) % uploads.size();
            }
        }
    }

    public static void logout() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        if (!minecraft.isSameThread()) {
            // Re-posts to the client thread so textures are released there.
            minecraft.execute(BigBridgeMapTextureCache::logout);
            return;
        }
        synchronized (BigBridgeMapTextureCache.class) {
            clearNow(minecraft);
        }
    }

    private static void prepareSession(ClientLevel level, Minecraft minecraft) {
        // Same level object and same dimension means the session is unchanged; anything else drops
        // every entry and texture before switching.
        if (cachedLevel.get() == level && level.dimension().equals(cachedDimension)) {
            return;
        }
        clearNow(minecraft);
        cachedLevel = new WeakReference<>(level);
        cachedDimension = level.dimension();
    }

    private static Entry admit(Owner owner, long now, TextureManager textures) {
        // When full, only the first inactive entry in access order is evicted, and only one per
        // admission; active entries are never displaced here.
        if (CACHE.size() >= MAX_ENTRIES) {
            Iterator<Map.Entry<Owner, Entry>> iterator = CACHE.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry candidate = iterator.next().getValue();
                if (!candidate.active(now)) {
                    iterator.remove();
                    candidate.release(textures);
                    break;
                }
            }
        }
        if (CACHE.size() >= MAX_ENTRIES) {
            return null;
        }
        // Counts the new entry at a full 4-bytes-per-pixel raster and refuses admission past
        // MAX_RAW_TEXTURE_BYTES.
        long admittedBytes = (long) (CACHE.size() + 1) * RASTER_AREA_BUDGET * 4L;
        if (admittedBytes > MAX_RAW_TEXTURE_BYTES) {
            return null;
        }
        Entry entry = new Entry(owner);
        CACHE.put(owner, entry);
        return entry;
    }

    private static void cleanup(Minecraft minecraft, long now) {
        // Skips work for 20 ticks after a sweep unless game time went backwards or the cache grew
        // past its cap.
        if (lastCleanupTick != Long.MIN_VALUE
                && now >= lastCleanupTick && now - lastCleanupTick < CLEANUP_INTERVAL_TICKS
                && CACHE.size() <= MAX_ENTRIES) {
            return;
        }
        lastCleanupTick = now;
        TextureManager textures = minecraft.getTextureManager();
        Iterator<Map.Entry<Owner, Entry>> iterator = CACHE.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next().getValue();
            // Keeps entries seen within the TTL. A lastSeenTick in the future, after time went
            // backwards, fails the first test, so that entry is removed too.
            if (now >= entry.lastSeenTick && now - entry.lastSeenTick <= ENTRY_TTL_TICKS) {
                continue;
            }
            iterator.remove();
            entry.release(textures);
        }
        // Then trims the least recently used entries until at most MAX_ENTRIES remain.
        iterator = CACHE.entrySet().iterator();
        while (CACHE.size() > MAX_ENTRIES && iterator.hasNext()) {
            Entry entry = iterator.next().getValue();
            iterator.remove();
            entry.release(textures);
        }
    }

    /**
     * Releases every texture and resets session state and both cursors; textureSerial is left as
     * is.
     */
    private static void clearNow(Minecraft minecraft) {
        TextureManager textures = minecraft.getTextureManager();
        for (Entry entry : CACHE.values()) {
            entry.release(textures);
        }
        CACHE.clear();
        cachedLevel = new WeakReference<>(null);
        cachedDimension = null;
        lastCleanupTick = Long.MIN_VALUE;
        lastProcessedTick = Long.MIN_VALUE;
        sampleCursor = 0;
        uploadCursor = 0;
    }

    /**
     * Raster dimensions chosen for a screen area.
     */
    record RasterSize(int width, int height) {
    }

    static RasterSize rasterSizeFor(BridgeMapGeometry.ScreenRect screen) {
        // A null screen or one without positive width and height falls back to a square aspect.
        if (screen == null || screen.width() <= 0.0 || screen.height() <= 0.0) {
            return rasterSizeFor(screen, 1.0);
        }
        return rasterSizeFor(screen, screen.width() / screen.height());
    }

    private static RasterSize rasterSizeFor(
            BridgeMapGeometry.ScreenRect ignored, double rawAspect) {
        // Aspect is clamped to 1/12..12. For a 400×200 screen, aspect 2 gives height
        // round(sqrt(32768 / 2)) = 128 and width round(32768 / 128) = 256.
        double aspect = Math.max(1.0 / MAX_RASTER_ASPECT,
                Math.min(MAX_RASTER_ASPECT, rawAspect));
        int height = (int) Math.round(Math.sqrt((double) RASTER_AREA_BUDGET / aspect));
        int width = (int) Math.round((double) RASTER_AREA_BUDGET / Math.max(1, height));
        height = Math.max(MIN_RASTER_SIDE, Math.min(MAX_RASTER_SIDE, height));
        width = Math.max(MIN_RASTER_SIDE, Math.min(MAX_RASTER_SIDE, width));
        // Rounding and clamping can push the area over budget; both sides are then scaled by the
        // square root of the budget over the area, never below MIN_RASTER_SIDE.
        if ((long) width * height > RASTER_AREA_BUDGET) {
            double correction = Math.sqrt(
                    (double) RASTER_AREA_BUDGET / ((long) width * height));
            width = Math.max(MIN_RASTER_SIDE, (int) Math.round(width * correction));
            height = Math.max(MIN_RASTER_SIDE, (int) Math.round(height * correction));
        }
        return new RasterSize(width, height);
    }

    static BridgeMapGeometry.Viewport overscan(BridgeMapGeometry.Viewport viewport) {
        BridgeMapGeometry.ScreenRect screen = viewport.screen();
        // A rotating view samples an unrotated square whose side is the panel diagonal times 1.25.
        // A 300×400 panel has diagonal 500, so the square spans -312.5..312.5 around the screen
        // origin, and any rotation stays inside it.
        if (viewport.dynamicRotation()) {
            double extent = Math.hypot(screen.width(), screen.height()) * OVERSCAN;
            BridgeMapGeometry.ScreenRect expanded = new BridgeMapGeometry.ScreenRect(
                    -extent * 0.5, -extent * 0.5, extent * 0.5, extent * 0.5);
            return new BridgeMapGeometry.Viewport(expanded, viewport.centerX(),
                    viewport.centerZ(), viewport.worldUnitsPerScreenUnit(),
                    viewport.zoom(), 0);
        }
        // A fixed-rotation view is grown by 1.25 around the panel centre, so 200×100 becomes
        // 250×125 and keeps the view's rotation.
        double width = screen.width() * OVERSCAN;
        double height = screen.height() * OVERSCAN;
        BridgeMapGeometry.ScreenRect expanded = new BridgeMapGeometry.ScreenRect(
                screen.centerX() - width * 0.5, screen.centerY() - height * 0.5,
                screen.centerX() + width * 0.5, screen.centerY() + height * 0.5);
        return new BridgeMapGeometry.Viewport(expanded, viewport.centerX(),
                viewport.centerZ(), viewport.worldUnitsPerScreenUnit(),
                viewport.zoom(), viewport.rotation());
    }

    /**
     * Orders by packed block position, then by channel, with a null channel first. clientTick
     * relies on this order for stable round-robin turns.
     */
    private record Owner(long position, UUID channelId)
            implements Comparable<Owner> {
        @Override
        public int compareTo(Owner other) {
            int positionOrder = Long.compare(position, other.position);
            if (positionOrder != 0) {
                return positionOrder;
            }
            if (channelId == null) {
                return other.channelId == null ? 0 : -1;
            }
            return other.channelId == null
                    ? 1 : channelId.compareTo(other.channelId);
        }
    }

    /**
     * Desired fields hold the latest observed sampling viewport. Active fields are a snapshot
     * being sampled across ticks. pendingRaster waits for its upload turn. uploadedSignature
     * describes what the texture currently shows.
     */
    private static final class Entry {
        private final Owner owner;
        private BridgeMapTerrainSource.Source source;
        private BridgeMapGeometry.Viewport desiredViewport;
        private ViewportKey desiredKey;
        private int desiredWidth = MIN_RASTER_SIDE;
        private int desiredHeight = MIN_RASTER_SIDE;
        private BridgeMapGeometry.Viewport activeViewport;
        private ViewportKey activeKey;
        private int activeWidth = MIN_RASTER_SIDE;
        private int activeHeight = MIN_RASTER_SIDE;
        private long lastSeenTick = Long.MIN_VALUE;
        private long lastRequestTick = Long.MIN_VALUE;
        /**
         * Earliest tick at which an unchanged view is sampled again to pick up content changes.
         */
        private long nextProbeTick = Long.MIN_VALUE;

        private DynamicTexture texture;
        private ResourceLocation location;
        private RenderType terrainType;
        private BridgeMapTerrainCache.Raster pendingRaster;
        private RasterSignature pendingSignature;
        private RasterSignature uploadedSignature;
        private TextureFrame frame;

        private Entry(Owner owner) {
            this.owner = owner;
        }

        /**
         * Every call refreshes lastSeenTick, which keeps the entry active and alive.
         */
        private void observe(BridgeMapGeometry.Viewport viewport, long now) {
            lastSeenTick = now;
            BridgeMapGeometry.Viewport samplingViewport = overscan(viewport);
            ViewportKey samplingKey = ViewportKey.from(samplingViewport);
            // Viewports that map to the same sampling grid keep the earlier viewport object, so
            // tiny changes do not restart sampling.
            if (samplingKey.equals(desiredKey)) {
                return;
            }
            desiredViewport = samplingViewport;
            desiredKey = samplingKey;
            desiredWidth = samplingKey.width();
            desiredHeight = samplingKey.height();
        }

        /**
         * Clears the sampling state but keeps the texture and frame, so active() turns false and
         * no further samples or uploads happen until observe is called again.
         */
        private void deactivate() {
            desiredViewport = null;
            desiredKey = null;
            activeViewport = null;
            activeKey = null;
            pendingRaster = null;
            pendingSignature = null;
        }

        /**
         * A lastSeenTick in the future also counts as inactive.
         */
        private boolean active(long now) {
            return desiredViewport != null
                    && now >= lastSeenTick
                    && now - lastSeenTick <= ACTIVE_GRACE_TICKS;
        }

        /**
         * A sample already in progress keeps its snapshot even if the desired view changes
         * meanwhile.
         */
        private void prepare(long now) {
            if (activeViewport != null || desiredViewport == null) {
                return;
            }
            // A finished raster for this exact grid is already waiting for upload, so sampling
            // again would duplicate it.
            if (pendingSignature != null && pendingSignature.matches(desiredKey)) {
                return;
            }
            boolean viewChanged = uploadedSignature == null
                    || !uploadedSignature.matches(desiredKey);
            // When the uploaded texture already matches the desired grid, resampling waits for
            // nextProbeTick; this only picks up content versions.
            if (!viewChanged && now < nextProbeTick) {
                return;
            }
            activeViewport = desiredViewport;
            activeKey = desiredKey;
            activeWidth = desiredWidth;
            activeHeight = desiredHeight;
        }

        /**
         * At most one request per entry per tick.
         */
        private boolean needsSample(long now) {
            return activeViewport != null && lastRequestTick != now;
        }

        private void sample(ClientLevel level, long now, int competingRequests) {
            if (!needsSample(now)) {
                return;
            }
            BridgeMapGeometry.Viewport sampledViewport = activeViewport;
            ViewportKey sampledKey = activeKey;
            lastRequestTick = now;
            // The terrain cache may return an incomplete raster. The active snapshot is then kept
            // and requested again on a later tick.
            BridgeMapTerrainCache.Raster raster = BridgeMapTerrainCache.request(
                    level, sampledViewport, activeWidth, activeHeight,
                    competingRequests, source);
            if (!raster.complete()) {
                return;
            }
            RasterSignature signature = RasterSignature.from(raster);
            // A raster is kept only if it covers at least 80% of the current desired view and
            // differs from the uploaded one; the signature includes content versions.
            if (signature.usefulFor(desiredViewport) && !signature.equals(uploadedSignature)) {
                pendingRaster = raster;
                pendingSignature = signature;
            }
            activeViewport = null;
            activeKey = null;
            // If the view did not change while sampling and the raster matched its grid, the next
            // probe waits four ticks; otherwise prepare may start a new sample at once.
            nextProbeTick = desiredKey != null
                    && desiredKey.equals(sampledKey)
                    && signature.matches(sampledKey)
                    ? now + STATIC_PROBE_INTERVAL_TICKS : now;
        }

        private void upload(Minecraft minecraft, long now) {
            BridgeMapTerrainCache.Raster raster = pendingRaster;
            RasterSignature signature = pendingSignature;
            if (raster == null || signature == null || !raster.complete()) {
                return;
            }
            // The view may have moved while the raster waited, so a raster that no longer covers
            // 80% is dropped rather than uploaded.
            if (!signature.usefulFor(desiredViewport)) {
                pendingRaster = null;
                pendingSignature = null;
                return;
            }

            boolean created = false;
            // The texture is rebuilt only when the raster size changes, which also gives it a new
            // name and render type.
            if (texture == null
                    || texture.getPixels() == null
                    || texture.getPixels().getWidth() != raster.width()
                    || texture.getPixels().getHeight() != raster.height()) {
                releaseTexture(minecraft.getTextureManager());
                texture = new DynamicTexture(raster.width(), raster.height(), false);
                // Disables blur and mipmapping, so the map pixels are drawn sharp.
                texture.setFilter(false, false);
                location = minecraft.getTextureManager().register(
                        "create_afn_big_bridge_map_" + (++textureSerial), texture);
                terrainType = BridgeMapTerrainRenderType.create(location);
                created = true;
            }
            NativeImage pixels = texture.getPixels();
            // A texture created in this call but left without pixels is released again rather than
            // kept half set up.
            if (pixels == null) {
                if (created) {
                    releaseTexture(minecraft.getTextureManager());
                }
                return;
            }
            try {
                for (int row = 0; row < raster.height(); row++) {
                    for (int column = 0; column < raster.width(); column++) {
                        // Each pixel is tinted, then its red and blue bytes are swapped into the
                        // ABGR packing that setPixelRGBA takes.
                        pixels.setPixelRGBA(column, row, argbToAbgr(
                                lcdMapColor(raster.argbAt(column, row))));
                    }
                }
                texture.upload();
                // The frame and signature change only after a successful upload, so renderers keep
                // the previous frame until then.
                uploadedSignature = signature;
                frame = new TextureFrame(location, signature, terrainType);
                pendingRaster = null;
                pendingSignature = null;
                nextProbeTick = Math.max(nextProbeTick, now + STATIC_PROBE_INTERVAL_TICKS);
            } catch (RuntimeException | LinkageError failure) {
                if (created) {
                    releaseTexture(minecraft.getTextureManager());
                }
            }
        }

        /**
         * Frees the texture and clears all viewports, pending data and the frame, leaving the
         * entry reusable, as after a source change.
         */
        private void release(TextureManager textures) {
            releaseTexture(textures);
            desiredViewport = null;
            desiredKey = null;
            activeViewport = null;
            activeKey = null;
            pendingRaster = null;
            pendingSignature = null;
            uploadedSignature = null;
            frame = null;
        }

        private void releaseTexture(TextureManager textures) {
            // A registered texture is released through the TextureManager under its location; an
            // unregistered one is closed directly.
            if (location != null) {
                textures.release(location);
            } else if (texture != null) {
                texture.close();
            }
            texture = null;
            location = null;
            terrainType = null;
            // The frame is cleared because it refers to the released location.
            frame = null;
        }
    }

    record TextureFrame(ResourceLocation texture, RasterSignature raster,
                        RenderType terrainType) {
        /**
         * Rejecting nulls means any frame handed to a renderer carries a texture, a signature and
         * a render type.
         */
        TextureFrame {
            if (texture == null || raster == null || terrainType == null) {
                throw new IllegalArgumentException("Invalid large bridge map texture frame");
            }
        }

        /**
         * The raster's world size is its pixel count times world units per pixel on each axis.
         */
        Projection project(BridgeMapGeometry.Viewport current) {
            return projectRaster(current, raster.centerX, raster.centerZ,
                    raster.width * raster.worldPerPixelX,
                    raster.height * raster.worldPerPixelZ, raster.rotation);
        }
    }

    /**
     * Keeps the cached image fixed in world space and clips the rotated world
     * rectangle to the panel.
     */
    static Projection projectRaster(BridgeMapGeometry.Viewport current,
                                    double rasterCenterX, double rasterCenterZ,
                                    double rasterWidth, double rasterHeight, int rasterRotation) {
        // Null or non-finite input, or a raster without positive size, gives no projection.
        if (current == null || !Double.isFinite(rasterCenterX)
                || !Double.isFinite(rasterCenterZ) || !Double.isFinite(rasterWidth)
                || !Double.isFinite(rasterHeight) || rasterWidth <= 0.0 || rasterHeight <= 0.0) {
            return null;
        }
        // Corners are projected with their texture coordinates, so clipping interpolates UVs along
        // with screen positions.
        List<TextureVertex> polygon = new ArrayList<>(4);
        polygon.add(projectCorner(current, rasterCenterX, rasterCenterZ,
                rasterWidth, rasterHeight, rasterRotation, 1.0, 0.0));
        polygon.add(projectCorner(current, rasterCenterX, rasterCenterZ,
                rasterWidth, rasterHeight, rasterRotation, 0.0, 0.0));
        polygon.add(projectCorner(current, rasterCenterX, rasterCenterZ,
                rasterWidth, rasterHeight, rasterRotation, 0.0, 1.0));
        polygon.add(projectCorner(current, rasterCenterX, rasterCenterZ,
                rasterWidth, rasterHeight, rasterRotation, 1.0, 1.0));
        // Clips against the left, right, top and bottom panel edges in turn and stops early once
        // nothing remains.
        for (int edge = 0; edge < 4 && !polygon.isEmpty(); edge++) {
            polygon = clip(polygon, current.screen(), edge);
        }
        // Fewer than three vertices, or a zero shoelace area, means the raster does not overlap
        // the panel in any visible amount.
        if (polygon.size() < 3) {
            return null;
        }
        double twiceArea = 0.0;
        for (int index = 0; index < polygon.size(); index++) {
            TextureVertex start = polygon.get(index);
            TextureVertex end = polygon.get((index + 1) % polygon.size());
            twiceArea += start.x() * end.y() - start.y() * end.x();
        }
        return Math.abs(twiceArea) > 1.0E-12 ? new Projection(List.copyOf(polygon)) : null;
    }

    private static TextureVertex projectCorner(BridgeMapGeometry.Viewport current,
                                               double rasterCenterX, double rasterCenterZ,
                                               double rasterWidth, double rasterHeight,
                                               int rasterRotation, double u, double v) {
        // u and v run from 0 to 1, so u = 1 on a 64-wide raster gives a 32-unit offset from the
        // centre. The offset is rotated into the world, then mapped to the current screen.
        double horizontal = (u - 0.5) * rasterWidth;
        double vertical = (v - 0.5) * rasterHeight;
        double worldX = rasterCenterX
                + BridgeMapGeometry.worldDeltaX(horizontal, vertical, rasterRotation);
        double worldZ = rasterCenterZ
                + BridgeMapGeometry.worldDeltaZ(horizontal, vertical, rasterRotation);
        BridgeMapGeometry.ScreenPoint point = current.worldToScreen(worldX, worldZ);
        return new TextureVertex(point.x(), point.y(), u, v);
    }

    record TextureVertex(double x, double y, double u, double v) {
        /**
         * Linear blend of position and texture coordinates. Progress 0 returns this vertex and 1
         * returns other.
         */
        private TextureVertex interpolate(TextureVertex other, double progress) {
            return new TextureVertex(
                    x + (other.x - x) * progress,
                    y + (other.y - y) * progress,
                    u + (other.u - u) * progress,
                    v + (other.v - v) * progress);
        }
    }

    record Projection(List<TextureVertex> vertices) {
    }

    /**
     * One edge pass of Sutherland–Hodgman polygon clipping. The caller must pass a non-empty
     * polygon, because the last vertex seeds the walk.
     */
    private static List<TextureVertex> clip(List<TextureVertex> polygon,
                                            BridgeMapGeometry.ScreenRect screen,
                                            int edge) {
        List<TextureVertex> clipped = new ArrayList<>(polygon.size() + 1);
        TextureVertex before = polygon.get(polygon.size() - 1);
        double beforeDistance = edgeDistance(before, screen, edge);
        for (TextureVertex next : polygon) {
            double nextDistance = edgeDistance(next, screen, edge);
            // Where the edge is crossed, the crossing point is added. For example, distances 2 and
            // -6 give progress 2 / (2 + 6) = 0.25.
            if ((beforeDistance >= 0.0) != (nextDistance >= 0.0)) {
                appendUnique(clipped, before.interpolate(next,
                        beforeDistance / (beforeDistance - nextDistance)));
            }
            if (nextDistance >= 0.0) {
                appendUnique(clipped, next);
            }
            before = next;
            beforeDistance = nextDistance;
        }
        // Drops a closing vertex equal to the first one so the polygon does not repeat its start.
        if (clipped.size() > 1 && samePosition(clipped.getFirst(), clipped.getLast())) {
            clipped.removeLast();
        }
        return clipped;
    }

    /**
     * Skips a vertex at the same position as the previous one, so corners lying on an edge are not
     * doubled.
     */
    private static void appendUnique(List<TextureVertex> vertices, TextureVertex vertex) {
        if (vertices.isEmpty() || !samePosition(vertices.getLast(), vertex)) {
            vertices.add(vertex);
        }
    }

    private static boolean samePosition(TextureVertex first, TextureVertex second) {
        return Math.abs(first.x() - second.x()) < 1.0E-12
                && Math.abs(first.y() - second.y()) < 1.0E-12;
    }

    private static double edgeDistance(TextureVertex vertex,
                                       BridgeMapGeometry.ScreenRect screen, int edge) {
        // Positive means inside for that edge, with y growing from top to bottom; edge 3 is the
        // bottom.
        return switch (edge) {
            case 0 -> vertex.x() - screen.left();
            case 1 -> screen.right() - vertex.x();
            case 2 -> vertex.y() - screen.top();
            default -> screen.bottom() - vertex.y();
        };
    }

    private record ViewportKey(int width, int height, long centerXBits,
                               long centerZBits, long worldPerPixelXBits,
                               long worldPerPixelZBits, int rotation) {
        /**
         * Built from the sampling grid the terrain cache would use. Raw double bits make equality
         * exact, so only viewports giving the very same grid share a key.
         */
        private static ViewportKey from(BridgeMapGeometry.Viewport viewport) {
            RasterSize size = rasterSizeFor(viewport.screen());
            BridgeMapTerrainCache.SamplingGrid grid =
                    BridgeMapTerrainCache.SamplingGrid.from(
                            viewport, size.width(), size.height());
            return new ViewportKey(size.width(), size.height(),
                    Double.doubleToLongBits(grid.centerX()),
                    Double.doubleToLongBits(grid.centerZ()),
                    Double.doubleToLongBits(grid.worldPerPixelX()),
                    Double.doubleToLongBits(grid.worldPerPixelZ()),
                    grid.rotation());
        }
    }

    /**
     * Identifies a sampled raster by its grid and content versions.
     */
    private record RasterSignature(int width, int height,
                                   double centerX, double centerZ,
                                   double worldPerPixelX, double worldPerPixelZ,
                                   int rotation, long version, long sourceVersion) {
        private static RasterSignature from(BridgeMapTerrainCache.Raster raster) {
            return new RasterSignature(raster.width(), raster.height(),
                    raster.centerX(), raster.centerZ(),
                    raster.worldPerPixelX(), raster.worldPerPixelZ(),
                    raster.rotation(), raster.version(),
                    raster.sourceVersion());
        }

        /**
         * Compares grid geometry only and ignores content versions; record equality also includes
         * versions, which is how a changed content version is detected.
         */
        private boolean matches(ViewportKey key) {
            return key != null
                    && width == key.width
                    && height == key.height
                    && rotation == key.rotation
                    && Double.doubleToLongBits(centerX) == key.centerXBits
                    && Double.doubleToLongBits(centerZ) == key.centerZBits
                    && Double.doubleToLongBits(worldPerPixelX) == key.worldPerPixelXBits
                    && Double.doubleToLongBits(worldPerPixelZ) == key.worldPerPixelZBits;
        }

        /**
         * Requires the raster to cover at least 80% of the given viewport, as measured by
         * BridgeMapGeometry.rasterCoverage.
         */
        private boolean usefulFor(BridgeMapGeometry.Viewport current) {
            return BridgeMapGeometry.rasterCoverage(current, centerX, centerZ,
                    width * worldPerPixelX, height * worldPerPixelZ,
                    rotation) >= 0.8;
        }
    }

    private static int lcdMapColor(int argb) {
        // This exact colour is returned unchanged, without tinting.
        if (argb == 0xFF18251D) {
            return argb;
        }
        // Mixes two thirds of each channel with one third of a fixed dark green and forces full
        // alpha. White becomes (558 / 3, 576 / 3, 566 / 3) = 186, 192, 188.
        int red = (((argb >>> 16) & 0xFF) * 2 + 0x30) / 3;
        int green = (((argb >>> 8) & 0xFF) * 2 + 0x42) / 3;
        int blue = ((argb & 0xFF) * 2 + 0x38) / 3;
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Swaps the red and blue bytes and keeps alpha and green, so 0xFF112233 becomes 0xFF332211.
     */
    private static int argbToAbgr(int argb) {
        return (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }
}
