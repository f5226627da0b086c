// Stand-in for Minecraft: makers and combiners of voxel shapes (boxes, union, boolean join).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    public static final VoxelShape INFINITY = box(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(x1, y1, z1, x2, y2, z2);
    }

    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x2 - x1 < 1.0E-7 || y2 - y1 < 1.0E-7 || z2 - z1 < 1.0E-7) return EMPTY;
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape create(AABB b) {
        return create(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    /**
     * Only concatenates the box lists, so touching or overlapping boxes stay separate in toAabbs
     * and forAllBoxes; Minecraft's or joins with OR and then optimizes into merged boxes.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        List<AABB> all = new ArrayList<>(first.boxes);
        all.addAll(second.boxes);
        return new VoxelShape(all);
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        VoxelShape r = first;
        for (VoxelShape s : others) r = or(r, s);
        return r;
    }

    public static VoxelShape joinUnoptimized(VoxelShape a, VoxelShape b, BooleanOp op) {
        return join(a, b, op);
    }

    /** Splits space at every box edge of both shapes, keeps the cells the operation selects, and merges runs along x. */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        // Merges cells only along x, so the list can hold more boxes than Minecraft's optimized
        // result: slabs (0,0,0)-(1,0.5,1) and (0,0.5,0)-(1,1,1) joined with OR stay two boxes here
        // but become one full block in Minecraft.
        if (op.apply(false, false)) throw new IllegalArgumentException("Can't join with an operation that is true outside both shapes");
        TreeSet<Double> xs = new TreeSet<>(), ys = new TreeSet<>(), zs = new TreeSet<>();
        for (VoxelShape s : List.of(a, b)) {
            for (AABB box : s.boxes) {
                xs.add(box.minX); xs.add(box.maxX);
                ys.add(box.minY); ys.add(box.maxY);
                zs.add(box.minZ); zs.add(box.maxZ);
            }
        }
        Double[] x = xs.toArray(new Double[0]), y = ys.toArray(new Double[0]), z = zs.toArray(new Double[0]);
        List<AABB> out = new ArrayList<>();
        for (int k = 0; k + 1 < z.length; k++) {
            for (int j = 0; j + 1 < y.length; j++) {
                int start = -1;
                for (int i = 0; i + 1 <= x.length; i++) {
                    boolean in = false;
                    if (i + 1 < x.length) {
                        double cx = (x[i] + x[i + 1]) / 2, cy = (y[j] + y[j + 1]) / 2, cz = (z[k] + z[k + 1]) / 2;
                        in = op.apply(inside(a, cx, cy, cz), inside(b, cx, cy, cz));
                    }
                    if (in && start < 0) start = i;
                    if (!in && start >= 0) {
                        out.add(new AABB(x[start], y[j], z[k], x[i], y[j + 1], z[k + 1]));
                        start = -1;
                    }
                }
            }
        }
        return new VoxelShape(out);
    }

    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        return !join(a, b, op).isEmpty();
    }

    private static boolean inside(VoxelShape s, double x, double y, double z) {
        for (AABB box : s.boxes) if (box.contains(x, y, z)) return true;
        return false;
    }

    public interface DoubleLineConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}
