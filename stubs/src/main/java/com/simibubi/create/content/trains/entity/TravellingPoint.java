// Stand-in for Create: a point of a train moving along the track graph (its edge and position on it), enough for the mod's code to run.
package com.simibubi.create.content.trains.entity;

import java.util.function.BiPredicate;

import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.Pair;
import net.minecraft.world.phys.Vec3;

public class TravellingPoint {
    public TrackNode node1;
    public TrackNode node2;
    public TrackEdge edge;
    public double position;
    public boolean blocked;
    public boolean upsideDown;

    public interface IEdgePointListener extends BiPredicate<Double, Pair<TrackEdgePoint, Couple<TrackNode>>> {
    }

    public TravellingPoint() {}

    public TravellingPoint(TrackNode node1, TrackNode node2, TrackEdge edge, double position, boolean upsideDown) {
        this.node1 = node1;
        this.node2 = node2;
        this.edge = edge;
        this.position = position;
        this.upsideDown = upsideDown;
    }

    public Vec3 getPosition(TrackGraph trackGraph) {
        return getPosition(trackGraph, false);
    }

    public Vec3 getPosition(TrackGraph trackGraph, boolean flipped) {
        if (edge == null)
            return node1 == null ? Vec3.ZERO : node1.getLocation().getLocation();
        double length = edge.getLength();
        double t = length == 0 ? 0 : position / length;
        // upsideDown is ignored here; Create also offsets the point along the track normal,
        // reversed when upside down.
        return edge.getPosition(trackGraph, flipped ? 1 - t : t);
    }
}
