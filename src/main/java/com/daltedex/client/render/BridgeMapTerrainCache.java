/*
 * Caches client-side terrain rasters for bridge map viewports, filling them with colours from
 * BridgeMapTerrainSource. The request overloads fill a keyed Entry a bounded number of pixels per
 * game tick and always return the last finished buffer, so a rebuild never shows half-drawn
 * terrain. requestFixedTiles instead samples a whole raster in one call and keeps it only if the
 * source reports the sample pass complete. CACHE, FIXED_OUTPUTS, the remembered level and
 * dimension, and the per-tick budgets are shared static state; all of it is reset when the level
 * object or dimension changes. The public entry points are synchronized on the class, and the
 * private helpers are reached only through them.
 */
package com.daltedex.client.render;

import com.daltedex.bridge.BridgeMapGeometry;
import com.daltedex.client.map.BridgeMapTerrainSource;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Client-only terrain cache for bridge maps.
 *
 * <p>The cache stores sampled ARGB pixels. Terrain sampling is budgeted per tick and proceeds
 * incrementally, while the last complete raster stays displayed until a rebuild finishes.</p>
 */
public final class BridgeMapTerrainCache {
    /**
     * Placeholder for pixels not sampled yet or with no terrain data; every "known" count treats
     * any pixel equal to this value as unknown, including a real colour that happens to match it.
     */
    public static final int UNKNOWN_ARGB = 0xFF18251D;

    /**
     * Bounds enforced by validateRasterDimension for the budgeted paths; a 640 by 640 raster has
     * 409,600 pixels, which at the ordinary 256-pixel allowance takes 1,600 ticks to complete.
     */
    public static final int MIN_RASTER_SIZE = 8;
    public static final int MAX_RASTER_SIZE = 640;
    /** Upper bound for fixed-tile raster dimensions. */
    private static final int MAX_FIXED_RASTER_SIZE = 1024;

    /**
     * LRU limit applied by the second pass of cleanup.
     */
    private static final int MAX_CACHE_ENTRIES = 64;
    /** Total pixel budget per tick for ordinary requests. */
    private static final int GLOBAL_PIXEL_BUDGET_PER_TICK = 768;
    /** Per-request share of the budget, preventing one request from taking all of it. */
    private static final int MAX_PIXELS_PER_REQUEST = 256;
    /** Aggregate per-tick budget shared by large bridge map requests. */
    private static final int LARGE_BRIDGE_PIXEL_BUDGET_PER_TICK = 16384;
    /**
     * Entries not requested for more than this many ticks are dropped the next time cleanup runs.
     */
    private static final int UNUSED_ENTRY_TTL_TICKS = 240;
    /**
     * A changed source version must stay unchanged this long before a completed entry starts
     * rebuilding.
     */
    private static final int SOURCE_STABILITY_TICKS = 20;
    /** Placeholder samples may be replaced quickly; explored areas still wait for settled evidence. */
    private static final int UNKNOWN_CATCHUP_STABILITY_TICKS = 10;
    /**
     * Minimum ticks between a completed build and the next ordinary refresh, skipped when the last
     * build still had unknown pixels.
     */
    private static final int REFRESH_COOLDOWN_TICKS = 100;
    /**
     * Shorter stability and cooldown used by large bridge requests, but only while fast unknown
     * catch-up is available.
     */
    private static final int LARGE_BRIDGE_SOURCE_STABILITY_TICKS = 2;
    private static final int LARGE_BRIDGE_REFRESH_COOLDOWN_TICKS = 4;

    /** LOD range used in fixed-tile cache keys. */
    private static final int FIXED_MIN_LOD = 0;
    /**
     * fixedLod clamps its floor(log2) result into FIXED_MIN_LOD..FIXED_MAX_LOD.
     */
    private static final int FIXED_MAX_LOD = 20;

    /**
     * Access-ordered map: lookups move an entry to the end, so iteration starts at the least
     * recently used entry, which cleanup evicts first.
     */
    private static final LinkedHashMap<Key, Entry> CACHE = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Access-ordered like CACHE; requestFixedTiles trims it to 16 entries by removing from the
     * front.
     */
    private static final LinkedHashMap<FixedRasterKey, Raster> FIXED_OUTPUTS = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Held weakly so this cache alone does not keep the level reachable; once it is collected,
     * get() returns null, no live level matches it, and the next request resets the session.
     */
    private static WeakReference<ClientLevel> cachedLevel = new WeakReference<>(null);
    private static ResourceKey<Level> cachedDimension;
    /**
     * Long.MIN_VALUE is a sentinel that makes the next request refill the budget, since it differs
     * from any ordinary game time.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static int remainingBudget;
    private static long largeBridgeBudgetTick = Long.MIN_VALUE;
    private static int remainingLargeBridgeBudget;
    private static long lastCleanupTick = Long.MIN_VALUE;
    private static long fixedVersion;

    private BridgeMapTerrainCache() {
    }

    /**
     * Uses whichever terrain source is currently selected.
     */
    public static synchronized Raster request(ClientLevel level, BridgeMapGeometry.Viewport viewport,
                                              int width, int height) {
        return request(level, viewport, width, height, BridgeMapTerrainSource.selectedSource());
    }

