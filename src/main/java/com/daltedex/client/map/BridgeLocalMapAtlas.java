/*
 * Keeps a persistent atlas of surface map colors for the client chunks it samples, stored per
 * world and per player as one packed map-color byte per block column, and serves the colors back
 * as ARGB for map drawing. Chunk-load events and spiral discovery sweeps put chunk keys on a
 * bounded queue. Each client tick the active Session probes a few spiral positions, samples part
 * of one chunk within a half-millisecond budget, and marks finished chunks dirty for writing.
 * Regions of 32 by 32 chunks stay in memory under a least-recently-used cap. They are read and
 * written on one background disk thread, in files with a fixed header, a presence bitmap and
 * fixed-size chunk slots. Readers go through currentSession, which yields nothing unless level,
 * player and connection still match; ensureSession flushes the old session and replaces it when
 * player or connection changes.
 */
package com.daltedex.client.map;

import com.daltedex.DalteDex;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Static entry points only; all mutable atlas state lives in the active Session, plus the shared
 * disk thread.
 */
public final class BridgeLocalMapAtlas {
    /**
     * Zero marks a column with no sample; colorAt and crop swap it for the caller's fallback,
     * while Crop.argbAt returns it for coordinates outside the crop.
     */
    public static final int UNKNOWN_ARGB = 0;

    /**
     * A region holds 32 by 32 = 1024 chunks, and each chunk stores one byte per column, 16 by 16 =
     * 256 bytes.
     */
    private static final int REGION_CHUNKS = 32;
    private static final int REGION_CHUNK_COUNT = REGION_CHUNKS * REGION_CHUNKS;
    private static final int CHUNK_SIDE = 16;
    private static final int CHUNK_PIXELS = CHUNK_SIDE * CHUNK_SIDE;
    private static final int BYTES_PER_CHUNK = CHUNK_PIXELS;
    private static final int FILE_MAGIC = 0x41464E4D; // AFNM
    private static final int FILE_VERSION = 1;
    /**
     * Region file layout: four big-endian ints (magic, version, regionX, regionZ) in 16 bytes, a
     * 1024-bit presence bitmap of 128 bytes, then chunk slots from byte 144, so a full file is 144
     * + 1024 * 256 = 262,288 bytes.
     */
    private static final int FILE_FIXED_HEADER_BYTES = 16;
    private static final int FILE_BITMAP_BYTES = REGION_CHUNK_COUNT / Byte.SIZE;
    private static final int FILE_DATA_OFFSET = FILE_FIXED_HEADER_BYTES + FILE_BITMAP_BYTES;
    private static final long FILE_MAX_LENGTH = (long) FILE_DATA_OFFSET + (long) REGION_CHUNK_COUNT * BYTES_PER_CHUNK;

    /**
     * Half a millisecond of main-thread column sampling per tick.
     */
    private static final long MAIN_THREAD_BUDGET_NANOS = 500_000L;
    /**
     * Queue bound; once reached, enqueue drops the oldest candidates first.
     */
    private static final int MAX_QUEUED_CHUNKS = 8192;
    private static final int MAX_RESIDENT_REGIONS = 64;
    /**
     * Per-tick limit on new RegionState creations; clientTick resets it and region() spends it.
     */
    private static final int MAX_NEW_REGION_LOADS_PER_TICK = 4;
    private static final int MAX_EMPTY_REGION_MARKERS = 4096;
    /**
     * A flush runs once 16 samples are pending, or once 40 ticks have passed with any pending.
     */
    private static final int FLUSH_INTERVAL_TICKS = 40;
    private static final int FLUSH_CHUNK_THRESHOLD = 16;
    private static final int REGION_TRIM_INTERVAL_TICKS = 200;
    private static final int MAX_REGION_PROBES_PER_TICK = 16;
    /**
     * Sampling checks the heightmap position and up to 12 below it, 13 positions in all, for a
     * non-NONE map color.
     */
    private static final int MAX_TRANSPARENT_DESCENT = 12;
    /**
     * Discovery radius in chunks is twice the render distance, clamped to 2..64, and the spiral
     * probes 8 chunk positions per tick.
     */
    private static final int DISCOVERY_RADIUS_MULTIPLIER = 2;
    private static final int DISCOVERY_PROBES_PER_TICK = 8;
    private static final int MAX_DISCOVERY_RADIUS = 64;

