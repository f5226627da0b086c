/*
 * Chooses one terrain provider for the bridge map each time it is asked, and sends every colour,
 * crop, version and GPU-tile query either to that provider or to a drawn grid. The choice combines
 * a caller mask, the remote config switches and runtime availability: Xaero needs its mod loaded,
 * and FTB needs a live FTB session. Xaero and AFN each keep their caches live while they are
 * selected or were asked for within the last 100 game ticks. clientTick releases them once neither
 * holds. logout drops all cached state and demand windows, so the next level starts from nothing.
 */
package com.daltedex.client.map;

import com.daltedex.bridge.BridgeMapGeometry;
import com.daltedex.remote.AFNRemoteConfig;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.ModList;

/**
 * Live terrain visual layer. Remote configuration enables the sources; the
 * first enabled and available one wins in Xaero -> FTB -> AFN atlas -> grid order.
 */
public final class BridgeMapTerrainSource {
    /**
     * Mod id checked in ModList, once, by SelectionHolder.
     */
    private static final String XAERO_WORLD_MAP_MOD_ID = "xaeroworldmap";
    /** Ticks a source stays live after its most recent request. */
    private static final int AFN_DEMAND_GRACE_TICKS = 100;

    private static final int GRID_BACKGROUND = 0xFF26342D;
    private static final int GRID_MAJOR = 0xFF5D7763;
    private static final int GRID_MINOR = 0xFF3B5145;

    public enum Source { XAERO, FTB, AFN, GRID }
    /**
     * Level and last live game tick of the AFN demand window. The reference is weak so the window
     * never keeps an old level in memory. Long.MIN_VALUE means no window is open.
     */
    private static WeakReference<ClientLevel> afnDemandLevel = new WeakReference<>(null);
    private static long afnDemandUntil = Long.MIN_VALUE;
    /**
     * Same demand window for Xaero. It is filled by requestXaero and uses the same grace length as
     * AFN.
     */
    private static WeakReference<ClientLevel> xaeroDemandLevel = new WeakReference<>(null);
    private static long xaeroDemandUntil = Long.MIN_VALUE;
    /** Whether each source's caches are currently live, so they can be released
     *  once the source is neither selected nor recently requested. */
    private static boolean afnActive;
    private static boolean xaeroActive;
    private BridgeMapTerrainSource() {}

    public static boolean usesXaeroWorldMap() {
        return selectedSource() == Source.XAERO;
    }

    public static boolean usesAfnMap() {
        return selectedSource() == Source.AFN;
    }

    public static boolean xaeroAvailable() {
        return SelectionHolder.XAERO_WORLD_MAP;
    }

    public static Source selectedSource() {
        // 0x400007 has every documented mask bit set, so all three sources may be chosen.
        return selectedSource(0x400007);
    }

    /** Mask bits: 4 = Xaero, 0x400000 = FTB, 2 = AFN atlas. */
    public static Source selectedSource(int allowedSources) {
        // A mask bit only permits a source. The remote config switch must also be on, and select
        // still checks whether the source is available.
        return select(
                (allowedSources & 4) != 0 && AFNRemoteConfig.mapSourceXaeroEnabled(),
                (allowedSources & 0x400000) != 0
                        && AFNRemoteConfig.mapSourceFtbEnabled(),
                (allowedSources & 2) != 0
                        && AFNRemoteConfig.mapSourceAfnEnabled());
    }

    /**
     * Tests the sources in a fixed order and returns the first one that is both enabled and
     * available. Xaero needs its mod loaded and FTB needs a live session. AFN needs only its
     * switch, and GRID is the result when none qualify.
     */
    private static Source select(boolean xaeroEnabled, boolean ftbEnabled, boolean afnEnabled) {
        if (xaeroEnabled && SelectionHolder.XAERO_WORLD_MAP) return Source.XAERO;
        if (ftbEnabled && FtbChunksTerrain.sessionAvailable()) return Source.FTB;
        if (afnEnabled) return Source.AFN;
        return Source.GRID;
    }

