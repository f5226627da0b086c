/*
 * Turns FTB Chunks' per-region map images into an ARGB lookup by block position, using reflection
 * plus a mixin interface on FTB's region class. colorAt registers each 512-block region it touches
 * as a placeholder and returns the fallback until pixels arrive. tick then finds due placeholders
 * in FTB's region map, under FTB's own lock, and copies their image pixels whenever the region
 * object or its revision changes. A change of level, FTB manager or pixels bumps a shared version
 * counter so consumers can redraw. Every reflective failure becomes null or a no-op, so a missing
 * or changed FTB turns the adapter off.
 */
package com.daltedex.client.map;

import com.daltedex.mixin.compat.ftb.FtbMixinGate;
import com.mojang.blaze3d.platform.NativeImage;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.ModList;

/**
 * FTB Chunks compatibility adapter. Reads FTB Chunks' cached region images
 * through reflection, so the optional mod never becomes a hard dependency.
 */
public final class FtbChunksTerrain {
    private static final int REGION_BITS = 9;
    /**
     * 1 << 9 gives regions 512 blocks on a side, so one region image holds 262,144 pixels.
     */
    private static final int REGION_SIZE = 1 << REGION_BITS;
    private static final int MAX_REGIONS = 24;
    private static final int MAX_CHECKS_PER_TICK = 2;
    private static final int REGION_RECHECK_TICKS = 12;
    /**
     * Regions are dropped after this many game ticks with no colour or version query.
     */
    private static final int UNUSED_TICKS = 120;

    /**
     * Access-ordered map, so pollFirstEntry removes the least recently read region. Eviction is
     * what keeps the cache at 24 images at most.
     */
    private static final LinkedHashMap<Long, Region> REGIONS = new LinkedHashMap<>(32, 0.75f, true);
    private static WeakReference<ClientLevel> level = new WeakReference<>(null);
    private static WeakReference<Object> manager = new WeakReference<>(null);
    private static long version;
    private static long lastDemand;

    private FtbChunksTerrain() {}

    public static boolean available() {
        return FtbMixinGate.terrainSupported() && ModList.get().isLoaded("ftbchunks")
                && Access.INSTANCE != null;
    }

    public static boolean sessionAvailable() {
        // True only after a tick has found a live FTB manager. reset clears the manager, so this
        // stays false until the next tick after a level change.
        return manager.get() != null;
    }

    public static long version(ClientLevel current) {
        // A level that is not being tracked gets 0. The call also counts as demand, which keeps
        // cached regions from expiring.
        if (current != level.get()) return 0;
        if (current != null) lastDemand = current.getGameTime();
        return version;
    }

    public static int colorAt(ClientLevel current, int x, int z, int fallback) {
        if (current == null || manager.get() == null) return fallback;
        // A different level resets the cache and clears the manager. This call then has no source
        // and returns the fallback, and later calls do too until tick finds the manager again.
        if (level.get() != current) reset(current);
        // The shifts floor negative coordinates, so x = -1 falls in region -1 rather than 0. The
        // region coordinates are packed with ChunkPos's long encoding.
        long key = ChunkPos.asLong(x >> REGION_BITS, z >> REGION_BITS);
        Region region = REGIONS.get(key);
        if (region == null) {
            // Makes room before adding a placeholder, so the map never grows past MAX_REGIONS.
            if (REGIONS.size() >= MAX_REGIONS) REGIONS.pollFirstEntry();
            region = new Region();
            REGIONS.put(key, region);
        }
        lastDemand = current.getGameTime();
        if (region.argb == null) return fallback;
        // The low 9 bits give the position inside the region, stored row by row. Block (-1, 513)
        // reads row 1, column 511.
        int color = region.argb[((z & (REGION_SIZE - 1)) * REGION_SIZE)
                + (x & (REGION_SIZE - 1))];
        // A pixel with zero alpha means FTB has drawn nothing there.
        return color >>> 24 == 0 ? fallback : color;
    }

    public static void tick(ClientLevel current) {
        if (current != level.get()) reset(current);
        if (current == null || !available()) return;

        Access access = Access.INSTANCE;
        Object nativeManager = access.currentManager();
        // When FTB swaps its manager, all cached images belong to the old one and are dropped.
        if (nativeManager != manager.get()) {
            manager = new WeakReference<>(nativeManager);
            REGIONS.clear();
            version++;
        }
        if (nativeManager == null || REGIONS.isEmpty()) return;
        long now = current.getGameTime();
        // Clearing here does not bump the version. Stale regions just get placeholders again on
        // the next colorAt.
        if (now - lastDemand > UNUSED_TICKS) {
            REGIONS.clear();
            return;
        }

        // At most two due regions are read per tick. Regions that are not yet due are skipped
        // without using up the budget.
        int remaining = MAX_CHECKS_PER_TICK;
        for (Map.Entry<Long, Region> entry : REGIONS.entrySet()) {
            Region region = entry.getValue();
            if (now < region.nextCheck) continue;
            // The next check is set before the lookup, so a region FTB does not have yet is
            // retried after 12 ticks rather than every tick.
            region.nextCheck = now + REGION_RECHECK_TICKS;
            Object nativeRegion = access.find(nativeManager, current,
                    ChunkPos.getX(entry.getKey()), ChunkPos.getZ(entry.getKey()));
            if (nativeRegion instanceof RegionImage image) {
                // Asks FTB to render the region image; pixels are copied only
                // when the region or its revision changes.
                access.requestImage(nativeRegion);
                long revision = image.afnImageRevision();
                if (region.owner.get() != nativeRegion || region.revision != revision) {
                    Snapshot snapshot = access.snapshot(nativeManager, image);
                    if (snapshot != null) {
                        region.owner = new WeakReference<>(nativeRegion);
                        region.argb = snapshot.argb();
                        region.revision = snapshot.revision();
                        version++;
                    }
                }
            }
            if (--remaining == 0) break;
        }
    }

