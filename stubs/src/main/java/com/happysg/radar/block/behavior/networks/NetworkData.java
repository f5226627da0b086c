// Stand-in for Create Radar: the level's radar networks, each a group of endpoints keyed by its filterer's position.
package com.happysg.radar.block.behavior.networks;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class NetworkData {
    private static final Map<ServerLevel, NetworkData> LEVELS = new WeakHashMap<>();
    private final Map<BlockPos, Group> groups = new HashMap<>();

    public static NetworkData get(ServerLevel level) {
        return LEVELS.computeIfAbsent(level, l -> new NetworkData());
    }

    public Group getGroup(ResourceKey<Level> dimension, BlockPos filtererPos) {
        return groups.get(filtererPos);
    }

    public Group getOrCreateGroup(ResourceKey<Level> dimension, BlockPos filtererPos) {
        return groups.computeIfAbsent(filtererPos.immutable(), Group::new);
    }

    /** The filterer whose group holds the endpoint, or null. */
    public BlockPos getFiltererForEndpoint(ResourceKey<Level> dimension, BlockPos endpoint) {
        for (Group group : groups.values()) {
            if (group.filtererPos.equals(endpoint) || group.radarEndpoints.contains(endpoint)
                    || group.monitorEndpoints.contains(endpoint) || group.weaponEndpoints.contains(endpoint)) {
                return group.filtererPos;
            }
        }
        return null;
    }

    public static class Group {
        public final BlockPos filtererPos;
        public final Set<BlockPos> radarEndpoints = new LinkedHashSet<>();
        public final Set<BlockPos> monitorEndpoints = new LinkedHashSet<>();
        public final Set<BlockPos> weaponEndpoints = new LinkedHashSet<>();
        public String selectedTargetId;

        public Group(BlockPos filtererPos) {
            this.filtererPos = filtererPos;
        }
    }
}
