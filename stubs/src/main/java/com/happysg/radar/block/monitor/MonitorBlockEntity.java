// Stand-in for Create Radar: the radar monitor, showing its network's tracks, selection, safe zones, radars and range.
package com.happysg.radar.block.monitor;

import com.happysg.radar.api.monitor.MonitorRadarSnapshot;
import com.happysg.radar.api.network.RadarNetworkApi;
import com.happysg.radar.block.radar.bearing.RadarBearingBlockEntity;
import com.happysg.radar.block.radar.skyradar.SkyRadarBlockEntity;
import com.happysg.radar.block.behavior.networks.SafeZone;
import com.happysg.radar.block.radar.track.RadarTrack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MonitorBlockEntity extends BlockEntity {
    public final List<SafeZone> safeZones = new ArrayList<>();
    protected BlockPos controller;
    private float range = 100;

    public MonitorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public BlockPos getControllerPos() {
        return controller == null ? getBlockPos() : controller;
    }

    public float getRange() { return range; }
    public void setRange(float range) { this.range = range; }

    /** One snapshot per radar of the monitor's network, running as that radar is. */
    public List<MonitorRadarSnapshot> getRadarSnapshots() {
        List<MonitorRadarSnapshot> snapshots = new ArrayList<>();
        if (!(getLevel() instanceof ServerLevel level)) return snapshots;
        RadarNetworkApi.getNetworkView(level, getBlockPos()).ifPresent(view -> {
            for (BlockPos radar : view.radarPositions()) {
                boolean running = switch (level.getBlockEntity(radar)) {
                    case RadarBearingBlockEntity bearing -> bearing.isRunning();
                    case SkyRadarBlockEntity sky -> sky.isRunning();
                    case null, default -> false;
                };
                snapshots.add(new MonitorRadarSnapshot(radar, running));
            }
        });
        return snapshots;
    }

    public List<RadarTrack> getTracks() {
        return getLevel() instanceof ServerLevel level ? RadarNetworkApi.getContacts(level, getBlockPos()) : List.of();
    }

    public String getSelectedEntity() {
        return getLevel() instanceof ServerLevel level
                ? RadarNetworkApi.getSelectedContact(level, getBlockPos()).map(RadarTrack::getId).orElse(null) : null;
    }
}
