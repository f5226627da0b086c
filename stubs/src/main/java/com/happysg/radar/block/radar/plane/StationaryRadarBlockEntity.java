// Stand-in for Create Radar: the stationary plane radar, facing one way with a range, whether it runs and the contacts it detects.
package com.happysg.radar.block.radar.plane;

import com.happysg.radar.api.tracking.RadarSource;
import com.happysg.radar.block.radar.track.RadarTrack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class StationaryRadarBlockEntity extends BlockEntity implements RadarSource {
    private final List<RadarTrack> tracks = new ArrayList<>();
    private float range = 100;
    private boolean running = true;
    private float angle;

    public StationaryRadarBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public List<RadarTrack> getContacts() { return List.copyOf(tracks); }

    public void addTrack(RadarTrack track) { tracks.add(track); }
    public float getRange() { return range; }
    public void setRange(float range) { this.range = range; }
    public float getGlobalAngle() { return angle; }
    public void setGlobalAngle(float angle) { this.angle = angle; }
    public boolean isRunning() { return running; }
    public void setRunning(boolean running) { this.running = running; }
}
