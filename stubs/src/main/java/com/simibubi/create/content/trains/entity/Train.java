// Stand-in for Create: a train (carriages, graph, navigation, schedule runtime, owner), enough for the mod's code to run.
package com.simibubi.create.content.trains.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.content.trains.graph.DimensionPalette;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.station.GlobalStation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public class Train {
    public double speed = 0;
    public double targetSpeed = 0;
    public double throttle = 1;
    public boolean honk = false;

    public UUID id;
    public UUID owner;
    public TrackGraph graph;
    public Navigation navigation;
    public ScheduleRuntime runtime;
    public int icon;
    public Component name;
    public boolean invalid;
    public boolean derailed;

    public List<Carriage> carriages;
    public List<Integer> carriageSpacing;
    public boolean doubleEnded;
    public boolean manualTick;

    UUID currentStation;
    public boolean currentlyBackwards;

    public Train(UUID id, UUID owner, TrackGraph graph, List<Carriage> carriages, List<Integer> carriageSpacing,
        boolean doubleEnded) {
        this.id = id;
        this.owner = owner;
        this.graph = graph;
        this.carriages = carriages == null ? new ArrayList<>() : carriages;
        this.carriageSpacing = carriageSpacing == null ? new ArrayList<>() : carriageSpacing;
        this.doubleEnded = doubleEnded;
        this.name = Component.literal("Train");
        this.navigation = new Navigation(this);
        this.runtime = new ScheduleRuntime(this);
        for (Carriage carriage : this.carriages)
            carriage.setTrain(this);
    }

    public void tick(Level level) {
        // Only the schedule runtime advances here; Create's train tick also moves the carriages
        // along the graph, updates speed and checks signals and collisions.
        runtime.tick(level);
    }

    public GlobalStation getCurrentStation() {
        if (currentStation == null || graph == null)
            return null;
        return graph.getPoint(EdgePointType.STATION, currentStation);
    }

    public void arriveAt(GlobalStation station) {
        currentStation = station.id;
        station.reserveFor(this);
        navigation.cancelNavigation();
    }

    public void leaveStation() {
        GlobalStation currentStation = getCurrentStation();
        if (currentStation != null)
            currentStation.trainDeparted(this);
        this.currentStation = null;
    }

    public boolean hasForwardConductor() {
        return hasConductor(true);
    }

    public boolean hasBackwardConductor() {
        return hasConductor(false);
    }

    private boolean hasConductor(boolean forward) {
        for (Carriage carriage : carriages) {
            CarriageContraptionEntity entity = carriage.anyAvailableEntity();
            if (entity == null || !(entity.getContraption() instanceof CarriageContraption contraption))
                continue;
            for (var seat : contraption.conductorSeats.values())
                if (Boolean.TRUE.equals(seat.get(forward)))
                    return true;
        }
        return false;
    }

    public TravellingPoint.IEdgePointListener frontSignalListener() {
        // This listener returns false for every point it is given; Create's reacts to the signals
        // and stations ahead of the train.
        return (distance, couple) -> false;
    }

    public boolean canDisassemble() {
        return speed == 0 && !derailed;
    }

    public boolean disassemble(Direction assemblyDirection, BlockPos pos) {
        if (!canDisassemble())
            return false;
        // Only flags the train invalid; Create's disassembly also puts the carriages' blocks back
        // into the world.
        invalid = true;
        return true;
    }

    public CompoundTag write(DimensionPalette dimensions, HolderLookup.Provider registries) {
        // Carriages, their spacing and navigation are not saved, so read rebuilds a train with no
        // carriages; Create's saved train data stores them.
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        if (owner != null)
            tag.putUUID("Owner", owner);
        if (graph != null)
            tag.putUUID("Graph", graph.id);
        tag.putDouble("Speed", speed);
        tag.putBoolean("DoubleEnded", doubleEnded);
        tag.putBoolean("Derailed", derailed);
        tag.putString("Name", name.getString());
        if (currentStation != null)
            tag.putUUID("Station", currentStation);
        tag.put("Runtime", runtime.write(registries));
        return tag;
    }

    public static Train read(CompoundTag tag, HolderLookup.Provider registries, Map<UUID, TrackGraph> trackNetworks,
        DimensionPalette dimensions) {
        UUID id = tag.getUUID("Id");
        UUID owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        TrackGraph graph = tag.hasUUID("Graph") ? trackNetworks.get(tag.getUUID("Graph")) : null;
        Train train = new Train(id, owner, graph, new ArrayList<>(), new ArrayList<>(), tag.getBoolean("DoubleEnded"));
        train.speed = tag.getDouble("Speed");
        train.derailed = tag.getBoolean("Derailed");
        train.name = Component.literal(tag.getString("Name"));
        if (tag.hasUUID("Station"))
            train.currentStation = tag.getUUID("Station");
        train.runtime.read(registries, tag.getCompound("Runtime"));
        return train;
    }
}