    /** Fallback starts after the given source in Xaero -> FTB -> AFN -> grid order. */
    public static Source fallbackAfter(Source source) {
        // XAERO retries with the FTB and AFN bits, FTB retries with the AFN bit only, and AFN or
        // GRID go straight to the grid. For example, if Xaero is selected but fails, and FTB has
        // no session, the result is AFN when its switch is on.
        return switch (source) {
            case XAERO -> selectedSource(0x400002);
            case FTB -> selectedSource(2);
            default -> Source.GRID;
        };
    }

    public static void observeChunkLoad(ClientLevel level, ChunkPos chunkPos) {
        // Chunk loads reach the AFN atlas only while AFN is wanted. They also mark it active, so
        // the next idle tick will release it.
        if (usesAfnMap() || afnDemanded(level)) {
            afnActive = true;
            BridgeLocalMapAtlas.observeChunkLoad(level, chunkPos);
        }
    }

    public static void clientTick(Minecraft minecraft) {
        if (minecraft == null) return;
        // FTB is ticked every frame, whatever the selection. It does its own level and demand
        // tracking, so this is safe even when FTB is not in use.
        FtbChunksTerrain.tick(minecraft.level);

        boolean wantXaero = usesXaeroWorldMap() || xaeroDemanded(minecraft.level);
        if (wantXaero) {
            xaeroActive = true;
            XaeroWorldMapTerrain.clientTick(minecraft);
            XaeroWorldMapGpuTiles.clientTick(minecraft);
        } else if (xaeroActive) {
            XaeroWorldMapGpuTiles.logout();
            XaeroWorldMapTerrain.logout();
            xaeroActive = false;
        }

        boolean wantAfn = usesAfnMap() || afnDemanded(minecraft.level);
        if (wantAfn) {
            afnActive = true;
            BridgeLocalMapAtlas.clientTick(minecraft);
        } else if (afnActive) {
            BridgeLocalMapAtlas.logout();
            afnActive = false;
        }
    }

    /**
     * Open only for the same level object that made the request, and inclusive of the end tick. A
     * request at game time 1000 keeps the source live through tick 1100.
     */
    private static boolean afnDemanded(ClientLevel level) {
        return level != null && afnDemandLevel.get() == level
                && level.getGameTime() <= afnDemandUntil;
    }

    private static void requestAfn(ClientLevel level) {
        if (level == null) return;
        // A new reference is made only when the level changes. Every call still pushes the end of
        // the window forward.
        if (afnDemandLevel.get() != level) afnDemandLevel = new WeakReference<>(level);
        afnDemandUntil = level.getGameTime() + AFN_DEMAND_GRACE_TICKS;
    }

    private static boolean xaeroDemanded(ClientLevel level) {
        return level != null && xaeroDemandLevel.get() == level
                && level.getGameTime() <= xaeroDemandUntil;
    }

    private static void requestXaero(ClientLevel level) {
        if (level == null) return;
        if (xaeroDemandLevel.get() != level) {
            xaeroDemandLevel = new WeakReference<>(level);
        }
        // Xaero reuses the AFN grace length, so both windows last 100 ticks.
        xaeroDemandUntil = level.getGameTime() + AFN_DEMAND_GRACE_TICKS;
    }

    /**
     * Explicit manual refresh of the given source, keeping it live for the
     * grace period even when it is not the selected one.
     */
    public static void requestOneShotRefresh(Minecraft minecraft) {
        requestOneShotRefresh(minecraft, selectedSource());
    }

    /**
     * Requesting with a null Minecraft opens no window, because the request methods return at once
     * on a null level. Xaero and AFN are still marked active and asked to refresh. FTB is skipped
     * entirely without a client.
     */
    public static void requestOneShotRefresh(Minecraft minecraft, Source source) {
        if (source == Source.XAERO) {
            requestXaero(minecraft == null ? null : minecraft.level);
            xaeroActive = true;
            XaeroWorldMapTerrain.requestOneShotRefresh(minecraft);
        } else if (source == Source.AFN) {
            requestAfn(minecraft == null ? null : minecraft.level);
            afnActive = true;
            BridgeLocalMapAtlas.requestOneShotRefresh(minecraft);
        } else if (source == Source.FTB && minecraft != null) {
            FtbChunksTerrain.refresh(minecraft.level);
        }
    }

