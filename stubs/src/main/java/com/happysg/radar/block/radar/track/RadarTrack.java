// Stand-in for Create Radar: one detected contact with its id, position, velocity and category.
package com.happysg.radar.block.radar.track;

import net.minecraft.world.phys.Vec3;

public record RadarTrack(String id, Vec3 position, Vec3 velocity, long scannedTime, String category, String entityType) {
    public String getId() { return id; }
    public Vec3 getPosition() { return position; }
    public Vec3 getVelocity() { return velocity; }
    public String getCategory() { return category; }
}
