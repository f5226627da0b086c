/*
 * Reaches the optional NetMusic mod only through reflection, so this class loads and runs whether
 * or not that mod is present. available() checks the mod list and then calls resolve(), which
 * looks up the megaphone class and its members once; the util class and the config class are then
 * looked up separately, and either may be missing without affecting the other. The megaphone
 * wrappers read static Method fields that stay null until resolve() has run, and while they are
 * null those wrappers return "", 0, false or null, or do nothing. Music player queries are passed
 * to NetMusicPlayerReadout and do not depend on resolve().
 */
package com.daltedex.compat.netmusic;

import com.daltedex.DalteDex;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.ModList;

/**
 * Reflection bridge to the optional NetMusic mod. All megaphone access is
 * resolved lazily, by class name, and degrades to defaults when it is missing.
 */
public final class NetMusicCompat {
    private static final String MEGAPHONE_CLASS =
            "com.github.tartaricacid.netmusic.tileentity.TileEntityBigMegaphone";
    private static final String UTIL_CLASS =
            "com.github.tartaricacid.netmusic.util.BigMegaphoneUtil";
    // Optional config holding the megaphone range ceiling; 256 is used when it
    // is absent.
    private static final String CONFIG_CLASS =
            "com.github.tartaricacid.netmusic.config.GeneralConfig";

    /**
     * Set to true before any lookup is tried, so a failed resolution is not retried later in the
     * same run.
     */
    private static boolean resolved;
    /**
     * Gate read by available() and isMegaphone(); it stays non-null only when the class and every
     * megaphone member named in resolve() were found.
     */
    private static Class<?> megaphoneClass;
    private static Class<?> utilClass;
    private static Method getStreamUrl;
    private static Method getDisplayName;
    private static Method getMaxRange;
    private static Method isBroadcasting;
    private static Method applyConfig;
    private static Method startBroadcast;
    private static Method stopBroadcast;
    private static Method isValidStreamUrl;
    private static Method clampRange;
    private static Field megaphoneType;
    private static Field maxRangeConfigField;
    /**
     * Cached get() method of the config value, filled in by configMaxRange on its first successful
     * call.
     */
    private static Method configGet;

    private NetMusicCompat() {
    }

    /**
     * These three music player queries forward to NetMusicPlayerReadout and never touch the
     * megaphone reflection state.
     */
    public static boolean musicPlayerAvailable() {
        return NetMusicPlayerReadout.available();
    }

    public static BlockEntityType<?> musicPlayerType() {
        return NetMusicPlayerReadout.playerType();
    }

    public static boolean isMusicPlayer(BlockEntity blockEntity) {
        return NetMusicPlayerReadout.isMusicPlayer(blockEntity);
    }

    /** True only when the NetMusic mod is installed AND its megaphone class resolved. */
    public static boolean available() {
        ModList list = ModList.get();
        // When the mod list is null or netmusic is not loaded, this returns false before any class
        // lookup is tried.
        if (list == null || !list.isLoaded("netmusic")) {
            return false;
        }
        resolve();
        return megaphoneClass != null;
    }

