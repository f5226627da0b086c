/*
 * Models a mount turned by rotational speed. step returns how far an angle may move in one tick,
 * not the new angle, and requirePower refuses a move on an axis that has no usable speed.
 */
package com.daltedex.compat.bigcannons;

/**
 * Pure rotational-process model used by the source-neutral CBC mount controller.
 */
public final class CannonMountMotion {
    /**
     * Gives 360/9600 = 0.0375 degrees per tick per RPM; a speed of 32 allows at most 1.2 degrees
     * per tick.
     */
    private static final double DEGREES_PER_RPM_TICK = 360.0D / 9_600.0D;
    private static final double EPSILON = 0.00001D;

    private CannonMountMotion() {
    }

    /**
     * Returns 0 for non-finite angles or zero or non-finite speed. Otherwise it returns the gap to
     * the target, wrapped when wrapDegrees is set, clamped to plus or minus the per-tick maximum.
     * Negative speeds use their magnitude.
     */
    public static float step(float current, float target, float speed, boolean wrapDegrees) {
        if (!Float.isFinite(current) || !Float.isFinite(target) || !powered(speed)) {
            return 0.0F;
        }
        double delta = wrapDegrees ? CannonMountAim.wrap((double) target - current) : (double) target - current;
        double maximum = Math.abs(speed) * DEGREES_PER_RPM_TICK;
        return (float) Math.clamp(delta, -maximum, maximum);
    }

    /**
     * Throws only for an axis whose gap exceeds EPSILON and whose speed is unpowered; yaw is
     * checked first.
     */
    static void requirePower(float yaw, float pitch, float targetYaw, float targetPitch, float yawSpeed,
                             float pitchSpeed) {
        if (Math.abs(CannonMountAim.wrap((double) targetYaw - yaw)) > EPSILON && !powered(yawSpeed)) {
            throw new IllegalStateException("cannon_yaw_unpowered");
        }
        if (Math.abs((double) targetPitch - pitch) > EPSILON && !powered(pitchSpeed)) {
            throw new IllegalStateException("cannon_pitch_unpowered");
        }
    }

    private static boolean powered(float speed) {
        return Float.isFinite(speed) && speed != 0.0F;
    }
}
