// Stand-in for Create Radar: the sky radar, sweeping with its shaft or held at a set yaw, with its range, dishes, input speed and the contacts it detects.
package com.happysg.radar.block.radar.skyradar;

import com.happysg.radar.api.tracking.RadarSource;
import com.happysg.radar.block.radar.track.RadarTrack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SkyRadarBlockEntity extends BlockEntity implements RadarSource {
    private final List<RadarTrack> tracks = new ArrayList<>();
    private float range = 100;
    private float inputRpm;
    private int dishCount;
    private boolean assembled;
    private float yaw;
    private boolean shaftRotation = true;

    public SkyRadarBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
        shaftRotation = false;
    }

    @Override
    public List<RadarTrack> getContacts() { return List.copyOf(tracks); }

    public void addTrack(RadarTrack track) { tracks.add(track); }
    public float getRange() { return range; }
    public void setRange(float range) { this.range = range; }
    public float getInputRpm() { return inputRpm; }
    public void setInputRpm(float rpm) { inputRpm = rpm; }
    /** Degrees swept per tick at the input speed: rpm * 360 / (60 * 20). */
    public float getSweepAngularSpeedDegreesPerTick() { return shaftRotation ? inputRpm * 0.3f : 0; }
    public int getDishCount() { return dishCount; }
    public boolean isAssembled() { return assembled; }
    /** Assembles the radar with the given number of dishes (0 disassembles it). */
    public void setAssembled(int dishes) {
        dishCount = dishes;
        assembled = dishes > 0;
    }
    public boolean isManualYawOverride() { return !shaftRotation; }
    public void resumeShaftRotation() { shaftRotation = true; }
    public float getGlobalAngle() { return yaw; }
    public boolean isRunning() { return shaftRotation; }
}