    /**
     * Synchronized so that concurrent first callers run the lookups only once; later callers wait
     * and then see resolved set to true.
     */
    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        ClassLoader loader = NetMusicCompat.class.getClassLoader();
        try {
            // Passing false loads the class without running its static initializers.
            megaphoneClass = Class.forName(MEGAPHONE_CLASS, false, loader);
            getStreamUrl = megaphoneClass.getMethod("getStreamUrl");
            getDisplayName = megaphoneClass.getMethod("getDisplayName");
            getMaxRange = megaphoneClass.getMethod("getMaxRange");
            isBroadcasting = megaphoneClass.getMethod("isBroadcasting");
            applyConfig = megaphoneClass.getMethod("applyConfig", String.class, String.class, int.class);
            startBroadcast = megaphoneClass.getMethod("startBroadcast");
            stopBroadcast = megaphoneClass.getMethod("stopBroadcast");
            megaphoneType = megaphoneClass.getField("TYPE");
        } catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException
                 | LinkageError missing) {
            // A single missing megaphone member disables the whole megaphone bridge, and the early
            // return also skips the util and config lookups.
            megaphoneClass = null;
            DalteDex.LOGGER.info("[AFN] Optional NetMusic megaphone integration unavailable: {}",
                    missing.getClass().getSimpleName());
            return;
        }

        // BigMegaphoneUtil is treated as optional; its absence does not disable
        // the rest of the megaphone bridge.
        try {
            utilClass = Class.forName(UTIL_CLASS, false, loader);
            isValidStreamUrl = utilClass.getMethod("isValidStreamUrl", String.class);
            clampRange = utilClass.getMethod("clampRange", int.class, int.class);
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError ignored) {
            utilClass = null;
            isValidStreamUrl = null;
            clampRange = null;
        }
        // GeneralConfig is equally optional.
        try {
            Class<?> configClass = Class.forName(CONFIG_CLASS, false, loader);
            maxRangeConfigField = configClass.getField("BIG_MEGAPHONE_MAX_RANGE");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            maxRangeConfigField = null;
        }
    }

    public static boolean isMegaphone(BlockEntity be) {
        // This is false until available() has triggered resolve(), and it is also false for null
        // block entities.
        return megaphoneClass != null && be != null && megaphoneClass.isInstance(be);
    }

    public static String streamUrl(BlockEntity be) {
        return invokeString(getStreamUrl, be);
    }

    public static String displayName(BlockEntity be) {
        return invokeString(getDisplayName, be);
    }

    public static int maxRange(BlockEntity be) {
        return invokeInt(getMaxRange, be);
    }

    public static boolean broadcasting(BlockEntity be) {
        try {
            // A null Method short-circuits to false, and a null or non-Boolean result also counts
            // as false.
            return isBroadcasting != null && Boolean.TRUE.equals(isBroadcasting.invoke(be));
        } catch (ReflectiveOperationException | LinkageError e) {
            return false;
        }
    }

    public static boolean applyConfig(BlockEntity be, String url, String displayName, int range) {
        try {
            // Succeeds only when NetMusic's applyConfig returns Boolean.TRUE; a missing method or
            // any other result gives false.
            return applyConfig != null && Boolean.TRUE.equals(applyConfig.invoke(be, url, displayName, range));
        } catch (ReflectiveOperationException | LinkageError e) {
            return false;
        }
    }

    public static void startBroadcast(BlockEntity be) {
        invokeVoid(startBroadcast, be);
    }

    public static void stopBroadcast(BlockEntity be) {
        invokeVoid(stopBroadcast, be);
    }

    /**
     * The megaphone range cap read live from NetMusic's config, or 256 when the
     * config is unavailable or holds no integer.
     */
    public static int configMaxRange() {
        if (maxRangeConfigField == null) {
            return 256;
        }
        try {
            // The static config field holds a config value object, and its integer is read through
            // that object's get() method.
            Object spec = maxRangeConfigField.get(null);
            if (spec == null) {
                return 256;
            }
            // The config value's get() method is cached and re-resolved when the
            // config object is not an instance of its declaring class.
            Method get = configGet;
            // The method is looked up again on the first call, or when the cached method's
            // declaring class no longer accepts the object now in the field.
            if (get == null || !get.getDeclaringClass().isInstance(spec)) {
                get = spec.getClass().getMethod("get");
                configGet = get;
            }
            Object value = get.invoke(spec);
            // For example, a get() that returns Integer 512 yields 512, while a null or
            // non-Integer result yields 256.
            return value instanceof Integer ia ? ia : 256;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return 256;
        }
    }

    /**
     * Clamp a requested range to {@code [1, cap]} via NetMusic's own
     * {@code BigMegaphoneUtil.clampRange} when present, else an equivalent local
     * clamp against {@code cap}.
     */
    public static int clampRange(int requested, int cap) {
        if (clampRange != null) {
            try {
                // The call is static, so it passes a null receiver; a non-Integer result falls
                // through to the local clamp.
                Object clamped = clampRange.invoke(null, requested, cap);
                if (clamped instanceof Integer i) {
                    return i;
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                // fall through to the local clamp
            }
        }
        // Traces: requested 500 with cap 256 gives 256; requested 0 with cap 64 gives 1; any
        // request with cap 0 gives 1, because the cap itself is raised to at least 1.
        return Math.max(1, Math.min(requested, Math.max(1, cap)));
    }

    public static boolean isValidStreamUrl(String url) {
        // Null or blank URLs are rejected before NetMusic's own check is consulted.
        if (url == null || url.isBlank()) {
            return false;
        }
        if (isValidStreamUrl != null) {
            try {
                return Boolean.TRUE.equals(isValidStreamUrl.invoke(null, url));
            } catch (ReflectiveOperationException | LinkageError e) {
                // fall through to the conservative local check
            }
        }
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public static BlockEntityType<?> megaphoneType() {
        try {
            // Reads the static TYPE field; this gives null when the field is unresolved or holds
            // something other than a BlockEntityType, so callers must handle null.
            Object typeObject = megaphoneType == null ? null : megaphoneType.get(null);
            return typeObject instanceof BlockEntityType<?> type ? type : null;
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    private static String invokeString(Method method, BlockEntity be) {
        try {
            Object result = method == null ? null : method.invoke(be);
            // A null or non-String result becomes "", so callers never receive null.
            return result instanceof String s ? s : "";
        } catch (ReflectiveOperationException | LinkageError e) {
            return "";
        }
    }

    private static int invokeInt(Method method, BlockEntity be) {
        try {
            Object result = method == null ? null : method.invoke(be);
            // A null or non-Integer result becomes 0.
            return result instanceof Integer i ? i : 0;
        } catch (ReflectiveOperationException | LinkageError e) {
            return 0;
        }
    }

    private static void invokeVoid(Method method, BlockEntity be) {
        try {
            if (method != null) {
                method.invoke(be);
            }
        } catch (InvocationTargetException | IllegalAccessException | LinkageError e) {
            // Failures from the optional API are ignored.
        }
    }
}
