package com.daltedex.compat.bigcannons;

/**
 * Converts a world-space target offset into mount angles.
 *
 * <p>Pitch is elevation above the horizontal measurement plane; targets whose yaw or pitch
 * lies outside ±45° of the mount's base orientation are rejected.</p>
 */
final class CannonTargetAim {
    private CannonTargetAim() {
    }

    /**
     * Rejects targets straight above or below (horizontal under 1e-9), where yaw is undefined; the
     * extra 1e-7 on 45 absorbs rounding at the limit.
     */
    static Angles solve(double dx, double dy, double dz, double baseYaw, double basePitch) {
        double horizontal = Math.hypot(dx, dz);
        if (!Double.isFinite(horizontal) || !Double.isFinite(dy)
            || !Double.isFinite(baseYaw) || !Double.isFinite(basePitch) || horizontal < 1.0E-9D) {
            throw new IllegalArgumentException("target_direction_undefined");
        }
        // atan2(-dx, dz) gives 0 for +Z and 90 for -X.
        double yaw = wrap(Math.toDegrees(Math.atan2(-dx, dz)) - baseYaw);
        double pitch = Math.toDegrees(Math.atan2(dy, horizontal)) - basePitch;
        if (Math.abs(yaw) > 45.0000001D || Math.abs(pitch) > 45.0000001D) {
            throw new IllegalArgumentException("target_outside_mount_angles");
        }
        return new Angles((int) Math.round(yaw), (int) Math.round(pitch));
    }

    /**
     * Solves the angles for a barrel whose initial orientation is vertical. A target straight
     * along the vertical axis yields zero yaw and pitch supplies the complete elevation.
     */
    static Angles solveVertical(double dx, double dy, double dz, double baseYaw, double basePitch,
                                double referenceYaw, int verticalSign) {
        // horizontal is zero but dy is non-zero: a target on the vertical axis is still solvable
        // here.
        double horizontal = Math.hypot(dx, dz);
        if (!Double.isFinite(horizontal) || !Double.isFinite(dy)
            || !Double.isFinite(baseYaw) || !Double.isFinite(basePitch)
            || !Double.isFinite(referenceYaw) || (verticalSign != 1 && verticalSign != -1)
            || (horizontal == 0.0D && dy == 0.0D)) {
            throw new IllegalArgumentException("target_direction_undefined");
        }
        // Angle from the barrel's vertical axis; verticalSign flips it for a downward-facing
        // barrel.
        double elevation = Math.toDegrees(Math.atan2(horizontal, verticalSign * dy));

        if (horizontal == 0.0D) {
            return verticalAngles(0.0D, wrap(elevation - basePitch));
        }
        double bearing = Math.toDegrees(Math.atan2(-dx, dz));
        // The barrel vector is relative to the measured target bearing, not absolute world +Z.
        double requiredYaw = wrap(referenceYaw + bearing - 180.0D - baseYaw);
        double requiredPitch = wrap(elevation - basePitch);
        if (withinMountAngles(requiredYaw, requiredPitch)) {
            return verticalAngles(requiredYaw, requiredPitch);
        }
        requiredYaw = wrap(referenceYaw + bearing - baseYaw);
        requiredPitch = wrap(-elevation - basePitch);
        return verticalAngles(requiredYaw, requiredPitch);
    }

    private static Angles verticalAngles(double yaw, double pitch) {
        if (!withinMountAngles(yaw, pitch)) {
            throw new IllegalArgumentException("target_outside_mount_angles");
        }
        return new Angles((int) Math.round(yaw), (int) Math.round(pitch));
    }

    private static boolean withinMountAngles(double yaw, double pitch) {
        return Math.abs(yaw) <= 45.0000001D && Math.abs(pitch) <= 45.0000001D;
    }

    /**
     * Maps to [-180, 180); e.g. 190 becomes -170 and -190 becomes 170.
     */
    private static double wrap(double degrees) {
        double result = degrees % 360.0D;
        if (result >= 180.0D) {
            result -= 360.0D;
        }
        if (result < -180.0D) {
            result += 360.0D;
        }
        return result;
    }

    record Angles(int yaw, int pitch) {
    }
}
