// Stand-in for Create Radar: the public look-ups of radar networks (controller, view, contacts, selection, weapon mounts).
package com.happysg.radar.api.network;

import com.happysg.radar.api.tracking.RadarSource;
import com.happysg.radar.block.behavior.networks.NetworkData;
import com.happysg.radar.block.radar.track.RadarTrack;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class RadarNetworkApi {
    private RadarNetworkApi() {}

    public static Optional<BlockPos> getNetworkController(ServerLevel level, BlockPos endpoint) {
        return Optional.ofNullable(NetworkData.get(level).getFiltererForEndpoint(level.dimension(), endpoint));
    }

    public static Optional<RadarNetworkView> getNetworkView(ServerLevel level, BlockPos pos) {
        return group(level, pos).map(g -> new RadarNetworkView(g.filtererPos, List.copyOf(g.radarEndpoints),
                List.copyOf(g.monitorEndpoints), List.copyOf(g.weaponEndpoints)));
    }

    /** The contacts of the network's radars. */
    public static List<RadarTrack> getContacts(ServerLevel level, BlockPos pos) {
        List<RadarTrack> contacts = new ArrayList<>();
        group(level, pos).ifPresent(g -> {
            for (BlockPos radar : g.radarEndpoints) {
                if (level.getBlockEntity(radar) instanceof RadarSource source) contacts.addAll(source.getContacts());
            }
        });
        return contacts;
    }

    public static Optional<RadarTrack> getSelectedContact(ServerLevel level, BlockPos pos) {
        String selected = group(level, pos).map(g -> g.selectedTargetId).orElse(null);
        if (selected == null) return Optional.empty();
        return getContacts(level, pos).stream().filter(t -> selected.equals(t.getId())).findFirst();
    }

    /** Weapon mounts are not modelled here: a controller has none. */
    public static Optional<BlockPos> getWeaponMountForController(ServerLevel level, BlockPos controller) {
        return Optional.empty();
    }

    private static Optional<NetworkData.Group> group(ServerLevel level, BlockPos pos) {
        NetworkData data = NetworkData.get(level);
        BlockPos filterer = data.getFiltererForEndpoint(level.dimension(), pos);
        return Optional.ofNullable(filterer == null ? null : data.getGroup(level.dimension(), filterer));
    }
}
