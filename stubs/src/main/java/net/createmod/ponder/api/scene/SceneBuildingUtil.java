// Stand-in for Ponder: position, vector and selection helpers for Ponder scenes.
package net.createmod.ponder.api.scene;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class SceneBuildingUtil {
    private final PositionUtil grid = new PositionUtil();
    private final VectorUtil vector = new VectorUtil();
    private final SelectionUtil select = new SelectionUtil();

    public PositionUtil grid() { return grid; }
    public VectorUtil vector() { return vector; }
    public SelectionUtil select() { return select; }

    public static class PositionUtil {
        public BlockPos at(int x, int y, int z) { return new BlockPos(x, y, z); }
    }

    public static class VectorUtil {
        public Vec3 of(double x, double y, double z) { return new Vec3(x, y, z); }
        public Vec3 centerOf(BlockPos pos) { return new Vec3(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5); }
        public Vec3 topOf(BlockPos pos) { return new Vec3(pos.getX() + .5, pos.getY() + 1, pos.getZ() + .5); }
        public Vec3 blockSurface(BlockPos pos, Direction face) {
            Vec3 center = centerOf(pos);
            return center.add(face.getStepX() * .5, face.getStepY() * .5, face.getStepZ() * .5);
        }
    }

    public static class SelectionUtil {
        public Selection position(BlockPos pos) { return Selection.of(List.of(pos)); }
        public Selection position(int x, int y, int z) { return position(new BlockPos(x, y, z)); }
        public Selection fromTo(BlockPos from, BlockPos to) {
            return fromTo(from.getX(), from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ());
        }
        public Selection fromTo(int x1, int y1, int z1, int x2, int y2, int z2) {
            List<BlockPos> list = new ArrayList<>();
            for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
                for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                    for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                        list.add(new BlockPos(x, y, z));
            return Selection.of(list);
        }
    }
}
