/*
 * Keeps map terrain regions as GPU textures for a map viewport and tells the renderer which of
 * them are ready. visibleTiles turns the viewport into a world box and picks the finest level of
 * detail whose region grid fits in 16 tiles. It then requests each region from
 * XaeroWorldMapTerrain and uploads at most one changed tile per game tick, and returns a frame of
 * textured tiles with a READY or LOADING status. All state is static: an access-ordered cache, the
 * bound level and session generation, an upload budget and a memo of the last frame. Any change of
 * level or generation clears it all, and every entry point runs on the client thread under the
 * class monitor.
 */
package com.daltedex.client.map;

import com.daltedex.bridge.BridgeMapGeometry;
import com.mojang.blaze3d.platform.NativeImage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/** Client-facing GPU tile lifecycle facade. */
final class XaeroWorldMapGpuTiles {
    /**
     * Pixel side of every tile texture; at level of detail n a tile spans 512 << n blocks, so
     * level 2 covers 2048 blocks per side.
     */
    static final int TILE_PIXEL_SIDE = 512;
    /**
     * Cap on tiles in one frame, checked per axis and on the product in forViewport.
     */
    static final int MAX_VISIBLE_TILES = 16;
    static final int MAX_CACHED_TILES = 24;
    /**
     * Shared by all visibleTiles calls within one game tick; the budget refills only when game
     * time changes.
     */
    static final int MAX_UPLOADS_PER_TICK = 1;

    /**
     * An existing texture waits this many ticks after a new revision is first seen, so a burst of
     * edits leads to one upload.
     */
    private static final int TILE_UPDATE_SETTLE_TICKS = 4;
    /**
     * Caps that wait: once this many ticks have passed since the last upload, a changed tile
     * uploads even if it is still changing.
     */
    private static final int MAX_UPDATE_WAIT_TICKS = 20;
    /**
     * Tiles not accessed for more than this many ticks are dropped by the periodic sweep, unless
     * visible in the current pass.
     */
    private static final int TILE_TTL_TICKS = 600;
    private static final int CLEANUP_PERIOD_TICKS = 20;
    /**
     * Passed to copyTile with every snapshot request.
     */
    private static final int UNKNOWN_NATIVE_ABGR = 0xFF1D2518;

    /**
     * Access order is on, so computeIfAbsent moves a hit to the end and iteration starts at the
     * least recently used tile; the eviction loop in cleanup relies on this.
     */
    private static final LinkedHashMap<TileKey, TileEntry> CACHE = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Held weakly so the cache does not keep a level alive; compared by identity with the caller's
     * level.
     */
    private static WeakReference<ClientLevel> cachedLevel = new WeakReference<>(null);
    /**
     * Zero means no bound session; observe accepts tile states only from this generation.
     */
    private static long cachedGeneration;
    private static long lastCleanupTick = Long.MIN_VALUE;
    private static long uploadBudgetTick = Long.MIN_VALUE;
    private static int remainingUploads;
    /**
     * Grows on each registration, so every texture gets its own resource name.
     */
    private static long textureSerial;
    /**
     * Each visibleTiles call takes a new number and stamps the entries it shows, so cleanup can
     * spare exactly those.
     */
    private static long visibilityPassSerial;
    /**
     * With the two fields below, memoizes the last frame so a repeated call in the same tick with
     * an equal viewport skips all tile work.
     */
    private static long lastRequestTick = Long.MIN_VALUE;
    private static BridgeMapGeometry.Viewport lastRequestViewport;
    private static BridgeMapTerrainSource.GpuTileFrame lastFrameResult;

    private XaeroWorldMapGpuTiles() {
    }

    private record TileKey(int lod, int regionX, int regionZ) {
    }

