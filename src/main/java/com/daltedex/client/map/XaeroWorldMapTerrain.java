/*
 * Reads terrain colours from Xaero World Map through reflection and serves them as single pixels,
 * bounded crops or whole 512 by 512 region tiles at LOD 0 to 3. clientTick, run on the client
 * thread, ties a Session to the map's current session, world, dimension, multiworld and cave
 * layer. It then refills per-tick budgets, drains finished disk reads and prepares region entries
 * that still have due work. Each RegionEntry merges three texture sources: live textures copied
 * from the map's in-memory regions, live leaf regions downsampled into coarser levels, and
 * textures parsed from cache ZIP files, which a single daemon worker reads and posts back through
 * a queue. Generation numbers and per-entry load tokens discard results that belong to a replaced
 * session or to an evicted or re-pathed entry. Entries are evicted least-recently-used to stay
 * within 32 regions and 32 MiB, and every content change advances a shared revision that callers
 * read through version, requestTile and copyTile.
 */
package com.daltedex.client.map;

import com.daltedex.DalteDex;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Bounded, best-effort reader for the Xaero World Map cache and live renderer
 * state, accessed through reflection.
 */
@SuppressWarnings("java:S6548")
public final class XaeroWorldMapTerrain {
    /**
     * A region is 512 pixels square, cut into an 8 by 8 grid of 64-pixel textures, so it holds 64
     * textures. The texture index is textureX * 8 + textureZ, which lets a set of textures live in
     * one long bitmask.
     */
    private static final int TEXTURE_SIDE = 64;
    private static final int TEXTURES_PER_REGION_SIDE = 512 / TEXTURE_SIDE;
    private static final int TEXTURES_PER_REGION = TEXTURES_PER_REGION_SIDE * TEXTURES_PER_REGION_SIDE;
    /**
     * One tile pixel covers 2^lod blocks, so at LOD 2 a region spans 512 * 4 = 2048 blocks per
     * side.
     */
    private static final int REGION_PIXEL_SIDE = 512;
    private static final int BYTES_PER_PIXEL = 4;
    /**
     * Bytes in one RGBA texture: 64 * 64 * 4 = 16384. argbAt treats an array of any other length
     * as having no colour.
     */
    private static final int BYTES_PER_TEXTURE = TEXTURE_SIDE * TEXTURE_SIDE * BYTES_PER_PIXEL;
    /**
     * Largest texture length the cache parser accepts at all. Textures in an unsupported layout
     * below this size are skipped instead of failing the file.
     */
    private static final int MAX_SKIPPED_TEXTURE_BYTES = 1 << 20;
    /**
     * Only uncompressed textures reporting this OpenGL RGBA8 format are copied, both from live
     * regions and from cache files.
     */
    private static final int GL_RGBA8 = 0x8058;
    /**
     * Highest LOD served. chooseLod never returns more than this, and tile requests outside 0..3
     * are refused.
     */
    private static final int MAX_LOD = 3;

    private static final int MAX_CROP_SIDE = 1024;
    /**
     * Eviction limits: trim keeps at most 32 region entries and 32 MiB of texture payload, as
     * counted in Session.residentBytes.
     */
    private static final int MAX_RESIDENT_REGIONS = 32;
    private static final long MAX_RESIDENT_BYTES = 32L * 1024L * 1024L;
    /**
     * Cache ZIP files larger than 16 MiB, or whose cache.xaero entry expands past 64 MiB, are
     * reported as failed.
     */
    private static final long MAX_ZIP_FILE_BYTES = 16L * 1024L * 1024L;
    private static final long MAX_UNCOMPRESSED_BYTES = 64L * 1024L * 1024L;
    /**
     * A leaf fallback needs (2^lod)^2 leaf files. The limit of 64 allows LOD 1 to 3, which need 4,
     * 16 and 64 leaves.
     */
    private static final int MAX_FALLBACK_LEAF_FILES = TEXTURES_PER_REGION;
    /**
     * Leaf fallback caps: total ZIP bytes across all leaves, and expanded bytes per leaf entry.
     */
    private static final long MAX_FALLBACK_ZIP_BYTES = 64L * 1024L * 1024L;
    private static final long MAX_FALLBACK_LEAF_EXPANDED_BYTES = 4L * 1024L * 1024L;
    /**
     * At most two partially copied live leaf regions are held at once across the session.
     */
    private static final int MAX_LIVE_LEAF_COPIES = 2;
    /**
     * Guards on counts read from the cache stream, so a corrupt file cannot drive large loops or
     * allocations.
     */
    private static final int MAX_TEXTURE_METADATA_ENTRIES = 64;
    private static final int MAX_BIOME_PALETTE_ENTRIES = 65_536;
    private static final int MAX_TEXTURE_BIOME_PALETTE_ENTRIES = 4096;
    /**
     * After this many distinct paths, further file failures are no longer logged.
     */
    private static final int MAX_LOGGED_FILE_FAILURES = 16;

    /**
     * Retry and recheck intervals in ticks: session ticks for region entries, client ticks for the
     * session identity check.
     */
    private static final int SESSION_RECHECK_TICKS = 10;
    private static final int LIVE_RECHECK_TICKS = 20;
    private static final int LIVE_FORCE_COPY_TICKS = 200;
    private static final int DISK_RECHECK_TICKS = 100;
    private static final int PATH_RECHECK_TICKS = 1200;
    private static final int MISSING_RETRY_TICKS = 200;
    private static final int FAILURE_RETRY_TICKS = 600;
    private static final int WRITE_RACE_RETRY_TICKS = 20;
    /**
     * Short delay before resubmitting after the disk worker queue rejected a request.
     */
    private static final int QUEUE_RETRY_TICKS = 2;

    /**
     * Per-tick work budgets, reset in Session.beginTick. They bound how much reflection, copying
     * and disk work one client tick can trigger.
     */
    private static final int MAX_COMPLETIONS_PER_TICK = 8;
    private static final int MAX_REGION_RESOLUTIONS_PER_TICK = 2;
    private static final int MAX_LIVE_TEXTURE_PROBES_PER_TICK = 16;
    private static final int MAX_DISK_SUBMISSIONS_PER_TICK = 4;
    private static final int MAX_NEW_ENTRIES_PER_TICK = 32;
    /**
     * Leaf regions checked per resolveRegion call when searching for an existing leaf under a
     * coarser region.
     */
    private static final int MAX_BRANCH_DETECTION_PROBES = 8;

    /* Raised per-tick budgets used while a large bridge sample is in demand;
     * ordinary terrain requests use the per-tick budgets above. */
    private static final int LARGE_BRIDGE_REGION_RESOLUTIONS_PER_TICK =
            MAX_RESIDENT_REGIONS / 4;
    /**
     * With 32 resident regions these come to 8 region resolutions, 64 live texture probes, 8 disk
     * submissions and 32 new entries per tick.
     */
    private static final int LARGE_BRIDGE_LIVE_TEXTURE_PROBES_PER_TICK =
            MAX_RESIDENT_REGIONS * 2;
    private static final int LARGE_BRIDGE_DISK_SUBMISSIONS_PER_TICK =
            MAX_RESIDENT_REGIONS / 4;
    private static final int LARGE_BRIDGE_NEW_ENTRIES_PER_TICK =
            MAX_RESIDENT_REGIONS;

    /**
     * Advanced on every session install or clear. Loads and tiles tagged with an older generation
     * are ignored.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Shared source for session and entry revisions, so a revision value is never reused even
     * after a session is replaced.
     */
    private static final AtomicLong REVISION = new AtomicLong();
    /**
     * Issued per disk submission and on release or path change. A completion is applied only if
     * its token still matches the entry.
     */
    private static final AtomicLong LOAD_TOKEN = new AtomicLong();
    /**
     * Reflection failures are logged once per process.
     */
    private static final AtomicBoolean REFLECTION_FAILURE_LOGGED = new AtomicBoolean();
    private static final Set<Path> LOGGED_FILE_FAILURES = ConcurrentHashMap.newKeySet();
    /**
     * Filled by the disk worker and drained on the client thread by applyCompletions.
     */
    private static final ConcurrentLinkedQueue<LoadResult> COMPLETIONS =
            new ConcurrentLinkedQueue<>();
    /**
     * One daemon worker with a queue of eight. When both are busy, execute throws
     * RejectedExecutionException, which submitLoad turns into a short retry.
     */
    private static final ThreadPoolExecutor DISK_WORKER = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(8), task -> {
                Thread thread = new Thread(task, "AFN Xaero map cache reader");
                thread.setDaemon(true);
                thread.setUncaughtExceptionHandler((ignored, failure) -> DalteDex.LOGGER
                        .warn("AFN Xaero map cache worker failed", failure));
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());

    /**
     * Volatile so other threads see the installed session. It is replaced or cleared only through
     * installSession and clearActiveSession.
     */
    private static volatile Session activeSession;
    private static volatile XaeroAccess xaeroAccess;
    /**
     * Set once linking fails; querySnapshot then stops trying for the rest of the process.
     */
    private static volatile boolean accessUnavailable;
    /**
     * Client ticks counted by clientTick. This field and the two below are read and written on the
     * client thread.
     */
    private static long clientClock;
    private static long nextSessionAttemptTick;
    /**
     * Last client tick through which large-bridge budgets stay raised. Long.MIN_VALUE means no
     * demand.
     */
    private static long largeBridgeDemandThroughClientTick = Long.MIN_VALUE;

    private XaeroWorldMapTerrain() {
    }

    /** Runs on the client thread; calls from other threads are re-posted there. */
    public static void clientTick(Minecraft minecraft) {
        if (minecraft == null) {
            return;
        }
        if (!minecraft.isSameThread()) {
            minecraft.execute(() -> clientTick(minecraft));
            return;
        }
        // Counts client ticks for session rechecks and large-bridge demand. Session.tick is a
        // separate counter that advances only while a session is active.
        clientClock++;

        ClientLevel world = minecraft.level;
        // Without a level or player there is nothing to sample, so the session is dropped.
        // clearActiveSession(false) does nothing when no session is installed.
        if (world == null || minecraft.player == null) {
            clearActiveSession(false);
            return;
        }

        Session session = activeSession;
        // An identity check runs when no session exists and the retry delay has passed, when the
        // level object changed, or every ten ticks for a live session.
        boolean identityTick = session == null
                ? clientClock >= nextSessionAttemptTick
                : session.world != world || clientClock >= session.nextIdentityCheckTick;
        if (identityTick) {
            SessionSnapshot snapshot = querySnapshot(world);
            if (snapshot == null) {
                if (session != null) {
                    clearActiveSession(false);
                }
                nextSessionAttemptTick = clientClock + SESSION_RECHECK_TICKS;
                return;
            }
            // Any difference in the map session, processor, save-load object, world, ids or cave
            // layer replaces the session and discards its cached textures.
            if (session == null || !session.matches(snapshot)) {
                session = installSession(snapshot);
            } else {
                session.nextIdentityCheckTick = clientClock + SESSION_RECHECK_TICKS;
            }
        }

        // Reread because installSession may have replaced it. A session is only driven while its
        // world is the current level.
        session = activeSession;
        if (session == null || session.world != world) {
            return;
        }
        // Order matters here. beginTick resets budgets before any boost tops them up. Completions
        // clear the loading flags before entries decide whether to submit new loads. trim runs
        // last to restore the limits.
        session.beginTick();
        if (clientClock <= largeBridgeDemandThroughClientTick) {
            session.boostLargeBridgeBudgets();
        }
        applyCompletions(session);
        session.refreshActiveEntries();
        session.trim(null);
    }