    /**
     * Ordinary path: each request may take at most 256 of the 768 pixels available per tick, so
     * within one tick the first three requests can each sample fully and later ones get nothing
     * until the next tick.
     */
    public static synchronized Raster request(ClientLevel level, BridgeMapGeometry.Viewport viewport,
                                              int width, int height, BridgeMapTerrainSource.Source source) {
        return requestWithPixelBudget(level, viewport, width, height, MAX_PIXELS_PER_REQUEST, source);
    }

    /**
     * Large bridge map request. The per-tick large-bridge budget is split fairly between up to three
     * competing requests, each receiving at least the ordinary per-request allowance.
     */
    static synchronized Raster request(ClientLevel level, BridgeMapGeometry.Viewport viewport,
                                       int width, int height, int competingRequests) {
        return request(level, viewport, width, height, competingRequests, BridgeMapTerrainSource.selectedSource());
    }

    /**
     * competingRequests is clamped to 1..3 before dividing; for example 2 gives 16384 / 2 = 8192
     * pixels, 5 is treated as 3 and gives 5461, and 0 is treated as 1 and gives the whole 16384.
     */
    static synchronized Raster request(ClientLevel level, BridgeMapGeometry.Viewport viewport,
                                       int width, int height, int competingRequests,
                                       BridgeMapTerrainSource.Source source) {
        int competitors = Math.max(1, Math.min(3, competingRequests));
        int fairAllowance = Math.max(MAX_PIXELS_PER_REQUEST, LARGE_BRIDGE_PIXEL_BUDGET_PER_TICK / competitors);
        return requestWithLargeBridgePixelBudget(level, viewport, width, height, fairAllowance, source);
    }

    /**
     * Same flow as requestWithPixelBudget, but it draws on the separate large-bridge budget and
     * uses the faster large-bridge refresh rules, so it never consumes the ordinary 768-pixel
     * budget.
     */
    private static Raster requestWithLargeBridgePixelBudget(ClientLevel level,
                                                            BridgeMapGeometry.Viewport viewport,
                                                            int width,
                                                            int height,
                                                            int requestPixelBudget,
                                                            BridgeMapTerrainSource.Source source) {
        // Null inputs are rejected before any shared state is touched.
        if (level == null || viewport == null) {
            throw new IllegalArgumentException("Missing bridge map level or viewport");
        }

        // Dimensions outside 8..640 throw IllegalArgumentException.
        int safeWidth = validateRasterDimension(width);
        int safeHeight = validateRasterDimension(height);

        // Game time keys both the per-tick budget and the entry timing fields.
        long now = level.getGameTime();
        ResourceKey<Level> dimension = level.dimension();
        // Must run before the budget check below, because a session reset clears
        // largeBridgeBudgetTick and the budget is then refilled for this tick.
        prepareSession(level, dimension);
        BridgeMapTerrainSource.beginLargeBridgeSample(level, source);

        // The first large-bridge request of a tick refills the shared budget; later requests in
        // the same tick share what is left.
        if (largeBridgeBudgetTick != now) {
            largeBridgeBudgetTick = now;
            remainingLargeBridgeBudget = LARGE_BRIDGE_PIXEL_BUDGET_PER_TICK;
        }

        // The grid snaps the centre to whole pixel steps, so small pans that land on the same
        // snapped centre reuse the same entry and key.
        SamplingGrid grid = SamplingGrid.from(viewport, safeWidth, safeHeight);
        Key key = Key.from(dimension, grid, safeWidth, safeHeight, source);
        long atlasVersion = BridgeMapTerrainSource.version(level, source);
        // A new entry starts with both buffers filled with UNKNOWN_ARGB; stamping lastAccessTick
        // keeps it from expiring under the TTL.
        Entry entry = CACHE.computeIfAbsent(key,
                ignored -> new Entry(grid, safeWidth, safeHeight, now, atlasVersion, source));
        entry.lastAccessTick = now;

        // A refresh is considered only after a build has completed; an unfinished build keeps
        // sampling and is labelled with the version it started with, even if the source changes
        // meanwhile.
        if (entry.complete && entry.sourceVersion != atlasVersion
                && entry.shouldRefreshLargeBridge(atlasVersion, now)) {
            entry.beginRefresh(atlasVersion, now);
        }

        // The allowance is the smaller of the remaining budget and this request's share; for
        // example, 3000 left with a 5461 share gives 3000. Pixels not needed because the raster
        // finished stay in the budget for other requests this tick.
        if (remainingLargeBridgeBudget > 0 && !entry.complete) {
            int allowance = Math.min(remainingLargeBridgeBudget, Math.max(1, requestPixelBudget));
            int spent = entry.sample(level, allowance);
            remainingLargeBridgeBudget -= spent;
        }

        // The snapshot reflects the displayed buffer, so during a rebuild it still shows the
        // previous complete raster, or all-unknown pixels on a first build.
        cleanup(now);
        return entry.snapshot();
    }