    private record Bounds(double minimumX, double minimumZ, double maximumX, double maximumZ) {
        /**
         * Maps the four screen corners to world space and takes their min and max, so a rotated
         * view is still fully covered. Returns null for non-finite values, a box past 30,000,000
         * blocks on any side, or zero or negative width or depth.
         */
        private static Bounds from(BridgeMapGeometry.Viewport viewport) {
            BridgeMapGeometry.ScreenRect screen = viewport.screen();
            BridgeMapGeometry.WorldXZ topLeft = viewport.screenToWorld(screen.left(), screen.top());
            BridgeMapGeometry.WorldXZ topRight = viewport.screenToWorld(screen.right(), screen.top());
            BridgeMapGeometry.WorldXZ bottomLeft = viewport.screenToWorld(screen.left(), screen.bottom());
            BridgeMapGeometry.WorldXZ bottomRight = viewport.screenToWorld(screen.right(), screen.bottom());
            double minimumX = Math.min(Math.min(topLeft.x(), topRight.x()), Math.min(bottomLeft.x(), bottomRight.x()));
            double maximumX = Math.max(Math.max(topLeft.x(), topRight.x()), Math.max(bottomLeft.x(), bottomRight.x()));
            double minimumZ = Math.min(Math.min(topLeft.z(), topRight.z()), Math.min(bottomLeft.z(), bottomRight.z()));
            double maximumZ = Math.max(Math.max(topLeft.z(), topRight.z()), Math.max(bottomLeft.z(), bottomRight.z()));
            double limit = 30_000_000.0D;
            if (!Double.isFinite(minimumX) || !Double.isFinite(maximumX)
                    || !Double.isFinite(minimumZ) || !Double.isFinite(maximumZ)
                    || minimumX < -limit || maximumX > limit || minimumZ < -limit || maximumZ > limit
                    || maximumX <= minimumX || maximumZ <= minimumZ) {
                return null;
            }
            return new Bounds(minimumX, minimumZ, maximumX, maximumZ);
        }
    }

    private static final class VisibleRegionSet {
        private final int lod;
        private final List<TileKey> keys;

        private VisibleRegionSet(int lod, List<TileKey> keys) {
            this.lod = lod;
            this.keys = keys;
        }

        /**
         * Walks levels from 0 upward and returns the first whose grid fits. For a box from 0 to
         * 3000 in X and 0 to 1500 in Z, level 0 needs 6 by 3 = 18 tiles and is skipped, and level
         * 1 needs 3 by 2 = 6 and is chosen.
         */
        private static VisibleRegionSet forViewport(BridgeMapGeometry.Viewport viewport) {
            Bounds bounds = Bounds.from(viewport);
            if (bounds == null) {
                return null;
            }
            int maximumLod = XaeroWorldMapTerrain.maximumTileLod();
            for (int lod = 0; lod <= maximumLod; lod++) {
                long worldSide = (long) TILE_PIXEL_SIDE << lod;
                int minimumRegionX = floorRegion(bounds.minimumX(), worldSide);
                // nextDown keeps a maximum lying exactly on a region edge from adding a column: a
                // maximum X of 1024 at level 0 floors 1023.99… to region 1, giving regions 0 and 1
                // rather than 0 to 2.
                int maximumRegionX = floorRegion(Math.nextDown(bounds.maximumX()), worldSide);
                int minimumRegionZ = floorRegion(bounds.minimumZ(), worldSide);
                int maximumRegionZ = floorRegion(Math.nextDown(bounds.maximumZ()), worldSide);
                // Computed in long so the difference of two int region indices cannot overflow
                // before the cap check.
                long countX = (long) maximumRegionX - minimumRegionX + 1L;
                long countZ = (long) maximumRegionZ - minimumRegionZ + 1L;
                if (countX <= 0L || countZ <= 0L || countX > MAX_VISIBLE_TILES
                        || countZ > MAX_VISIBLE_TILES || countX * countZ > MAX_VISIBLE_TILES) {
                    continue;
                }
                List<TileKey> keys = new ArrayList<>((int) (countX * countZ));
                for (int regionZ = minimumRegionZ; regionZ <= maximumRegionZ; regionZ++) {
                    for (int regionX = minimumRegionX; regionX <= maximumRegionX; regionX++) {
                        keys.add(new TileKey(lod, regionX, regionZ));
                    }
                }
                double centerX = (bounds.minimumX() + bounds.maximumX()) * 0.5D;
                double centerZ = (bounds.minimumZ() + bounds.maximumZ()) * 0.5D;
                // Nearest-first order; the upload pick takes the first minimal entry, so ties go
                // to tiles nearer the view center.
                keys.sort(Comparator.comparingDouble(key -> squaredDistance(key, worldSide, centerX, centerZ)));
                return new VisibleRegionSet(lod, List.copyOf(keys));
            }
            // No level fits the cap, which the caller reports as an unsuitable frame.
            return null;
        }

        private static int floorRegion(double world, long worldSide) {
            // Floors before floorDiv so negative coordinates land in the right region: −0.5
            // becomes block −1, which is region −1 at any level.
            long block = (long) Math.floor(world);
            return (int) Math.floorDiv(block, worldSide);
        }