    public static void logout() {
        FtbChunksTerrain.clear();
        if (xaeroActive) {
            XaeroWorldMapGpuTiles.logout();
            XaeroWorldMapTerrain.logout();
        }
        if (afnActive) BridgeLocalMapAtlas.logout();
        xaeroActive = false;
        afnActive = false;
        // The demand references are cleared in place and their end ticks reset. After this, no
        // level passes the demanded checks until a new request is made.
        afnDemandLevel.clear();
        afnDemandUntil = Long.MIN_VALUE;
        xaeroDemandLevel.clear();
        xaeroDemandUntil = Long.MIN_VALUE;
    }

    /**
     * Returns the Xaero GPU tiles for the viewport; other sources report
     * {@link GpuTileStatus#UNAVAILABLE}.
     */
    public static GpuTileFrame visibleGpuTiles(ClientLevel level,
            BridgeMapGeometry.Viewport viewport) {
        return visibleGpuTiles(level, viewport, selectedSource());
    }

    public static GpuTileFrame visibleGpuTiles(ClientLevel level,
            BridgeMapGeometry.Viewport viewport, Source source) {
        // A tile request counts as Xaero demand, which keeps its caches alive while only the GPU
        // route is being drawn.
        if (source == Source.XAERO) requestXaero(level);
        return source == Source.XAERO
                ? XaeroWorldMapGpuTiles.visibleTiles(level, viewport)
                : GpuTileFrame.unavailable();
    }

    public static long version(ClientLevel level) {
        return version(level, selectedSource());
    }

    /**
     * Asking for a version also counts as demand for Xaero or AFN. Polling the version is
     * therefore enough to keep a source's cache live.
     */
    public static long version(ClientLevel level, Source source) {
        if (source == Source.XAERO) {
            requestXaero(level);
        } else if (source == Source.AFN) {
            requestAfn(level);
        }
        long providerVersion = switch (source) {
            case XAERO -> XaeroWorldMapTerrain.version(level);
            case FTB -> FtbChunksTerrain.version(level);
            case AFN -> BridgeLocalMapAtlas.version(level);
            case GRID -> 0;
        };
        // Include the source itself in the top bits so switching sources changes the version.
        return providerVersion + ((long) source.ordinal() << 60);
    }

    public static void beginSamplePass(ClientLevel level) {
        beginSamplePass(level, selectedSource());
    }

    public static void beginSamplePass(ClientLevel level, Source source) {
        if (source == Source.XAERO) {
            requestXaero(level);
            xaeroActive = true;
            // Only Xaero has a sample-pass concept. For AFN, the call just opens the demand
            // window.
            XaeroWorldMapTerrain.beginSamplePass(level);
        } else if (source == Source.AFN) {
            requestAfn(level);
        }
    }

    public static void beginLargeBridgeSample(ClientLevel level) {
        beginLargeBridgeSample(level, selectedSource());
    }

    public static void beginLargeBridgeSample(ClientLevel level, Source source) {
        if (source == Source.XAERO) {
            requestXaero(level);
            xaeroActive = true;
            XaeroWorldMapTerrain.beginLargeBridgeSample(level);
        } else if (source == Source.AFN) {
            requestAfn(level);
        }
    }

    public static boolean samplePassComplete(ClientLevel level) {
        return samplePassComplete(level, selectedSource());
    }

    public static boolean samplePassComplete(ClientLevel level, Source source) {
        // Sources other than Xaero never wait, so they always report the pass as complete.
        return source != Source.XAERO || XaeroWorldMapTerrain.samplePassComplete(level);
    }

    public static int colorAt(ClientLevel level, int blockX, int blockZ,
            double worldUnitsPerPixel, int fallbackArgb) {
        return colorAt(level, blockX, blockZ, worldUnitsPerPixel, fallbackArgb,
                selectedSource());
    }

