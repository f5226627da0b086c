// Stand-in for Dashpanels: a module's footprint on a panel, as a union of flat rectangles.
package moth.boxxed.panels.util;

import java.util.ArrayList;
import java.util.List;

public class PolyVoxel {
    private final List<FlatAABB> boxes = new ArrayList<>();

    public PolyVoxel() {
    }

    public PolyVoxel(double minX, double minY, double maxX, double maxY) {
        add(new FlatAABB(minX, minY, maxX, maxY));
    }

    public PolyVoxel add(FlatAABB box) {
        boxes.add(box);
        return this;
    }

    public List<FlatAABB> boxes() {
        return List.copyOf(boxes);
    }

    public boolean contains(double x, double y) {
        for (FlatAABB box : boxes) if (box.contains(x, y)) return true;
        return false;
    }

    public boolean intersects(PolyVoxel other, double dx, double dy) {
        for (FlatAABB a : boxes) for (FlatAABB b : other.boxes) if (a.intersects(b.move(dx, dy))) return true;
        return false;
    }

    public double maxX() {
        return boxes.stream().mapToDouble(FlatAABB::maxX).max().orElse(0);
    }

    public double maxY() {
        return boxes.stream().mapToDouble(FlatAABB::maxY).max().orElse(0);
    }
}
