/*
 * Turns an authored port position into a block-local point and outward normal on a bridge face.
 * Each resolve method maps a null position to PortPosition.CENTRE and a null or vertical facing to
 * NORTH. It then turns the authored 0 to 112 coordinates into panel fractions and interpolates X
 * and Y within the panel bounds in north-facing space. The rotate helper turns that point to the
 * actual facing. The Anchor constructor then rejects non-finite results.
 */
package com.daltedex.bridge.synaxis;

import com.daltedex.bridge.model.PortPosition;

import java.util.Objects;

import net.minecraft.core.Direction;

/**
 * Places generated Synaxis input fields in logical bridge-face space.
 */
public final class SynaxisPortAnchorLayout {
    /**
     * Standard panel bounds in block units, where one sixteenth is one pixel, for a north-facing
     * bridge before rotation.
     */
    private static final double PANEL_MIN_X = 1.0D / 16.0D;
    private static final double PANEL_MAX_X = 15.0D / 16.0D;
    private static final double PANEL_MIN_Y = 0.05D;
    private static final double PANEL_MAX_Y = 13.9D / 16.0D;
    /**
     * Depth of the standard panel plane, so every standard anchor sits at z = 14.6/16 before
     * rotation.
     */
    private static final double PANEL_Z = 14.6D / 16.0D;
    /**
     * Upper bounds for the oversized panel, which reach past the block edge to almost two blocks;
     * its lower bounds are still PANEL_MIN_X and PANEL_MIN_Y.
     */
    private static final double LARGE_PANEL_MAX_X = 29.0D / 16.0D;
    private static final double LARGE_PANEL_MAX_Y = 27.0D / 16.0D;
    private static final double ADAPTIVE_PANEL_INSET = 1.0D / 16.0D;
    private static final double ADAPTIVE_PANEL_Z = 16.2D / 16.0D;

    private SynaxisPortAnchorLayout() {
    }

    /** Resolve an authored anchor to a face of a bridge with the given horizontal facing. */
    public static Anchor resolve(final PortPosition authoredPosition, final Direction facing) {
        return resolve(authoredPosition, facing, false);
    }

    /**
     * Resolve an anchor to a standard or deliberately oversized logical panel.
     * Authoring coordinates are clamped to the panel.
     */
    public static Anchor resolve(
            final PortPosition authoredPosition,
            final Direction facing,
            final boolean largePanel
    ) {
        final PortPosition position = java.util.Objects.requireNonNullElse(authoredPosition, PortPosition.CENTRE);
        final Direction resolvedFacing = facing != null && facing.getAxis().isHorizontal() ? facing : Direction.NORTH;
        // Authored coordinates span 0 to 112; for example x = 56 gives 0.5, so authoredX = 1/16 +
        // (14/16 × 0.5) = 0.5 on the standard panel.
        final double xProgress = position.x() / 112.0D;
        final double yProgress = position.y() / 112.0D;
        final double authoredX = lerp(PANEL_MIN_X, largePanel ? LARGE_PANEL_MAX_X : PANEL_MAX_X, xProgress);
        // Y runs from the top down: progress 0 gives the panel's maximum Y, and progress 1 gives
        // PANEL_MIN_Y (0.05).
        final double authoredY = lerp(largePanel ? LARGE_PANEL_MAX_Y : PANEL_MAX_Y, PANEL_MIN_Y, yProgress);
        final double authoredZ = PANEL_Z;
        return rotate(authoredX, authoredY, authoredZ, resolvedFacing);
    }

    /**
     * Resolve a manually moved adaptive panel whose size is given in polypels,
     * each clamped to the range 1 to 16.
     */
    public static Anchor resolveAdaptive(
            final PortPosition authoredPosition,
            final Direction facing,
            final int widthPolypels,
            final int heightPolypels
    ) {
        final PortPosition position = java.util.Objects.requireNonNullElse(authoredPosition, PortPosition.CENTRE);
        final Direction resolvedFacing = facing != null && facing.getAxis().isHorizontal() ? facing : Direction.NORTH;
        // Width and height are used directly in block units after clamping, so a width of 16 lets
        // minX reach 1 - 16 + 1/16 = -14.9375.
        final double width = Math.max(1, Math.min(16, widthPolypels));
        final double height = Math.max(1, Math.min(16, heightPolypels));
        final double xProgress = position.x() / 112.0D;
        final double yProgress = position.y() / 112.0D;
        // With width 1, progress 0 gives 1/16 and progress 1 gives 15/16, the same span as the
        // standard panel; larger widths extend the range toward negative X.
        final double minX = lerp(1.0D - width + ADAPTIVE_PANEL_INSET, 1.0D - ADAPTIVE_PANEL_INSET, xProgress);
        // Progress 0 gives 15/16, and progress 1 gives 1 - height + 1/16; for example, height 4
        // gives -2.9375.
        final double minY = lerp(1.0D - ADAPTIVE_PANEL_INSET, 1.0D - height + ADAPTIVE_PANEL_INSET, yProgress);
        return rotate(minX, minY, ADAPTIVE_PANEL_Z, resolvedFacing);
    }

    private static Anchor rotate(
            final double authoredX,
            final double authoredY,
            final double authoredZ,
            final Direction resolvedFacing
    ) {
        // Each case rotates the north-frame point about the vertical axis and keeps Y; for
        // example, (0.25, y, 0.9125) facing EAST becomes (0.0875, y, 0.25) with outward WEST.
        // NORTH uses the default branch unchanged, with outward SOUTH.
        return switch (resolvedFacing) {
            case EAST -> new Anchor(1.0D - authoredZ, authoredY, authoredX, Direction.WEST);
            case SOUTH -> new Anchor(1.0D - authoredX, authoredY, 1.0D - authoredZ, Direction.NORTH);
            case WEST -> new Anchor(authoredZ, authoredY, 1.0D - authoredX, Direction.EAST);
            default -> new Anchor(authoredX, authoredY, authoredZ, Direction.SOUTH);
        };
    }

    private static double lerp(final double minimum, final double maximum, final double progress) {
        // Progress is clamped to 0..1, so out-of-range authored coordinates pin to the nearer
        // panel edge instead of leaving the panel.
        return minimum + ((maximum - minimum) * Math.max(0.0D, Math.min(1.0D, progress)));
    }

    /** A block-local position and outward normal for a world-space widget. */
    public record Anchor(double x, double y, double z, Direction outward) {
        /**
         * Rejects NaN or infinite coordinates and a null outward direction, so every Anchor can be
         * placed in the world.
         */
        public Anchor {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("A Synaxis anchor must be finite");
            }
            java.util.Objects.requireNonNull(outward, "Synaxis anchor direction");
        }
    }
}
