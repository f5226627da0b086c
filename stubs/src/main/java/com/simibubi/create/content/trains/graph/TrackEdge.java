// Stand-in for Create: an edge of the track graph between two nodes, enough for the mod's code to run.
package com.simibubi.create.content.trains.graph;

import net.minecraft.world.phys.Vec3;

public class TrackEdge {
    public TrackNode node1;
    public TrackNode node2;
    boolean interDimensional;

    public TrackEdge(TrackNode node1, TrackNode node2, boolean interDimensional) {
        this.node1 = node1;
        this.node2 = node2;
        this.interDimensional = interDimensional;
    }

    public boolean isInterDimensional() {
        return interDimensional;
    }

    public double getLength() {
        // No curves here; Create measures a turn along its curve.
        return interDimensional ? 0 : node1.getLocation().getLocation().distanceTo(node2.getLocation().getLocation());
    }

    /** The point at distance t (0..1) along a straight edge. */
    public Vec3 getPosition(TrackGraph graph, double t) {
        Vec3 a = node1.getLocation().getLocation();
        Vec3 b = node2.getLocation().getLocation();
        return a.add(b.subtract(a).scale(t));
    }
}
