/*
 * Geometry of the two frequency sockets on each mailbox layout. Each constant gives a socket's
 * height y, depth z and normal in pixel units, with the first socket at x 5 and the second at x
 * 11. forState picks the layout from the block and its mount, and shape builds a 4 by 4 by 0.5
 * pixel box for the outline. surface and contains rotate a socket's centre into the placed block's
 * orientation to test whether a hit landed on it.
 */
package com.daltedex.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Positions and shapes of the two frequency sockets on each mailbox layout.
 */
public enum MailboxFrequencySockets {
    STANDARD_FLAT(6.5, 6.0, Direction.UP),
    STANDARD_WALL(6.0, 9.5, Direction.NORTH),
    RECEIVER_FLAT(6.5, 8.0, Direction.UP),
    RECEIVER_WALL(8.0, 9.5, Direction.NORTH),
    LOGISTICS(16.5, 8.0, Direction.UP);

    public static final float VALUE_BOX_SCALE = 0.4975F;
    public static final double ANCHOR_GAP = -0.49;

    private static final double HALF_WIDTH = 2.0;
    private static final double DEPTH = 0.5;

    private final double y;
    private final double z;
    private final Direction normal;

    MailboxFrequencySockets(double y, double z, Direction normal) {
        this.y = y;
        this.z = z;
        this.normal = normal;
    }

    /**
     * Logistics mailboxes are checked first because they use one layout for every mount; other
     * mailboxes are split by receiver kind and by a vertical FACING (floor or ceiling) versus a
     * horizontal one (wall).
     */
    public static MailboxFrequencySockets forState(BlockState state) {
        if (state.getBlock() instanceof LogisticsMailboxBlock) {
            return LOGISTICS;
        }
        boolean flat = state.getValue(MailboxBlock.FACING).getAxis().isVertical();
        if (state.getBlock() instanceof MailboxBlock mailbox && mailbox.kind().spatialReceiver()) {
            return flat ? RECEIVER_FLAT : RECEIVER_WALL;
        }
        return flat ? STANDARD_FLAT : STANDARD_WALL;
    }

    /**
     * Wall mounts face along FACING; floor and ceiling mounts use HORIZONTAL_FACING, or NORTH for
     * states without that property.
     */
    public static Direction front(BlockState state) {
        Direction facing = state.getValue(MailboxBlock.FACING);
        if (facing.getAxis().isHorizontal()) {
            return facing;
        }
        return state.hasProperty(MailboxBlock.HORIZONTAL_FACING)
                ? state.getValue(MailboxBlock.HORIZONTAL_FACING)
                : Direction.NORTH;
    }

    /**
     * The logistics layout always points up; the others point along FACING, which is DOWN for a
     * ceiling mount.
     */
    public Direction outward(BlockState state) {
        return this == LOGISTICS ? Direction.UP : state.getValue(MailboxBlock.FACING);
    }

    /**
     * Works in pixels centred on 8, moving across along the front's clockwise side and back
     * against the front, and mirroring y and z for ceiling mounts. E.g. STANDARD_FLAT, first
     * socket, front NORTH: across -3 and back -2, giving (5/16, 6/16, 6/16), the same centre that
     * shape uses.
     */
    public Vec3 surface(BlockState state, boolean first) {
        Direction front = front(state);
        Direction right = front.getClockWise();
        boolean ceiling = outward(state) == Direction.DOWN;
        double across = x(first) - 8.0;
        double back = (ceiling ? 16.0 - z : z) - 8.0;
        return new Vec3(
                (8.0 + across * right.getStepX() - back * front.getStepX()) / 16.0,
                (ceiling ? 16.0 - y : y) / 16.0,
                (8.0 + across * right.getStepZ() - back * front.getStepZ()) / 16.0);
    }

    /** Whether a block-local hit lies on the socket's face, with a tiny input tolerance. */
    public boolean contains(BlockState state, boolean first, Vec3 localHit) {
        // The difference is scaled back to pixels; along the outward axis only 0.001 is allowed,
        // so the hit must lie on the socket's plane, and across it up to 2.001, the box's half
        // width plus the tolerance.
        Vec3 delta = localHit.subtract(surface(state, first)).scale(16.0);
        Direction.Axis normalAxis = outward(state).getAxis();
        double tolerance = 0.001;
        return Math.abs(delta.x) <= (normalAxis == Direction.Axis.X ? tolerance : HALF_WIDTH + tolerance)
                && Math.abs(delta.y) <= (normalAxis == Direction.Axis.Y ? tolerance : HALF_WIDTH + tolerance)
                && Math.abs(delta.z) <= (normalAxis == Direction.Axis.Z ? tolerance : HALF_WIDTH + tolerance);
    }

    public VoxelShape shape(boolean first) {
        double x = x(first);
        if (normal == Direction.UP) {
            return Block.box(x - HALF_WIDTH, y - DEPTH, z - HALF_WIDTH, x + HALF_WIDTH, y, z + HALF_WIDTH);
        }
        return Block.box(x - HALF_WIDTH, y - HALF_WIDTH, z, x + HALF_WIDTH, y + HALF_WIDTH, z + DEPTH);
    }

    private static double x(boolean first) {
        return first ? 5.0 : 11.0;
    }
}
