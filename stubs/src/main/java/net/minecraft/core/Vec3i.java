// Stand-in for Minecraft: an integer 3D vector with its arithmetic.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.stream.IntStream;

public class Vec3i implements Comparable<Vec3i> {
    /**
     * Encodes as a list of ints; Minecraft's codec uses an int stream, which NBT stores as an int
     * array.
     */
    public static final Codec<Vec3i> CODEC = Codec.INT.listOf().comapFlatMap(
            l -> l.size() == 3 ? DataResult.success(new Vec3i(l.get(0), l.get(1), l.get(2))) : DataResult.error(() -> "Vec3i needs 3 ints"),
            v -> java.util.List.of(v.getX(), v.getY(), v.getZ()));
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);

    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    protected Vec3i setX(int x) { this.x = x; return this; }
    protected Vec3i setY(int y) { this.y = y; return this; }
    protected Vec3i setZ(int z) { this.z = z; return this; }

    public Vec3i offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz); }
    public Vec3i offset(Vec3i o) { return offset(o.getX(), o.getY(), o.getZ()); }
    public Vec3i subtract(Vec3i o) { return offset(-o.getX(), -o.getY(), -o.getZ()); }
    public Vec3i multiply(int f) { return f == 1 ? this : new Vec3i(x * f, y * f, z * f); }
    public Vec3i above() { return above(1); }
    public Vec3i above(int n) { return relative(Direction.UP, n); }
    public Vec3i below() { return below(1); }
    public Vec3i below(int n) { return relative(Direction.DOWN, n); }
    public Vec3i north() { return north(1); }
    public Vec3i north(int n) { return relative(Direction.NORTH, n); }
    public Vec3i south() { return south(1); }
    public Vec3i south(int n) { return relative(Direction.SOUTH, n); }
    public Vec3i west() { return west(1); }
    public Vec3i west(int n) { return relative(Direction.WEST, n); }
    public Vec3i east() { return east(1); }
    public Vec3i east(int n) { return relative(Direction.EAST, n); }
    public Vec3i relative(Direction d) { return relative(d, 1); }
    public Vec3i relative(Direction d, int n) {
        return n == 0 ? this : new Vec3i(x + d.getStepX() * n, y + d.getStepY() * n, z + d.getStepZ() * n);
    }
    public Vec3i relative(Direction.Axis axis, int n) {
        if (n == 0) return this;
        return new Vec3i(x + (axis == Direction.Axis.X ? n : 0), y + (axis == Direction.Axis.Y ? n : 0), z + (axis == Direction.Axis.Z ? n : 0));
    }
    public Vec3i cross(Vec3i o) {
        return new Vec3i(y * o.getZ() - z * o.getY(), z * o.getX() - x * o.getZ(), x * o.getY() - y * o.getX());
    }

    public boolean closerThan(Vec3i o, double distance) { return distSqr(o) < distance * distance; }
    public boolean closerToCenterThan(Position p, double distance) { return distToCenterSqr(p) < distance * distance; }
    public double distSqr(Vec3i o) {
        double dx = x - o.getX(), dy = y - o.getY(), dz = z - o.getZ();
        return dx * dx + dy * dy + dz * dz;
    }
    public double distToCenterSqr(Position p) { return distToCenterSqr(p.x(), p.y(), p.z()); }
    public double distToCenterSqr(double px, double py, double pz) {
        double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distToLowCornerSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public int distManhattan(Vec3i o) {
        return Math.abs(o.getX() - x) + Math.abs(o.getY() - y) + Math.abs(o.getZ() - z);
    }
    public int get(Direction.Axis axis) { return axis.choose(x, y, z); }

    public String toShortString() { return x + ", " + y + ", " + z; }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && x == v.getX() && y == v.getY() && z == v.getZ();
    }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public int compareTo(Vec3i o) {
        if (y != o.getY()) return y - o.getY();
        if (z != o.getZ()) return z - o.getZ();
        return x - o.getX();
    }
    @Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    public static Codec<Vec3i> offsetCodec(int max) {
        return CODEC.validate(v -> Math.abs(v.getX()) <= max && Math.abs(v.getY()) <= max && Math.abs(v.getZ()) <= max
                ? DataResult.success(v) : DataResult.error(() -> "Position out of range, expected at most " + max + ": " + v));
    }

    static IntStream unused() { return IntStream.empty(); }
}