    /**
     * Clears the session and also empties the disk and completion queues, even when no session is
     * installed. Calls from other threads are re-posted to the client thread.
     */
    public static void logout() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && !minecraft.isSameThread()) {
            minecraft.execute(XaeroWorldMapTerrain::logout);
            return;
        }
        clearActiveSession(true);
    }

    /** Makes every tracked region re-probe its live, path and disk data at the next opportunity. */
    public static void requestOneShotRefresh(Minecraft minecraft) {
        if (minecraft == null) {
            return;
        }
        Runnable request = () -> {
            Session session = currentSession(minecraft.level);
            if (session == null) {
                return;
            }
            // Marks the session as consumed this tick, so refreshActiveEntries works on the reset
            // entries instead of idling.
            session.lastConsumerTick = session.tick;
            for (RegionEntry entry : session.entries.values()) {
                // Zeroing every next-probe tick makes all checks due. forceLiveCopy and the reset
                // lastPreparedTick make the next prepare recopy live textures even when their
                // version is unchanged.
                entry.nextLiveProbeTick = 0L;
                entry.nextDiskProbeTick = 0L;
                entry.nextPathProbeTick = 0L;
                entry.nextForcedLiveCopyTick = 0L;
                entry.nextLeafProbeTick = 0L;
                entry.forceLiveCopy = true;
                entry.completedLiveProbe = false;
                entry.lastPreparedTick = Long.MIN_VALUE;
            }
        };
        if (minecraft.isSameThread()) {
            request.run();
        } else {
            minecraft.execute(request);
        }
    }

    /**
     * Returns the session's latest content revision, or 0 without a session, and counts as
     * consumer activity. Callers compare it with a stored value to learn whether sampled colours
     * may have changed.
     */
    public static long version(ClientLevel world) {
        Session session = currentSession(world);
        if (session == null) {
            return 0L;
        }
        session.noteConsumer();
        return session.revision;
    }

    /** Resets the admission-exhausted flag at the start of a new sampling pass. */
    public static void beginSamplePass(ClientLevel world) {
        // samplePassAdmissionExhausted is set by Session.entry whenever a new region had to be
        // refused.
        Session session = currentSession(world);
        if (session != null) {
            session.samplePassAdmissionExhausted = false;
        }
    }

    /** Raises the per-tick budgets for this tick and the next client tick. */
    public static void beginLargeBridgeSample(ClientLevel world) {
        // Works only on the client thread, which owns clientClock and the budgets.
        Session session = currentSession(world);
        Minecraft minecraft = Minecraft.getInstance();
        if (session == null || minecraft == null || !minecraft.isSameThread()) {
            return;
        }
        // Demand through clientClock + 1 keeps the boost active for the next clientTick as well.
        // The direct boost below covers the rest of this tick, whose budgets beginTick has already
        // reset.
        largeBridgeDemandThroughClientTick = Math.max(
                largeBridgeDemandThroughClientTick, clientClock + 1L);
        session.boostLargeBridgeBudgets();
    }

    /** Whether the current sampling pass had admission for every requested region. */
    public static boolean samplePassComplete(ClientLevel world) {
        // Without a session there is nothing to wait for, so the pass counts as complete.
        Session session = currentSession(world);
        return session == null || !session.samplePassAdmissionExhausted;
    }

    /**
     * Returns the colour of the block column at the LOD matching the zoom, or fallbackArgb when no
     * source knows it. sample returns 0 for unknown, so a pixel with zero red, green and blue is
     * also reported as the fallback.
     */
    public static int colorAt(ClientLevel world, int blockX, int blockZ,
                              double worldUnitsPerPixel, int fallbackArgb) {
        Session session = currentSession(world);
        if (session == null) {
            return fallbackArgb;
        }
        session.noteConsumer();
        int lod = chooseLod(worldUnitsPerPixel);
        int color = session.sample(blockX, blockZ, lod);
        return color == 0 ? fallbackArgb : color;
    }

    /**
     * State of one region tile: the session generation, the entry's content revision, and whether
     * enough data is present to draw it. Callers pass generation and revision back to copyTile.
     */
    record TileState(long generation, long contentRevision, boolean ready) {
        /**
         * Generation 0 never matches a session, because GENERATION is incremented before a session
         * receives its generation.
         */
        private static TileState unavailable() {
            return new TileState(0L, 0L, false);
        }
    }

    static int maximumTileLod() {
        return MAX_LOD;
    }

    /**
     * Returns 0 without a session. A change means every earlier tile belongs to a discarded
     * session.
     */
    static long tileSessionGeneration(ClientLevel world) {
        Session session = currentSession(world);
        return session == null ? 0L : session.generation;
    }

    /**
     * Registers interest in all 64 textures of one region at the given LOD and runs one prepare
     * step. It is refused off the client thread or outside LOD 0..3. A null entry means the
     * new-entry budget ran out, so the tile reports not ready with revision 0.
     */
    static TileState requestTile(ClientLevel world, int lod, int regionX, int regionZ) {
        Session session = currentSession(world);
        Minecraft minecraft = Minecraft.getInstance();
        if (session == null || minecraft == null || !minecraft.isSameThread()
                || lod < 0 || lod > MAX_LOD) {
            return TileState.unavailable();
        }
        session.noteConsumer();
        RegionEntry entry = session.entry(lod, regionX, regionZ);
        if (entry == null) {
            return new TileState(session.generation, 0L, false);
        }
        entry.requestAllTextures(session.tick);
        session.prepare(entry);
        return new TileState(session.generation, entry.contentRevision, entry.tileReady());
    }

    /**
     * Region pixels with z as the row, plus a hash over all of them so callers can detect
     * identical content.
     */
    private record TilePixels(int[] nativeAbgr, long fingerprint) {
    }

    /**
     * Immutable view of one tile, copied at a known generation and content revision.
     */
    static final class TileSnapshot {
        private final long generation;
        private final long contentRevision;
        private final int[] nativeAbgr;
        private final long fingerprint;

        private TileSnapshot(long generation, long contentRevision, int[] nativeAbgr,
                             long fingerprint) {
            this.generation = generation;
            this.contentRevision = contentRevision;
            this.nativeAbgr = nativeAbgr;
            this.fingerprint = fingerprint;
        }

        long generation() {
            return generation;
        }

        long contentRevision() {
            return contentRevision;
        }

        long fingerprint() {
            return fingerprint;
        }

        /**
         * Pixels are stored with z as the row: index x + z * 512.
         */
        int nativeAbgrAt(int x, int z) {
            return nativeAbgr[x + z * REGION_PIXEL_SIDE];
        }
    }

    /**
     * Copies the tile only if the session generation and entry revision still equal those from
     * requestTile and the tile is ready; any mismatch returns null so the caller asks again.
     * Unknown pixels are filled with unknownNativeAbgr.
     */
    static TileSnapshot copyTile(ClientLevel world, int lod, int regionX, int regionZ,
                                 long generation, long contentRevision,
                                 int unknownNativeAbgr) {
        Session session = currentSession(world);
        Minecraft minecraft = Minecraft.getInstance();
        if (session == null || session.generation != generation
                || minecraft == null || !minecraft.isSameThread()
                || lod < 0 || lod > MAX_LOD) {
            return null;
        }
        RegionEntry entry = session.existingEntry(lod, regionX, regionZ);
        if (entry == null || entry.contentRevision != contentRevision
                || !entry.tileReady()) {
            return null;
        }
        TilePixels pixels = entry.copyNativeAbgr(unknownNativeAbgr);
        // Checks again after the copy. A released entry or a moved revision means the pixels may
        // not match the requested revision.
        if (entry.removed || entry.contentRevision != contentRevision) {
            return null;
        }
        return new TileSnapshot(generation, contentRevision,
                pixels.nativeAbgr, pixels.fingerprint);
    }

    /**
     * Result of a crop that always has {@code width * height} valid pixels.
     * Unknown samples are filled from the caller-supplied fallback colour.
     */
    public record Crop(int width, int height, int[] argb, int knownPixels, long version) {
        /**
         * Validates sizes and copies the array, so later changes to the caller's array do not
         * reach the crop.
         */
        public Crop {
            if (width <= 0 || height <= 0 || argb == null
                    || argb.length != width * height || knownPixels < 0
                    || knownPixels > argb.length) {
                throw new IllegalArgumentException("Invalid Xaero terrain crop");
            }
            argb = argb.clone();
        }

        /**
         * Both accessors return a fresh copy, which keeps the stored pixels unchanged.
         */
        public int[] argb() {
            return argb.clone();
        }

        public int[] copyArgb() {
            return argb.clone();
        }
    }

    /**
     * Samples one pixel per output cell at the centre of that cell, using the LOD chosen from the
     * coarser of the two axes. knownPixels counts cells with real colour. version is the session
     * revision after sampling, or 0 without a session.
     */
    public static Crop crop(ClientLevel world, double centerX, double centerZ,
                            double worldPerPixelX, double worldPerPixelZ,
                            int width, int height, int fallbackArgb) {
        validateCrop(centerX, centerZ, worldPerPixelX, worldPerPixelZ, width, height);
        int[] pixels = new int[width * height];
        Session session = currentSession(world);
        if (session == null) {
            Arrays.fill(pixels, fallbackArgb);
            return new Crop(width, height, pixels, 0, 0L);
        }

        session.noteConsumer();
        int lod = chooseLod(Math.max(worldPerPixelX, worldPerPixelZ));
        int known = 0;
        for (int y = 0; y < height; y++) {
            // Cell centres are offset by half a pixel from the crop centre. With height 2, 1 block
            // per pixel and centreZ 10, the rows sample z 9.5 and 10.5, giving blocks 9 and 10.
            double worldZ = centerZ + (y + 0.5D - height * 0.5D) * worldPerPixelZ;
            int blockZ = floorToInt(worldZ);
            for (int x = 0; x < width; x++) {
                double worldX = centerX + (x + 0.5D - width * 0.5D) * worldPerPixelX;
                int color = session.sample(floorToInt(worldX), blockZ, lod);
                if (color == 0) {
                    color = fallbackArgb;
                } else {
                    known++;
                }
                pixels[x + y * width] = color;
            }
        }
        return new Crop(width, height, pixels, known, session.revision);
    }

    /**
     * Rejects sizes outside 1..1024 and any non-finite or non-positive viewport value before the
     * pixel array is allocated.
     */
    private static void validateCrop(double centerX, double centerZ,
                                     double worldPerPixelX, double worldPerPixelZ,
                                     int width, int height) {
        if (width <= 0 || width > MAX_CROP_SIDE || height <= 0 || height > MAX_CROP_SIDE) {
            throw new IllegalArgumentException("Xaero crop dimensions must be within 1..1024");
        }
        if (!Double.isFinite(centerX) || !Double.isFinite(centerZ)
                || !Double.isFinite(worldPerPixelX) || !Double.isFinite(worldPerPixelZ)
                || worldPerPixelX <= 0.0D || worldPerPixelZ <= 0.0D) {
            throw new IllegalArgumentException("Xaero crop has an invalid viewport");
        }
    }

    /**
     * Floors a double into int range, clamping values beyond either end. For example, -0.5
     * truncates to 0, which is above -0.5, so the result is -1.
     */
    private static int floorToInt(double value) {
        if (value <= Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        if (value >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        int integer = (int) value;
        return value < integer ? integer - 1 : integer;
    }

    /**
     * Picks the largest LOD whose pixel size of 2^lod blocks does not exceed the requested world
     * units per pixel, capped at 3. For 5 units per pixel, 2 and 4 pass but 8 does not, giving LOD
     * 2. Values of 1 or less, or non-finite values, use LOD 0.
     */
    private static int chooseLod(double worldUnitsPerPixel) {
        if (!Double.isFinite(worldUnitsPerPixel) || worldUnitsPerPixel <= 1.0D) {
            return 0;
        }
        int lod = 0;
        while (lod < MAX_LOD && (1 << (lod + 1)) <= worldUnitsPerPixel) {
            lod++;
        }
        return lod;
    }

    /**
     * Builds the expected cache file path, or returns null when the cave layer folder is unknown.
     * LOD 0 regions live under cache_<globalVersion> and coarser ones under cache/<lod>, named
     * x_z.xwmc. So region (3, -2) at LOD 1 becomes cache/1/3_-2.xwmc.
     */
    private static Path cachePath(Path caveLayerFolder, int globalVersion, int lod,
                                  int relativeRegionX, int relativeRegionZ) {
        if (caveLayerFolder == null) {
            return null;
        }
        Path folder = lod == 0
                ? caveLayerFolder.resolve("cache_" + globalVersion)
                : caveLayerFolder.resolve("cache").resolve(Integer.toString(lod));
        return folder.resolve(relativeRegionX + "_" + relativeRegionZ + ".xwmc");
    }

    /**
     * A session is returned only for the level it was built for, and only while that level is
     * still the client's current level.
     */
    private static Session currentSession(ClientLevel world) {
        Session session = activeSession;
        Minecraft minecraft = Minecraft.getInstance();
        return session == null || world == null || session.world != world
                || minecraft.level != world ? null : session;
    }

    /**
     * Builds an identity snapshot by walking the map session, its processor and its save-load
     * object. It returns null at any unusable step, or when the processor's world is not the same
     * object as the expected level. Reflection failures are logged once and also yield null.
     */
    private static SessionSnapshot querySnapshot(ClientLevel expectedLevel) {
        if (accessUnavailable) {
            return null;
        }
        try {
            XaeroAccess access = access();
            Object xaeroSession = access.currentSession.invoke(null);
            if (xaeroSession == null || !Boolean.TRUE.equals(access.sessionUsable.invoke(xaeroSession))) {
                return null;
            }
            Object processor = access.sessionProcessor.invoke(xaeroSession);
            if (processor == null || !Boolean.TRUE.equals(access.processorUsable.invoke(processor))) {
                return null;
            }
            Object world = access.processorWorld.invoke(processor);
            if (world != expectedLevel) {
                return null;
            }
            Object saveLoad = access.processorSaveLoad.invoke(processor);
            if (saveLoad == null) {
                return null;
            }
            return new SessionSnapshot(xaeroSession, processor, saveLoad, expectedLevel,
                    (String) access.currentWorldId.invoke(processor),
                    (String) access.currentDimensionId.invoke(processor),
                    (String) access.currentMultiworldId.invoke(processor),
                    ((Number) access.currentCaveLayer.invoke(processor)).intValue());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            logReflectionFailure("initializing the Xaero terrain session", failure);
            return null;
        }
    }

    /**
     * Double-checked lazy initialisation on the volatile field; the lock ensures XaeroAccess is
     * built once. A linking failure is remembered in accessUnavailable and rethrown as a
     * ReflectiveOperationException, so callers handle one exception type.
     */
    private static XaeroAccess access() throws ReflectiveOperationException {
        XaeroAccess current = xaeroAccess;
        if (current != null) {
            return current;
        }
        synchronized (XaeroWorldMapTerrain.class) {
            current = xaeroAccess;
            if (current == null) {
                try {
                    current = new XaeroAccess();
                    xaeroAccess = current;
                } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                    accessUnavailable = true;
                    logReflectionFailure("linking Xaero World Map", failure);
                    if (failure instanceof ReflectiveOperationException reflective) {
                        throw reflective;
                    }
                    throw new ReflectiveOperationException(failure);
                }
            }
            return current;
        }
    }

    /**
     * Clears the old session before publishing the new one, leaving activeSession null in between
     * so currentSession returns nothing during the swap. Queued loads and completions are dropped;
     * any that still arrive carry the old generation and are skipped.
     */
    private static Session installSession(SessionSnapshot snapshot) {
        Session previous = activeSession;
        activeSession = null;
        if (previous != null) {
            previous.clear();
        }
        DISK_WORKER.getQueue().clear();
        COMPLETIONS.clear();
        largeBridgeDemandThroughClientTick = Long.MIN_VALUE;
        // The generation is taken after the old state is cleared, and the revision advances so
        // version() callers see a change.
        long generation = GENERATION.incrementAndGet();
        Session created = new Session(snapshot, generation, REVISION.incrementAndGet());
        created.nextIdentityCheckTick = clientClock + SESSION_RECHECK_TICKS;
        activeSession = created;
        nextSessionAttemptTick = clientClock + SESSION_RECHECK_TICKS;
        return created;
    }

    /**
     * clearPending forces the queue clears even when no session exists, as logout needs; otherwise
     * a call with no session does nothing. Generation and revision advance whenever it proceeds.
     */
    private static void clearActiveSession(boolean clearPending) {
        Session previous = activeSession;
        if (previous == null && !clearPending) {
            return;
        }
        activeSession = null;
        GENERATION.incrementAndGet();
        REVISION.incrementAndGet();
        largeBridgeDemandThroughClientTick = Long.MIN_VALUE;
        if (previous != null) {
            previous.clear();
        }
        if (clearPending || previous != null) {
            DISK_WORKER.getQueue().clear();
            COMPLETIONS.clear();
        }
    }

    /**
     * Applies at most eight disk results per tick. A result is dropped when its generation, entry,
     * load token or path no longer matches. That covers results for replaced sessions, evicted
     * entries, and entries whose path changed after submission.
     */
    private static void applyCompletions(Session session) {
        for (int applied = 0; applied < MAX_COMPLETIONS_PER_TICK; applied++) {
            LoadResult result = COMPLETIONS.poll();
            if (result == null) {
                return;
            }
            if (result.generation != session.generation) {
                continue;
            }
            RegionEntry entry = session.entries.get(result.key);
            if (entry == null || entry.removed || entry.loadToken != result.loadToken
                    || !Objects.equals(entry.path, result.path)) {
                continue;
            }
            entry.loading = false;
            switch (result.status) {
                // LOADED stores the new signature and size, so the next probe can answer UNCHANGED
                // without parsing.
                case LOADED -> {
                    entry.diskMetadataKnown = true;
                    entry.diskModified = result.modified;
                    entry.diskSize = result.size;
                    session.replaceDisk(entry, result.textures);
                    entry.nextDiskProbeTick = session.tick + DISK_RECHECK_TICKS;
                }
                case UNCHANGED -> entry.nextDiskProbeTick = session.tick + DISK_RECHECK_TICKS;
                // MISSING forgets the disk metadata and makes a path probe due at once. That probe
                // computes the path from the save folders instead of asking the region for its
                // cache file.
                case MISSING -> {
                    entry.diskMetadataKnown = false;
                    entry.diskModified = Long.MIN_VALUE;
                    entry.diskSize = Long.MIN_VALUE;
                    entry.forceFindPath = true;
                    entry.nextPathProbeTick = 0L;
                    entry.nextDiskProbeTick = session.tick + MISSING_RETRY_TICKS;
                }
                // RETRY follows a write race, so it is retried soon; FAILED backs off for 600
                // ticks.
                case RETRY -> entry.nextDiskProbeTick = session.tick + WRITE_RACE_RETRY_TICKS;
                case FAILED -> entry.nextDiskProbeTick = session.tick + FAILURE_RETRY_TICKS;
            }
        }
    }

    /**
     * Submits one disk read if the entry has a path, nothing is in flight, and the per-tick budget
     * allows. The request snapshots the known disk metadata so the worker can skip parsing
     * unchanged files.
     */
    private static void submitLoad(Session session, RegionEntry entry) {
        if (entry.path == null || entry.loading || session.diskSubmissionBudget <= 0) {
            return;
        }
        session.diskSubmissionBudget--;
        long token = LOAD_TOKEN.incrementAndGet();
        entry.loadToken = token;
        entry.loading = true;
        // Set before submission so the next probe waits 100 ticks. applyCompletions overwrites it
        // with the result's own delay.
        entry.nextDiskProbeTick = session.tick + DISK_RECHECK_TICKS;
        LoadRequest request = new LoadRequest(session.generation, token, entry.key, entry.path,
                entry.leafCacheFolder, entry.diskMetadataKnown, entry.diskModified,
                entry.diskSize);
        try {
            // Runs on the worker thread. readCache reads only the immutable request, and the
            // result reaches the entry only through COMPLETIONS on the client thread.
            DISK_WORKER.execute(() -> COMPLETIONS.add(readCache(request)));
        } catch (RejectedExecutionException rejected) {
            entry.loading = false;
            entry.nextDiskProbeTick = session.tick + QUEUE_RETRY_TICKS;
        }
    }

    /**
     * Runs on the disk worker and resolves the file or its .outdated sibling. It falls back to
     * merging leaf files when neither exists, or when a coarse file has no usable textures. Size
     * and signature are compared with the request to skip unchanged files. Size and modification
     * time are read before and after parsing; a change or a vanished file signals a write in
     * progress and yields RETRY rather than FAILED.
     */
    private static LoadResult readCache(LoadRequest request) {
        Path path = request.path;
        try {
            path = readableCachePath(path);
            if (path == null) {
                return readLeafFallback(request);
            }
            long size = Files.size(path);
            long modified = Files.getLastModifiedTime(path).toMillis();
            // The signature mixes the modification time with the file name hash. Switching between
            // the .xwmc file and its .outdated sibling therefore registers as a change, even with
            // equal timestamps.
            long metadataSignature = cacheMetadataSignature(path, modified);
            if (size <= 0L || size > MAX_ZIP_FILE_BYTES) {
                throw new IOException("Xaero cache ZIP size outside 1.." + MAX_ZIP_FILE_BYTES + " bytes: " + size);
            }
            if (request.metadataKnown && request.knownModified == metadataSignature
                    && request.knownSize == size) {
                return LoadResult.unchanged(request, metadataSignature, size);
            }
            byte[][] textures;
            try {
                textures = readCacheTextures(path, request.key.lod, MAX_UNCOMPRESSED_BYTES);
            } catch (IOException parseFailure) {
                if (!Files.isRegularFile(path)) {
                    return LoadResult.retry(request);
                }
                long failedSize = Files.size(path);
                long failedModified = Files.getLastModifiedTime(path).toMillis();
                if (failedSize != size || failedModified != modified) {
                    return LoadResult.retry(request);
                }
                throw parseFailure;
            }
            long sizeAfter = Files.size(path);
            long modifiedAfter = Files.getLastModifiedTime(path).toMillis();
            if (sizeAfter != size || modifiedAfter != modified) {
                return LoadResult.retry(request);
            }
            if (request.key.lod > 0 && !hasTextures(textures)) {
                return readLeafFallback(request);
            }
            return LoadResult.loaded(request, metadataSignature, size, textures);
        } catch (IOException | RuntimeException failure) {
            // Logs against the requested path and reports FAILED, which backs off for 600 ticks.
            logFileFailure(request.path, failure);
            return LoadResult.failed(request);
        }
    }

    /**
     * Prefers the canonical .xwmc file and uses the .outdated sibling only when the canonical file
     * is not a regular file. Returns null when neither is.
     */
    private static Path readableCachePath(Path path) {
        if (path == null) {
            return null;
        }
        path = canonicalCachePath(path);
        if (Files.isRegularFile(path)) {
            return path;
        }
        Path outdated = path.resolveSibling(path.getFileName() + ".outdated");
        return Files.isRegularFile(outdated) ? outdated : null;
    }

    /**
     * Strips a trailing .outdated from a .xwmc.outdated name, so both spellings map to the same
     * entry path. For example, 1_2.xwmc.outdated becomes 1_2.xwmc in the same folder.
     */
    private static Path canonicalCachePath(Path path) {
        String name = path.getFileName().toString();
        return name.endsWith(".xwmc.outdated")
                ? path.resolveSibling(name.substring(0, name.length() - ".outdated".length()))
                : path;
    }

    /**
     * Combines time and name into the value stored as diskModified. Leaf fallbacks store their own
     * combined signature in the same field.
     */
    private static long cacheMetadataSignature(Path path, long modified) {
        return (modified ^ path.getFileName().hashCode()) * 1099511628211L;
    }

    /**
     * True when at least one texture slot is non-null.
     */
    private static boolean hasTextures(byte[][] textures) {
        for (byte[] texture : textures) {
            if (texture != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the ZIP, requires a cache.xaero entry, and rejects one whose declared size exceeds the
     * limit. It parses through LimitedInputStream, so an understated size still cannot expand past
     * the limit.
     */
    private static byte[][] readCacheTextures(Path path, int lod, long maximumExpandedBytes)
            throws IOException {
        try (ZipFile zip = new ZipFile(path.toFile())) {
            ZipEntry entry = zip.getEntry("cache.xaero");
            if (entry == null || entry.isDirectory()) {
                throw new IOException("Xaero cache ZIP has no cache.xaero entry");
            }
            if (entry.getSize() > maximumExpandedBytes) {
                throw new IOException("Xaero cache entry exceeds " + maximumExpandedBytes + " bytes");
            }
            try (InputStream raw = zip.getInputStream(entry);
                 LimitedInputStream limited = new LimitedInputStream(
                         new BufferedInputStream(raw), maximumExpandedBytes);
                 DataInputStream input = new DataInputStream(limited)) {
                return readCacheData(input, lod);
            }
        }
    }

    /**
     * Builds a coarse region from the LOD 0 files it covers: at LOD k, a 2^k by 2^k block of leaf
     * files numbered from regionX * 2^k. Missing, unreadable or oversized leaves are skipped. The
     * combined signature and total size let an unchanged set be reported without reading. Leaves
     * that change while being read, or that fail, mark the result incomplete.
     */
    private static LoadResult readLeafFallback(LoadRequest request) throws IOException {
        if (request.key.lod <= 0 || request.leafCacheFolder == null) {
            return LoadResult.missing(request);
        }
        int leafSide = 1 << request.key.lod;
        // With 64 allowed, LOD 3 needs exactly 64 leaves and passes.
        if (leafSide * leafSide > MAX_FALLBACK_LEAF_FILES) {
            return LoadResult.missing(request);
        }
        ArrayList<LeafCacheFile> leaves = new ArrayList<>();
        long signature = -3750763034362895579L;
        long totalSize = 0L;
        for (int leafZ = 0; leafZ < leafSide; leafZ++) {
            for (int leafX = 0; leafX < leafSide; leafX++) {
                // Leaf coordinates: LOD 2 region (-1, 0) covers LOD 0 regions x -4..-1 and z 0..3.
                int regionX = request.key.regionX * leafSide + leafX;
                int regionZ = request.key.regionZ * leafSide + leafZ;
                try {
                    Path leaf = readableCachePath(request.leafCacheFolder.resolve(
                            regionX + "_" + regionZ + ".xwmc"));
                    if (leaf == null) {
                        continue;
                    }
                    long size = Files.size(leaf);
                    long modified = Files.getLastModifiedTime(leaf).toMillis();
                    // A leaf that would push the total past 64 MiB is skipped, but later smaller
                    // leaves can still be taken.
                    if (size <= 0L || size > MAX_ZIP_FILE_BYTES
                            || totalSize + size > MAX_FALLBACK_ZIP_BYTES) {
                        continue;
                    }
                    totalSize += size;
                    // Each taken leaf feeds its position, time, size and name hash into the
                    // signature, so adding, removing or touching any leaf changes it.
                    signature = (signature ^ (leafZ * leafSide + leafX)) * 1099511628211L;
                    signature = (signature ^ modified) * 1099511628211L;
                    signature = (signature ^ size) * 1099511628211L;
                    signature = (signature ^ leaf.getFileName().hashCode()) * 1099511628211L;
                    leaves.add(new LeafCacheFile(leaf, leafX, leafZ, modified, size));
                } catch (IOException ignored) {
                    // Unreadable leaves are skipped.
                }
            }
        }
        if (leaves.isEmpty()) {
            return LoadResult.missing(request);
        }
        if (request.metadataKnown && request.knownModified == signature
                && request.knownSize == totalSize) {
            return LoadResult.unchanged(request, signature, totalSize);
        }
        byte[][] textures = new byte[TEXTURES_PER_REGION][];
        boolean incomplete = false;
        for (LeafCacheFile leaf : leaves) {
            try {
                byte[][] source = readCacheTextures(leaf.path, 0,
                        MAX_FALLBACK_LEAF_EXPANDED_BYTES);
                // Metadata is rechecked after parsing. A leaf that changed while being read is
                // left out and makes the result incomplete.
                if (!cacheMetadataUnchanged(leaf)) {
                    incomplete = true;
                    continue;
                }
                mergeLeafTextures(textures, source, leaf.leafX, leaf.leafZ, request.key.lod);
            } catch (IOException | RuntimeException failure) {
                incomplete = true;
                // Failures are logged only when the file is unchanged, so a write race is not
                // reported as a read failure.
                if (cacheMetadataUnchanged(leaf)) {
                    logFileFailure(leaf.path, failure);
                }
            }
        }
        if (!hasTextures(textures)) {
            // With no colour at all, the result is RETRY when some leaf was unreadable and MISSING
            // otherwise.
            return incomplete ? LoadResult.retry(request) : LoadResult.missing(request);
        }
        // An incomplete merge stores Long.MIN_VALUE instead of the signature. The next probe then
        // does not match it as unchanged and reads the leaves again.
        return LoadResult.loaded(request, incomplete ? Long.MIN_VALUE : signature,
                totalSize, textures);
    }

    /**
     * Downsamples one leaf region's textures into its cell of a coarser region by nearest
     * sampling: destination pixel (x, z) takes leaf pixel (x << lod, z << lod). Pixels whose
     * source texture is absent are zeroed in an existing destination texture. Returns whether any
     * destination byte changed.
     */
    private static boolean mergeLeafTextures(byte[][] destination, byte[][] source,
                                             int leafX, int leafZ, int lod) {
        boolean changed = false;
        int leafPixels = REGION_PIXEL_SIDE >> lod;
        for (int z = 0; z < leafPixels; z++) {
            // At LOD 1 each leaf fills 256 by 256 pixels. Leaf (1, 0) pixel (0, 0) reads leaf
            // pixel (0, 0) from texture 0 and writes region pixel (256, 0), which lies in texture
            // (256 >> 6) * 8 + 0 = 32.
            int sourceZ = z << lod;
            int targetZ = leafZ * leafPixels + z;
            for (int x = 0; x < leafPixels; x++) {
                int sourceX = x << lod;
                byte[] data = source[(sourceX >> 6) * TEXTURES_PER_REGION_SIDE + (sourceZ >> 6)];
                int targetX = leafX * leafPixels + x;
                int textureIndex = (targetX >> 6) * TEXTURES_PER_REGION_SIDE + (targetZ >> 6);
                byte[] target = destination[textureIndex];
                if (data == null && target == null) {
                    continue;
                }
                // Destination textures are created lazily, the first time a source pixel needs
                // writing.
                if (target == null) {
                    target = new byte[BYTES_PER_TEXTURE];
                    destination[textureIndex] = target;
                }
                int sourceOffset = (((sourceZ & 63) * TEXTURE_SIDE) + (sourceX & 63)) * BYTES_PER_PIXEL;
                int targetOffset = (((targetZ & 63) * TEXTURE_SIDE) + (targetX & 63)) * BYTES_PER_PIXEL;
                if (data == null) {
                    for (int component = 0; component < BYTES_PER_PIXEL; component++) {
                        if (target[targetOffset + component] != 0) {
                            target[targetOffset + component] = 0;
                            changed = true;
                        }
                    }
                } else if (Arrays.mismatch(data, sourceOffset, sourceOffset + BYTES_PER_PIXEL,
                        target, targetOffset, targetOffset + BYTES_PER_PIXEL) >= 0) {
                    // Copies only when the four bytes differ, so changed stays false when the
                    // merge reproduces existing content.
                    System.arraycopy(data, sourceOffset, target, targetOffset, BYTES_PER_PIXEL);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * A leaf file picked for merging, with the size and time seen when it was listed.
     */
    private record LeafCacheFile(Path path, int leafX, int leafZ, long modified, long size) {
    }

    /**
     * True only if the leaf is still a regular file with the size and time recorded when it was
     * listed. An I/O error counts as changed.
     */
    private static boolean cacheMetadataUnchanged(LeafCacheFile leaf) {
        try {
            return Files.isRegularFile(leaf.path)
                    && Files.size(leaf.path) == leaf.size
                    && Files.getLastModifiedTime(leaf.path).toMillis() == leaf.modified;
        } catch (IOException writeRace) {
            return false;
        }
    }

    /**
     * Parses the cache.xaero stream and returns up to 64 RGBA8 textures indexed textureX * 8 +
     * textureZ. Every other section is read only to advance past it. Versions outside 19..25 are
     * rejected. The layout depends on the major version, the minor version, and whether the file
     * is LOD 0 or coarser.
     */
    private static byte[][] readCacheData(DataInputStream input, int lod) throws IOException {
        // The major version is in bits 0..15 and the minor version in
        // bits 16..31 of the 32-bit version field.
        int combinedVersion = input.readInt();
        int major = combinedVersion & 0xFFFF;
        int minor = (combinedVersion >>> 16) & 0xFFFF;
        if (major < 19 || major > 25) {
            throw new IOException("Unsupported Xaero cache version " + major + '.' + minor);
        }
        // LOD 0 files start with extra integer fields, more of them in newer versions; their
        // values are not used.
        if (lod == 0) {
            input.readInt();
            input.readInt();
            input.readInt();
            if (major >= 23) {
                input.readInt();
            }
            if (major >= 24) {
                input.readInt();
            }
        }
        int textureMetadataEntries = 0;
        // Each metadata entry starts with a byte other than 0xFF and carries one int; 0xFF ends
        // the list. More than 64 entries fail the parse.
        while (input.readUnsignedByte() != 0xFF) {
            if (++textureMetadataEntries > MAX_TEXTURE_METADATA_ENTRIES) {
                throw new IOException("Xaero texture metadata is too large");
            }
            input.readInt();
        }
        skipBiomePalette(input, major);

        byte[][] textures = new byte[TEXTURES_PER_REGION][];
        int textureEntries = 0;
        int coordinate;
        // Each texture record starts with a coordinate byte: high nibble textureX, low nibble
        // textureZ. So 0x23 is texture (2, 3), index 19; 0xFF ends the list.
        while ((coordinate = input.readUnsignedByte()) != 0xFF) {
            if (++textureEntries > MAX_TEXTURE_METADATA_ENTRIES) {
                throw new IOException("Xaero cache contains too many textures");
            }
            int textureX = coordinate >>> 4;
            int textureZ = coordinate & 15;
            int compressionFlag = input.readUnsignedByte();
            if (compressionFlag > 1) {
                throw new IOException("Invalid Xaero texture compression flag " + compressionFlag);
            }
            boolean compressed = compressionFlag == 1;
            int format = input.readInt();
            int dataLength = input.readInt();
            if (dataLength < 0 || dataLength > MAX_SKIPPED_TEXTURE_BYTES) {
                throw new IOException("Invalid Xaero texture byte length " + dataLength);
            }
            // Only uncompressed RGBA8 textures of exactly 16384 bytes inside the 8 by 8 grid are
            // kept. Others are skipped by their length, so the rest of the stream stays aligned.
            boolean supported = !compressed && format == GL_RGBA8
                    && dataLength == BYTES_PER_TEXTURE
                    && textureX < TEXTURES_PER_REGION_SIDE
                    && textureZ < TEXTURES_PER_REGION_SIDE;
            if (supported) {
                byte[] data = input.readNBytes(dataLength);
                if (data.length != dataLength) {
                    throw new EOFException("Truncated Xaero texture colour data");
                }
                textures[textureX * TEXTURES_PER_REGION_SIDE + textureZ] = data;
            } else {
                skipChecked(input, dataLength);
            }
            input.readBoolean();
            // Each record carries two blocks of longs, which are skipped: 586 longs each when the
            // minor version is 0, and 1024 otherwise.
            int heightLongs = minor == 0 ? 586 : 1024;
            skipChecked(input, (long) heightLongs * Long.BYTES);
            if (major >= 17) {
                skipChecked(input, (long) heightLongs * Long.BYTES);
            }
            skipBiomeIndexStorage(input, major);
            // Coarser LOD records end with 16 extra bytes.
            if (lod > 0) {
                skipChecked(input, 16L);
            }
        }
        return textures;
    }

    /**
     * Advances past the region's biome palette: a count of at most 65536 entries, each starting
     * with a marker byte. 0xFF is an empty slot, 0 precedes a UTF string, and any other value
     * precedes an int, plus a short up to version 20.
     */
    private static void skipBiomePalette(DataInputStream input, int major) throws IOException {
        if (major < 19) {
            return;
        }
        int count = input.readInt();
        if (count < 0 || count > MAX_BIOME_PALETTE_ENTRIES) {
            throw new IOException("Invalid Xaero biome palette size " + count);
        }
        for (int index = 0; index < count; index++) {
            int marker = input.readUnsignedByte();
            if (marker == 0xFF) {
                continue;
            }
            if (marker == 0) {
                input.readUTF();
            } else {
                input.readInt();
                if (major <= 20) {
                    input.readShort();
                }
            }
        }
    }

    /**
     * Advances past one texture's biome index data: up to 4096 palette ints, each followed by a
     * short unless it is -1, then an 8192-byte index block when present. An empty palette has no
     * block and no flag.
     */
    private static void skipBiomeIndexStorage(DataInputStream input, int major) throws IOException {
        if (major < 19) {
            return;
        }
        int paletteSize = input.readInt();
        if (paletteSize < 0 || paletteSize > MAX_TEXTURE_BIOME_PALETTE_ENTRIES) {
            throw new IOException("Invalid Xaero texture biome palette size " + paletteSize);
        }
        if (paletteSize == 0) {
            return;
        }
        for (int index = 0; index < paletteSize; index++) {
            int value = input.readInt();
            if (value != -1) {
                input.readShort();
            }
        }
        // Version 19 always stores the 64 * 64 * 2 bitmap without a presence
        // flag; later versions store the flag first.
        if (major == 19 || input.readUnsignedByte() == 1) {
            skipChecked(input, (long) TEXTURE_SIDE * TEXTURE_SIDE * Short.BYTES);
        }
    }

    /**
     * Rejects negative or oversized lengths before skipping. skipNBytes throws EOFException if the
     * stream ends first, so truncated files fail instead of parsing short.
     */
    private static void skipChecked(DataInputStream input, long bytes) throws IOException {
        if (bytes < 0L || bytes > MAX_UNCOMPRESSED_BYTES) {
            throw new IOException("Invalid Xaero cache section length " + bytes);
        }
        input.skipNBytes(bytes);
    }

    /**
     * Logs only the first reflection failure; later ones are silent, so repeated lookups do not
     * flood the log.
     */
    private static void logReflectionFailure(String operation, Throwable failure) {
        if (REFLECTION_FAILURE_LOGGED.compareAndSet(false, true)) {
            DalteDex.LOGGER.warn(
                    "Unable to read Xaero World Map terrain while {}; AFN maps will use their fallback background",
                    operation, unwrap(failure));
        }
    }

    /**
     * Logs each normalized path once, and stops adding new paths after 16.
     */
    private static void logFileFailure(Path path, Throwable failure) {
        if (path == null || LOGGED_FILE_FAILURES.size() >= MAX_LOGGED_FILE_FAILURES) {
            return;
        }
        Path normalized = path.toAbsolutePath().normalize();
        if (LOGGED_FILE_FAILURES.add(normalized)) {
            DalteDex.LOGGER.warn("Unable to read Xaero World Map cache {}",
                    normalized, unwrap(failure));
        }
    }

    /**
     * Peels nested InvocationTargetException layers, so the log shows the exception thrown inside
     * the map mod.
     */
    private static Throwable unwrap(Throwable failure) {
        Throwable current = failure;
        while (current instanceof InvocationTargetException invocation && invocation.getCause() != null) {
            current = invocation.getCause();
        }
        return current;
    }

    /**
     * Identity of the map's state for one world. Session.matches compares the objects by reference
     * and the ids by value.
     */
    private record SessionSnapshot(Object xaeroSession, Object processor, Object saveLoad,
                                   ClientLevel world, String worldId, String dimensionId,
                                   String multiworldId, int caveLayer) {
    }

    /**
     * LOD plus region coordinates at that LOD; used as the entries map key.
     */
    private record RegionKey(int lod, int regionX, int regionZ) {
    }

    /**
     * Immutable input to the disk worker. metadataKnown, knownModified and knownSize let it report
     * UNCHANGED.
     */
    private record LoadRequest(long generation, long loadToken, RegionKey key, Path path,
                               Path leafCacheFolder, boolean metadataKnown,
                               long knownModified, long knownSize) {
    }

    /**
     * Outcomes of one disk read; applyCompletions maps each to the next probe delay.
     */
    private enum LoadStatus {
        LOADED, UNCHANGED, MISSING, RETRY, FAILED
    }

    /**
     * Carries generation, load token, key and path back, so applyCompletions can reject stale
     * results. modified and size are Long.MIN_VALUE for outcomes without metadata.
     */
    private record LoadResult(long generation, long loadToken, RegionKey key, Path path,
                              LoadStatus status, long modified, long size, byte[][] textures) {
        private static LoadResult loaded(LoadRequest request, long modified, long size,
                                         byte[][] textures) {
            return result(request, LoadStatus.LOADED, modified, size, textures);
        }

        private static LoadResult unchanged(LoadRequest request, long modified, long size) {
            return result(request, LoadStatus.UNCHANGED, modified, size, null);
        }

        private static LoadResult missing(LoadRequest request) {
            return result(request, LoadStatus.MISSING, Long.MIN_VALUE, Long.MIN_VALUE, null);
        }

        private static LoadResult retry(LoadRequest request) {
            return result(request, LoadStatus.RETRY, Long.MIN_VALUE, Long.MIN_VALUE, null);
        }

        private static LoadResult failed(LoadRequest request) {
            return result(request, LoadStatus.FAILED, Long.MIN_VALUE, Long.MIN_VALUE, null);
        }

        private static LoadResult result(LoadRequest request, LoadStatus status,
                                         long modified, long size, byte[][] textures) {
            return new LoadResult(request.generation, request.loadToken, request.key, request.path,
                    status, modified, size, textures);
        }
    }

    /**
     * Per-world cache of region entries plus the per-tick budgets and schedules. Texture bytes
     * held by entries and by live leaf copies are counted together in residentBytes.
     */
    private static final class Session {
        private final Object xaeroSession;
        private final Object processor;
        private final Object saveLoad;
        private final ClientLevel world;
        private final String worldId;
        private final String dimensionId;
        private final String multiworldId;
        private final int caveLayer;
        private final long generation;
        /**
         * Access-ordered, so iteration starts at the least recently touched entry; trim and
         * makeRoom evict from that end.
         */
        private final LinkedHashMap<RegionKey, RegionEntry> entries =
                new LinkedHashMap<>(MAX_RESIDENT_REGIONS, 0.75F, true);
        /**
         * Last entry looked up per LOD, which lets consecutive samples in one region skip the key
         * allocation and map lookup. release clears it.
         */
        private final RegionEntry[] lastEntries = new RegionEntry[MAX_LOD + 1];
        /**
         * In-progress copies of one live leaf region per coarse entry, at most two at a time.
         */
        private final LinkedHashMap<RegionKey, LiveLeafCopy> liveLeafCopies = new LinkedHashMap<>();
        /**
         * tick is the session's own counter. revision is the latest content revision, and
         * residentBytes is the texture payload counted against the 32 MiB cap.
         */
        private long tick;
        private long revision;
        private long residentBytes;
        private long nextIdentityCheckTick;
        /**
         * Tick of the last consumer call. refreshActiveEntries does background work only within
         * two ticks of it.
         */
        private long lastConsumerTick = Long.MIN_VALUE;
        private int regionResolutionBudget = MAX_REGION_RESOLUTIONS_PER_TICK;
        private int liveTextureProbeBudget = MAX_LIVE_TEXTURE_PROBES_PER_TICK;
        private int diskSubmissionBudget = MAX_DISK_SUBMISSIONS_PER_TICK;
        private int newEntryBudget = MAX_NEW_ENTRIES_PER_TICK;
        private long lastLargeBridgeBoostTick = Long.MIN_VALUE;
        /**
         * samplePassAdmissionExhausted is set when a new region was refused. regionDetectionReady
         * is set once the map reports detection complete, or when that cannot be checked.
         */
        private boolean samplePassAdmissionExhausted;
        private boolean regionDetectionReady;

        private Session(SessionSnapshot snapshot, long generation, long revision) {
            this.xaeroSession = snapshot.xaeroSession;
            this.processor = snapshot.processor;
            this.saveLoad = snapshot.saveLoad;
            this.world = snapshot.world;
            this.worldId = snapshot.worldId;
            this.dimensionId = snapshot.dimensionId;
            this.multiworldId = snapshot.multiworldId;
            this.caveLayer = snapshot.caveLayer;
            this.generation = generation;
            this.revision = revision;
        }

        /**
         * Reference equality for the map objects and the world; value equality for the ids.
         */
        private boolean matches(SessionSnapshot snapshot) {
            return xaeroSession == snapshot.xaeroSession
                    && processor == snapshot.processor
                    && saveLoad == snapshot.saveLoad
                    && world == snapshot.world
                    && caveLayer == snapshot.caveLayer
                    && Objects.equals(worldId, snapshot.worldId)
                    && Objects.equals(dimensionId, snapshot.dimensionId)
                    && Objects.equals(multiworldId, snapshot.multiworldId);
        }

        /**
         * Refills the budgets and drops live leaf copies whose coarse entry is gone or has not
         * been accessed for more than two ticks, returning their bytes.
         */
        private void beginTick() {
            tick++;
            regionResolutionBudget = MAX_REGION_RESOLUTIONS_PER_TICK;
            liveTextureProbeBudget = MAX_LIVE_TEXTURE_PROBES_PER_TICK;
            diskSubmissionBudget = MAX_DISK_SUBMISSIONS_PER_TICK;
            newEntryBudget = MAX_NEW_ENTRIES_PER_TICK;
            var copies = liveLeafCopies.entrySet().iterator();
            while (copies.hasNext()) {
                var copy = copies.next();
                RegionEntry owner = entries.get(copy.getKey());
                if (owner == null || owner.removed || tick - owner.lastAccessTick > 2L) {
                    residentBytes -= copy.getValue().bytes;
                    copies.remove();
                }
            }
            // The clamp keeps the byte count from going negative.
            if (residentBytes < 0L) {
                residentBytes = 0L;
            }
            refreshRegionDetection();
        }

        /**
         * Until the map reports region detection complete, entries whose region lookup failed keep
         * waiting. Once it does, their live and path probes become due at once. A missing
         * detection method or a failure counts as ready, so entries are not held forever.
         */
        private void refreshRegionDetection() {
            if (regionDetectionReady) {
                return;
            }
            try {
                Method complete = access().regionDetectionComplete;
                if (complete != null && !Boolean.TRUE.equals(complete.invoke(saveLoad))) {
                    return;
                }
                regionDetectionReady = true;
                for (RegionEntry entry : entries.values()) {
                    if (!entry.waitingForDetection) {
                        continue;
                    }
                    entry.waitingForDetection = false;
                    entry.nextLiveProbeTick = 0L;
                    entry.nextPathProbeTick = 0L;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                logReflectionFailure("checking Xaero map-region detection", failure);
                regionDetectionReady = true;
            }
        }

        /**
         * Used by refreshActiveEntries to decide whether anyone is still sampling.
         */
        private void noteConsumer() {
            lastConsumerTick = tick;
        }

        /** Raises this tick's budgets, at most once per tick, for a large bridge sample. */
        private void boostLargeBridgeBudgets() {
            // Each budget becomes the larger of its remaining amount and the raised value.
            // Repeated calls in one tick therefore cannot keep topping them up.
            if (lastLargeBridgeBoostTick == tick) {
                return;
            }
            lastLargeBridgeBoostTick = tick;
            regionResolutionBudget = Math.max(
                    regionResolutionBudget, LARGE_BRIDGE_REGION_RESOLUTIONS_PER_TICK);
            liveTextureProbeBudget = Math.max(
                    liveTextureProbeBudget,
                    LARGE_BRIDGE_LIVE_TEXTURE_PROBES_PER_TICK);
            diskSubmissionBudget = Math.max(
                    diskSubmissionBudget,
                    LARGE_BRIDGE_DISK_SUBMISSIONS_PER_TICK);
            newEntryBudget = Math.max(
                    newEntryBudget, LARGE_BRIDGE_NEW_ENTRIES_PER_TICK);
        }

        /**
         * Looks up the colour at the requested LOD first, then at finer LODs until one has a known
         * pixel. Only the requested LOD may create a new entry; finer ones are used only if
         * already resident. Example: block -1 at LOD 1 gives region side 1024, region -1, pixel
         * 1023 >> 1 = 511, texture 7, local pixel 63.
         */
        private int sample(int blockX, int blockZ, int requestedLod) {
            for (int lod = requestedLod; lod >= 0; lod--) {
                int scale = 1 << lod;
                int regionWorldSide = REGION_PIXEL_SIDE * scale;
                int regionX = Math.floorDiv(blockX, regionWorldSide);
                int regionZ = Math.floorDiv(blockZ, regionWorldSide);
                int pixelX = Math.floorMod(blockX, regionWorldSide) >> lod;
                int pixelZ = Math.floorMod(blockZ, regionWorldSide) >> lod;
                int textureX = pixelX >> 6;
                int textureZ = pixelZ >> 6;
                int textureIndex = textureX * TEXTURES_PER_REGION_SIDE + textureZ;
                RegionEntry entry = lod == requestedLod
                        ? entry(lod, regionX, regionZ)
                        : existingEntry(lod, regionX, regionZ);
                if (entry == null) {
                    continue;
                }
                // Marks the texture as wanted, so later live probes copy it.
                entry.requestTexture(textureIndex, tick);
                // prepare runs only on the client thread; other callers read whatever is already
                // resident.
                if (Minecraft.getInstance().isSameThread()) {
                    prepare(entry);
                }
                int color = entry.color(textureIndex, pixelX & 63, pixelZ & 63);
                if (color != 0) {
                    return color;
                }
            }
            return 0;
        }

        /**
         * Returns the entry for a region, creating it when absent and the new-entry budget allows.
         * Otherwise it records that the sample pass was refused admission and returns null. A new
         * entry is inserted before trim runs, and trim protects it while evicting older ones.
         */
        private RegionEntry entry(int lod, int regionX, int regionZ) {
            RegionEntry cached = lastEntries[lod];
            if (cached != null && !cached.removed
                    && cached.key.regionX == regionX
                    && cached.key.regionZ == regionZ) {
                touch(cached);
                return cached;
            }

            RegionKey key = new RegionKey(lod, regionX, regionZ);
            RegionEntry entry = entries.get(key);
            if (entry == null) {
                if (newEntryBudget <= 0) {
                    samplePassAdmissionExhausted = true;
                    return null;
                }
                newEntryBudget--;
                entry = new RegionEntry(key);
                entries.put(key, entry);
                trim(entry);
            }
            lastEntries[lod] = entry;
            touch(entry);
            return entry;
        }

        /**
         * Like entry, but never creates one, so it costs no admission budget.
         */
        private RegionEntry existingEntry(int lod, int regionX, int regionZ) {
            RegionEntry cached = lastEntries[lod];
            if (cached != null && !cached.removed
                    && cached.key.regionX == regionX
                    && cached.key.regionZ == regionZ) {
                touch(cached);
                return cached;
            }
            RegionKey key = new RegionKey(lod, regionX, regionZ);
            RegionEntry entry = entries.get(key);
            if (entry == null || entry.removed) {
                return null;
            }
            lastEntries[lod] = entry;
            touch(entry);
            return entry;
        }

        /**
         * Stamps lastAccessTick, which is used for live leaf expiry and for ranking in
         * refreshActiveEntries. The map lookup runs at most once per tick per entry, and its
         * identity check leaves out an entry object no longer stored under its key.
         */
        private void touch(RegionEntry entry) {
            entry.lastAccessTick = tick;
            if (entry.lastLruTouchTick != tick && entries.get(entry.key) == entry) {
                // LinkedHashMap.get() already performs the LRU move.
                entry.lastLruTouchTick = tick;
            }
        }

        /**
         * Runs the due work for one entry at most once per tick: region lookup, live texture copy,
         * live leaf merge, path discovery and disk submission. Each step is gated by its own
         * next-probe tick and by the shared budgets. The region found here feeds both refreshLive
         * and discoverPath, and a path set by discoverPath is used by submitLoad in the same call.
         */
        private void prepare(RegionEntry entry) {
            if (entry.removed || entry.lastPreparedTick == tick) {
                return;
            }
            entry.lastPreparedTick = tick;

            boolean liveDue = entry.requestedTextures != 0L && tick >= entry.nextLiveProbeTick
                    && liveTextureProbeBudget > 0;
            // Every 200 ticks, a due live probe becomes a forced full pass that recopies textures
            // even when their version is unchanged.
            if (liveDue && tick >= entry.nextForcedLiveCopyTick) {
                entry.forceLiveCopy = true;
                entry.completedLiveProbe = false;
                entry.liveProbeRemainingSlots = TEXTURES_PER_REGION;
                entry.nextForcedLiveCopyTick = tick + LIVE_FORCE_COPY_TICKS;
            }
            boolean pathDue = tick >= entry.nextPathProbeTick;
            boolean leafDue = entry.key.lod > 0
                    && entry.requestedTextures != 0L
                    && tick >= entry.nextLeafProbeTick;

            Object region = null;
            boolean resolvedRegion = false;
            // A single region lookup serves both the live probe and the path probe, and costs one
            // resolution budget.
            if ((liveDue || pathDue) && regionResolutionBudget > 0) {
                regionResolutionBudget--;
                resolvedRegion = true;
                try {
                    region = resolveRegion(entry);
                    if (region == null) {
                        // Entries waiting for detection, or midway through a branch search, retry
                        // next tick. A region that is simply not there waits 200 ticks.
                        long retry = (entry.waitingForDetection || entry.branchSearchIncomplete)
                                ? 1L : MISSING_RETRY_TICKS;
                        if (liveDue) {
                            entry.nextLiveProbeTick = tick + retry;
                        }
                        if (pathDue) {
                            entry.nextPathProbeTick = tick + retry;
                        }
                    }
                } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                    logReflectionFailure("resolving a Xaero map region", failure);
                    entry.nextLiveProbeTick = tick + FAILURE_RETRY_TICKS;
                    entry.nextPathProbeTick = tick + FAILURE_RETRY_TICKS;
                }
            }

            if (region != null && liveDue) {
                refreshLive(entry, region);
            }
            if (leafDue) {
                refreshLiveLeaves(entry);
            }
            // discoverPath runs whenever the lookup happened, even with a null region, so the path
            // can still be computed from the save folders.
            if (pathDue && resolvedRegion) {
                discoverPath(entry, region);
            }

            // Disk loads proceed independently of live data, whenever a path is known and the disk
            // probe is due.
            if (entry.path != null && !entry.loading && tick >= entry.nextDiskProbeTick) {
                submitLoad(this, entry);
            }
        }

        /**
         * Looks up the region at its LOD; if it is absent and detection is still running, the
         * entry waits. At LOD 0 the leaf is fetched only if detection says it exists. At coarser
         * LODs, the leaf regions below are checked eight per call, and the first existing one is
         * loaded before the leveled lookup is repeated. The cursor persists between calls, so LOD
         * 2 with 16 leaves needs up to two calls.
         */
        private Object resolveRegion(RegionEntry entry) throws ReflectiveOperationException {
            XaeroAccess access = access();
            RegionKey key = entry.key;

            entry.waitingForDetection = false;
            Object region = access.leveledRegion.invoke(processor, caveLayer,
                    key.regionX, key.regionZ, key.lod);
            if (region != null) {
                entry.branchSearchCursor = 0;
                entry.branchSearchIncomplete = false;
                return region;
            }
            if (!regionDetectionReady) {
                entry.waitingForDetection = true;
                return null;
            }

            if (key.lod == 0) {
                entry.branchSearchIncomplete = false;
                boolean exists = Boolean.TRUE.equals(access.regionExists.invoke(processor, caveLayer,
                        key.regionX, key.regionZ));
                if (!exists) {
                    return null;
                }
                return access.leafRegion.invoke(processor, caveLayer,
                        key.regionX, key.regionZ, true);
            }

            // Scan the covered leaf regions a few at a time for one that exists;
            // loading it lets the leveled region be looked up again.
            int leafSide = 1 << key.lod;
            int leafCount = leafSide * leafSide;
            int checked = 0;
            while (entry.branchSearchCursor < leafCount && checked < MAX_BRANCH_DETECTION_PROBES) {
                int index = entry.branchSearchCursor++;
                checked++;
                // The leaf index runs x-fastest: at LOD 1, index 3 is leaf (1, 1) relative to
                // (regionX * 2, regionZ * 2).
                int leafX = key.regionX * leafSide + (index % leafSide);
                int leafZ = key.regionZ * leafSide + (index / leafSide);
                boolean exists = Boolean.TRUE.equals(access.regionExists.invoke(processor, caveLayer,
                        leafX, leafZ));
                if (exists) {
                    access.leafRegion.invoke(processor, caveLayer, leafX, leafZ, true);
                    entry.branchSearchCursor = 0;
                    entry.branchSearchIncomplete = false;
                    return access.leveledRegion.invoke(processor, caveLayer,
                            key.regionX, key.regionZ, key.lod);
                }
            }
            // A full scan with no leaf found resets the cursor, so a later search starts again
            // from the first leaf.
            entry.branchSearchIncomplete = entry.branchSearchCursor < leafCount;
            if (!entry.branchSearchIncomplete) {
                entry.branchSearchCursor = 0;
            }
            return null;
        }

        /**
         * Copies requested live textures in a round-robin pass over the 64 slots, resuming at
         * liveProbeCursor with liveProbeRemainingSlots left. Each requested slot costs one probe
         * budget; running out stops the pass at that slot until the next tick. A region without
         * textures clears all live copies.
         */
        private void refreshLive(RegionEntry entry, Object region) {
            try {
                XaeroAccess access = access();
                if (!Boolean.TRUE.equals(access.regionHasTextures.invoke(region))) {
                    clearLiveTextures(entry);
                    entry.completedLiveProbe = true;
                    entry.nextLiveProbeTick = tick + LIVE_RECHECK_TICKS;
                    return;
                }

                long requested = entry.requestedTextures;
                int inspected = 0;
                int cursor = entry.liveProbeCursor;
                int remainingSlots = entry.liveProbeRemainingSlots;
                if (remainingSlots <= 0 || remainingSlots > TEXTURES_PER_REGION) {
                    remainingSlots = TEXTURES_PER_REGION;
                }
                int scannedSlots = 0;
                // Example: only texture 17 requested, cursor 0, 64 slots left. The loop scans all
                // 64 slots, copies once and finishes the pass, leaving completedLiveProbe false
                // because not every texture was requested.
                while (scannedSlots < remainingSlots && requested != 0L) {
                    if ((requested & (1L << cursor)) != 0L) {
                        if (liveTextureProbeBudget <= 0) {
                            break;
                        }
                        liveTextureProbeBudget--;
                        inspected++;
                        copyLiveTexture(entry, region, cursor, access);
                    }
                    if (++cursor == TEXTURES_PER_REGION) {
                        cursor = 0;
                    }
                    scannedSlots++;
                }
                entry.liveProbeCursor = cursor;
                entry.liveProbeRemainingSlots = remainingSlots - scannedSlots;
                // A pass ends when all slots were scanned or nothing is requested; the slot count
                // is then reset for the next pass.
                boolean completedPass = requested == 0L || entry.liveProbeRemainingSlots == 0;
                if (completedPass) {
                    // A pass only counts as a complete live probe when every texture was requested.
                    entry.liveProbeRemainingSlots = TEXTURES_PER_REGION;
                    entry.completedLiveProbe = requested == -1L;
                }
                // Unfinished passes continue next tick; finished ones recheck after 20 ticks.
                entry.nextLiveProbeTick = tick
                        + (completedPass ? LIVE_RECHECK_TICKS : 1L);
                // When nothing was inspected, the delay is set again: one tick while the pass is
                // unfinished, or the recheck interval once it has finished.
                if (inspected == 0 && !completedPass) {
                    entry.nextLiveProbeTick = tick + 1L;
                } else if (inspected == 0) {
                    entry.nextLiveProbeTick = tick + LIVE_RECHECK_TICKS;
                }
                // The forced recopy lasts one full pass.
                if (completedPass) {
                    entry.forceLiveCopy = false;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                logReflectionFailure("copying a Xaero map texture", failure);
                entry.nextLiveProbeTick = tick + FAILURE_RETRY_TICKS;
            }
        }

        /**
         * Copies one live texture if it is present, uncompressed and RGBA8; otherwise it clears
         * the entry's copy. When the map exposes a texture version, an unchanged version skips the
         * copy unless forced. A version that changes during the copy discards it and retries next
         * tick.
         */
        private void copyLiveTexture(RegionEntry entry, Object region, int textureIndex,
                                     XaeroAccess access) throws ReflectiveOperationException {
            int textureX = textureIndex / TEXTURES_PER_REGION_SIDE;
            int textureZ = textureIndex % TEXTURES_PER_REGION_SIDE;
            Object texture = access.regionTexture.invoke(region, textureX, textureZ);
            if (texture == null
                    || Boolean.TRUE.equals(access.textureCompressed.invoke(texture))
                    || ((Number) access.textureFormat.invoke(texture)).intValue() != GL_RGBA8) {
                clearLiveTexture(entry, textureIndex);
                return;
            }
            int textureVersion = access.textureVersion == null
                    ? Integer.MIN_VALUE
                    : ((Number) access.textureVersion.invoke(texture)).intValue();
            if (!entry.forceLiveCopy && entry.liveTextures[textureIndex] != null
                    && access.textureVersion != null
                    && entry.liveVersions[textureIndex] == textureVersion) {
                return;
            }

            Object rawBuffer = access.textureBuffer.invoke(texture);
            if (!(rawBuffer instanceof ByteBuffer buffer) || buffer.limit() < BYTES_PER_TEXTURE) {
                clearLiveTexture(entry, textureIndex);
                return;
            }
            byte[] copy = new byte[BYTES_PER_TEXTURE];
            // A duplicate has its own position and limit, so reading it leaves the map's buffer
            // state untouched.
            ByteBuffer view = buffer.duplicate();
            view.position(0);
            view.limit(BYTES_PER_TEXTURE);
            view.get(copy);
            if (access.textureVersion != null
                    && textureVersion != ((Number) access.textureVersion.invoke(texture)).intValue()) {
                entry.nextLiveProbeTick = tick + 1L;
                return;
            }
            entry.liveVersions[textureIndex] = textureVersion;
            replaceLive(entry, textureIndex, copy);
        }

        /**
         * Refreshes the downsampled live leaf data of a coarse entry by walking its 2^lod by 2^lod
         * leaf regions, starting at the player's leaf when it is inside, else the middle one. A
         * leaf's 64 textures are gathered in a LiveLeafCopy over as many ticks as the budgets
         * need. They are then merged into leafLiveTextures and marked in activeLiveLeaves. Each
         * leaf visit costs one resolution; each texture read costs one probe.
         */
        private void refreshLiveLeaves(RegionEntry entry) {
            try {
                XaeroAccess access = access();
                int leafSide = 1 << entry.key.lod;
                int leafCount = leafSide * leafSide;
                if (entry.liveLeafCursor == 0 && !liveLeafCopies.containsKey(entry.key)) {
                    int playerX = Math.floorDiv(Minecraft.getInstance().player.blockPosition().getX(),
                            REGION_PIXEL_SIDE) - entry.key.regionX * leafSide;
                    int playerZ = Math.floorDiv(Minecraft.getInstance().player.blockPosition().getZ(),
                            REGION_PIXEL_SIDE) - entry.key.regionZ * leafSide;
                    // Example: player at block (1500, -10), entry at LOD 2 region (0, -1). playerX
                    // = 2 - 0 = 2 and playerZ = -1 + 4 = 3, so the walk starts at leaf 3 * 4 + 2 =
                    // 14.
                    entry.liveLeafStart = playerX >= 0 && playerX < leafSide
                            && playerZ >= 0 && playerZ < leafSide
                            ? playerZ * leafSide + playerX : leafCount / 2;
                }
                while (entry.liveLeafCursor < leafCount && regionResolutionBudget > 0 && liveTextureProbeBudget > 0) {
                    // Looked up again at each step, because discardLiveLeaf below removes the copy
                    // after a leaf is merged.
                    LiveLeafCopy copy = liveLeafCopies.get(entry.key);
                    int index = (entry.liveLeafStart + entry.liveLeafCursor) % leafCount;
                    int leafX = index % leafSide;
                    int leafZ = index / leafSide;
                    regionResolutionBudget--;
                    Object leaf = access.leveledRegion.invoke(processor, caveLayer,
                            entry.key.regionX * leafSide + leafX,
                            entry.key.regionZ * leafSide + leafZ, 0);
                    // A leaf without textures contributes nothing and its active bit is cleared.
                    // Pixels already merged from it stay in leafLiveTextures but are no longer
                    // preferred over disk.
                    if (leaf == null || !Boolean.TRUE.equals(access.regionHasTextures.invoke(leaf))) {
                        discardLiveLeaf(entry);
                        setLeafLiveActive(entry, index, false);
                        entry.liveLeafCursor++;
                        continue;
                    }
                    if (copy == null) {
                        // Stops when two entries already hold copies; the cursor stays, so this
                        // leaf is tried again.
                        if (liveLeafCopies.size() >= MAX_LIVE_LEAF_COPIES) {
                            break;
                        }
                        copy = new LiveLeafCopy(leaf);
                        liveLeafCopies.put(entry.key, copy);
                    } else if (copy.region != leaf) {
                        discardLiveLeaf(entry);
                        copy = new LiveLeafCopy(leaf);
                        liveLeafCopies.put(entry.key, copy);
                    }
                    while (copy.textureCursor < TEXTURES_PER_REGION && liveTextureProbeBudget > 0) {
                        int textureIndex = copy.textureCursor++;
                        liveTextureProbeBudget--;
                        byte[] texture = readLiveLeafTexture(leaf, textureIndex, access);
                        if (texture == null) {
                            continue;
                        }
                        // Room is made before each texture is counted, so the 32 MiB cap can evict
                        // other entries but never this one.
                        makeRoom(texture.length, entry);
                        copy.textures[textureIndex] = texture;
                        copy.bytes += texture.length;
                        residentBytes += texture.length;
                    }
                    // The budget ran out mid-leaf; the copy keeps its textureCursor and resumes
                    // next time.
                    if (copy.textureCursor < TEXTURES_PER_REGION) {
                        break;
                    }
                    if (hasTextures(copy.textures)) {
                        long before = payloadBytes(entry.leafLiveTextures);
                        int leafPixels = REGION_PIXEL_SIDE >> entry.key.lod;
                        // Reserves room for the largest possible growth of one leaf cell, then
                        // counts the actual change in payload bytes.
                        makeRoom((long) leafPixels * leafPixels * BYTES_PER_PIXEL, entry);
                        boolean changed = mergeLeafTextures(entry.leafLiveTextures,
                                copy.textures, leafX, leafZ, entry.key.lod);
                        residentBytes += payloadBytes(entry.leafLiveTextures) - before;
                        if (changed) {
                            bumpRevision(entry);
                        }
                    }
                    setLeafLiveActive(entry, index, hasTextures(copy.textures));
                    discardLiveLeaf(entry);
                    entry.liveLeafCursor++;
                }
                // After a full cycle, the walk restarts from the start leaf after 20 ticks;
                // otherwise it continues next tick.
                if (entry.liveLeafCursor >= leafCount) {
                    entry.liveLeafCursor = 0;
                    entry.nextLeafProbeTick = tick + LIVE_RECHECK_TICKS;
                } else {
                    entry.nextLeafProbeTick = tick + 1L;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                // A failure drops the partial copy and backs off 600 ticks.
                discardLiveLeaf(entry);
                logReflectionFailure("copying Xaero leaf fallback textures", failure);
                entry.nextLeafProbeTick = tick + FAILURE_RETRY_TICKS;
            }
        }

        /**
         * Applies the same checks and torn-read test as copyLiveTexture but returns the bytes.
         * Returns null when the texture is absent, unsupported, or changed during the copy.
         */
        private byte[] readLiveLeafTexture(Object region, int index, XaeroAccess access)
                throws ReflectiveOperationException {
            Object texture = access.regionTexture.invoke(region, index / TEXTURES_PER_REGION_SIDE,
                    index % TEXTURES_PER_REGION_SIDE);
            if (texture == null || Boolean.TRUE.equals(access.textureCompressed.invoke(texture))
                    || ((Number) access.textureFormat.invoke(texture)).intValue() != GL_RGBA8) {
                return null;
            }
            int version = access.textureVersion == null
                    ? Integer.MIN_VALUE
                    : ((Number) access.textureVersion.invoke(texture)).intValue();
            Object raw = access.textureBuffer.invoke(texture);
            if (!(raw instanceof ByteBuffer buffer) || buffer.limit() < BYTES_PER_TEXTURE) {
                return null;
            }
            byte[] pixels = new byte[BYTES_PER_TEXTURE];
            ByteBuffer view = buffer.duplicate();
            view.position(0);
            view.limit(BYTES_PER_TEXTURE);
            view.get(pixels);
            return access.textureVersion == null || version == ((Number)
                    access.textureVersion.invoke(texture)).intValue()
                    ? pixels : null;
        }

        /**
         * Removes the entry's in-progress leaf copy and subtracts its bytes from residentBytes.
         */
        private void discardLiveLeaf(RegionEntry entry) {
            LiveLeafCopy copy = liveLeafCopies.remove(entry.key);
            if (copy != null) {
                residentBytes -= copy.bytes;
            }
            if (residentBytes < 0L) {
                residentBytes = 0L;
            }
        }

        /**
         * activeLiveLeaves has one bit per leaf index z * 2^lod + x, at most 64 bits at LOD 3. Any
         * change bumps the revision, because effectiveTexture reads these bits.
         */
        private void setLeafLiveActive(RegionEntry entry, int index, boolean active) {
            long old = entry.activeLiveLeaves;
            long mask = 1L << index;
            entry.activeLiveLeaves = active ? old | mask : old & ~mask;
            if (old != entry.activeLiveLeaves) {
                bumpRevision(entry);
            }
        }

        /**
         * Finds the entry's cache file: the region's own cache file when available and not forced,
         * else the path computed from the multiworld and cave layer folders. Coarse entries also
         * record the LOD 0 cache folder for leaf fallbacks. A changed path or folder gets a new
         * load token, which drops any in-flight result, clears the disk textures and makes a disk
         * probe due at once.
         */
        private void discoverPath(RegionEntry entry, Object region) {
            try {
                Path previousLeafFolder = entry.leafCacheFolder;
                XaeroAccess access = access();
                Object cacheFile = entry.forceFindPath || region == null
                        ? null : access.regionCacheFile.invoke(region);
                if (cacheFile == null || entry.key.lod > 0) {
                    Path multiworld = asPath(access.multiworldFolder.invoke(saveLoad,
                            worldId, dimensionId, multiworldId));
                    Path layer = multiworld == null ? null
                            : asPath(access.caveLayerFolder.invoke(saveLoad,
                            caveLayer, multiworld));
                    int version = ((Number) access.globalVersion.invoke(processor)).intValue();
                    if (cacheFile == null) {
                        cacheFile = XaeroWorldMapTerrain.cachePath(layer, version, entry.key.lod,
                                entry.key.regionX, entry.key.regionZ);
                    }
                    entry.leafCacheFolder = layer == null ? null
                            : layer.resolve("cache_" + version).toAbsolutePath().normalize();
                }
                entry.forceFindPath = false;
                Path discovered = asPath(cacheFile);
                if (discovered == null) {
                    entry.nextPathProbeTick = tick + MISSING_RETRY_TICKS;
                    return;
                }
                // Canonicalized and normalized, so .outdated names and relative forms compare
                // equal to the stored path.
                discovered = XaeroWorldMapTerrain.canonicalCachePath(discovered)
                        .toAbsolutePath().normalize();
                if (!Objects.equals(discovered, entry.path)
                        || !Objects.equals(previousLeafFolder, entry.leafCacheFolder)) {
                    entry.loadToken = LOAD_TOKEN.incrementAndGet();
                    entry.loading = false;
                    entry.path = discovered;
                    entry.diskMetadataKnown = false;
                    entry.diskModified = Long.MIN_VALUE;
                    entry.diskSize = Long.MIN_VALUE;
                    replaceDisk(entry, null);
                    entry.nextDiskProbeTick = 0L;
                }
                // Once a path is found, it is rechecked after 1200 ticks.
                entry.nextPathProbeTick = tick + PATH_RECHECK_TICKS;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                logReflectionFailure("locating a Xaero map cache", failure);
                entry.nextPathProbeTick = tick + FAILURE_RETRY_TICKS;
            }
        }

        /**
         * The map may return either a File or a Path; anything else becomes null.
         */
        private Path asPath(Object value) {
            if (value instanceof File file) {
                return file.toPath();
            }
            return value instanceof Path path ? path : null;
        }

        /**
         * Spends spare per-tick capacity on up to eight entries that have due work and were not
         * prepared this tick. It prefers entries holding a live leaf copy, then the most recently
         * accessed. It is skipped when no consumer has called in the last two ticks.
         */
        private void refreshActiveEntries() {
            if (tick - lastConsumerTick > 2L || entries.isEmpty()) {
                return;
            }
            for (int attempts = 8; attempts-- > 0;) {
                RegionEntry candidate = null;
                for (RegionEntry entry : entries.values()) {
                    if (entry.removed || entry.lastPreparedTick == tick || !entry.hasDueWork(tick)) {
                        continue;
                    }
                    boolean copying = liveLeafCopies.containsKey(entry.key);
                    boolean candidateCopying = candidate != null && liveLeafCopies.containsKey(candidate.key);
                    if (candidate == null || copying && !candidateCopying
                            || copying == candidateCopying && entry.lastAccessTick > candidate.lastAccessTick) {
                        candidate = entry;
                    }
                }
                if (candidate == null) {
                    return;
                }
                prepare(candidate);
            }
        }

        /**
         * Swaps one live texture and its byte accounting. Identical content changes nothing and
         * keeps the revision. A null replacement also forgets the version, so the next probe
         * copies again.
         */
        private void replaceLive(RegionEntry entry, int index, byte[] replacement) {
            byte[] old = entry.liveTextures[index];
            if (Arrays.equals(old, replacement)) {
                if (replacement == null) {
                    entry.liveVersions[index] = Integer.MIN_VALUE;
                }
                return;
            }
            // A positive delta makes room first, which may evict other entries.
            long delta = payloadBytes(replacement) - payloadBytes(old);
            makeRoom(delta, entry);
            entry.liveTextures[index] = replacement;
            if (replacement == null) {
                entry.liveVersions[index] = Integer.MIN_VALUE;
            }
            residentBytes += delta;
            bumpRevision(entry);
        }

        private void clearLiveTexture(RegionEntry entry, int index) {
            replaceLive(entry, index, null);
        }

        /**
         * Drops every live texture in one pass, bumping the revision once if anything was removed.
         */
        private void clearLiveTextures(RegionEntry entry) {
            boolean changed = false;
            for (int index = 0; index < TEXTURES_PER_REGION; index++) {
                byte[] old = entry.liveTextures[index];
                if (old == null) {
                    entry.liveVersions[index] = Integer.MIN_VALUE;
                    continue;
                }
                entry.liveTextures[index] = null;
                entry.liveVersions[index] = Integer.MIN_VALUE;
                residentBytes -= old.length;
                changed = true;
            }
            if (residentBytes < 0L) {
                residentBytes = 0L;
            }
            if (changed) {
                bumpRevision(entry);
            }
        }

        /**
         * Swaps the disk texture set while keeping a non-null array. When both the old and new
         * sets are empty, nothing visible changes, so the revision is left alone.
         */
        private void replaceDisk(RegionEntry entry, byte[][] replacement) {
            long oldBytes = payloadBytes(entry.diskTextures);
            long newBytes = payloadBytes(replacement);
            if (oldBytes == 0L && newBytes == 0L) {
                entry.diskTextures = replacement == null
                        ? new byte[TEXTURES_PER_REGION][] : replacement;
                return;
            }
            makeRoom(newBytes - oldBytes, entry);
            entry.diskTextures = replacement == null
                    ? new byte[TEXTURES_PER_REGION][] : replacement;
            residentBytes += newBytes - oldBytes;
            bumpRevision(entry);
        }

        /**
         * Evicts least recently used entries, skipping the protected one, until the extra bytes
         * fit under 32 MiB or no candidates remain.
         */
        private void makeRoom(long additionalBytes, RegionEntry protectedEntry) {
            if (additionalBytes <= 0L) {
                return;
            }
            Iterator<Map.Entry<RegionKey, RegionEntry>> iterator = entries.entrySet().iterator();
            while (residentBytes + additionalBytes > MAX_RESIDENT_BYTES && iterator.hasNext()) {
                RegionEntry entry = iterator.next().getValue();
                if (entry == protectedEntry) {
                    continue;
                }
                iterator.remove();
                release(entry);
            }
        }

        /**
         * Evicts least recently used entries until both the count cap and the byte cap hold. The
         * protected entry is spared unless it is the only one left.
         */
        private void trim(RegionEntry protectedEntry) {
            Iterator<Map.Entry<RegionKey, RegionEntry>> iterator = entries.entrySet().iterator();
            while ((entries.size() > MAX_RESIDENT_REGIONS || residentBytes > MAX_RESIDENT_BYTES)
                    && iterator.hasNext()) {
                RegionEntry entry = iterator.next().getValue();
                if (entry == protectedEntry && entries.size() > 1) {
                    continue;
                }
                iterator.remove();
                release(entry);
            }
        }

        /**
         * Returns an evicted entry's bytes and marks it removed. The new load token makes any
         * pending disk result for it stale, and fresh arrays drop its textures.
         */
        private void release(RegionEntry entry) {
            if (entry.removed) {
                return;
            }
            residentBytes -= payloadBytes(entry.liveTextures) + payloadBytes(entry.diskTextures)
                    + payloadBytes(entry.leafLiveTextures);
            discardLiveLeaf(entry);
            if (residentBytes < 0L) {
                residentBytes = 0L;
            }
            entry.removed = true;
            entry.loadToken = LOAD_TOKEN.incrementAndGet();
            entry.liveTextures = new byte[TEXTURES_PER_REGION][];
            entry.diskTextures = new byte[TEXTURES_PER_REGION][];
            entry.leafLiveTextures = new byte[TEXTURES_PER_REGION][];
            for (int index = 0; index < lastEntries.length; index++) {
                if (lastEntries[index] == entry) {
                    lastEntries[index] = null;
                }
            }
        }

        /**
         * Uses the global counter, so entry and session revisions only grow, even across sessions.
         */
        private void bumpRevision(RegionEntry entry) {
            long changed = REVISION.incrementAndGet();
            entry.contentRevision = changed;
            revision = changed;
        }

        /**
         * Marks every entry removed and invalidates its load token, so holders of old entries and
         * pending completions see them as stale.
         */
        private void clear() {
            for (RegionEntry entry : entries.values()) {
                entry.removed = true;
                entry.loadToken = LOAD_TOKEN.incrementAndGet();
            }
            entries.clear();
            liveLeafCopies.clear();
            Arrays.fill(lastEntries, null);
            residentBytes = 0L;
        }

        private static long payloadBytes(byte[] texture) {
            return texture == null ? 0L : texture.length;
        }

        /**
         * Null arrays and null slots count as zero bytes.
         */
        private static long payloadBytes(byte[][] textures) {
            if (textures == null) {
                return 0L;
            }
            long bytes = 0L;
            for (byte[] texture : textures) {
                bytes += payloadBytes(texture);
            }
            return bytes;
        }
    }

    /**
     * Partial copy of one live leaf region: the textures read so far, the next texture index, and
     * the bytes counted in residentBytes.
     */
    private static final class LiveLeafCopy {
        private final Object region;
        private final byte[][] textures = new byte[TEXTURES_PER_REGION][];
        private int textureCursor;
        private long bytes;

        private LiveLeafCopy(Object region) {
            this.region = region;
        }
    }

    /**
     * Cached state for one region at one LOD: three texture sources, the requested-texture
     * bitmask, and every probe schedule.
     */
    private static final class RegionEntry {
        private final RegionKey key;
        private byte[][] liveTextures = new byte[TEXTURES_PER_REGION][];
        private byte[][] diskTextures = new byte[TEXTURES_PER_REGION][];
        private byte[][] leafLiveTextures = new byte[TEXTURES_PER_REGION][];
        /**
         * Bit z * 2^lod + x is set when that leaf's last live copy had textures. effectiveTexture
         * prefers leaf data only under set bits.
         */
        private long activeLiveLeaves;
        /**
         * Version of each live copy when the map exposes one; Integer.MIN_VALUE means none.
         */
        private final int[] liveVersions = new int[TEXTURES_PER_REGION];
        /**
         * Bit i marks texture index i as wanted; -1 means all 64.
         */
        private long requestedTextures;
        private long contentRevision;
        private Path path;
        private Path leafCacheFolder;
        private long lastAccessTick;
        private long lastLruTouchTick = Long.MIN_VALUE;
        private long lastPreparedTick = Long.MIN_VALUE;
        private long nextLiveProbeTick;
        private long nextForcedLiveCopyTick;
        private long nextPathProbeTick;
        private long nextLeafProbeTick;
        private long nextDiskProbeTick;
        private int liveLeafCursor;
        private int liveLeafStart;
        private long diskModified = Long.MIN_VALUE;
        private long diskSize = Long.MIN_VALUE;
        /**
         * Token of the current disk request; a completion must match it to apply.
         */
        private long loadToken;
        private int liveProbeCursor;
        /**
         * Slots left in the current live probe pass, with liveProbeCursor as the next slot.
         */
        private int liveProbeRemainingSlots = TEXTURES_PER_REGION;
        private int branchSearchCursor;
        private boolean branchSearchIncomplete;
        private boolean waitingForDetection;
        private boolean diskMetadataKnown;
        private boolean forceLiveCopy;
        private boolean completedLiveProbe;
        private boolean forceFindPath;
        private boolean loading;
        private boolean removed;

        private RegionEntry(RegionKey key) {
            this.key = key;
            Arrays.fill(liveVersions, Integer.MIN_VALUE);
        }

        private void requestTexture(int textureIndex, long tick) {
            requestTextures(1L << textureIndex, tick);
        }

        private void requestAllTextures(long tick) {
            requestTextures(-1L, tick);
        }

        /**
         * Only newly added bits restart the live probe pass, so repeated samples of already
         * requested textures do not reset progress.
         */
        private void requestTextures(long mask, long tick) {
            long added = mask & ~requestedTextures;
            requestedTextures |= mask;
            if (added == 0L) {
                return;
            }
            // Newly requested textures restart the live probe pass.
            completedLiveProbe = false;
            liveProbeCursor = 0;
            liveProbeRemainingSlots = TEXTURES_PER_REGION;
            // Pulls a later probe forward to the next tick, but never delays an earlier one.
            if (nextLiveProbeTick > tick + 1L) {
                nextLiveProbeTick = tick + 1L;
            }
        }

        /**
         * Mirrors the due checks in prepare without the budgets, so refreshActiveEntries picks
         * only entries with something scheduled.
         */
        private boolean hasDueWork(long tick) {
            return (path != null && !loading && tick >= nextDiskProbeTick)
                    || tick >= nextPathProbeTick
                    || requestedTextures != 0L && tick >= nextLiveProbeTick
                    || key.lod > 0 && requestedTextures != 0L
                    && tick >= nextLeafProbeTick;
        }

        /**
         * Colour of one pixel within a texture, or 0 when no source knows it.
         */
        private int color(int textureIndex, int pixelX, int pixelZ) {
            int offset = (pixelZ * TEXTURE_SIDE + pixelX) * BYTES_PER_PIXEL;
            return argbAt(effectiveTexture(textureIndex, offset), offset);
        }

        /**
         * Chooses the source for one pixel in this order: the live texture when it has colour; the
         * live leaf data when that leaf is active and has colour; the disk texture when it has
         * colour; finally the leaf data, even if blank. Example at LOD 1: texture 33 is (4, 1),
         * and its pixel (0, 0) lies at region pixel (256, 64), which is leaf (1, 0), index 1.
         */
        private byte[] effectiveTexture(int textureIndex, int offset) {
            byte[] live = liveTextures[textureIndex];
            if (argbAt(live, offset) != 0) {
                return live;
            }
            byte[] leaf = leafLiveTextures[textureIndex];
            byte[] disk = diskTextures[textureIndex];
            if (leaf == null) {
                return disk;
            }
            int leafPixels = REGION_PIXEL_SIDE >> key.lod;
            int leafX = ((textureIndex / TEXTURES_PER_REGION_SIDE) * TEXTURE_SIDE
                    + (offset / BYTES_PER_PIXEL % TEXTURE_SIDE)) / leafPixels;
            int leafZ = ((textureIndex % TEXTURES_PER_REGION_SIDE) * TEXTURE_SIDE
                    + offset / (TEXTURE_SIDE * BYTES_PER_PIXEL)) / leafPixels;
            int leafIndex = leafZ * (1 << key.lod) + leafX;
            if ((activeLiveLeaves & (1L << leafIndex)) != 0L && argbAt(leaf, offset) != 0) {
                return leaf;
            }
            if (argbAt(disk, offset) != 0) {
                return disk;
            }
            return leaf;
        }

        /**
         * Reads bytes offset+1 to offset+3 as red, green and blue and returns opaque ARGB; the
         * first byte is ignored. All-zero RGB, a null array or a wrong-length array gives 0, the
         * unknown value.
         */
        private static int argbAt(byte[] data, int offset) {
            if (data == null || data.length != BYTES_PER_TEXTURE) {
                return 0;
            }
            int red = data[offset + 1] & 0xFF;
            int green = data[offset + 2] & 0xFF;
            int blue = data[offset + 3] & 0xFF;
            return (red | green | blue) == 0 ? 0
                    : 0xFF000000 | red << 16 | green << 8 | blue;
        }

        /**
         * Ready once any live leaf data exists, once a complete live probe over all textures found
         * some, or once a finished disk read produced textures.
         */
        private boolean tileReady() {
            if (hasTextures(leafLiveTextures)) {
                return true;
            }
            if (completedLiveProbe && hasTextures(liveTextures)) {
                return true;
            }
            return diskMetadataKnown && !loading && hasTextures(diskTextures);
        }

        /**
         * Builds the whole 512 by 512 tile from effectiveTexture, swapping red and blue into
         * native ABGR and filling unknown pixels. The fingerprint hashes every output pixel in
         * order.
         */
        private TilePixels copyNativeAbgr(int unknownNativeAbgr) {
            int[] pixels = new int[REGION_PIXEL_SIDE * REGION_PIXEL_SIDE];
            long fingerprint = -3750763034362895579L;
            for (int textureX = 0; textureX < TEXTURES_PER_REGION_SIDE; textureX++) {
                for (int textureZ = 0; textureZ < TEXTURES_PER_REGION_SIDE; textureZ++) {
                    int textureIndex = textureX * TEXTURES_PER_REGION_SIDE + textureZ;
                    int destinationX = textureX * TEXTURE_SIDE;
                    int destinationZ = textureZ * TEXTURE_SIDE;
                    for (int localZ = 0; localZ < TEXTURE_SIDE; localZ++) {
                        int sourceOffset = localZ * TEXTURE_SIDE * BYTES_PER_PIXEL;
                        int destinationOffset = destinationX + (destinationZ + localZ)
                                * REGION_PIXEL_SIDE;
                        for (int localX = 0; localX < TEXTURE_SIDE; localX++) {
                            int pixel = unknownNativeAbgr;
                            int argb = argbAt(effectiveTexture(textureIndex, sourceOffset),
                                    sourceOffset);
                            if (argb != 0) {
                                // ARGB 0xFF112233 becomes 0xFF332211.
                                pixel = 0xFF000000
                                        | (argb & 0xFF) << 16
                                        | argb & 0xFF00
                                        | argb >> 16 & 0xFF;
                            }
                            pixels[destinationOffset + localX] = pixel;
                            fingerprint ^= pixel & 0xFFFFFFFFL;
                            fingerprint *= 1099511628211L;
                            sourceOffset += BYTES_PER_PIXEL;
                        }
                    }
                }
            }
            return new TilePixels(pixels, fingerprint);
        }
    }

    /** Reflection handles into Xaero World Map, resolved on first use. */
    private static final class XaeroAccess {
        /**
         * Handles are resolved once. regionDetectionComplete and textureVersion may be null when
         * the map lacks those methods; callers then treat detection as ready and textures as
         * unversioned.
         */
        private final Method currentSession;
        private final Method sessionUsable;
        private final Method sessionProcessor;
        private final Method processorUsable;
        private final Method processorWorld;
        private final Method currentWorldId;
        private final Method currentDimensionId;
        private final Method currentMultiworldId;
        private final Method currentCaveLayer;
        private final Method processorSaveLoad;
        private final Method regionDetectionComplete;
        private final Method regionExists;
        private final Method leafRegion;
        private final Method leveledRegion;
        private final Method regionHasTextures;
        private final Method regionTexture;
        private final Method regionCacheFile;
        private final Method multiworldFolder;
        private final Method caveLayerFolder;
        private final Method globalVersion;
        private final Method textureBuffer;
        private final Method textureFormat;
        private final Method textureCompressed;
        private final Method textureVersion;

        /**
         * Classes are loaded without initialising them. Any missing required class or method
         * throws, which access() records as unavailable.
         */
        private XaeroAccess() throws ReflectiveOperationException {
            ClassLoader loader = XaeroWorldMapTerrain.class.getClassLoader();
            Class<?> sessionClass = Class.forName("xaero.map.WorldMapSession", false, loader);
            Class<?> processorClass = Class.forName("xaero.map.MapProcessor", false, loader);
            Class<?> leveledRegionClass = Class.forName("xaero.map.region.LeveledRegion", false, loader);
            Class<?> saveLoadClass = Class.forName("xaero.map.file.MapSaveLoad", false, loader);
            Class<?> textureClass = Class.forName("xaero.map.region.texture.RegionTexture", false, loader);

            currentSession = sessionClass.getMethod("getCurrentSession");
            sessionUsable = sessionClass.getMethod("isUsable");
            sessionProcessor = sessionClass.getMethod("getMapProcessor");
            processorUsable = processorClass.getMethod("isMapWorldUsable");
            processorWorld = processorClass.getMethod("getWorld");
            currentWorldId = processorClass.getMethod("getCurrentWorldId");
            currentDimensionId = processorClass.getMethod("getCurrentDimId");
            currentMultiworldId = processorClass.getMethod("getCurrentMWId");
            currentCaveLayer = processorClass.getMethod("getCurrentCaveLayer");
            processorSaveLoad = processorClass.getMethod("getMapSaveLoad");
            regionDetectionComplete = optionalMethod(saveLoadClass, "isRegionDetectionComplete");
            regionExists = processorClass.getMethod("regionDetectionExists", int.class, int.class, int.class);
            leafRegion = processorClass.getMethod("getLeafMapRegion",
                    int.class, int.class, int.class, boolean.class);
            leveledRegion = processorClass.getMethod("getLeveledRegion",
                    int.class, int.class, int.class, int.class);
            regionHasTextures = leveledRegionClass.getMethod("hasTextures");
            regionTexture = leveledRegionClass.getMethod("getTexture", int.class, int.class);
            regionCacheFile = leveledRegionClass.getMethod("getCacheFile");
            multiworldFolder = saveLoadClass.getMethod("getMWSubFolder", String.class, String.class, String.class);
            caveLayerFolder = saveLoadClass.getMethod("getCaveLayerFolder", int.class, Path.class);
            globalVersion = processorClass.getMethod("getGlobalVersion");
            textureBuffer = textureClass.getMethod("getDirectColorBuffer");
            textureFormat = textureClass.getMethod("getColorBufferFormat");
            textureCompressed = textureClass.getMethod("isColorBufferCompressed");
            textureVersion = optionalMethod(textureClass, "getTextureVersion");
        }

        /**
         * Returns null instead of throwing when the method is absent.
         */
        private static Method optionalMethod(Class<?> owner, String name,
                                             Class<?>... parameterTypes) {
            try {
                return owner.getMethod(name, parameterTypes);
            } catch (NoSuchMethodException ignored) {
                return null;
            }
        }
    }

    /**
     * Counts the bytes passed through and throws once the count has reached the limit and more is
     * requested, so an entry that expands too far fails instead of reading on.
     */
    private static final class LimitedInputStream extends FilterInputStream {
        private final long limit;
        private long consumed;

        private LimitedInputStream(InputStream input, long limit) {
            super(input);
            this.limit = limit;
        }

        @Override
        public int read() throws IOException {
            // Reading exactly limit bytes succeeds; the next read throws instead of returning end
            // of stream.
            ensureAvailable();
            int value = super.read();
            if (value >= 0) {
                consumed++;
            }
            return value;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            ensureAvailable();
            // The request is shortened to what is left under the limit: with 100 bytes left, a
            // 4096-byte request becomes a 100-byte read.
            int allowed = (int) Math.min(length, limit - consumed);
            int read = super.read(bytes, offset, allowed);
            if (read > 0) {
                consumed += read;
            }
            return read;
        }

        @Override
        public long skip(long count) throws IOException {
            if (count <= 0L) {
                return 0L;
            }
            ensureAvailable();
            // Skips are clipped the same way, so skipping past the limit fails too.
            long skipped = super.skip(Math.min(count, limit - consumed));
            if (skipped > 0L) {
                consumed += skipped;
            }
            return skipped;
        }

        private void ensureAvailable() throws IOException {
            if (consumed >= limit) {
                throw new IOException("Xaero cache expands beyond " + limit + " bytes");
            }
        }
    }
}
