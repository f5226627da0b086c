// Stand-in for Create Radar: the radar sources ("<dimension>|<packed position>") in range of each structure, by structure id.
package com.happysg.radar.block.arad.aradnetworks;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerLevel;

public final class RadarContactRegistry {
    public static final Map<UUID, Set<String>> IN_RANGE = new ConcurrentHashMap<>();

    private RadarContactRegistry() {}

    public static Set<String> getInRangeSources(ServerLevel level, UUID structure) {
        return Set.copyOf(IN_RANGE.getOrDefault(structure, Set.of()));
    }
}
