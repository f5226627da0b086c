// Stand-in for Create: a path found on the track graph to a destination station, enough for the mod's code to run.
package com.simibubi.create.content.trains.graph;

import java.util.List;

import com.simibubi.create.content.trains.station.GlobalStation;

import net.createmod.catnip.data.Couple;

public class DiscoveredPath {
    public List<Couple<TrackNode>> path;
    public GlobalStation destination;
    public double distance;
    public double cost;

    public DiscoveredPath(double distance, double cost, List<Couple<TrackNode>> path, GlobalStation destination) {
        this.distance = distance;
        this.cost = cost;
        this.path = path;
        this.destination = destination;
    }
}
