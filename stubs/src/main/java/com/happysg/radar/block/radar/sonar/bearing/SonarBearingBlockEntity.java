// Stand-in for Create Radar: the sonar bearing, a kinetic bearing whose sensor panels give it a range, with its angle, structure and the contacts it detects.
package com.happysg.radar.block.radar.sonar.bearing;

import com.happysg.radar.api.tracking.RadarSource;
import com.happysg.radar.block.radar.track.RadarTrack;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SonarBearingBlockEntity extends KineticBlockEntity implements RadarSource {
    private final List<RadarTrack> tracks = new ArrayList<>();
    private float range;
    private boolean running;
    private float angle;
    private boolean assembled;
    private boolean structureValid;
    private int panelCount;

    public SonarBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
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
    public boolean isAssembled() { return assembled; }
    public void setAssembled(boolean assembled) { this.assembled = assembled; }
    public boolean isStructureValid() { return structureValid; }
    public void setStructureValid(boolean valid) { structureValid = valid; }
    public int getPanelCount() { return panelCount; }
    public void setPanelCount(int panels) { panelCount = panels; }
}
