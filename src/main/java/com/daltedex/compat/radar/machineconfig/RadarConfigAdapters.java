/*
 * Registers the radar machine-config adapters when radar compatibility is available, and puts
 * saved jammer state back when chunks load. register lazily builds one shared RadarWriteAccess and
 * logs each API it reports as unavailable. It then registers a RadarMachineAdapter for each Kind
 * the access supports, plus a transponder adapter when that is ready, and subscribes the
 * chunk-load listener once. helpFields builds the same adapters with a null access, so they only
 * describe their fields.
 */
package com.daltedex.compat.radar.machineconfig;

import com.daltedex.compat.radar.RadarCompat;
import com.daltedex.machineconfig.MachineConfigFieldHost;
import com.daltedex.machineconfig.MachineConfigRegistry;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.slf4j.Logger;

public final class RadarConfigAdapters {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared by register and chunkLoaded; stays null until register constructs it, and chunkLoaded
     * does nothing while it is null.
     */
    private static RadarWriteAccess access;
    /**
     * Guards the event subscription so repeated register calls add the chunk-load listener only
     * once.
     */
    private static boolean listening;

    private RadarConfigAdapters() {}

    /**
     * Yields one entry per Kind followed by one transponder entry, without checking RadarCompat
     * availability.
     */
    public static List<MachineConfigFieldHost.Description> helpFields() {
        List<MachineConfigFieldHost.Description> entries = new ArrayList<>();
        for (RadarMachineAdapter.Kind kind : RadarMachineAdapter.Kind.values()) {
            entries.add(new MachineConfigFieldHost.Description(new RadarMachineAdapter(null, kind)));
        }
        entries.add(new MachineConfigFieldHost.Description(new RadarTransponderAdapter(null)));
        return entries;
    }

    public static void register() {
        if (!RadarCompat.isAvailable()) {
            return;
        }
        try {
            // Reused across calls, so a second register works against the same access instance.
            if (access == null) {
                access = new RadarWriteAccess();
            }
            access.unavailableApis()
                .forEach((owner, reason) -> LOGGER.info("AFN Radar API unavailable: {} ({})", owner, reason));
            for (RadarMachineAdapter.Kind kind : RadarMachineAdapter.Kind.values()) {
                if (access.supports(kind)) {
                    MachineConfigRegistry.register(new RadarMachineAdapter(access, kind));
                }
            }
            if (access.transponderReady()) {
                MachineConfigRegistry.registerBlock(new RadarTransponderAdapter(access));
            }
            if (!listening) {
                listening = true;
                NeoForge.EVENT_BUS.addListener(RadarConfigAdapters::chunkLoaded);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // Adapters registered before the failure stay registered; the catch only stops the
            // remaining steps.
            LOGGER.warn("Radar write compatibility unavailable: {}", exception.toString());
        }
    }

    private static void chunkLoaded(ChunkEvent.Load event) {
        // Skips client levels, and skips all work when jammers are unsupported.
        if (access == null || !access.supports(RadarMachineAdapter.Kind.JAMMER)
            || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Reapply the stored jammer state to jammers in the freshly loaded chunk.
        for (BlockPos pos : event.getChunk().getBlockEntitiesPos()) {
            BlockEntity entity = event.getChunk().getBlockEntity(pos);
            // Only jammers carrying the stored key are touched, so a jammer never configured here
            // keeps its own state.
            if (entity != null && access.jammer.isInstance(entity)
                && entity.getPersistentData().contains("AFNRadarJammerEnabled")) {
                access.enabled(entity, entity.getPersistentData().getBoolean("AFNRadarJammerEnabled"));
            }
        }
    }
}
