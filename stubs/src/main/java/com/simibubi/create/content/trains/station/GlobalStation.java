// Stand-in for Create: a train station on the track graph (name, trains present, connected postboxes), enough for the mod's code to run.
package com.simibubi.create.content.trains.station;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.signal.SingleBlockEntityEdgePoint;

import net.minecraft.core.BlockPos;

public class GlobalStation extends SingleBlockEntityEdgePoint {
    public String name;
    public WeakReference<Train> nearestTrain;
    public boolean assembling;
    public Map<BlockPos, GlobalPackagePort> connectedPorts;

    public GlobalStation() {
        name = "Track Station";
        nearestTrain = new WeakReference<>(null);
        connectedPorts = new HashMap<>();
    }

    public void reserveFor(Train train) {
        Train nearest = nearestTrain.get();
        if (nearest == null || nearest.navigation.distanceToDestination > train.navigation.distanceToDestination)
            nearestTrain = new WeakReference<>(train);
    }

    public void cancelReservation(Train train) {
        if (nearestTrain.get() == train)
            nearestTrain = new WeakReference<>(null);
    }

    public void trainDeparted(Train train) {
        cancelReservation(train);
    }

    public Train getPresentTrain() {
        Train nearest = getNearestTrain();
        if (nearest == null || nearest.getCurrentStation() != this)
            return null;
        return nearest;
    }

    public Train getImminentTrain() {
        Train nearest = getNearestTrain();
        if (nearest == null)
            return null;
        if (nearest.getCurrentStation() == this)
            return nearest;
        if (!nearest.navigation.isActive())
            return null;
        if (nearest.navigation.distanceToDestination > 30)
            return null;
        return nearest;
    }

    /** Moves packages between the present train and the connected postboxes (no transfer is modelled here). */
    public void runMailTransfer() {}

    public Train getNearestTrain() {
        return nearestTrain.get();
    }
}
