// Stand-in for Create Radar: the radar monitor, showing its network's tracks, selection and safe zones.
package com.happysg.radar.block.monitor;

import com.happysg.radar.api.network.RadarNetworkApi;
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

    public MonitorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public BlockPos getControllerPos() {
        return controller == null ? getBlockPos() : controller;
    }

    public List<RadarTrack> getTracks() {
        return getLevel() instanceof ServerLevel level ? RadarNetworkApi.getContacts(level, getBlockPos()) : List.of();
    }

    public String getSelectedEntity() {
        return getLevel() instanceof ServerLevel level
                ? RadarNetworkApi.getSelectedContact(level, getBlockPos()).map(RadarTrack::getId).orElse(null) : null;
    }
}