        private static double squaredDistance(TileKey key, long worldSide, double centerX, double centerZ) {
            double tileCenterX = (key.regionX + 0.5D) * worldSide;
            double tileCenterZ = (key.regionZ + 0.5D) * worldSide;
            double deltaX = tileCenterX - centerX;
            double deltaZ = tileCenterZ - centerZ;
            return deltaX * deltaX + deltaZ * deltaZ;
        }
    }

    /**
     * Tracks one region's latest ready revision from the terrain source against the revision and
     * pixel fingerprint last uploaded to its texture.
     */
    private static final class TileEntry {
        private final TileKey key;
        private DynamicTexture texture;
        private ResourceLocation location;
        private long observedRevision = Long.MIN_VALUE;
        private long observedSinceTick = Long.MIN_VALUE;
        private long uploadedRevision = Long.MIN_VALUE;
        private long uploadedFingerprint;
        private long lastUploadTick = Long.MIN_VALUE;
        private long lastAccessTick;
        private long lastVisiblePass = Long.MIN_VALUE;
        private boolean sourceReady;

        private TileEntry(TileKey key) {
            this.key = key;
        }

        /**
         * A state that is not ready or is from another generation clears sourceReady and blocks
         * uploads; only a new revision restarts the settle timer.
         */
        private void observe(XaeroWorldMapTerrain.TileState state, long now) {
            sourceReady = state.ready() && state.generation() == cachedGeneration;
            if (!sourceReady || observedRevision == state.contentRevision()) {
                return;
            }
            observedRevision = state.contentRevision();
            observedSinceTick = now;
        }

        /**
         * A tile without a texture uploads at once. An existing one waits until its revision is 4
         * ticks old, or 20 ticks have passed since its last upload, or game time has gone
         * backwards. With a revision first seen at tick 100 and a last upload at 90, tick 103 says
         * no and tick 104 says yes.
         */
        private boolean shouldUpload(long now) {
            if (!sourceReady || observedRevision == uploadedRevision) {
                return false;
            }
            if (texture == null) {
                return true;
            }
            return now < observedSinceTick
                    || now - observedSinceTick >= TILE_UPDATE_SETTLE_TICKS
                    || now - lastUploadTick >= MAX_UPDATE_WAIT_TICKS;
        }

        private void upload(ClientLevel level, Minecraft minecraft, long generation, long now) {
            XaeroWorldMapTerrain.TileSnapshot snapshot = XaeroWorldMapTerrain.copyTile(
                    level, key.lod, key.regionX, key.regionZ, generation, observedRevision,
                    UNKNOWN_NATIVE_ABGR);
            // A missing snapshot, or one for another generation or revision, is dropped; the
            // revision stays pending and is tried again on a later tick.
            if (snapshot == null
                    || snapshot.generation() != generation
                    || snapshot.contentRevision() != observedRevision) {
                return;
            }
            // Same pixels as the current texture: mark the revision uploaded and skip the pixel
            // copy and GPU upload.
            if (texture != null && snapshot.fingerprint() == uploadedFingerprint) {
                uploadedRevision = snapshot.contentRevision();
                lastUploadTick = now;
                return;
            }
            boolean created = false;
            // Also rebuilds when the texture has lost its pixel buffer; release drops the old
            // registration first.
            if (texture == null || texture.getPixels() == null) {
                release(minecraft.getTextureManager());
                texture = new DynamicTexture(TILE_PIXEL_SIDE, TILE_PIXEL_SIDE, false);
                texture.setFilter(false, false);
                location = minecraft.getTextureManager().register(
                        "create_afn_xaero_region_" + (++textureSerial), texture);
                created = true;
            }
            NativeImage image = texture.getPixels();
            if (image == null) {
                if (created) {
                    release(minecraft.getTextureManager());
                }
                return;
            }
            try {
                for (int z = 0; z < TILE_PIXEL_SIDE; z++) {
                    for (int x = 0; x < TILE_PIXEL_SIDE; x++) {
                        image.setPixelRGBA(x, z, snapshot.nativeAbgrAt(x, z));
                    }
                }
                // Revision and fingerprint are recorded only after a successful upload. On failure
                // a newly made texture is released and a reused one is kept, and in both cases the
                // revision stays pending for a retry.
                texture.upload();
                uploadedFingerprint = snapshot.fingerprint();
                uploadedRevision = snapshot.contentRevision();
                lastUploadTick = now;
            } catch (RuntimeException | LinkageError ignored) {
                if (created) {
                    release(minecraft.getTextureManager());
                }
            }
        }

