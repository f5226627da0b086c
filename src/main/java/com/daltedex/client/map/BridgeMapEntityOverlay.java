/*
 * Caches entity markers per client level and per target for map drawing. `sample` and
 * `sampleTerminal` build a `Target` and call `observe`, which sends throttled `Request` packets
 * and returns the cached markers while they are fresh. `accept`, registered by `install`, fills in
 * `Snapshot` replies, but only for targets that `observe` has already cached for the current
 * level. `install` must run before any replies can be stored.
 */
package com.daltedex.client.map;

import com.daltedex.bridge.MapEntityMarkers;
import com.daltedex.network.MapEntityPackets;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BridgeMapEntityOverlay {
    /**
     * Weak keys let a level's whole cache be reclaimed once nothing else holds that level.
     */
    private static final Map<ClientLevel, Map<MapEntityPackets.Target, Entry>> CACHE = new WeakHashMap<>();

    private static final class Entry {
        /**
         * `Long.MIN_VALUE` means never requested or never received.
         */
        private long requested = Long.MIN_VALUE, received = Long.MIN_VALUE;
        private List<MapEntityMarkers.Marker> markers = List.of();
    }

    private BridgeMapEntityOverlay() {}

    public static void install() { MapEntityPackets.installClientHandler(BridgeMapEntityOverlay::accept); }

    /** Drops every cached marker sample for all levels. */
    public static void clear() { CACHE.clear(); }

    public static List<MapEntityMarkers.Marker> sample(ClientLevel level, BlockPos controller, UUID channel) {
        return controller == null || channel == null ? List.of()
                : observe(level, new MapEntityPackets.Target(false, controller, channel, 0L));
    }

    public static List<MapEntityMarkers.Marker> sampleTerminal(ClientLevel level, UUID id, long token) {
        return id == null || token == 0L ? List.of()
                : observe(level, new MapEntityPackets.Target(true, BlockPos.ZERO, id, token));
    }

    private static List<MapEntityMarkers.Marker> observe(ClientLevel level, MapEntityPackets.Target target) {
        // Without a level or a server connection there is nothing to request or show.
        if (level == null || Minecraft.getInstance().getConnection() == null) return List.of();
        // An access-ordered map whose eldest entry is evicted after each insertion beyond 128, so
        // the least recently observed target is dropped first.
        Map<MapEntityPackets.Target, Entry> entries = CACHE.computeIfAbsent(level, ignored ->
                new LinkedHashMap<MapEntityPackets.Target, BridgeMapEntityOverlay.Entry>(8, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<MapEntityPackets.Target, BridgeMapEntityOverlay.Entry> entry) {
                    return size() > 128;
                }
            });
        Entry entry = entries.computeIfAbsent(target, ignored -> new Entry());
        long now = level.getGameTime();
        // Re-request at most every 10 ticks, staggered across targets by their hash.
        if (entry.requested == Long.MIN_VALUE || now < entry.requested || now - entry.requested >= 10L
                && Math.floorMod(now, 10) == Math.floorMod(target.hashCode(), 10)) {
            entry.requested = now;
            PacketDistributor.sendToServer(new MapEntityPackets.Request(target));
        }
        // Markers received more than 40 ticks ago are treated as stale.
        return entry.received != Long.MIN_VALUE && now >= entry.received && now - entry.received <= 40L ? entry.markers : List.of();
    }

    private static void accept(MapEntityPackets.Snapshot snapshot) {
        ClientLevel level = Minecraft.getInstance().level;
        // Snapshots for another dimension are ignored.
        if (level == null || !level.dimension().location().equals(snapshot.dimension())) return;
        Map<MapEntityPackets.Target, Entry> entries = CACHE.get(level);
        Entry entry = entries == null ? null : entries.get(snapshot.target());
        // Snapshots for targets never observed, or already evicted, are discarded.
        if (entry == null) return;
        entry.markers = snapshot.markers();
        entry.received = level.getGameTime();
    }
}