    /**
     * Budgeted path for ordinary requests; large bridge requests use
     * requestWithLargeBridgePixelBudget instead.
     */
    private static Raster requestWithPixelBudget(ClientLevel level,
                                                 BridgeMapGeometry.Viewport viewport,
                                                 int width,
                                                 int height,
                                                 int requestPixelBudget,
                                                 BridgeMapTerrainSource.Source source) {
        if (level == null || viewport == null) {
            throw new IllegalArgumentException("Missing bridge map level or viewport");
        }

        int safeWidth = validateRasterDimension(width);
        int safeHeight = validateRasterDimension(height);

        // Unlike the large-bridge path, the source's sample pass begins before the session check.
        BridgeMapTerrainSource.beginSamplePass(level, source);
        long now = level.getGameTime();
        ResourceKey<Level> dimension = level.dimension();
        // Session reset identical to prepareSession; remainingBudget is not cleared, but resetting
        // budgetTick makes the check below refill it for this tick.
        if (level != cachedLevel.get() || !dimension.equals(cachedDimension)) {
            CACHE.clear();
            FIXED_OUTPUTS.clear();
            cachedLevel = new WeakReference<>(level);
            cachedDimension = dimension;
            budgetTick = Long.MIN_VALUE;
            largeBridgeBudgetTick = Long.MIN_VALUE;
            remainingLargeBridgeBudget = 0;
            lastCleanupTick = Long.MIN_VALUE;
            fixedVersion = 0L;
        }

        // The first ordinary request of a tick refills the 768-pixel budget.
        if (budgetTick != now) {
            budgetTick = now;
            remainingBudget = GLOBAL_PIXEL_BUDGET_PER_TICK;
        }

        SamplingGrid grid = SamplingGrid.from(viewport, safeWidth, safeHeight);
        Key key = Key.from(dimension, grid, safeWidth, safeHeight, source);
        long atlasVersion = BridgeMapTerrainSource.version(level, source);
        Entry entry = CACHE.computeIfAbsent(key,
                ignored -> new Entry(grid, safeWidth, safeHeight, now, atlasVersion, source));
        entry.lastAccessTick = now;

        // Uses the ordinary stability and cooldown rules in Entry.shouldRefresh.
        if (entry.complete && entry.sourceVersion != atlasVersion && entry.shouldRefresh(atlasVersion, now)) {
            entry.beginRefresh(atlasVersion, now);
        }

        // A complete entry spends nothing and simply returns its snapshot.
        if (remainingBudget > 0 && !entry.complete) {
            int allowance = Math.min(remainingBudget, Math.max(1, requestPixelBudget));
            int spent = entry.sample(level, allowance);
            remainingBudget -= spent;
        }

        cleanup(now);
        return entry.snapshot();
    }

    /**
     * Render a complete terrain snapshot at the viewport's exact centre, screen-pixel scale and rotation.
     *
     * <p>Unlike {@link #request(ClientLevel, BridgeMapGeometry.Viewport, int, int)}, the whole raster is
     * sampled in one call. Complete results are cached until the terrain source version changes.</p>
     */
    public static synchronized Raster requestFixedTiles(ClientLevel level,
                                                         BridgeMapGeometry.Viewport viewport,
                                                         int width,
                                                         int height) {
        return requestFixedTiles(level, viewport, width, height, BridgeMapTerrainSource.selectedSource());
    }