        /**
         * A registered texture is released through the texture manager, an unregistered one is
         * closed directly. Clearing the uploaded markers makes the next upload treat the tile as
         * new.
         */
        private void release(TextureManager textures) {
            if (location != null) {
                textures.release(location);
            } else if (texture != null) {
                texture.close();
            }
            texture = null;
            location = null;
            uploadedRevision = Long.MIN_VALUE;
            uploadedFingerprint = 0L;
        }
    }

    /** Runs on the client tick and releases the GPU cache outside renderer reads. */
    static void clientTick(Minecraft minecraft) {
        if (minecraft == null) {
            return;
        }
        if (!minecraft.isSameThread()) {
            // Off-thread callers are re-queued onto the client thread instead of touching the
            // cache.
            minecraft.execute(() -> clientTick(minecraft));
            return;
        }
        synchronized (XaeroWorldMapGpuTiles.class) {
            ClientLevel level = minecraft.level;
            long generation = level == null ? 0L : XaeroWorldMapTerrain.tileSessionGeneration(level);
            // Only clears on a level or generation change; binding the new level is left to
            // visibleTiles.
            if (level == null || generation == 0L
                    || cachedLevel.get() != level || cachedGeneration != generation) {
                if (!CACHE.isEmpty()) {
                    clearNow(minecraft);
                }
                return;
            }
            // Long.MIN_VALUE matches no real pass number, since visibleTiles stamps every entry it
            // creates, so this sweep spares no tile.
            cleanup(minecraft, level.getGameTime(), Long.MIN_VALUE);
        }
    }

    /** Snapshot, upload, query and release are serialized by one client-thread monitor. */
    static synchronized BridgeMapTerrainSource.GpuTileFrame visibleTiles(
            ClientLevel level, BridgeMapGeometry.Viewport viewport) {
        // Unlike clientTick, this returns unavailable off the client thread rather than
        // re-queuing, since the caller needs an answer now.
        Minecraft minecraft = Minecraft.getInstance();
        if (level == null || viewport == null || minecraft == null
                || !minecraft.isSameThread() || minecraft.level != level) {
            return BridgeMapTerrainSource.GpuTileFrame.unavailable();
        }
        long generation = XaeroWorldMapTerrain.tileSessionGeneration(level);
        // Generation 0 means the terrain source has no tile session, so any bound cache is
        // dropped.
        if (generation == 0L) {
            if (cachedGeneration != 0L || cachedLevel.get() != null) {
                clearNow(minecraft);
            }
            return BridgeMapTerrainSource.GpuTileFrame.unavailable();
        }
        if (level != cachedLevel.get() || generation != cachedGeneration) {
            clearNow(minecraft);
            cachedLevel = new WeakReference<>(level);
            cachedGeneration = generation;
        }
        long now = level.getGameTime();
        if (lastRequestTick == now && viewport.equals(lastRequestViewport) && lastFrameResult != null) {
            return lastFrameResult;
        }
        VisibleRegionSet visible = VisibleRegionSet.forViewport(viewport);
        if (visible == null) {
            lastRequestTick = now;
            lastRequestViewport = viewport;
            lastFrameResult = BridgeMapTerrainSource.GpuTileFrame.unsuitable();
            return lastFrameResult;
        }
        // First call in a new tick refills the upload budget.
        if (now != uploadBudgetTick) {
            uploadBudgetTick = now;
            remainingUploads = MAX_UPLOADS_PER_TICK;
        }
        long visibilityPass = ++visibilityPassSerial;
        List<TileEntry> entries = new ArrayList<>(visible.keys.size());
        for (TileKey key : visible.keys) {
            // Creating or touching the entry also moves it to the recently used end of the cache.
            TileEntry entry = CACHE.computeIfAbsent(key, TileEntry::new);
            entry.lastAccessTick = now;
            entry.lastVisiblePass = visibilityPass;
            entry.observe(XaeroWorldMapTerrain.requestTile(level, key.lod, key.regionX, key.regionZ), now);
            entries.add(entry);
        }
        if (remainingUploads > 0) {
            // Tiles with no texture come first, then the one whose last upload is oldest.
            TileEntry candidate = entries.stream()
                    .filter(entry -> entry.shouldUpload(now))
                    .min(Comparator.comparingInt((TileEntry entry) -> entry.texture == null ? 0 : 1)
                            .thenComparingLong(entry -> entry.lastUploadTick))
                    .orElse(null);
            if (candidate != null) {
                --remainingUploads;
                candidate.upload(level, minecraft, generation, now);
            }
        }
        List<BridgeMapTerrainSource.GpuTile> ready = new ArrayList<>(entries.size());
        for (TileEntry entry : entries) {
            // Tiles still without a texture are left out, so the frame stays LOADING.
            if (entry.location == null) {
                continue;
            }
            // Long math for world bounds: level 1, region −2 spans −2048 to −1024.
            long worldSide = (long) TILE_PIXEL_SIDE << entry.key.lod;
            long worldMinX = (long) entry.key.regionX * worldSide;
            long worldMinZ = (long) entry.key.regionZ * worldSide;
            ready.add(new BridgeMapTerrainSource.GpuTile(
                    entry.location, worldMinX, worldMinZ, worldMinX + worldSide, worldMinZ + worldSide,
                    TILE_PIXEL_SIDE, entry.key.lod, entry.uploadedRevision));
        }
        // Runs after this pass stamped its entries, so no visible tile is evicted.
        cleanup(minecraft, now, visibilityPass);
        // READY only when every visible region has a texture.
        BridgeMapTerrainSource.GpuTileStatus status = ready.size() == visible.keys.size()
                ? BridgeMapTerrainSource.GpuTileStatus.READY
                : BridgeMapTerrainSource.GpuTileStatus.LOADING;
        lastRequestTick = now;
        lastRequestViewport = viewport;
        lastFrameResult = new BridgeMapTerrainSource.GpuTileFrame(
                status, visible.lod, visible.keys.size(), List.copyOf(ready));
        return lastFrameResult;
    }