    public static void refresh(ClientLevel current) {
        if (current != level.get()) reset(current);
        // Makes every cached region due at once. The per-tick budget still spreads the reads over
        // several ticks.
        REGIONS.values().forEach(region -> region.nextCheck = Long.MIN_VALUE);
    }

    public static void clear() {
        reset(null);
    }

    private static void reset(ClientLevel current) {
        level = new WeakReference<>(current);
        manager.clear();
        REGIONS.clear();
        // Starting the idle timer at the current game time gives the new level a full 120 ticks
        // before cached regions expire.
        lastDemand = current == null ? 0 : current.getGameTime();
        version++;
    }

    /** Mixed into FTB Chunks' MapRegion. */
    public interface RegionImage {
        NativeImage afnReadyImage();
        long afnImageRevision();
    }

    private static final class Region {
        /**
         * Region starts due at once, with revision -1 and no owner, so the first snapshot that
         * succeeds is always stored.
         */
        long nextCheck = Long.MIN_VALUE;
        long revision = -1;
        WeakReference<Object> owner = new WeakReference<>(null);
        int[] argb;
    }

    private record Snapshot(long revision, int[] argb) {}

    private record Access(Method instance, Method dimension, Method regions, Method coordinate,
                          Method renderedImage, Field lock) {
        /**
         * Resolved once, when the class first loads. A null result makes available() false, and
         * tick then never uses it.
         */
        static final Access INSTANCE = discover();

        private static Access discover() {
            try {
                Class<?> manager = Class.forName("dev.ftb.mods.ftbchunks.client.map.MapManager",
                        false, FtbChunksTerrain.class.getClassLoader());
                Method findDimension = manager.getMethod("getDimension", ResourceKey.class);
                Method readRegions = findDimension.getReturnType().getMethod("getRegions");
                Class<?> xz = Class.forName("dev.ftb.mods.ftblibrary.math.XZ", false,
                        FtbChunksTerrain.class.getClassLoader());
                Class<?> region = Class.forName("dev.ftb.mods.ftbchunks.client.map.MapRegion",
                        false, FtbChunksTerrain.class.getClassLoader());
                // Lookups use getInstance, getDimension(ResourceKey), getRegions, XZ.of,
                // MapRegion.getRenderedMapImage and the manager's public lock field. If any one is
                // missing, discovery fails as a whole.
                return new Access(manager.getMethod("getInstance"), findDimension, readRegions,
                        xz.getMethod("of", int.class, int.class),
                        region.getMethod("getRenderedMapImage"), manager.getField("lock"));
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                return null;
            }
        }

        Object currentManager() {
            try {
                // getInstance returns an Optional; an empty one means FTB has no map session right
                // now.
                return ((Optional<?>) instance.invoke(null)).orElse(null);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                return null;
            }
        }

        Object find(Object manager, ClientLevel level, int x, int z) {
            try {
                // Holds FTB's manager lock so the dimension's region map is not read while FTB is
                // changing it.
                synchronized (lock.get(manager)) {
                    Object dim = dimension.invoke(manager, level.dimension());
                    return ((Map<?, ?>) regions.invoke(dim)).get(coordinate.invoke(null, x, z));
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                return null;
            }
        }

        Snapshot snapshot(Object manager, RegionImage view) {
            try {
                synchronized (lock.get(manager)) {
                    // Reads the image and its revision under the same lock, so the stored revision
                    // matches the copied pixels. Any image that is not exactly 512 by 512 is
                    // rejected.
                    NativeImage image = view.afnReadyImage();
                    if (image == null || image.getWidth() != REGION_SIZE
                            || image.getHeight() != REGION_SIZE) return null;
                    return new Snapshot(view.afnImageRevision(), image.makePixelArray());
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                return null;
            }
        }

        void requestImage(Object region) {
            try {
                // Only asks FTB to produce the rendered image; the result is not used here, and
                // any failure is ignored.
                renderedImage.invoke(region);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            }
        }
    }
}