    public static int colorAt(ClientLevel level, int blockX, int blockZ,
            double worldUnitsPerPixel, int fallbackArgb, Source source) {
        return switch (source) {
            case XAERO -> XaeroWorldMapTerrain.colorAt(
                    level, blockX, blockZ, worldUnitsPerPixel, fallbackArgb);
            case FTB -> FtbChunksTerrain.colorAt(level, blockX, blockZ, fallbackArgb);
            case AFN -> BridgeLocalMapAtlas.colorAt(level, blockX, blockZ, fallbackArgb);
            // Grid colours are computed from the block coordinates alone; the level and fallback
            // are not used.
            case GRID -> gridColor(blockX, blockZ, worldUnitsPerPixel);
        };
    }

    public static Crop crop(ClientLevel level, double centerX, double centerZ,
            double worldPerPixelX, double worldPerPixelZ, int width, int height,
            int fallbackArgb) {
        return crop(level, centerX, centerZ, worldPerPixelX, worldPerPixelZ, width, height,
                fallbackArgb, selectedSource());
    }

    public static Crop crop(ClientLevel level, double centerX, double centerZ,
            double worldPerPixelX, double worldPerPixelZ, int width, int height,
            int fallbackArgb, Source source) {
        switch (source) {
            case XAERO -> {
                XaeroWorldMapTerrain.Crop terrain = XaeroWorldMapTerrain.crop(level, centerX, centerZ,
                        worldPerPixelX, worldPerPixelZ, width, height, fallbackArgb);
                return new Crop(terrain.width(), terrain.height(), terrain.copyArgb(),
                        terrain.knownPixels(), terrain.version());
            }
            case FTB -> {
                int[] pixels = new int[width * height];
                int known = 0;
                for (int y = 0; y < height; y++) {
                    // Pixel centres are spread symmetrically around the centre. For height 4, the
                    // rows land at offsets -1.5, -0.5, 0.5 and 1.5 times worldPerPixelZ, and are
                    // then floored to a block.
                    int z = (int) Math.floor(centerZ + (y - (height - 1) * 0.5) * worldPerPixelZ);
                    for (int x = 0; x < width; x++) {
                        int bx = (int) Math.floor(centerX
                                + (x - (width - 1) * 0.5) * worldPerPixelX);
                        // Passing 0 as the fallback lets a result of 0 mean "not loaded". Such
                        // pixels get the caller's fallback and are left out of the known count.
                        int color = FtbChunksTerrain.colorAt(level, bx, z, 0);
                        pixels[y * width + x] = color == 0 ? fallbackArgb : color;
                        if (color != 0) known++;
                    }
                }
                // FTB has no crop version of its own, so the combined source version is used.
                return new Crop(width, height, pixels, known, version(level, source));
            }
            case AFN -> {
                BridgeLocalMapAtlas.Crop atlas = BridgeLocalMapAtlas.crop(level, centerX, centerZ,
                        worldPerPixelX, worldPerPixelZ, width, height, fallbackArgb);
                return new Crop(atlas.width(), atlas.height(), atlas.copyArgb(),
                        atlas.knownPixels(), atlas.version());
            }
            // Every grid pixel counts as known. Version 0 is used here, not the version() value
            // for GRID.
            case GRID -> {
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    double z = centerZ + (y - (height - 1) * 0.5) * worldPerPixelZ;
                    for (int x = 0; x < width; x++) {
                        double worldX = centerX + (x - (width - 1) * 0.5) * worldPerPixelX;
                        pixels[y * width + x] = gridColor(
                                worldX, z, Math.max(worldPerPixelX, worldPerPixelZ));
                    }
                }
                return new Crop(width, height, pixels, width * height, 0);
            }
        }
        // Reached only if a new enum constant is added without its own case.
        throw new IllegalStateException("Unknown bridge terrain source");
    }

    /**
     * Lines widen with zoom. At 1 unit per pixel, minor lines fall every 16 blocks and major lines
     * every 64, within 0.5 and 1 block. At 4 units per pixel, the spacing is 32 and 128, and the
     * thresholds stay at 0.5 and 1. Non-finite input draws background.
     */
    private static int gridColor(double worldX, double worldZ, double worldUnitsPerPixel) {
        if (!Double.isFinite(worldX) || !Double.isFinite(worldZ)) return GRID_BACKGROUND;
        double spacing = Math.max(16.0, worldUnitsPerPixel * 8.0);
        double majorSpacing = spacing * 4.0;
        double majorDistance = distanceToGrid(worldX, worldZ, majorSpacing);
        if (majorDistance <= Math.max(1.0, worldUnitsPerPixel * 0.22)) return GRID_MAJOR;
        double minorDistance = distanceToGrid(worldX, worldZ, spacing);
        return minorDistance <= Math.max(0.5, worldUnitsPerPixel * 0.12)
                ? GRID_MINOR : GRID_BACKGROUND;
    }

    private static double distanceToGrid(double x, double z, double spacing) {
        // rint snaps to the nearest multiple of the spacing. For x = 70 and spacing 64, rint(1.09)
        // = 1, so dx = 6. Taking the smaller of dx and dz means a pixel close to either axis line
        // counts.
        double dx = Math.abs(x - Math.rint(x / spacing) * spacing);
        double dz = Math.abs(z - Math.rint(z / spacing) * spacing);
        return Math.min(dx, dz);
    }

    /** Holder defers the ModList lookup until the Xaero check is first needed. */
    private static final class SelectionHolder {
        private static final boolean XAERO_WORLD_MAP = ModList.get().isLoaded(XAERO_WORLD_MAP_MOD_ID);
    }

    /**
     * Holds a copy of the pixels: the constructor clones the input, and both accessors clone
     * again. Callers can therefore never change the stored array. The array must hold exactly
     * width·height pixels.
     */
    public record Crop(int width, int height, int[] argb, int knownPixels, long version) {
        public Crop {
            if (width <= 0 || height <= 0 || argb == null || argb.length != width * height)
                throw new IllegalArgumentException("Invalid bridge terrain crop");
            argb = argb.clone();
        }

        @Override public int[] argb() { return argb.clone(); }

        public int[] copyArgb() { return argb.clone(); }

        /**
         * Every pixel is set to the fallback and the known count is 0. A width or height of zero
         * or less is rejected by the constructor.
         */
        public static Crop empty(int width, int height, int fallbackArgb, long version) {
            int[] pixels = new int[width * height];
            Arrays.fill(pixels, fallbackArgb);
            return new Crop(width, height, pixels, 0, version);
        }
    }

    /** Whether the Xaero GPU route fully covers a frame or can still be prepared. */
    public enum GpuTileStatus { READY, LOADING, UNSUITABLE, UNAVAILABLE }

    /** A texture-backed tile covering a world-space rectangle. */
    public record GpuTile(ResourceLocation texture,
                          long worldMinX, long worldMinZ,
                          long worldMaxX, long worldMaxZ,
                          int pixelSide, int lod, long contentRevision) {
        /**
         * The tile must cover a non-empty world rectangle, with max strictly greater than min on
         * both axes. It also needs a texture, a positive pixel side and an lod of 0 or more.
         */
        public GpuTile {
            if (texture == null || worldMaxX <= worldMinX || worldMaxZ <= worldMinZ
                    || pixelSide <= 0 || lod < 0)
                throw new IllegalArgumentException("Invalid bridge GPU tile");
        }
    }

    public record GpuTileFrame(GpuTileStatus status, int lod, int expectedTileCount,
                               List<GpuTile> tiles) {
        public GpuTileFrame {
            if (status == null || expectedTileCount < 0 || tiles == null)
                throw new IllegalArgumentException("Invalid bridge GPU tile frame");
            // List.copyOf gives an unmodifiable snapshot and throws on null elements.
            tiles = List.copyOf(tiles);
        }

        public boolean ready() { return status == GpuTileStatus.READY; }

        /** LOADING still counts as suitable; only UNSUITABLE and UNAVAILABLE do not. */
        public boolean suitable() {
            return status == GpuTileStatus.READY || status == GpuTileStatus.LOADING;
        }

        public static GpuTileFrame unavailable() {
            // Both factory frames carry no tiles, expect none and use lod 0; only the status
            // differs.
            return new GpuTileFrame(GpuTileStatus.UNAVAILABLE, 0, 0, List.of());
        }

        public static GpuTileFrame unsuitable() {
            return new GpuTileFrame(GpuTileStatus.UNSUITABLE, 0, 0, List.of());
        }
    }
}
