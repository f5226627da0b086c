// Stand-in for Create: Create's global record of trains and track graphs.
package com.simibubi.create.content.trains;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;

import net.minecraft.world.level.LevelAccessor;

public class GlobalRailwayManager {
    public Map<UUID, TrackGraph> trackNetworks = new HashMap<>();
    public Map<UUID, Train> trains = new HashMap<>();
    private int dirtyVersion;

    public void markTracksDirty() {
        dirtyVersion++;
    }

    public int getDirtyVersion() {
        return dirtyVersion;
    }

    public void addTrain(Train train) {
        trains.put(train.id, train);
    }

    public void removeTrain(UUID id) {
        trains.remove(id);
    }

    /** Create keeps a separate client copy; here both sides share the one manager. */
    public GlobalRailwayManager sided(LevelAccessor level) {
        return this;
    }
}
