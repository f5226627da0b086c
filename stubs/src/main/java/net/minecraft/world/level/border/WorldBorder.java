// Stand-in for Minecraft: the square border of a world (centre and size; it does not move by itself).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    /**
     * Bounds are the centre plus or minus half the size, without Minecraft's clamping to the
     * largest allowed border.
     */
    public double getMinX() { return centerX - size / 2; }
    public double getMaxX() { return centerX + size / 2; }
    public double getMinZ() { return centerZ - size / 2; }
    public double getMaxZ() { return centerZ + size / 2; }
    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public double getSize() { return size; }

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
    }
}
