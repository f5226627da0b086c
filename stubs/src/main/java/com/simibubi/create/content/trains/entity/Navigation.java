// Stand-in for Create: a train's navigation (its destination and path finding), enough for the mod's code to run.
package com.simibubi.create.content.trains.entity;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.station.GlobalStation;

public class Navigation {
    public Train train;
    public GlobalStation destination;
    public double distanceToDestination;
    public double distanceStartedAt;
    public boolean destinationBehindTrain;

    public Navigation(Train train) {
        this.train = train;
    }

    public boolean isActive() {
        return destination != null;
    }

    public void cancelNavigation() {
        distanceToDestination = 0;
        distanceStartedAt = 0;
        destination = null;
    }

    public DiscoveredPath findPathTo(GlobalStation destination, double maxCost) {
        List<GlobalStation> destinations = new ArrayList<>();
        destinations.add(destination);
        return findPathTo(destinations, maxCost);
    }

    /** Picks the first reachable destination on the train's graph (path finding itself is the engine's business). */
    public DiscoveredPath findPathTo(List<GlobalStation> destinations, double maxCost) {
        if (train.graph == null)
            return null;
        for (GlobalStation station : destinations) {
            if (station == null)
                continue;
            if (train.graph.getPoint(com.simibubi.create.content.trains.graph.EdgePointType.STATION, station.id) != station)
                continue;
            // This path has zero distance, cost and nodes, so startNavigation sets
            // distanceToDestination to 0; Create's search returns the route's real length.
            return new DiscoveredPath(0, 0, new ArrayList<>(), station);
        }
        return null;
    }

    public double startNavigation(DiscoveredPath pathTo) {
        if (pathTo == null)
            return -1;
        destination = pathTo.destination;
        distanceToDestination = pathTo.distance;
        distanceStartedAt = pathTo.distance;
        if (destination != null)
            destination.reserveFor(train);
        return pathTo.distance;
    }
}
