package com.daltedex.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A frequency socket on a slotted device, in the host's model units: the socket's centre, its width
 * across the opening, its depth along the outward axis, and the direction the opening faces.
 */
public record TicketingFrequencySlot(double x, double y, double z, double width, double depth, Direction outward) {

    // The validator's two jacks sit side by side on its top, facing up.
    public static final TicketingFrequencySlot VALIDATOR_A = new TicketingFrequencySlot(10.1875, 15, 8.0, 3.5, 1.75 * 0.5, Direction.UP);
    public static final TicketingFrequencySlot VALIDATOR_B = new TicketingFrequencySlot(5.8125, 15, 8.0, 3.5, 1.75 * 0.5, Direction.UP);

    // The reader's two jacks are stacked one above the other, facing east.
    public static final TicketingFrequencySlot READER_A = new TicketingFrequencySlot(3.0, 9.25, 8.5, 3.6, 1.8 * 0.5, Direction.EAST);
    public static final TicketingFrequencySlot READER_B = new TicketingFrequencySlot(3.0, 4.75, 8.5, 3.6, 1.8 * 0.5, Direction.EAST);

    // The pillar's two jacks are stacked one above the other, facing north.
    public static final TicketingFrequencySlot PILLAR_A = new TicketingFrequencySlot(8.0, 9.78125, 4.0, 3.25, 1.625 * 0.5, Direction.NORTH);
    public static final TicketingFrequencySlot PILLAR_B = new TicketingFrequencySlot(8.0, 5.71875, 4.0, 3.25, 1.625 * 0.5, Direction.NORTH);

    /** The counter's two jacks, mirrored about its midline and facing up. */
    public static final TicketingFrequencySlot COUNTER_A = new TicketingFrequencySlot(10.85, 5.4375, 7.1, 3.5, 1.75 * 0.5, Direction.UP);
    public static final TicketingFrequencySlot COUNTER_B = new TicketingFrequencySlot(5.15, 5.4375, 7.1, 3.5, 1.75 * 0.5, Direction.UP);

    /**
     * Side 0 picks the first jack; any other value, including negatives, picks the second.
     */
    public static TicketingFrequencySlot counter(int side) {
        return side == 0 ? COUNTER_A : COUNTER_B;
    }

    /**
     * Slot 0 picks the first jack and any other slot number the second. Device kinds without
     * external jacks are rejected rather than given a default.
     */
    public static TicketingFrequencySlot of(DeviceKind kind, int slot) {
        return switch (kind) {
            case TICKET_VALIDATOR -> slot == 0 ? VALIDATOR_A : VALIDATOR_B;
            case AUTH_CARD_READER -> slot == 0 ? READER_A : READER_B;
            case IDENTITY_PILLAR -> slot == 0 ? PILLAR_A : PILLAR_B;
            default -> throw new IllegalArgumentException("Device has no external frequency sockets");
        };
    }

    /** The opening's plane along the outward axis, in model units. */
    public double face() {
        // Centre plus half the depth toward the outward side. For VALIDATOR_A facing up, y is 15
        // and depth is 0.875, so the face lies at 15.4375.
        return outward.getAxis().choose(x, y, z) + outward.getAxisDirection().getStep() * depth / 2;
    }

    /** Whether a point in model units lies on the opening. */
    public boolean contains(double px, double py, double pz) {
        // The tolerance absorbs floating-point error in hit positions, both on the face plane and
        // at the edges of the opening.
        final double epsilon = 1e-4;
        Direction.Axis axis = outward.getAxis();
        // The point must lie on the face plane. On the two axes across the opening it must also
        // sit within half the width of the centre.
        return Math.abs(axis.choose(px, py, pz) - face()) <= epsilon
                && (axis == Direction.Axis.X || Math.abs(px - x) <= width / 2 + epsilon)
                && (axis == Direction.Axis.Y || Math.abs(py - y) <= width / 2 + epsilon)
                && (axis == Direction.Axis.Z || Math.abs(pz - z) <= width / 2 + epsilon);
    }

    /** The socket's physical extent within the host, relative to the host's block origin. */
    public VoxelShape shape() {
        Direction.Axis axis = outward.getAxis();
        // The depth runs along the outward axis and the width across the other two. This gives a
        // square opening with thickness equal to the depth.
        double halfX = (axis == Direction.Axis.X ? depth : width) / 2;
        double halfY = (axis == Direction.Axis.Y ? depth : width) / 2;
        double halfZ = (axis == Direction.Axis.Z ? depth : width) / 2;
        return Block.box(x - halfX, y - halfY, z - halfZ, x + halfX, y + halfY, z + halfZ);
    }
}