    /**
     * Unbudgeted path: on a cache miss the entire raster is sampled synchronously in this call, up
     * to 1024 by 1024 pixels.
     */
    public static synchronized Raster requestFixedTiles(ClientLevel level,
                                                         BridgeMapGeometry.Viewport viewport,
                                                         int width,
                                                         int height,
                                                         BridgeMapTerrainSource.Source source) {
        if (level == null || viewport == null) {
            throw new IllegalArgumentException("Missing bridge map level or viewport");
        }

        // Allows larger rasters (up to 1024) than the budgeted paths.
        int safeWidth = validateFixedRasterDimension(width);
        int safeHeight = validateFixedRasterDimension(height);
        ResourceKey<Level> dimension = level.dimension();
        prepareSession(level, dimension);

        long atlasVersion = BridgeMapTerrainSource.version(level, source);
        // The LOD is part of the output key, so the same viewport at a different zoom is cached
        // separately.
        int lod = fixedLod(viewport.worldUnitsPerScreenUnit());
        FixedRasterKey outputKey = FixedRasterKey.from(dimension, viewport, safeWidth, safeHeight, lod, source);
        // Reused only when built from the current source version; any version change forces a full
        // resample. get also marks the entry as recently used.
        Raster cachedRaster = FIXED_OUTPUTS.get(outputKey);
        if (cachedRaster != null && cachedRaster.version() == atlasVersion) {
            return cachedRaster;
        }

        // World units per raster pixel; for example, a screen 256 units wide, a 512-pixel raster
        // and 2 world units per screen unit give 256 / 512 * 2 = 1 world unit per pixel.
        double horizontalStep = viewport.screen().width() / safeWidth
                * viewport.worldUnitsPerScreenUnit();
        double verticalStep = viewport.screen().height() / safeHeight
                * viewport.worldUnitsPerScreenUnit();

        BridgeMapTerrainSource.beginSamplePass(level, source);
        int[] pixels;
        int known;
        // Unrotated viewports use the source's bulk crop, which also supplies the known-pixel
        // count.
        if (BridgeMapGeometry.normalizeRotation(viewport.rotation()) == 0) {
            BridgeMapTerrainSource.Crop crop = BridgeMapTerrainSource.crop(level,
                    viewport.centerX(), viewport.centerZ(),
                    horizontalStep, verticalStep, safeWidth, safeHeight,
                    UNKNOWN_ARGB, source);
            pixels = crop.copyArgb();
            known = crop.knownPixels();
        } else {
            // Rotated viewports are sampled pixel by pixel, mapping each pixel centre through the
            // rotation.
            pixels = new int[safeWidth * safeHeight];
            known = 0;
            // Offset of the first pixel centre from the screen centre; for width 4, screen width
            // 100 and 1 unit per screen unit, (0.125 - 0.5) * 100 = -37.5, and steps of 25 give
            // centres at -37.5, -12.5, 12.5 and 37.5.
            double firstHorizontal = (0.5D / safeWidth - 0.5D) * viewport.screen().width()
                    * viewport.worldUnitsPerScreenUnit();
            double firstVertical = (0.5D / safeHeight - 0.5D) * viewport.screen().height()
                    * viewport.worldUnitsPerScreenUnit();
            for (int row = 0; row < safeHeight; row++) {
                double vertical = firstVertical + row * verticalStep;
                for (int column = 0; column < safeWidth; column++) {
                    double horizontal = firstHorizontal + column * horizontalStep;
                    double worldX = viewport.centerX() + BridgeMapGeometry.worldDeltaX(horizontal, vertical,
                            viewport.rotation());
                    double worldZ = viewport.centerZ() + BridgeMapGeometry.worldDeltaZ(horizontal, vertical,
                            viewport.rotation());
                    // The coarser of the two steps is passed as the sampling scale.
                    int color = sampleArgb(level, worldX, worldZ,
                            Math.max(horizontalStep, verticalStep), source);
                    if (color != UNKNOWN_ARGB) {
                        known++;
                    }
                    pixels[column + row * safeWidth] = color;
                }
            }
        }
        // Completeness comes from the source's sample pass, not from the pixel count; incomplete
        // results are returned but not cached, so the next call samples the whole raster again.
        boolean complete = BridgeMapTerrainSource.samplePassComplete(level, source);
        // For fixed outputs both version fields hold the source version, which is what the
        // cache-hit check above compares against.
        Raster result = new Raster(safeWidth, safeHeight, pixels, viewport.centerX(), viewport.centerZ(),
                horizontalStep, verticalStep, viewport.rotation(), known, complete, atlasVersion, atlasVersion);
        if (complete) {
            FIXED_OUTPUTS.put(outputKey, result);
            // Trims to 16 outputs, evicting least recently used first because the map is
            // access-ordered.
            while (FIXED_OUTPUTS.size() > 16) {
                FIXED_OUTPUTS.remove(FIXED_OUTPUTS.keySet().iterator().next());
            }
        }
        return result;
    }

    /**
     * Resets when the level object differs (including after the weak reference has been cleared)
     * or the dimension changes; otherwise the caches and budgets carry over.
     */
    private static void prepareSession(ClientLevel level, ResourceKey<Level> dimension) {
        if (level == cachedLevel.get() && dimension.equals(cachedDimension)) {
            return;
        }
        CACHE.clear();
        FIXED_OUTPUTS.clear();
        cachedLevel = new WeakReference<>(level);
        cachedDimension = dimension;
        // remainingBudget is left as is; the sentinel budgetTick makes the next ordinary request
        // refill it.
        budgetTick = Long.MIN_VALUE;
        largeBridgeBudgetTick = Long.MIN_VALUE;
        remainingLargeBridgeBudget = 0;
        lastCleanupTick = Long.MIN_VALUE;
        fixedVersion = 0L;
    }

    /**
     * Returns floor(log2(worldUnitsPerPixel)) clamped to 0..20; for example 1.0 and below give 0,
     * 3 gives 1, 8 gives 3, NaN or infinity gives 0, and 2^25 gives 20.
     */
    private static int fixedLod(double worldUnitsPerPixel) {
        if (!Double.isFinite(worldUnitsPerPixel) || worldUnitsPerPixel <= 1.0D) {
            return FIXED_MIN_LOD;
        }
        int lod = (int) Math.floor(Math.log(worldUnitsPerPixel) / Math.log(2.0D));
        return Math.max(FIXED_MIN_LOD, Math.min(FIXED_MAX_LOD, lod));
    }

