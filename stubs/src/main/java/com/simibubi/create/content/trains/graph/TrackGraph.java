// Stand-in for Create: a network of tracks with the edge points placed on it, enough for the mod's code to run.
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.content.trains.signal.TrackEdgePoint;

public class TrackGraph {
    public UUID id;
    public int netId;
    private final Map<EdgePointType<?>, Map<UUID, TrackEdgePoint>> points = new HashMap<>();
    private final Map<TrackNodeLocation, TrackNode> nodes = new LinkedHashMap<>();

    public TrackGraph() {
        this(UUID.randomUUID());
    }

    public TrackGraph(UUID id) {
        this.id = id;
    }

    public <T extends TrackEdgePoint> void addPoint(EdgePointType<T> type, T point) {
        point.setType(type);
        points.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(point.getId(), point);
    }

    @SuppressWarnings("unchecked")
    public <T extends TrackEdgePoint> T getPoint(EdgePointType<T> type, UUID id) {
        Map<UUID, TrackEdgePoint> byId = points.get(type);
        return byId == null ? null : (T) byId.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends TrackEdgePoint> Collection<T> getPoints(EdgePointType<T> type) {
        Map<UUID, TrackEdgePoint> byId = points.get(type);
        if (byId == null)
            return new ArrayList<>();
        return (Collection<T>) new ArrayList<>(byId.values());
    }

    @SuppressWarnings("unchecked")
    public <T extends TrackEdgePoint> T removePoint(EdgePointType<T> type, UUID id) {
        Map<UUID, TrackEdgePoint> byId = points.get(type);
        return byId == null ? null : (T) byId.remove(id);
    }

    public TrackNode locateNode(TrackNodeLocation location) {
        return nodes.get(location);
    }

    public void addNode(TrackNode node) {
        nodes.put(node.getLocation(), node);
    }

    public Collection<TrackNodeLocation> getNodes() {
        return nodes.keySet();
    }
}
