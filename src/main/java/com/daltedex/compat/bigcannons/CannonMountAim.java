/*
 * Angle math for the cannon mount. solve turns a direction offset into yaw and pitch, angles
 * checks the pair against the cannon's pitch limits and packs it as floats, and aligned compares a
 * live orientation with a desired one within 0.001 degrees. Bad input throws
 * IllegalArgumentException carrying a short code.
 */
package com.daltedex.compat.bigcannons;

final class CannonMountAim {
    private static final double EPSILON = 1.0E-7D;

    private CannonMountAim() {
    }

    static Angles solve(
            double dx, double dy, double dz, double currentYaw,
            double minPitch, double maxPitch) {
        double horizontal = Math.hypot(dx, dz);
        if (!Double.isFinite(horizontal) || !Double.isFinite(dy) ||
                !Double.isFinite(currentYaw) ||
                horizontal < 1.0E-9D && Math.abs(dy) < 1.0E-9D)
            throw new IllegalArgumentException("target_direction_undefined");
        // A target straight above or below keeps the current heading.
        double yaw = horizontal < 1.0E-9D ? currentYaw :
                Math.toDegrees(Math.atan2(-dx, dz));
        // Elevation above the horizontal distance; for example dy = 1 with a horizontal distance
        // of 1 gives 45.
        double pitch = Math.toDegrees(Math.atan2(dy, horizontal));
        return angles(yaw, pitch, minPitch, maxPitch);
    }

    static Angles angles(
            double yaw, double pitch, double minPitch,
            double maxPitch) {
        if (!Double.isFinite(yaw) || !Double.isFinite(pitch) ||
                !Double.isFinite(minPitch) || !Double.isFinite(maxPitch) ||
                minPitch > maxPitch)
            throw new IllegalArgumentException("cannon_angles_invalid");
        // The limits are first clamped to ±90. EPSILON lets values a hair outside them pass before
        // they are clamped, so with limits of -30 to 60 a pitch of 60.00000005 becomes 60.
        double minimum = Math.max(-90.0D, minPitch);
        double maximum = Math.min(90.0D, maxPitch);
        if (pitch < minimum - EPSILON || pitch > maximum + EPSILON ||
                minimum > maximum)
            throw new IllegalArgumentException(
                    "pitch_outside_cannon_angles");
        return new Angles((float) wrap(yaw),
                (float) Math.clamp(pitch, minimum, maximum));
    }

    static double wrap(double yaw) {
        if (!Double.isFinite(yaw))
            throw new IllegalArgumentException("cannon_angles_invalid");
        // Yields the range [-180, 180): 190 becomes -170, 540 becomes -180, and -0 becomes 0.
        double wrapped = yaw % 360.0D;
        if (wrapped >= 180.0D) wrapped -= 360.0D;
        if (wrapped < -180.0D) wrapped += 360.0D;
        return wrapped == 0.0D ? 0.0D : wrapped;
    }

    static boolean aligned(
            double actualYaw, double actualPitch, Angles desired,
            int pitchSign) {
        // The yaw difference is wrapped, so 179.9995 against -179.9999 still counts as aligned.
        // The desired pitch is multiplied by the sign because the entity's pitch may be mirrored.
        // Any sign other than ±1 fails.
        return Double.isFinite(actualYaw) && Double.isFinite(actualPitch) &&
                (pitchSign == 1 || pitchSign == -1) &&
                Math.abs(wrap(actualYaw - desired.yaw())) < 0.001D &&
                Math.abs(actualPitch - desired.pitch() * pitchSign) < 0.001D;
    }

    record Angles(float yaw, float pitch) {
    }
}
