// Stand-in for Create Radar: the radar bearing, a ground radar with a range, its angle, dishes, input speed and the contacts it detects.
package com.happysg.radar.block.radar.bearing;

import com.happysg.radar.api.tracking.RadarSource;
import com.happysg.radar.block.radar.track.RadarTrack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class RadarBearingBlockEntity extends BlockEntity implements RadarSource {
    private final List<RadarTrack> tracks = new ArrayList<>();
    private float range = 100;
    private boolean running;
    private float angle;
    private float inputRpm;
    private int dishCount;

    public RadarBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public List<RadarTrack> getContacts() { return List.copyOf(tracks); }

    public void addTrack(RadarTrack track) { tracks.add(track); }
    public float getRange() { return range; }
    public void setRange(float range) { this.range = range; }
    public float getGlobalAngle() { return angle; }
    public void setGlobalAngle(float angle) { this.angle = angle; }
    public float getInputRpm() { return inputRpm; }
    public void setInputRpm(float rpm) { inputRpm = rpm; }
    /** Degrees swept per tick at the input speed: rpm * 360 / (60 * 20). */
    public float getSweepAngularSpeedDegreesPerTick() { return running ? inputRpm * 0.3f : 0; }
    public int getDishCount() { return dishCount; }
    public void setDishCount(int dishes) { dishCount = dishes; }
    public boolean isRunning() { return running; }
    public void setRunning(boolean running) { this.running = running; }
}
