// Stand-in for Create: a point placed on a track edge (station, signal...), enough for the mod's code to run.
package com.simibubi.create.content.trains.signal;

import java.util.UUID;

import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.createmod.catnip.data.Couple;

public abstract class TrackEdgePoint {
    public UUID id;
    public Couple<TrackNodeLocation> edgeLocation;
    public double position;
    private EdgePointType<?> type;

    public void setId(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public void setType(EdgePointType<?> type) {
        this.type = type;
    }

    public EdgePointType<?> getType() {
        return type;
    }

    /**
     * This ignores the edge; Create may measure position from the edge's other end.
     */
    public double getLocationOn(com.simibubi.create.content.trains.graph.TrackEdge edge) {
        return position;
    }
}
