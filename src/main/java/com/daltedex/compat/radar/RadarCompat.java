/*
 * Decides whether the radar mod integration can run and, if it can, wires in display sources,
 * config adapters, the control service and readout cleanup. Availability needs the mod loaded at
 * version 5.0.0 or later, two API classes and a getContacts method found by reflection. Once
 * determined, the result is cached, so later calls skip the probe.
 */
package com.daltedex.compat.radar;

import com.daltedex.compat.radar.machineconfig.RadarConfigAdapters;
import com.daltedex.compat.radar.machineconfig.RadarControlService;
import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class RadarCompat {
    public static final String MOD_ID = "create_radar";
    private static final DefaultArtifactVersion MINIMUM_VERSION = new DefaultArtifactVersion("5.0.0");
    /**
     * Null means not yet checked; volatile, so a result cached on one thread is seen by others.
     */
    private static volatile Boolean available;
    private static boolean registered;

    private RadarCompat() {}

    public static boolean supportsVersion(String version) {
        // Rejects null, blank or over-128-character strings before parsing; for example "4.9.2"
        // compares below 5.0.0 and fails, while "5.0.0" passes.
        return version != null && !version.isBlank() && version.length() <= 128
                && new DefaultArtifactVersion(version).compareTo(MINIMUM_VERSION) >= 0;
    }

    public static boolean isAvailable() {
        Boolean cached = available;
        if (cached != null)
            return cached;
        ModList mods = ModList.get();
        // While the mod list is not ready this answers false without caching, so a later call
        // checks again.
        if (mods == null)
            return false;
        boolean present = mods.getModContainerById(MOD_ID)
                .filter(mod -> supportsVersion(mod.getModInfo().getVersion().toString()))
                .isPresent();
        if (present) {
            try {
                // Classes are loaded with initialize set to false, so the probe runs no static
                // code of the radar mod.
                Class<?> api = Class.forName(
                        "com.happysg.radar.api.network.RadarNetworkApi",
                        false, RadarCompat.class.getClassLoader());
                api.getMethod("getContacts", ServerLevel.class, BlockPos.class);
                Class.forName(
                        "com.happysg.radar.api.tracking.RadarSource",
                        false, RadarCompat.class.getClassLoader());
            } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
                // Any missing class or method marks the integration unavailable, and that result
                // is cached as well.
                present = false;
                LogUtils.getLogger().info("AFN Radar compatibility unavailable: incompatible API");
            }
        }
        available = present;
        return present;
    }

    public static void registerDisplaySources(IEventBus modEventBus) {
        if (isAvailable())
            RadarDisplaySources.register(modEventBus);
    }

    public static void register() {
        if (!isAvailable())
            return;
        // Config adapters are registered on every call, while the control service and listeners
        // are added only on the first.
        RadarConfigAdapters.register();
        if (registered)
            return;
        registered = true;
        RadarControlService.register();
        NeoForge.EVENT_BUS.addListener(RadarCompat::unloaded);
        NeoForge.EVENT_BUS.addListener(RadarCompat::stopped);
    }

    public static void attachDisplaySources() {
        if (isAvailable())
            RadarDisplaySources.attach();
    }

    private static void unloaded(LevelEvent.Unload event) {
        // Only server levels hold readouts to clear.
        if (event.getLevel() instanceof ServerLevel level)
            RadarReadout.clear(level);
    }

    private static void stopped(ServerStoppedEvent event) {
        RadarReadout.clearAll();
    }
}
