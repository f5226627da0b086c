// Stand-in for Create Radar: the radar emitters each dimension knows of, by source id, as their last heartbeat.
package com.happysg.radar.api.arad;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class ARADTargeting {
    public static final Map<ResourceKey<Level>, Map<String, RwrEmitterHeartbeat>> RWR_EMITTERS = new ConcurrentHashMap<>();

    private ARADTargeting() {}

    public record RwrEmitterHeartbeat(BlockPos radarPos) {
    }
}