    /**
     * One daemon thread runs all region reads and writes in submission order, so a write queued by
     * a flush finishes before any later read of the same file.
     */
    private static final ExecutorService DISK_WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "AFN local map atlas");
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler((ignored, throwable) ->
                DalteDex.LOGGER.warn("AFN local map atlas worker failed", throwable));
        return thread;
    });

    /**
     * Volatile so readers on other threads see the latest session reference; ensureSession
     * replaces it and logout clears it.
     */
    private static volatile Session activeSession;

    private BridgeLocalMapAtlas() {
    }

    /**
     * Records a newly loaded chunk for sampling; when called off the client thread, the work is
     * posted to it instead.
     */
    public static void observeChunkLoad(ClientLevel level, ChunkPos chunkPos) {
        if (level == null || chunkPos == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Runnable enqueue = () -> {
            Session session = ensureSession(minecraft);
            // The level check runs when the task executes, so an event for a level that was left
            // before then is dropped.
            if (session != null && minecraft.level == level) {
                session.enqueue(new ChunkKey(level.dimension(), chunkPos.x, chunkPos.z));
            }
        };
        if (minecraft.isSameThread()) {
            enqueue.run();
        } else {
            minecraft.execute(enqueue);
        }
    }

    /**
     * Starts a forced discovery sweep around the player.
     *
     * <p>The atlas remains persistent and immediately reusable. The request only re-invites the
     * currently loaded client terrain into the persistent sampler queue; it neither unloads disk data
     * nor waits for terrain that is not already present in Minecraft's client chunk cache.</p>
     */
    public static void requestOneShotRefresh(Minecraft minecraft) {
        if (minecraft == null) {
            return;
        }
        Runnable request = () -> {
            Session session = ensureSession(minecraft);
            if (session != null && minecraft.level != null) {
                // Passing true flags every loaded chunk the new sweep finds for resampling even if
                // already stored; completeSample then rewrites only chunks whose bytes changed.
                // The sweep restarts from the player's current chunk, abandoning one in progress.
                session.beginDiscoverySweep(minecraft, minecraft.level, true);
            }
        };
        if (minecraft.isSameThread()) {
            request.run();
        } else {
            minecraft.execute(request);
        }
    }

    /**
     * Drives all atlas work once per client tick in a fixed order: reset the region budget, drop
     * other-dimension work, discover, sample, then flush and trim.
     */
    public static void clientTick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            return;
        }
        Session session = ensureSession(minecraft);
        if (session == null) {
            return;
        }

        session.tick++;
        // Must be reset before sampling, because every region() lookup that creates a region
        // spends this budget.
        session.remainingRegionLoads = MAX_NEW_REGION_LOADS_PER_TICK;
        ClientLevel level = minecraft.level;
        // Runs before sampling so a sampler or queued chunk from the previous dimension is never
        // sampled against the new level.
        session.discardOtherDimensions(level.dimension());
        session.discoverOneLoadedChunk(minecraft, level);
        session.sampleOneLoadedChunk(level);

        // Example: 16 pending samples flush at once; 3 pending samples wait until 40 ticks have
        // passed since lastFlushTick.
        if (session.dirtyChunkCount >= FLUSH_CHUNK_THRESHOLD
                || (session.dirtyChunkCount > 0 && session.tick - session.lastFlushTick >= FLUSH_INTERVAL_TICKS)) {
            session.flushDirty();
        }
        // tick is 1 after the first increment, so the first trim happens on tick 200.
        if (session.tick % REGION_TRIM_INTERVAL_TICKS == 0L) {
            session.trimRegions();
        }
    }

    /**
     * Clears the static reference first so currentSession stops returning the session, then hands
     * pending samples to the disk worker.
     */
    public static void logout() {
        Session session = activeSession;
        activeSession = null;
        if (session != null) {
            session.flushDirty();
            session.clearTransientState();
        }
    }

    public static int colorAt(ClientLevel level, int blockX, int blockZ) {
        return colorAt(level, blockX, blockZ, UNKNOWN_ARGB);
    }

    /**
     * Reads one sample from the in-memory atlas, converting the stored packed map color to ARGB.
     *
     * <p>Unsampled columns and regions that are not loaded yet return the supplied fallback.</p>
     */
    public static int colorAt(ClientLevel level, int blockX, int blockZ, int fallbackArgb) {
        Session session = currentSession(level);
        if (session == null) {
            return fallbackArgb;
        }
        // The lookup can start a region load as a side effect, and the fallback comes back until
        // that load finishes.
        return session.colorAt(level.dimension(), blockX, blockZ, fallbackArgb);
    }

    /**
     * Produces an immutable viewport of {@code width} by {@code height} pixels for the UI thread.
     *
     * <p>The caller supplies the center and finite Minecraft block span per output pixel. Every
     * pixel samples the atlas at its own block column; unknown columns take the supplied fallback.</p>
     */
    public static Crop crop(ClientLevel level, double centerX, double centerZ, double worldPerPixelX,
                            double worldPerPixelZ, int width, int height, int fallbackArgb) {
        // Caps each side at 1024, so the pixel array holds at most 1,048,576 ints.
        if (width <= 0 || height <= 0 || width > 1024 || height > 1024) {
            throw new IllegalArgumentException("Atlas crop dimensions must be within 1..1024");
        }
        if (!Double.isFinite(centerX) || !Double.isFinite(centerZ)
                || !Double.isFinite(worldPerPixelX) || !Double.isFinite(worldPerPixelZ)
                || worldPerPixelX <= 0 || worldPerPixelZ <= 0) {
            throw new IllegalArgumentException("Atlas crop has an invalid viewport");
        }
        int[] pixels = new int[width * height];
        Session session = currentSession(level);
        if (session == null) {
            // With no matching session every pixel is the fallback, with zero known pixels and
            // version 0, matching version().
            Arrays.fill(pixels, fallbackArgb);
            return new Crop(width, height, pixels, 0, 0L);
        }

        int known = 0;
        ResourceKey<Level> dimension = level.dimension();
        for (int y = 0; y < height; y++) {
            // Samples each pixel at its center: with width 4, centerX 0 and 2 blocks per pixel, x
            // = 0 maps to (0.5 - 2) * 2 = -3 and x = 3 to +3.
            double blockZ = centerZ + (y + 0.5D - height * 0.5D) * worldPerPixelZ;
            int sampleZ = Mth.floor(blockZ);
            for (int x = 0; x < width; x++) {
                double blockX = centerX + (x + 0.5D - width * 0.5D) * worldPerPixelX;
                // Asks with UNKNOWN_ARGB rather than the caller's fallback, so known pixels are
                // counted correctly even when the fallback is itself a color.
                int color = session.colorAt(dimension, Mth.floor(blockX), sampleZ, UNKNOWN_ARGB);
                if (color == UNKNOWN_ARGB) {
                    color = fallbackArgb;
                } else {
                    known++;
                }
                pixels[x + y * width] = color;
            }
        }
        // Stamps the crop with the session version read after all pixels are sampled.
        return new Crop(width, height, pixels, known, session.version.get());
    }

    /**
     * The counter rises when a sample changes stored colors and when a region load finishes; 0
     * without a matching session.
     */
    public static long version(ClientLevel level) {
        Session session = currentSession(level);
        return session == null ? 0L : session.version.get();
    }

    /**
     * Defensive copy of already-converted ARGB terrain.
     *
     * <p>The pixels are copied on construction and on every read, so callers never share the
     * backing array.</p>
     */
    public record Crop(int width, int height, int[] argb, int knownPixels, long version) {
        /**
         * Replaces the argument with a clone before the field is assigned; a null array throws
         * NullPointerException here.
         */
        public Crop {
            argb = argb.clone();
        }

        /**
         * Row-major index x + y * width; outside the crop it returns UNKNOWN_ARGB, not the
         * fallback used when building.
         */
        public int argbAt(int x, int y) {
            if (x < 0 || x >= width || y < 0 || y >= height) {
                return UNKNOWN_ARGB;
            }
            return argb[x + y * width];
        }

        /** Returns another call-private ARGB copy for consumers that need a raw array. */
        public int[] argb() {
            return argb.clone();
        }

        public int[] copyArgb() {
            return argb.clone();
        }
    }

    /**
     * Never creates a session; returns it only while the given level is the client's current
     * level, the player UUID matches, and the connection object is the same instance the session
     * was created with.
     */
    private static Session currentSession(ClientLevel level) {
        Session session = activeSession;
        Minecraft minecraft = Minecraft.getInstance();
        Object connectionIdentity = connectionIdentity(minecraft);
        if (session == null || level == null || minecraft.level != level || minecraft.player == null
                || !minecraft.player.getUUID().equals(session.playerId)
                || session.connectionIdentity != connectionIdentity) {
            return null;
        }
        return session;
    }

    /**
     * Reuses the active session while the player UUID and connection object match; any change,
     * such as a reconnect with a new connection object, yields a new session.
     */
    private static Session ensureSession(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            return null;
        }
        UUID playerId = minecraft.player.getUUID();
        Object connectionIdentity = connectionIdentity(minecraft);
        Session current = activeSession;
        if (current != null && current.playerId.equals(playerId) && current.connectionIdentity == connectionIdentity) {
            return current;
        }
        if (current != null) {
            // The old session's pending samples go to disk before its memory is cleared, since
            // clearTransientState writes nothing.
            current.flushDirty();
            current.clearTransientState();
        }

        String worldHash = stableHash(worldIdentity(minecraft));
        // Storage root is gameDirectory/create_afn/map_atlas/v1/<32-hex world hash>/<player UUID>,
        // so each world and player gets its own atlas directory.
        Path root = minecraft.gameDirectory.toPath().resolve("create_afn")
                .resolve("map_atlas").resolve("v1").resolve(worldHash)
                .resolve(playerId.toString());
        Session replacement = new Session(playerId, worldHash, connectionIdentity, root);
        activeSession = replacement;
        return replacement;
    }

    /**
     * The network connection object serves as identity and is compared by reference; null when
     * there is no connection.
     */
    private static Object connectionIdentity(Minecraft minecraft) {
        return minecraft == null || minecraft.getConnection() == null
                ? null
                : minecraft.getConnection().getConnection();
    }

    /**
     * Builds the text hashed into the world directory, trying in order: the singleplayer world
     * folder's absolute path, its level name if that lookup throws, the server entry's address
     * trimmed and lower-cased, the remote socket address, and finally one fixed string shared by
     * every session matching none of these.
     */
    private static String worldIdentity(Minecraft minecraft) {
        IntegratedServer singleplayer = minecraft.getSingleplayerServer();
        if (singleplayer != null) {
            try {
                return "singleplayer:" + singleplayer.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            } catch (RuntimeException exception) {
                return "singleplayer-name:" + singleplayer.getWorldData().getLevelName();
            }
        }
        ServerData serverData = minecraft.getCurrentServer();
        if (serverData != null && serverData.ip != null && !serverData.ip.isBlank()) {
            return "multiplayer:" + serverData.ip.trim().toLowerCase(Locale.ROOT);
        }
        if (minecraft.getConnection() != null && minecraft.getConnection().getConnection().getRemoteAddress() != null) {
            return "connection:" + minecraft.getConnection().getConnection().getRemoteAddress();
        }
        return "unknown-session";
    }

    /**
     * Keeps the first 16 of SHA-256's 32 bytes and writes them as 32 lowercase hex digits, high
     * nibble first, so equal inputs give equal folder names across runs.
     */
    private static String stableHash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(32);
            for (int index = 0; index < 16; index++) {
                result.append(Character.forDigit((digest[index] >>> 4) & 0xF, 16));
                result.append(Character.forDigit(digest[index] & 0xF, 16));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("JVM lacks SHA-256", impossible);
        }
    }

    /**
     * Walks down from the WORLD_SURFACE heightmap value, clamped into the build range, and keeps
     * the first block whose map color is not NONE, checking at most 13 positions and stopping at
     * the world bottom.
     */
    private static byte samplePackedColor(ClientLevel level, LevelChunk chunk, int blockX, int blockZ,
                                          BlockPos.MutableBlockPos cursor) {
        int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, blockX, blockZ);
        int minimumY = level.getMinBuildHeight();
        int maximumY = level.getMaxBuildHeight() - 1;
        y = Mth.clamp(y, minimumY, maximumY);
        MapColor color = MapColor.NONE;
        for (int depth = 0; depth <= MAX_TRANSPARENT_DESCENT && y >= minimumY; depth++, y--) {
            cursor.set(blockX, y, blockZ);
            BlockState state = chunk.getBlockState(cursor);
            color = state.getMapColor(level, cursor);
            if (color != MapColor.NONE) {
                break;
            }
        }
        // NONE becomes byte 0, the no-sample marker; other colors are stored at NORMAL brightness
        // as an unsigned byte, which is why readers mask with 0xFF.
        return color == MapColor.NONE ? (byte) 0 : color.getPackedId(MapColor.Brightness.NORMAL);
    }

    /**
     * Treats the low byte of the MapColor result as red and bits 16..23 as blue, swapping them
     * into ARGB: 0xFF3366AA becomes 0xFFAA6633.
     */
    private static int packedColorToArgb(byte packed) {
        if (packed == 0) {
            return UNKNOWN_ARGB;
        }
        int abgr = MapColor.getColorFromPackedId(packed & 0xFF);
        int alpha = (abgr >>> 24) & 0xFF;
        int red = abgr & 0xFF;
        int green = (abgr >>> 8) & 0xFF;
        int blue = (abgr >>> 16) & 0xFF;
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Holds all atlas state for one player on one connection. regions and emptyRegions are guarded
     * by synchronizing on the maps themselves, since the disk thread also updates emptyRegions.
     */
    private static final class Session {
        private final UUID playerId;
        private final String worldHash;
        private final Object connectionIdentity;
        private final Path root;
        /**
         * Access-ordered (third argument true), so iteration starts at the least recently touched
         * region; evictOneRegion and trimRegions rely on this to remove old entries first.
         */
        private final LinkedHashMap<RegionKey, RegionState> regions = new LinkedHashMap<>(16, 0.75F, true);
        /**
         * Regions whose file was missing or did not match as a region file; access-ordered so
         * rememberEmptyRegion drops the oldest markers past 4096.
         */
        private final LinkedHashMap<RegionKey, Boolean> emptyRegions = new LinkedHashMap<>(16, 0.75F, true);
        /**
         * candidates is the FIFO queue; queuedCandidates mirrors it for duplicate checks and must
         * stay in step with it; forcedCandidates marks queued keys to resample even when already
         * stored.
         */
        private final ArrayDeque<ChunkKey> candidates = new ArrayDeque<>();
        private final Set<ChunkKey> queuedCandidates = new HashSet<>();
        private final Set<ChunkKey> forcedCandidates = new HashSet<>();
        /**
         * Samples not yet written, keyed by region and local chunk index; flushDirty hands a copy
         * to the disk worker and empties it.
         */
        private final Map<RegionKey, Map<Integer, byte[]>> dirty = new HashMap<>();
        private final AtomicLong version = new AtomicLong();

        /**
         * The chunk being sampled across ticks; null between chunks.
         */
        private ActiveSampler sampler;
        private long tick;
        private long lastFlushTick;
        private int dirtyChunkCount;
        private int remainingRegionLoads = MAX_NEW_REGION_LOADS_PER_TICK;

        /**
         * discoveryIndex walks the spiral from 0 up to (2 * radius + 1)^2; a null
         * discoveryDimension means the next tick starts a new sweep.
         */
        private int discoveryIndex;
        private int discoveryCenterX = Integer.MIN_VALUE;
        private int discoveryCenterZ = Integer.MIN_VALUE;
        private int discoveryRadius;
        private ResourceKey<Level> discoveryDimension;
        private boolean discoveryForceRefresh;

        private Session(UUID playerId, String worldHash, Object connectionIdentity, Path root) {
            this.playerId = playerId;
            this.worldHash = worldHash;
            this.connectionIdentity = connectionIdentity;
            this.root = root;
        }

        private void enqueue(ChunkKey key) {
            enqueue(key, false);
        }

        private void enqueue(ChunkKey key, boolean forceRefresh) {
            if (queuedCandidates.contains(key)) {
                // Already queued: keep its position and only mark it for a forced resample.
                if (forceRefresh) {
                    forcedCandidates.add(key);
                }
                return;
            }
            // Drops the oldest keys from the head, together with their set entries, so the three
            // collections stay consistent.
            while (candidates.size() >= MAX_QUEUED_CHUNKS) {
                ChunkKey removed = candidates.pollFirst();
                if (removed != null) {
                    queuedCandidates.remove(removed);
                    forcedCandidates.remove(removed);
                }
            }
            candidates.addLast(key);
            queuedCandidates.add(key);
            if (forceRefresh) {
                forcedCandidates.add(key);
            }
        }

        /**
         * Resetting discoveryDimension to null makes the next discoverOneLoadedChunk start a fresh
         * sweep around the player in the new dimension.
         */
        private void discardOtherDimensions(ResourceKey<Level> dimension) {
            if (sampler != null && !sampler.key.dimension.equals(dimension)) {
                sampler = null;
            }
            Iterator<ChunkKey> iterator = candidates.iterator();
            while (iterator.hasNext()) {
                ChunkKey key = iterator.next();
                if (!key.dimension.equals(dimension)) {
                    iterator.remove();
                    queuedCandidates.remove(key);
                    forcedCandidates.remove(key);
                }
            }
            if (discoveryDimension != null && !discoveryDimension.equals(dimension)) {
                discoveryDimension = null;
                discoveryCenterX = Integer.MIN_VALUE;
                discoveryCenterZ = Integer.MIN_VALUE;
                discoveryIndex = 0;
                discoveryForceRefresh = false;
            }
        }

        /**
         * Enqueues already-loaded chunks in a bounded outward spiral around the sweep center, a few
         * probes per tick, so large render distances reveal terrain progressively instead of all at once.
         */
        private void discoverOneLoadedChunk(Minecraft minecraft, ClientLevel level) {
            // Starts a sweep only when none exists; after a sweep ends, no new one starts until a
            // refresh request or dimension change, and later chunks arrive through
            // observeChunkLoad.
            if (discoveryDimension == null) {
                beginDiscoverySweep(minecraft, level, false);
            }
            // Example: radius 24 gives side 49 and 2401 positions, which at 8 probes per tick
            // takes 301 ticks.
            int side = discoveryRadius * 2 + 1;
            int total = side * side;
            if (discoveryIndex >= total) {
                return;
            }
            int probes = Math.min(DISCOVERY_PROBES_PER_TICK, total - discoveryIndex);
            while (probes-- > 0) {
                long offset = spiralOffset(discoveryIndex++);
                // Unpacks x from the high 32 bits and z from the low 32 bits.
                int chunkX = discoveryCenterX + (int) (offset >> 32);
                int chunkZ = discoveryCenterZ + (int) offset;
                // Positions without a FULL chunk in the client cache return null and are skipped.
                LevelChunk chunk = level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
                if (chunk != null) {
                    enqueue(new ChunkKey(level.dimension(), chunkX, chunkZ), discoveryForceRefresh);
                }
            }
            // The forced flag covers one sweep only and is cleared once every position has been
            // probed.
            if (discoveryIndex >= total) {
                discoveryForceRefresh = false;
            }
        }

        private void beginDiscoverySweep(Minecraft minecraft, ClientLevel level, boolean forceRefresh) {
            discoveryDimension = level.dimension();
            // Shifting the floored block coordinate right by 4 is floored division by 16: block -1
            // lies in chunk -1.
            discoveryCenterX = Mth.floor(minecraft.player.getX()) >> 4;
            discoveryCenterZ = Mth.floor(minecraft.player.getZ()) >> 4;
            discoveryRadius = discoveryRadius(minecraft.options.renderDistance().get());
            discoveryIndex = 0;
            discoveryForceRefresh = forceRefresh;
        }

        /**
         * Maps a spiral index to an offset packed as x in the high 32 bits and z in the low 32.
         * ring is the square ring holding the index (1..8 is ring 1, 9..24 ring 2), and distance
         * counts back from the ring's last index along its four sides. Traced: index 1 gives
         * distance 7 and offset (1, 0); index 8 gives distance 0 and offset (1, -1).
         */
        private static long spiralOffset(int index) {
            if (index <= 0) {
                return 0L;
            }
            int ring = (int) Math.ceil((Math.sqrt(index + 1.0D) - 1.0D) * 0.5D);
            int side = ring * 2;
            int maximum = (ring * 2 + 1) * (ring * 2 + 1) - 1;
            int distance = maximum - index;
            int x;
            int z;
            if (distance < side) {
                x = ring - distance;
                z = -ring;
            } else if (distance < side * 2) {
                x = -ring;
                z = -ring + (distance - side);
            } else if (distance < side * 3) {
                x = -ring + (distance - side * 2);
                z = ring;
            } else {
                x = ring;
                z = ring - (distance - side * 3);
            }
            // Masks z to 32 bits so a negative z does not sign-extend over x.
            return ((long) x << 32) | (z & 0xFFFF_FFFFL);
        }

        /**
         * A chunk can take several ticks; progress is kept in sampler.cursor and resumes on the
         * next call.
         */
        private void sampleOneLoadedChunk(ClientLevel level) {
            long deadline = System.nanoTime() + MAIN_THREAD_BUDGET_NANOS;
            if (sampler == null) {
                sampler = selectSampler(level);
            }
            if (sampler == null) {
                return;
            }

            LevelChunk chunk = level.getChunkSource().getChunk(sampler.key.chunkX, sampler.key.chunkZ, ChunkStatus.FULL, false);
            // The chunk was unloaded mid-sample; partial bytes are discarded and the key is not
            // requeued.
            if (chunk == null) {
                sampler = null;
                return;
            }

            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            do {
                // Cursor c covers column x = c & 15, z = c >> 4, so byte index x + z * 16 matches
                // the layout colorAt reads.
                int localX = sampler.cursor & 15;
                int localZ = sampler.cursor >>> 4;
                int blockX = sampler.key.chunkX * CHUNK_SIDE + localX;
                int blockZ = sampler.key.chunkZ * CHUNK_SIDE + localZ;
                sampler.packed[sampler.cursor] = samplePackedColor(level, chunk, blockX, blockZ, cursor);
                sampler.cursor++;
            } while (sampler.cursor < BYTES_PER_CHUNK && System.nanoTime() < deadline);

            if (sampler.cursor >= BYTES_PER_CHUNK) {
                completeSample(sampler);
                sampler = null;
            }
        }

        /**
         * Polls at most min(16, queue size) keys, so each key is examined once per tick even when
         * requeued. Keys whose region is unavailable or still loading go back to the tail; stored
         * chunks are dropped unless forced, as are chunks no longer loaded.
         */
        private ActiveSampler selectSampler(ClientLevel level) {
            int probes = Math.min(MAX_REGION_PROBES_PER_TICK, candidates.size());
            while (probes-- > 0) {
                ChunkKey key = candidates.pollFirst();
                if (key == null) {
                    return null;
                }
                queuedCandidates.remove(key);
                // Removing the flag here and passing it back to enqueue keeps it attached to the
                // key across requeues.
                boolean forceRefresh = forcedCandidates.remove(key);
                if (!key.dimension.equals(level.dimension())) {
                    continue;
                }

                // A region that cannot be opened this tick, or is still loading from disk, sends the
                // chunk back to the end of the queue.
                RegionKey regionKey = RegionKey.from(key);
                RegionState region = region(regionKey);
                if (region == null) {
                    enqueue(key, forceRefresh);
                    continue;
                }
                // Waiting for the load matters: checking region.chunks before disk data arrives
                // would resample chunks already stored.
                if (!region.loaded.get()) {
                    enqueue(key, forceRefresh);
                    continue;
                }

                int localIndex = regionKey.localIndex(key.chunkX, key.chunkZ);
                if (!forceRefresh && region.chunks.containsKey(localIndex)) {
                    continue;
                }
                LevelChunk chunk = level.getChunkSource().getChunk(key.chunkX, key.chunkZ, ChunkStatus.FULL, false);
                if (chunk != null) {
                    return new ActiveSampler(key, regionKey, localIndex, forceRefresh);
                }
            }
            return null;
        }

        /**
         * A forced sample replaces stored bytes only when they differ; a normal sample keeps
         * whatever is stored. Both no-change paths return before anything is marked dirty or the
         * version is bumped.
         */
        private void completeSample(ActiveSampler completed) {
            RegionState region = region(completed.regionKey);
            // region() can return null when the load budget is spent or nothing can be evicted;
            // the finished sample is then dropped.
            if (region == null) {
                return;
            }

            if (completed.forceRefresh) {
                byte[] previous = region.chunks.get(completed.localIndex);
                if (Arrays.equals(previous, completed.packed)) {
                    return;
                }
                region.chunks.put(completed.localIndex, completed.packed);
            } else {
                byte[] previous = region.chunks.putIfAbsent(completed.localIndex, completed.packed);
                if (previous != null) {
                    return;
                }
            }
            // The region now holds data, so its empty marker must go, or a later reload would skip
            // the disk read and miss these chunks.
            synchronized (emptyRegions) {
                emptyRegions.remove(completed.regionKey);
            }
            dirty.computeIfAbsent(completed.regionKey, ignored -> new HashMap<>())
                    .put(completed.localIndex, completed.packed);
            // Counts completed samples, not distinct chunks: resampling one chunk before a flush
            // replaces its dirty entry but adds to the count again.
            dirtyChunkCount++;
            version.incrementAndGet();
        }

        /**
         * Example: block (-17, 5) is chunk (-2, 0), region (-1, 0), local chunk index 30, and byte
         * index 15 + 5 * 16 = 95.
         */
        private int colorAt(ResourceKey<Level> dimension, int blockX, int blockZ, int fallbackArgb) {
            int chunkX = Math.floorDiv(blockX, CHUNK_SIDE);
            int chunkZ = Math.floorDiv(blockZ, CHUNK_SIDE);
            RegionKey key = RegionKey.from(dimension, chunkX, chunkZ);
            // Going through region() means a read can create the region, schedule its disk load
            // and spend the tick's load budget, and it refreshes the access tick.
            RegionState region = region(key);
            if (region == null || !region.loaded.get()) {
                return fallbackArgb;
            }
            byte[] colors = region.chunks.get(key.localIndex(chunkX, chunkZ));
            if (colors == null) {
                return fallbackArgb;
            }
            int color = packedColorToArgb(colors[Math.floorMod(blockX, CHUNK_SIDE) + Math.floorMod(blockZ, CHUNK_SIDE) * CHUNK_SIDE]);
            return color == UNKNOWN_ARGB ? fallbackArgb : color;
        }

        /**
         * Creates a missing region only when the per-tick budget allows and there is room or
         * another region can be evicted. A known-empty region is marked loaded at once; otherwise
         * a background load starts and loaded stays false until it ends.
         */
        private RegionState region(RegionKey key) {
            synchronized (regions) {
                RegionState state = regions.get(key);
                if (state == null) {
                    if (remainingRegionLoads <= 0
                            || (regions.size() >= MAX_RESIDENT_REGIONS && !evictOneRegion())) {
                        return null;
                    }
                    state = new RegionState(key, regionPath(key));
                    regions.put(key, state);
                    remainingRegionLoads--;
                    boolean knownEmpty;
                    synchronized (emptyRegions) {
                        knownEmpty = emptyRegions.containsKey(key);
                    }
                    if (knownEmpty) {
                        // Regions already known to have no usable file skip the disk read.
                        state.loaded.set(true);
                    } else {
                        loadRegion(state);
                    }
                }
                // Stamps the current tick so evictOneRegion skips regions used this tick.
                state.lastAccessTick = tick;
                return state;
            }
        }

        /**
         * Each dimension gets a subfolder named by the hash of its id, holding files such as
         * r.-1.0.afnm.
         */
        private Path regionPath(RegionKey key) {
            String dimensionHash = stableHash(key.dimension.location().toString());
            return root.resolve(dimensionHash).resolve("r." + key.regionX + "." + key.regionZ + ".afnm");
        }

        /**
         * Removes the least recently accessed region that is loaded, not loading, without
         * unwritten samples, not touched this tick and not being sampled; returns false when none
         * qualifies. Runs under the regions lock held by region().
         */
        private boolean evictOneRegion() {
            Iterator<Map.Entry<RegionKey, RegionState>> iterator = regions.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<RegionKey, RegionState> entry = iterator.next();
                RegionState state = entry.getValue();
                if (state.loaded.get() && !state.loading.get()
                        && !dirty.containsKey(entry.getKey()) && state.lastAccessTick != tick
                        && (sampler == null || !sampler.regionKey.equals(entry.getKey()))) {
                    iterator.remove();
                    return true;
                }
            }
            return false;
        }

        private void loadRegion(RegionState state) {
            // The compareAndSet lets only one load per RegionState be submitted.
            if (!state.loading.compareAndSet(false, true)) {
                return;
            }
            DISK_WORKER.execute(() -> {
                Map<Integer, byte[]> loaded = new HashMap<>();
                try {
                    // A missing file or one whose length or header does not fit this region is
                    // remembered as empty; an IOException is only logged.
                    if (!readRegion(state, loaded)) {
                        rememberEmptyRegion(state.key);
                    }
                } catch (IOException exception) {
                    DalteDex.LOGGER.warn("Unable to read AFN local map region {}", state.path, exception);
                } finally {
                    state.chunks.putAll(loaded);
                    state.loaded.set(true);
                    state.loading.set(false);
                    // Bumps the version so version() changes once loaded colors become readable.
                    version.incrementAndGet();
                }
            });
        }

        /**
         * Putting an existing key moves it to the newest end; the loop then removes from the
         * oldest end until at most 4096 markers remain.
         */
        private void rememberEmptyRegion(RegionKey key) {
            synchronized (emptyRegions) {
                emptyRegions.put(key, Boolean.TRUE);
                Iterator<RegionKey> iterator = emptyRegions.keySet().iterator();
                while (emptyRegions.size() > MAX_EMPTY_REGION_MARKERS && iterator.hasNext()) {
                    iterator.next();
                    iterator.remove();
                }
            }
        }

        /**
         * Copies each region's pending map so the worker never shares a map that later samples add
         * to, and resets the counter and flush tick before the write is queued.
         */
        private void flushDirty() {
            if (dirtyChunkCount == 0) {
                return;
            }
            Map<RegionKey, Map<Integer, byte[]>> batch = new HashMap<>();
            dirty.forEach((key, chunks) -> batch.put(key, new HashMap<>(chunks)));
            dirty.clear();
            dirtyChunkCount = 0;
            lastFlushTick = tick;
            // Regions are written one after another on the disk thread; a failed region is logged
            // and the rest still run.
            DISK_WORKER.execute(() -> batch.forEach((key, chunks) -> {
                Path path = regionPath(key);
                try {
                    writeRegion(path, key, chunks);
                } catch (IOException exception) {
                    DalteDex.LOGGER.warn("Unable to write AFN local map region {}", path, exception);
                }
            }));
        }

        /**
         * Removes regions oldest-access first while more than 64 are resident, skipping any still
         * loading, holding unwritten samples or being sampled; unlike evictOneRegion it does not
         * skip regions touched this tick.
         */
        private void trimRegions() {
            synchronized (regions) {
                if (regions.size() <= MAX_RESIDENT_REGIONS) {
                    return;
                }
                Iterator<Map.Entry<RegionKey, RegionState>> iterator = regions.entrySet().iterator();
                while (regions.size() > MAX_RESIDENT_REGIONS && iterator.hasNext()) {
                    Map.Entry<RegionKey, RegionState> entry = iterator.next();
                    RegionState state = entry.getValue();
                    if (state.loaded.get() && !state.loading.get()
                            && !dirty.containsKey(entry.getKey())
                            && (sampler == null || !sampler.regionKey.equals(entry.getKey()))) {
                        iterator.remove();
                    }
                }
            }
        }

        /**
         * Drops queued work and resident regions but leaves dirty and its counter alone, so
         * callers flush first.
         */
        private void clearTransientState() {
            sampler = null;
            candidates.clear();
            queuedCandidates.clear();
            forcedCandidates.clear();
            synchronized (regions) {
                regions.clear();
            }
            synchronized (emptyRegions) {
                emptyRegions.clear();
            }
        }
    }

    /**
     * Examples: render distance 12 gives 24, 1 gives 2 from the lower bound, and 40 gives 80,
     * clamped to 64. The long product cannot overflow before the clamp.
     */
    static int discoveryRadius(int renderDistance) {
        long doubled = (long) renderDistance * DISCOVERY_RADIUS_MULTIPLIER;
        return (int) Mth.clamp(doubled, DISCOVERY_RADIUS_MULTIPLIER, MAX_DISCOVERY_RADIUS);
    }

    /**
     * Returns false, meaning treat as empty, for a missing file, a length outside 144..262,288
     * bytes, or a header with the wrong magic, version or region coordinates. Otherwise it reads
     * each chunk whose bitmap bit is set and returns true, even when there are none.
     */
    private static boolean readRegion(RegionState state, Map<Integer, byte[]> destination) throws IOException {
        if (!Files.isRegularFile(state.path)) {
            return false;
        }
        try (RandomAccessFile file = new RandomAccessFile(state.path.toFile(), "r")) {
            if (file.length() < FILE_DATA_OFFSET || file.length() > FILE_MAX_LENGTH) {
                return false;
            }
            if (file.readInt() != FILE_MAGIC || file.readInt() != FILE_VERSION
                    || file.readInt() != state.key.regionX || file.readInt() != state.key.regionZ) {
                return false;
            }
            byte[] bitmap = new byte[FILE_BITMAP_BYTES];
            file.readFully(bitmap);
            for (int index = 0; index < REGION_CHUNK_COUNT; index++) {
                if (!bitmapContains(bitmap, index)) {
                    continue;
                }
                long offset = FILE_DATA_OFFSET + (long) index * BYTES_PER_CHUNK;
                // A set bit whose slot lies past the end of the file is skipped.
                if (offset + BYTES_PER_CHUNK > file.length()) {
                    continue;
                }
                file.seek(offset);
                byte[] packed = new byte[BYTES_PER_CHUNK];
                try {
                    file.readFully(packed);
                    destination.put(index, packed);
                } catch (EOFException ignored) {
                    // A chunk cut short by the end of the file is skipped; the others are kept.
                }
            }
            return true;
        }
    }

    /**
     * Opens or creates the file, keeps or rewrites its header, writes each chunk into its fixed
     * slot, then writes back the merged bitmap and forces content to disk. Entries with an index
     * outside 0..1023 or an array not 256 bytes long are skipped.
     */
    private static void writeRegion(Path path, RegionKey key, Map<Integer, byte[]> chunks) throws IOException {
        if (chunks.isEmpty()) {
            return;
        }
        Files.createDirectories(path.getParent());
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "rw");
             FileChannel channel = file.getChannel()) {
            byte[] bitmap = prepareRegionFile(file, key);
            for (Map.Entry<Integer, byte[]> entry : chunks.entrySet()) {
                int index = entry.getKey();
                byte[] colors = entry.getValue();
                if (index < 0 || index >= REGION_CHUNK_COUNT || colors == null || colors.length != BYTES_PER_CHUNK) {
                    continue;
                }
                ByteBuffer data = ByteBuffer.wrap(colors);
                // Slot offset for index 33 is 144 + 33 * 256 = 8592; writing a high index extends
                // the file past any unwritten slots before it.
                channel.position(FILE_DATA_OFFSET + (long) index * BYTES_PER_CHUNK);
                // FileChannel.write may write fewer bytes than remain, so it loops until the
                // buffer is empty.
                while (data.hasRemaining()) {
                    channel.write(data);
                }
                // Index 33 sets bit 1 of bitmap byte 4.
                bitmap[index >>> 3] |= (byte) (1 << (index & 7));
            }
            // The bitmap goes after all chunk bytes, so in this call a bit is written only after
            // its slot.
            channel.position(FILE_FIXED_HEADER_BYTES);
            ByteBuffer bits = ByteBuffer.wrap(bitmap);
            while (bits.hasRemaining()) {
                channel.write(bits);
            }
            channel.force(false);
        }
    }

    /**
     * Keeps a file whose length and header match this region and returns its bitmap, read from
     * just after the 16 header bytes. Otherwise it truncates the file and writes a fresh header
     * with an empty bitmap, discarding the earlier contents.
     */
    private static byte[] prepareRegionFile(RandomAccessFile file, RegionKey key) throws IOException {
        byte[] bitmap = new byte[FILE_BITMAP_BYTES];
        boolean valid = file.length() >= FILE_DATA_OFFSET && file.length() <= FILE_MAX_LENGTH;
        if (valid) {
            file.seek(0L);
            valid = file.readInt() == FILE_MAGIC && file.readInt() == FILE_VERSION
                    && file.readInt() == key.regionX && file.readInt() == key.regionZ;
        }
        if (!valid) {
            file.setLength(0L);
            file.seek(0L);
            file.writeInt(FILE_MAGIC);
            file.writeInt(FILE_VERSION);
            file.writeInt(key.regionX);
            file.writeInt(key.regionZ);
            file.write(bitmap);
        } else {
            file.readFully(bitmap);
        }
        return bitmap;
    }

    /**
     * Bit index & 7 of byte index >>> 3, lowest bit first: index 9 is bit 1 of byte 1.
     */
    private static boolean bitmapContains(byte[] bitmap, int index) {
        return (bitmap[index >>> 3] & (1 << (index & 7))) != 0;
    }

    /**
     * Record equality on dimension and coordinates lets the queue's sets detect duplicates.
     */
    private record ChunkKey(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
    }

    private record RegionKey(ResourceKey<Level> dimension, int regionX, int regionZ) {
        private static RegionKey from(ChunkKey key) {
            return from(key.dimension, key.chunkX, key.chunkZ);
        }

        private static RegionKey from(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
            return new RegionKey(dimension, Math.floorDiv(chunkX, REGION_CHUNKS), Math.floorDiv(chunkZ, REGION_CHUNKS));
        }

        /**
         * Row-major index inside the region, 0..1023: chunk (-1, 33) lies in region (-1, 1) at
         * index 31 + 1 * 32 = 63.
         */
        private int localIndex(int chunkX, int chunkZ) {
            return Math.floorMod(chunkX, REGION_CHUNKS) + Math.floorMod(chunkZ, REGION_CHUNKS) * REGION_CHUNKS;
        }
    }

    /**
     * chunks is a concurrent map because the disk thread fills it while other threads read and
     * write it; loading and loaded are the flags that region(), selectSampler and eviction check.
     */
    private static final class RegionState {
        private final RegionKey key;
        private final Path path;
        private final ConcurrentHashMap<Integer, byte[]> chunks = new ConcurrentHashMap<>();
        private final AtomicBoolean loading = new AtomicBoolean();
        private final AtomicBoolean loaded = new AtomicBoolean();
        private volatile long lastAccessTick;

        private RegionState(RegionKey key, Path path) {
            this.key = key;
            this.path = path;
        }
    }

    /**
     * cursor counts finished columns from 0 to 256, and packed fills in that order; forceRefresh
     * carries the queue's flag through to completeSample.
     */
    private static final class ActiveSampler {
        private final ChunkKey key;
        private final RegionKey regionKey;
        private final int localIndex;
        private final byte[] packed = new byte[BYTES_PER_CHUNK];
        private final boolean forceRefresh;
        private int cursor;

        private ActiveSampler(ChunkKey key, RegionKey regionKey, int localIndex, boolean forceRefresh) {
            this.key = key;
            this.regionKey = regionKey;
            this.localIndex = localIndex;
            this.forceRefresh = forceRefresh;
        }
    }
}