    /**
     * Drops every texture and resets all state, re-queuing onto the client thread when called from
     * elsewhere.
     */
    static void logout() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        if (!minecraft.isSameThread()) {
            minecraft.execute(XaeroWorldMapGpuTiles::logout);
            return;
        }
        synchronized (XaeroWorldMapGpuTiles.class) {
            clearNow(minecraft);
        }
    }

    private static void cleanup(Minecraft minecraft, long now, long visibilityPass) {
        // The TTL sweep runs on the first call, every 20 ticks after that, or at once if game time
        // went backwards.
        if (lastCleanupTick == Long.MIN_VALUE
                || now < lastCleanupTick || now - lastCleanupTick >= CLEANUP_PERIOD_TICKS) {
            lastCleanupTick = now;
            Iterator<Map.Entry<TileKey, TileEntry>> iterator = CACHE.entrySet().iterator();
            while (iterator.hasNext()) {
                TileEntry entry = iterator.next().getValue();
                // Skips entries whose access tick lies ahead of now, as after a time rewind, so
                // they are not aged out early.
                if (entry.lastVisiblePass != visibilityPass
                        && now >= entry.lastAccessTick
                        && now - entry.lastAccessTick > TILE_TTL_TICKS) {
                    iterator.remove();
                    entry.release(minecraft.getTextureManager());
                }
            }
        }
        /*
         * Evict least recently used tiles while the cache is over its cap, but never
         * tiles that are visible in the current pass, so the cap can be exceeded.
         */
        Iterator<Map.Entry<TileKey, TileEntry>> iterator = CACHE.entrySet().iterator();
        while (CACHE.size() > MAX_CACHED_TILES && iterator.hasNext()) {
            TileEntry entry = iterator.next().getValue();
            if (entry.lastVisiblePass == visibilityPass) {
                continue;
            }
            iterator.remove();
            entry.release(minecraft.getTextureManager());
        }
    }

    /**
     * Resets every marker to its never-set sentinel, so the next visibleTiles binds afresh and the
     * next cleanup sweeps at once.
     */
    private static void clearNow(Minecraft minecraft) {
        TextureManager textures = minecraft.getTextureManager();
        for (TileEntry entry : CACHE.values()) {
            entry.release(textures);
        }
        CACHE.clear();
        cachedLevel = new WeakReference<>(null);
        cachedGeneration = 0L;
        lastCleanupTick = Long.MIN_VALUE;
        uploadBudgetTick = Long.MIN_VALUE;
        remainingUploads = 0;
        lastRequestTick = Long.MIN_VALUE;
        lastRequestViewport = null;
        lastFrameResult = null;
    }
}
