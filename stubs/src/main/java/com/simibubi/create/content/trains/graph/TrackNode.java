// Stand-in for Create: a node of the track graph, enough for the mod's code to run.
package com.simibubi.create.content.trains.graph;

import net.minecraft.world.phys.Vec3;

public class TrackNode {
    int netId;
    Vec3 normal;
    TrackNodeLocation location;

    public TrackNode(TrackNodeLocation location, int netId, Vec3 normal) {
        this.location = location;
        this.netId = netId;
        this.normal = normal;
    }

    public TrackNodeLocation getLocation() {
        return location;
    }

    public int getNetId() {
        return netId;
    }

    public Vec3 getNormal() {
        return normal;
    }
}