    /**
     * Full reset; because cachedLevel then holds null, the next request also passes through the
     * session reset, which is harmless.
     */
    public static synchronized void clear() {
        CACHE.clear();
        FIXED_OUTPUTS.clear();
        cachedLevel = new WeakReference<>(null);
        cachedDimension = null;
        budgetTick = Long.MIN_VALUE;
        remainingBudget = 0;
        largeBridgeBudgetTick = Long.MIN_VALUE;
        remainingLargeBridgeBudget = 0;
        lastCleanupTick = Long.MIN_VALUE;
        fixedVersion = 0L;
    }

    /**
     * Removes all cached rasters, including fixed-map outputs, belonging to the given dimension.
     */
    public static synchronized void invalidateDimension(ResourceKey<Level> dimension) {
        // Keeps the remembered level, dimension and budgets; only the matching cache entries are
        // dropped.
        if (dimension == null) {
            return;
        }
        // Key equality on dimension decides removal; other dimensions' entries are kept.
        CACHE.entrySet().removeIf(entry -> entry.getKey().dimension.equals(dimension));
        FIXED_OUTPUTS.entrySet().removeIf(entry -> entry.getKey().dimension.equals(dimension));
    }

    /**
     * Range is inclusive at both ends: 8 and 640 are accepted.
     */
    private static int validateRasterDimension(int value) {
        if (value < MIN_RASTER_SIZE || value > MAX_RASTER_SIZE) {
            throw new IllegalArgumentException("Bridge map raster dimension outside 8..640");
        }
        return value;
    }

    private static int validateFixedRasterDimension(int value) {
        if (value < MIN_RASTER_SIZE || value > MAX_FIXED_RASTER_SIZE) {
            throw new IllegalArgumentException("Portable map raster dimension outside 8..1024");
        }
        return value;
    }

    /**
     * Runs at most once per 40 ticks unless CACHE exceeds 64 entries or game time has moved
     * backwards. The entry just requested has lastAccessTick equal to now and sits at the end of
     * the access order, so neither pass removes it before its snapshot is taken.
     */
    private static void cleanup(long now) {
        if (lastCleanupTick != Long.MIN_VALUE && now >= lastCleanupTick && now - lastCleanupTick < 40L && CACHE.size() <= MAX_CACHE_ENTRIES) {
            return;
        }
        lastCleanupTick = now;

        Iterator<Map.Entry<Key, Entry>> iterator = CACHE.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next().getValue();
            // Entries stamped in the future, which happens when game time goes backwards, are
            // treated as expired along with those idle for more than 240 ticks.
            if (now < entry.lastAccessTick || now - entry.lastAccessTick > UNUSED_ENTRY_TTL_TICKS) {
                iterator.remove();
            }
        }

