package com.daltedex.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shape helpers for block models authored facing north: unions, quarter turns about the block
 * centre and the upside-down flip used for ceiling mounting.
 */
public final class ModelVoxelShapes {
    private ModelVoxelShapes() {
    }

    /**
     * With no shapes this gives an empty shape.
     */
    public static VoxelShape union(VoxelShape... shapes) {
        VoxelShape result = Shapes.empty();
        for (VoxelShape shape : shapes) {
            result = Shapes.or(result, shape);
        }
        return result;
    }

    /** The four horizontal facings of a shape authored facing north. */
    public static Map<Direction, VoxelShape> horizontal(VoxelShape north) {
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            shapes.put(facing, rotateHorizontal(north, facing));
        }
        // The returned map cannot be modified.
        return Map.copyOf(shapes);
    }

    /**
     * Turns the shape clockwise, seen from above, by as many quarter turns as lie between north
     * and the facing: none for north, one for east, two for south, three for west.
     */
    public static VoxelShape rotateHorizontal(VoxelShape shape, Direction facing) {
        int turns = switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            // UP and DOWN take no turns and return the shape as authored.
            default -> 0;
        };
        VoxelShape result = Shapes.empty();
        // Each box is turned on its own, and the result is their union.
        for (AABB box : shape.toAabbs()) {
            double x1 = box.minX, z1 = box.minZ, x2 = box.maxX, z2 = box.maxZ;
            for (int i = 0; i < turns; i++) {
                // A quarter turn maps (x, z) to (1 - z, x): the north edge becomes the east edge.
                double nx1 = 1.0 - z2, nx2 = 1.0 - z1;
                z1 = x1;
                z2 = x2;
                x1 = nx1;
                x2 = nx2;
            }
            result = Shapes.or(result, Shapes.box(x1, box.minY, z1, x2, box.maxY, z2));
        }
        return result;
    }

    /** Mirrors the shape about the block's horizontal mid-plane. */
    public static VoxelShape upsideDown(VoxelShape shape) {
        VoxelShape result = Shapes.empty();
        for (AABB box : shape.toAabbs()) {
            // Min and max swap so the box stays ordered: y 0..0.25 becomes y 0.75..1.
            result = Shapes.or(result, Shapes.box(box.minX, 1.0 - box.maxY, box.minZ, box.maxX, 1.0 - box.minY, box.maxZ));
        }
        return result;
    }
}
