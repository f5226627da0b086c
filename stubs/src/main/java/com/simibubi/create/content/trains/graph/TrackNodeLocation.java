// Stand-in for Create: where a track node sits (position and dimension), enough for the mod's code to run.
package com.simibubi.create.content.trains.graph;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TrackNodeLocation {
    public final int x;
    public final int y;
    public final int z;
    public ResourceKey<Level> dimension;

    public TrackNodeLocation(Vec3 position) {
        this(position.x, position.y, position.z);
    }

    public TrackNodeLocation(double x, double y, double z) {
        this.x = (int) Math.round(x * 2);
        // Doubles y after flooring it, so a half-block height gives an odd value (64.5 gives 129);
        // Create floors y before doubling, so y stays even (128).
        this.y = (int) Math.floor(y * 2);
        this.z = (int) Math.round(z * 2);
    }

    public TrackNodeLocation in(Level level) {
        dimension = level.dimension();
        return this;
    }

    public TrackNodeLocation in(ResourceKey<Level> dimension) {
        this.dimension = dimension;
        return this;
    }

    public Vec3 getLocation() {
        return new Vec3(x / 2.0, y / 2.0, z / 2.0);
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public BlockPos getBlockPos() {
        return BlockPos.containing(getLocation());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TrackNodeLocation other && other.x == x && other.y == y && other.z == z
            && Objects.equals(other.dimension, dimension);
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z, dimension);
    }
}