        // Iteration starts at the least recently used entry, so eviction removes the oldest first
        // until the map is back to 64 entries.
        iterator = CACHE.entrySet().iterator();
        while (CACHE.size() > MAX_CACHE_ENTRIES && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Non-finite coordinates or ones beyond 30,000,000 in either axis yield UNKNOWN_ARGB without
     * asking the source.
     */
    private static int sampleArgb(ClientLevel level, double sampleX, double sampleZ,
                                  double worldUnitsPerPixel, BridgeMapTerrainSource.Source source) {
        if (!Double.isFinite(sampleX) || !Double.isFinite(sampleZ)
                || Math.abs(sampleX) > 30_000_000.0D || Math.abs(sampleZ) > 30_000_000.0D) {
            return UNKNOWN_ARGB;
        }

        // floor rather than an int cast, so -0.5 maps to block -1 instead of 0.
        int worldX = (int) Math.floor(sampleX);
        int worldZ = (int) Math.floor(sampleZ);
        return BridgeMapTerrainSource.colorAt(level, worldX, worldZ, worldUnitsPerPixel, UNKNOWN_ARGB, source);
    }

    /**
     * Swaps the red and blue bytes and keeps alpha and green; for example 0xFF112233 becomes
     * 0xFF332211.
     */
    private static int argbToAbgr(int argb) {
        int alpha = (argb >>> 24) & 0xFF;
        int red = (argb >>> 16) & 0xFF;
        int green = (argb >>> 8) & 0xFF;
        int blue = argb & 0xFF;
        return (alpha << 24) | (blue << 16) | (green << 8) | red;
    }

    /** Immutable raster snapshot returned to the bridge map renderer. */
    public static final class Raster {
        private final int width;
        private final int height;
        /**
         * Row-major pixels; index is x + y * width.
         */
        private final int[] argb;
        private final double centerX;
        private final double centerZ;
        private final double worldPerPixelX;
        private final double worldPerPixelZ;
        private final int rotation;
        /**
         * For budgeted snapshots this is the progress of the build in progress, which may differ
         * from the displayed pixels; for fixed outputs it is the number of pixels not equal to
         * UNKNOWN_ARGB.
         */
        private final int sampledPixels;
        private final boolean complete;
        /**
         * Budgeted snapshots count completed builds of their entry; fixed outputs store the source
         * version here.
         */
        private final long version;
        private final long sourceVersion;

        private Raster(int width, int height, int[] argb, double centerX, double centerZ,
                       double worldPerPixelX, double worldPerPixelZ, int rotation,
                       int sampledPixels, boolean complete, long version, long sourceVersion) {
            this.width = width;
            this.height = height;
            this.argb = argb;
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.worldPerPixelX = worldPerPixelX;
            this.worldPerPixelZ = worldPerPixelZ;
            // Stored normalized so the coordinate conversions below use the same rotation as the
            // sampling.
            this.rotation = BridgeMapGeometry.normalizeRotation(rotation);
            this.sampledPixels = sampledPixels;
            this.complete = complete;
            this.version = version;
            this.sourceVersion = sourceVersion;
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }

        public int sampledPixels() {
            return sampledPixels;
        }

        public boolean complete() {
            return complete;
        }

        public long version() {
            return version;
        }

        /** Terrain source version this raster was built from. */
        public long sourceVersion() {
            return sourceVersion;
        }

        public double centerX() {
            return centerX;
        }

        public double centerZ() {
            return centerZ;
        }

        public double worldPerPixelX() {
            return worldPerPixelX;
        }

        public double worldPerPixelZ() {
            return worldPerPixelZ;
        }

        public int rotation() {
            return rotation;
        }

        /**
         * Out-of-range coordinates return the placeholder colour instead of throwing.
         */
        public int argbAt(int x, int y) {
            if (x < 0 || x >= width || y < 0 || y >= height) {
                return UNKNOWN_ARGB;
            }
            return argb[x + y * width];
        }

        /** Returns the pixel converted from ARGB to ABGR channel order. */
        public int nativeAbgrAt(int x, int y) {
            return argbToAbgr(argbAt(x, y));
        }

        /** Defensive copy of the raster pixels. */
        public int[] copyArgb() {
            return argb.clone();
        }

        /** Convert a world X/Z point to this raster's screen-pixel coordinate space. */
        public BridgeMapGeometry.ScreenPoint worldToPixel(double worldX, double worldZ) {
            // Inverse of pixelToWorld: the raster centre maps to (width / 2, height / 2), and the
            // inside flag includes the far edges (x == width or y == height).
            double deltaX = worldX - centerX;
            double deltaZ = worldZ - centerZ;
            double horizontal = BridgeMapGeometry.screenHorizontalDelta(deltaX, deltaZ, rotation)
                    / worldPerPixelX;
            double vertical = BridgeMapGeometry.screenVerticalDelta(deltaX, deltaZ, rotation)
                    / worldPerPixelZ;
            double x = horizontal + width * 0.5D;
            double y = vertical + height * 0.5D;
            return new BridgeMapGeometry.ScreenPoint(x, y,
                    x >= 0.0D && x <= width && y >= 0.0D && y <= height);
        }

        /** Convert this raster's screen-pixel coordinate space back to a world point. */
        public BridgeMapGeometry.WorldXZ pixelToWorld(double pixelX, double pixelY) {
            // Integer pixel coordinates map to pixel edges; add 0.5 to reach the centre point that
            // SamplingGrid samples.
            double horizontal = (pixelX - width * 0.5D) * worldPerPixelX;
            double vertical = (pixelY - height * 0.5D) * worldPerPixelZ;
            double deltaX = BridgeMapGeometry.worldDeltaX(horizontal, vertical, rotation);
            double deltaZ = BridgeMapGeometry.worldDeltaZ(horizontal, vertical, rotation);
            return new BridgeMapGeometry.WorldXZ(centerX + deltaX, centerZ + deltaZ);
        }
    }

    /**
     * Doubles are stored as raw bits, so lookups need an exact bit match; 0.0 and -0.0 give
     * different keys, and NaN matches itself.
     */
    private record Key(ResourceKey<Level> dimension, int width, int height,
                       long centerXBits, long centerZBits,
                       long pixelXBits, long pixelZBits,
                       int rotation,
                       BridgeMapTerrainSource.Source source) {
        private static Key from(ResourceKey<Level> dimension, SamplingGrid grid, int width, int height) {
            return from(dimension, grid, width, height, BridgeMapTerrainSource.selectedSource());
        }

        private static Key from(ResourceKey<Level> dimension, SamplingGrid grid, int width, int height,
                                BridgeMapTerrainSource.Source source) {
            return new Key(dimension, width, height,
                    Double.doubleToLongBits(grid.centerX),
                    Double.doubleToLongBits(grid.centerZ),
                    Double.doubleToLongBits(grid.worldPerPixelX),
                    Double.doubleToLongBits(grid.worldPerPixelZ),
                    grid.rotation, source);
        }
    }

    /** Exact cache key for fixed-tile outputs. */
    private record FixedRasterKey(ResourceKey<Level> dimension, int width, int height,
                                  long centerXBits, long centerZBits,
                                  long unitsBits, long screenWidthBits, long screenHeightBits,
                                  int lod, int rotation,
                                  BridgeMapTerrainSource.Source source) {
        /**
         * Uses the viewport's unsnapped centre and scale, so any sub-pixel change of the viewport
         * misses this cache.
         */
        private static FixedRasterKey from(ResourceKey<Level> dimension,
                                           BridgeMapGeometry.Viewport viewport,
                                           int width,
                                           int height,
                                           int lod,
                                           BridgeMapTerrainSource.Source source) {
            return new FixedRasterKey(dimension, width, height,
                    Double.doubleToLongBits(viewport.centerX()),
                    Double.doubleToLongBits(viewport.centerZ()),
                    Double.doubleToLongBits(viewport.worldUnitsPerScreenUnit()),
                    Double.doubleToLongBits(viewport.screen().width()),
                    Double.doubleToLongBits(viewport.screen().height()),
                    lod, viewport.rotation(), source);
        }
    }

    /**
     * Double-buffered build state for one budgeted raster: sample fills working across many calls,
     * and completion swaps it into displayed.
     */
    private static final class Entry {
        private final SamplingGrid grid;
        private final BridgeMapTerrainSource.Source source;
        private final int width;
        private final int height;
        /**
         * Replaced rather than written after being handed out: sample writes only to working, and
         * beginRefresh allocates a new working array, so snapshots keep a stable pixel array.
         */
        private int[] displayed;
        private int[] working;
        /**
         * Row-major index of the next pixel of working to sample; it equals width * height once
         * the build is complete.
         */
        private int cursor;
        private boolean complete;
        private boolean initialBuild = true;
        /**
         * Set when the last completed build still contained unknown pixels; it shortens the
         * stability wait and skips the refresh cooldown.
         */
        private boolean fastUnknownCatchupAvailable;
        private boolean workingHadUnknown;
        private long version;
        /**
         * Version of the displayed pixels; it stays 0 until the first build completes.
         */
        private long sourceVersion;
        /**
         * Version the current working build is labelled with when it completes.
         */
        private long buildingSourceVersion;
        private long lastAccessTick;
        /**
         * Last source version seen by a refresh check; a change restarts the stability window from
         * sourceStableSince.
         */
        private long observedSourceVersion;
        private long sourceStableSince;
        /**
         * Sentinel meaning no build has completed yet, which lets the first refresh skip the
         * cooldown.
         */
        private long lastCompletedTick = Long.MIN_VALUE;

        private Entry(SamplingGrid grid, int width, int height, long now, long atlasVersion) {
            this(grid, width, height, now, atlasVersion, BridgeMapTerrainSource.selectedSource());
        }

        /**
         * Both buffers start all-unknown, so snapshots before the first completion show only the
         * placeholder colour.
         */
        private Entry(SamplingGrid grid, int width, int height, long now, long atlasVersion,
                      BridgeMapTerrainSource.Source source) {
            this.grid = grid;
            this.source = source;
            this.width = width;
            this.height = height;
            this.displayed = new int[width * height];
            Arrays.fill(displayed, UNKNOWN_ARGB);
            this.working = new int[width * height];
            Arrays.fill(working, UNKNOWN_ARGB);
            this.buildingSourceVersion = atlasVersion;
            this.observedSourceVersion = atlasVersion;
            this.sourceStableSince = now;
            this.lastAccessTick = now;
        }

        /**
         * The first call that sees a new version only records it and returns false. For example,
         * after a complete build with no unknowns at tick 1000 and a version change seen at tick
         * 1010, a refresh is allowed from tick 1100 (20 stable ticks met at 1030, but the 100-tick
         * cooldown runs until 1100).
         */
        private boolean shouldRefresh(long atlasVersion, long now) {
            if (observedSourceVersion != atlasVersion) {
                observedSourceVersion = atlasVersion;
                sourceStableSince = now;
                return false;
            }
            int requiredStability = fastUnknownCatchupAvailable
                    ? UNKNOWN_CATCHUP_STABILITY_TICKS
                    : SOURCE_STABILITY_TICKS;
            // A game time earlier than lastCompletedTick bypasses the cooldown.
            return now >= sourceStableSince
                    && now - sourceStableSince >= requiredStability
                    && (fastUnknownCatchupAvailable || lastCompletedTick == Long.MIN_VALUE
                    || now < lastCompletedTick || now - lastCompletedTick >= REFRESH_COOLDOWN_TICKS);
        }

        /** Catch up already-sampled placeholder pixels quickly; otherwise use the ordinary refresh rules. */
        private boolean shouldRefreshLargeBridge(long atlasVersion, long now) {
            // Without pending unknowns, large bridge entries follow the ordinary 20-tick stability
            // and 100-tick cooldown.
            if (!fastUnknownCatchupAvailable) {
                return shouldRefresh(atlasVersion, now);
            }
            if (observedSourceVersion != atlasVersion) {
                observedSourceVersion = atlasVersion;
                sourceStableSince = now;
                return false;
            }
            // With pending unknowns, a version that holds for 2 ticks refreshes, at least 4 ticks
            // after the last completion.
            return now >= sourceStableSince
                    && now - sourceStableSince >= LARGE_BRIDGE_SOURCE_STABILITY_TICKS
                    && (lastCompletedTick == Long.MIN_VALUE || now < lastCompletedTick
                    || now - lastCompletedTick >= LARGE_BRIDGE_REFRESH_COOLDOWN_TICKS);
        }

        /**
         * Ignored while a build is running, so an unfinished build is never restarted.
         */
        private void beginRefresh(long atlasVersion, long now) {
            if (!complete) {
                return;
            }
            // Cleared here and recomputed from the new build's unknown pixels when it completes.
            fastUnknownCatchupAvailable = false;
            working = new int[width * height];
            Arrays.fill(working, UNKNOWN_ARGB);
            workingHadUnknown = false;
            cursor = 0;
            complete = false;
            initialBuild = false;
            buildingSourceVersion = atlasVersion;
            // Restarted so the stability window is measured from this refresh.
            sourceStableSince = now;
        }

        /**
         * Samples at most allowance pixels from cursor and returns how many were sampled; for
         * example, with width 100 and 10,000 pixels, cursor 9900 and allowance 256, it stops at
         * 10000 and returns 100. A negative allowance samples nothing.
         */
        private int sample(ClientLevel level, int allowance) {
            int maximum = width * height;
            int end = Math.min(maximum, cursor + Math.max(0, allowance));
            int start = cursor;
            while (cursor < end) {
                // Pixels are filled row by row in row-major order.
                int x = cursor % width;
                int y = cursor / width;
                int sampled = BridgeMapTerrainCache.sampleArgb(level,
                        grid.sampleX(x, y), grid.sampleZ(x, y), Math.max(grid.worldPerPixelX, grid.worldPerPixelZ),
                        source);
                working[cursor] = sampled;
                if (sampled == UNKNOWN_ARGB) {
                    workingHadUnknown = true;
                }
                cursor++;
            }

            int spent = cursor - start;
            // Completion promotes working to displayed; from then on both fields share one array
            // until beginRefresh allocates a new working buffer.
            if (cursor >= maximum) {
                displayed = working;
                complete = true;
                initialBuild = false;
                fastUnknownCatchupAvailable = workingHadUnknown;
                sourceVersion = buildingSourceVersion;
                // Marking the built version as observed means that a version change during the
                // build is first recorded by the next refresh check rather than acted on at once.
                observedSourceVersion = sourceVersion;
                // Both the stability window and the cooldown start at the completion tick.
                sourceStableSince = level.getGameTime();
                lastCompletedTick = level.getGameTime();
                version++;
            }
            return spent;
        }

        /**
         * While a build is running, sampledPixels reports its cursor, but the pixels are still
         * those of displayed.
         */
        private Raster snapshot() {
            return new Raster(width, height, displayed,
                    grid.centerX, grid.centerZ,
                    grid.worldPerPixelX, grid.worldPerPixelZ, grid.rotation,
                    complete ? width * height : cursor,
                    complete, version, sourceVersion);
        }
    }

    /** Sampling geometry generated from the bridge-map viewport, with the centre snapped to the pixel grid. */
    record SamplingGrid(double centerX, double centerZ,
                        double worldPerPixelX, double worldPerPixelZ,
                        int width, int height, int rotation) {
        /**
         * Each axis step is the world extent divided by the raster size; for example, 64 world
         * units over 32 pixels gives 2. The centre is then rounded to a multiple of that step, so
         * 101.3 becomes rint(50.65) * 2 = 102, and an exact tie such as 101 rounds to even:
         * rint(50.5) * 2 = 100.
         */
        static SamplingGrid from(BridgeMapGeometry.Viewport viewport, int width, int height) {
            double perPixelX = viewport.worldWidth() / width;
            double perPixelZ = viewport.worldHeight() / height;
            int rotation = BridgeMapGeometry.normalizeRotation(viewport.rotation());
            // For odd normalized rotations the X and Z per-pixel steps swap roles when snapping
            // the centre.
            double xQuantum = (rotation & 1) == 0 ? perPixelX : perPixelZ;
            double zQuantum = (rotation & 1) == 0 ? perPixelZ : perPixelX;
            double centreX = Math.rint(viewport.centerX() / xQuantum) * xQuantum;
            double centreZ = Math.rint(viewport.centerZ() / zQuantum) * zQuantum;
            return new SamplingGrid(centreX, centreZ, perPixelX, perPixelZ, width, height, rotation);
        }

        /**
         * Offset of the pixel centre from the grid centre in pixels, scaled to world units; for
         * width 8, column 0 gives (0.5 - 4) = -3.5 pixels, then rotated into a world X delta.
         */
        double sampleX(int column, int row) {
            double horizontal = (column + 0.5D - width * 0.5D) * worldPerPixelX;
            double vertical = (row + 0.5D - height * 0.5D) * worldPerPixelZ;
            return centerX + BridgeMapGeometry.worldDeltaX(horizontal, vertical, rotation);
        }

        /**
         * Same pixel-centre offset as sampleX, rotated into a world Z delta.
         */
        double sampleZ(int column, int row) {
            double horizontal = (column + 0.5D - width * 0.5D) * worldPerPixelX;
            double vertical = (row + 0.5D - height * 0.5D) * worldPerPixelZ;
            return centerZ + BridgeMapGeometry.worldDeltaZ(horizontal, vertical, rotation);
        }
    }
}
